// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.connection;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.architania.archlib.callback.ProgressBarCallback;

import com.elnetec.apm.uem.mobile.android.UemAction;

/**
 * The process-wide request queue: one background worker runs the added requests in order. For
 * each it starts the progress callback set at the time of adding, makes the HTTP call, hands
 * (status, body) or (-1, error message) to the entity's callback and stops the progress.
 */
public class ConnectionQueue {
	private static ConnectionQueue instance;

	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "ConnectionQueue");
		thread.setDaemon(true);
		return thread;
	});
	private ProgressBarCallback progressBarCallback;

	public static synchronized ConnectionQueue getInstance() {
		if (instance == null)
			instance = new ConnectionQueue();
		return instance;
	}

	/** Used by the requests added after this call; null means no progress is shown. */
	public void setProgressBarCallback(ProgressBarCallback progressBarCallback) {
		this.progressBarCallback = progressBarCallback;
	}

	public void addConnection(final ConnectionEntity entity) {
		final ProgressBarCallback progress = progressBarCallback;
		worker.execute(() -> run(entity, progress));
	}

	private void run(ConnectionEntity entity, ProgressBarCallback progress) {
		if (progress != null)
			progress.startProgressBar();
		int code;
		byte[] response;
		UemAction action = entity.getUemAction();
		try {
			String body = entity.getBody();
			Map<String, String> headers = entity.getHeaders();
			String tag = action == null ? "" : action.getRequestTag(); // "" while the agent is not monitoring
			if (tag.length() > 0) {
				headers = headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers);
				headers.put(action.getRequestTagHeader(), tag);
			}
			Http.Reply reply = Http.call(entity.getMethod(), entity.getUrl(), headers,
					body == null ? null : body.getBytes(StandardCharsets.UTF_8));
			code = reply.code;
			response = reply.body;
		} catch (Exception e) {
			code = -1;
			response = String.valueOf(e.getMessage() != null ? e.getMessage() : e)
					.getBytes(StandardCharsets.UTF_8);
		}
		// The request has ended, answered or failed: its monitoring action ends with it.
		if (action != null)
			action.leaveAction();
		try {
			if (entity.getCallback() != null)
				entity.getCallback().processResponse(code, response);
		} finally {
			if (progress != null)
				progress.stopProgressBar();
		}
	}
}
