// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import id.co.asyst.mobile.android.manager.listeners.ConnectionListener;
import id.co.asyst.mobile.android.requestenums.ActionMethod;
import id.co.asyst.mobile.android.requestenums.PayloadType;
import id.co.asyst.mobile.android.requestenums.RequestInfo;
import me.architania.archlib.connection.Http;

/**
 * One HTTP request (GET by default) run in the background. The listener hears, on the main
 * thread, onRequestComplete with the body text for a status below 400, else onRequestFailed.
 */
public class ConnectionManager {
	static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "asyst-request");
		thread.setDaemon(true);
		return thread;
	});

	private Context context;
	private ActionMethod actionMethod = ActionMethod.GET;
	private PayloadType payloadType = PayloadType.RAW;
	private Map<String, String> headersData = new HashMap<String, String>();
	private String rawPayload;
	private String url;
	private ConnectionListener connectionListener;

	public ConnectionManager(Context context) {
		this.context = context;
	}

	public static boolean isOnline(Context context) {
		return Http.isOnline(context);
	}

	static void onMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void setActionMethod(ActionMethod actionMethod) {
		this.actionMethod = actionMethod;
	}

	/** RAW, the only type: the raw payload is the body. */
	public void setPayloadType(PayloadType payloadType) {
		this.payloadType = payloadType;
	}

	public void setHeadersData(Map<String, String> headersData) {
		this.headersData = headersData;
	}

	/** The body of a POST. */
	public void setRawPayload(String rawPayload) {
		this.rawPayload = rawPayload;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public void request() {
		request(url, 0);
	}

	public void request(String url) {
		request(url, 0);
	}

	/** The request code comes back with the result, to tell requests apart. */
	public void request(final String url, final int requestCode) {
		this.url = url;
		final String method = actionMethod.name();
		final Map<String, String> headers = headersData == null ? null : new HashMap<String, String>(headersData);
		final byte[] body = actionMethod == ActionMethod.POST && rawPayload != null
				? rawPayload.getBytes(StandardCharsets.UTF_8) : null;
		final ConnectionListener listener = connectionListener;
		WORKERS.execute(() -> {
			int code;
			String text;
			try {
				Http.Reply reply = Http.call(method, url, headers, body);
				code = reply.code;
				text = new String(reply.body, StandardCharsets.UTF_8);
			} catch (Exception e) {
				code = -1;
				text = String.valueOf(e.getMessage() != null ? e.getMessage() : e);
			}
			final int status = code;
			final String result = text;
			onMainThread(() -> {
				if (listener == null)
					return;
				if (status != -1 && status < 400)
					listener.onRequestComplete(this, requestCode, result);
				else
					listener.onRequestFailed(this, requestCode, new RequestInfo(url, status, result));
			});
		});
	}
}
