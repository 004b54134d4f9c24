package com.elnetec.apm.uem.mobile.android;

/**
 * A crash: the exception's class name, with the stack trace or reason as the value, and the time
 * and session of the first crash of its kind. The common segments of the crashing session go along
 * as extra data.
 */
public class CrashSegment extends CustomSegment {
	private String crashEventTime = null;
	private String crashSessionID = null;

	public CrashSegment(String name, String stackTrace, long parentTagId) {
		super(name, 11, parentTagId);
		setLcEventType(13);
		setValue(stackTrace);
	}

	void setCrashEventTime(String crashEventTime) {
		this.crashEventTime = crashEventTime;
	}

	void setCrashSessionID(String crashSessionID) {
		this.crashSessionID = crashSessionID;
	}

	@Override
	protected StringBuilder buildDtMessage() {
		StringBuilder sb = super.buildDtMessage();
		// the crash's time and session go before the record's closing brace
		sb.insert(sb.length() - 1, "|t1:" + filter(crashEventTime) + "|d1:" + filter(crashSessionID));
		return sb;
	}
}
