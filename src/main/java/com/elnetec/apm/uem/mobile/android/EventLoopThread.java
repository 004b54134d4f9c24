package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elnetec.apm.uem.mobile.android.comm.AbsCommHandlerActions;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.concurrent.CountDownLatch;

/**
 * The agent's event loop: a thread with a Looper whose handler gets the collector's replies from the
 * senders and hands each to Core.parseResults. A reply without a body counts as a failed reply.
 */
final class EventLoopThread extends Thread {
	private static final String TAG = Global.LOG_PREFIX + EventLoopThread.class.getSimpleName();

	private final CountDownLatch ready = new CountDownLatch(1);
	private volatile Handler eventHandler = null;

	EventLoopThread(Context context) {
		super(Global.LOG_PREFIX + "EventLoop");
		setDaemon(true);
	}

	@Override
	public void run() {
		Looper.prepare();
		eventHandler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				long id = data.getLong(AbsCommHandlerActions.MSG_ID);
				int status = data.getInt(AbsCommHandlerActions.MSG_STATUS);
				String result = data.getString(AbsCommHandlerActions.MSG_RESULT);
				if (Global.DEBUG) {
					Utility.zlogD(TAG, String.format("Reply id=%s status=%s", id, status));
				}
				if (result == null) {
					Core.parseResults("", id, false);
				} else {
					Core.parseResults(result, id, status == 200);
				}
			}
		};
		ready.countDown();
		Looper.loop();
	}

	/** @return the handler the replies go to, once the loop runs */
	Handler getEventHandler() {
		try {
			ready.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return eventHandler;
	}

	/** Ends the loop after the replies already queued. */
	void shutdown() {
		Handler h = getEventHandler();
		if (h != null) {
			h.getLooper().quitSafely();
		}
	}
}
