package com.elnetec.apm.uem.mobile.android.comm;

import android.os.Handler;

import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.comm.dt.RequestExecutor;

import java.util.Map;

/**
 * The agent's one way to the collector; sends are made one at a time through RequestExecutor.
 */
public final class CommHandler {
	private static final CommHandler theInstance = new CommHandler();

	private final AbsCommHandlerActions actions = new RequestExecutor();

	private CommHandler() {
	}

	public static CommHandler getInstance() {
		return theInstance;
	}

	public synchronized void sendBeacon(Handler sender, long msgId, AdkSettings settings) {
		actions.sendBeacon(sender, msgId, settings);
	}

	public synchronized void sendData(Handler sender, long msgId, AdkSettings settings, Map<String, String> data, String urlSfx) {
		actions.sendData(sender, msgId, settings, data, urlSfx);
	}

	public synchronized int sendCrashFile(AdkSettings settings, String fileName, Map<String, String> data) {
		return actions.sendCrashFile(settings, fileName, data);
	}
}
