/*
 * Turns a server configuration response into an AdkConfigSettings holder. getConfigTokens cuts the
 * response into positional tokens: a "dynaTrace.c4(...)" body is split on commas, and a "ruxit."
 * body is split on semicolons. parseDynatraceResponse then passes each token, with its bounds, to
 * Utility.parseInt. A response that gives fewer than eight tokens produces null.
 */
package com.elnetec.apm.uem.mobile.android.data;

import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.util.Utility;

public class ServerResponseProcessor {

	private static final String LOGTAG = Global.LOG_PREFIX + ServerResponseProcessor.class.getSimpleName();

	public static class AdkConfigSettings {
		public Boolean uemActive = Boolean.FALSE; //uemActive
		public Integer versionNum; //versionNum
		public Integer sendEventTimeout; //sendEventTimeout
		public Integer collectLcData; // collectLcData
		public Integer sendCrashData; //sendCrashData
		public Integer sendErrorData; //sendErrorData
		public String beacon; //beacon
		public Integer useHttpPost; //useHttpPost
		public Integer serverId; //serverId
		public Integer postSizeLimit; //postSizeLimit
		public Integer visitTimeout; // visitTimeout

	}

	/**
	 * Tokens 0 to 7 always exist here, because getConfigTokens rejects shorter arrays. Tokens 8 to
	 * 10 are optional and are read only when present.
	 */
	public static AdkConfigSettings parseDynatraceResponse(String reponseStr) {
		String[] tokens = getConfigTokens(reponseStr);
		AdkConfigSettings config = null;
		if (tokens != null) {
			config = new AdkConfigSettings();
			Integer value = Utility.parseInt("uemActive", tokens[1], 0, 1);
			if (value != null) {
				config.uemActive = value.intValue() == 1;
			}

			// Version is parsed after uemActive, so a version that is missing or rejected forces
			// uemActive back to false even when token 1 was 1.
			value = Utility.parseInt("versionNum", tokens[0], 1, 5);// Use version for Dynatrace config
			if (value != null) {
				config.versionNum = value;
			} else {
				config.uemActive = Boolean.FALSE;// set to false NOT active if no version number.
			}

			config.sendEventTimeout = Utility.parseInt("sendEventTimeout", tokens[2], 60, 540);
			config.collectLcData = Utility.parseInt("collectLcData", tokens[3], 0, 2);
			config.sendCrashData = Utility.parseInt("sendCrashData", tokens[4], 0, 2);
			config.sendErrorData = Utility.parseInt("sendErrorData", tokens[5], 0, 2);

			if (tokens.length > 6) {
				String beacon = tokens[6];
				if (beacon != null) { // trim off surrounding quotes.
					// Strips one leading and one trailing double quote, so "\"abc\"" becomes abc.
					config.beacon = beacon.replaceAll("^\"|\"$", "");
				}
			}

			if (tokens.length > 7) {
				config.useHttpPost = Utility.parseInt("useHttpPost", tokens[7], 1, 2);
			}

			if (tokens.length > 8) {	
					config.serverId = Utility.parseInt("serverId", tokens[8], 0, Integer.MAX_VALUE);
					
					if (tokens.length > 9) {
						config.postSizeLimit = Utility.parseInt("postSizeLimit", tokens[9], 0, Integer.MAX_VALUE);

							if (tokens.length > 10) { // visitTimeout
								config.visitTimeout = Utility.parseInt("visitTimeout", tokens[10], 0, 9);
							}
					}
			}    
			
		}
		return config;
	}

	private static String[] getConfigTokens(String reponseStr) {
		String[] tokens = null;
		try {
			// A null response throws inside this try, and the method then returns null.
			if (reponseStr.startsWith("dynaTrace.c4")) {
				int idx1 = reponseStr.indexOf('(') + 1;
				if (idx1 > 0) {
					int idx2 = reponseStr.indexOf(')', idx1);
					if (idx2 > idx1) {
						// Takes the text between the first '(' and the next ')'. For example,
						// "dynaTrace.c4(3,1,120)" gives the tokens 3, 1 and 120.
						tokens = reponseStr.substring(idx1, idx2).split(",");
					}
				}
			} else if (reponseStr.startsWith("ruxit.")) {
				tokens = reponseStr.substring("ruxit.".length()).split(";");
			}
		} catch (Exception ex) {
		}

		if (tokens == null || tokens.length < 8) {
			if (Global.DEBUG) {
				Utility.zlogD(LOGTAG, "Invalid response: " + reponseStr);
			}
			tokens = null;
		}
		return tokens;
	}

}
