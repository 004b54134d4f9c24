package com.elnetec.apm.uem.mobile.android.comm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * What a sender to the collector does, and how it hands each reply to the agent's event loop: as a
 * message to the loop's handler holding the message id, the status code and the reply text.
 */
public abstract class AbsCommHandlerActions {
	private static final String TAG = Global.LOG_PREFIX + AbsCommHandlerActions.class.getSimpleName();

	/** Keys of the reply message's data. */
	public static final String MSG_ID = "id";
	public static final String MSG_STATUS = "status";
	public static final String MSG_RESULT = "result";

	/** Asks the collector for the monitoring state. */
	public abstract void sendBeacon(Handler sender, long msgId, AdkSettings settings);

	/** Sends stored events. */
	public abstract void sendData(Handler sender, long msgId, AdkSettings settings, Map<String, String> data, String urlSfx);

	/** Posts a crash report file, returning the HTTP status. */
	public abstract int sendCrashFile(AdkSettings settings, String fileName, Map<String, String> data);

	protected abstract int execPostFileRequest(String url, String urlData, String fileName);

	/**
	 * Builds the reply message. A reply that is no 200 with a body, or an error, sets the
	 * communication error flag, so fetchsend stops its pass.
	 */
	protected static Message createMessage(Handler handler, long msgId, int statusCode, String reason, String result, Exception e) {
		if (statusCode != 200 || result == null || e != null) {
			HttpConstants.bGCommIoErr = true;
			if (Global.DEBUG) {
				Utility.zlogD(TAG, String.format("Comm error id=%s status=%s reason=%s", msgId, statusCode, reason));
			}
		}
		Message msg = (handler == null) ? new Message() : handler.obtainMessage(0);
		Bundle data = new Bundle();
		data.putLong(MSG_ID, msgId);
		data.putInt(MSG_STATUS, statusCode);
		data.putString(MSG_RESULT, result);
		msg.setData(data);
		return msg;
	}

	/** Hands the reply message to the event loop. */
	protected static void processMessage(Handler handler, Message msg) {
		if (handler == null || msg == null) {
			Utility.zlogE(TAG, "No event loop for the reply, dropped");
			return;
		}
		handler.sendMessage(msg);
	}

	protected static String encode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
