package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.util.Utility;

/**
 * The tag a web request carries so the server can join it to the action it was made in: the
 * visitor, the session, the application, the server id, a sequence number and the parent action's
 * tag id, joined by ';', e.g. MT2;4711;3;myApp;1;17;5 (with '_' instead of ';' it is the web server
 * agent's cookie).
 */
final class WebReqTag {
	private final long parentTagId;
	private final int seqNum;

	WebReqTag(long parentTagId) {
		this.parentTagId = parentTagId;
		this.seqNum = Utility.getEventSeqNum();
	}

	@Override
	public String toString() {
		AdkSettings adk = AdkSettings.getInstance();
		return "MT2;" + Core.getVisitorId() + ";" + Core.getSessionId() + ";" + adk.applicationId + ";" + adk.serverId + ";" + seqNum + ";"
				+ parentTagId;
	}
}
