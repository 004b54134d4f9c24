// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import id.co.asyst.mobile.android.requestenums.DownloadInfo;
import me.architania.archlib.connection.Http;

/**
 * One HTTP request (GET, or POST with a raw string body) run in the background. The listener
 * hears, on the main thread, the downloaded size and then the result: success for a status below
 * 400, the body as text, as a Bitmap when it is an image, and as raw bytes.
 */
public class RequestManager {
	/** Proxy authentication; the app always turns it off and this replacement has no proxy. */
	public static boolean ACTIVATED_PROXY_AUTH = false;

	public interface RequestListeners {
		void onRequestProgress(DownloadInfo requestInfo, Long currentDownload);

		void onRequestComplete(RequestManager requestManager, Boolean success, Bitmap bitmap,
				String resultString, Object resultRaw);
	}

	private Context context;
	private RequestListeners requestListeners;
	private final Map<String, String> headersData = new HashMap<String, String>();
	private boolean secure;
	private boolean post;
	private String contentType;
	private String postType = "raw";
	private String rawStringPost;

	public RequestManager(Context context) {
		this.context = context;
	}

	public void setRequestListeners(RequestListeners requestListeners) {
		this.requestListeners = requestListeners;
	}

	/** Kept for the callers; whether TLS is used follows from the URL's scheme. */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public void addHeaderData(String name, String value) {
		headersData.put(name, value);
	}

	public void addHeadersData(Map<String, String> headers) {
		headersData.putAll(headers);
	}

	public void setPost(boolean post) {
		this.post = post;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/** "raw", the only type: the raw string is the body. */
	public void setPostType(String postType) {
		this.postType = postType;
	}

	public void setRawStringPost(String rawStringPost) {
		this.rawStringPost = rawStringPost;
	}

	public void request(final String url) {
		final Map<String, String> headers = new HashMap<String, String>(headersData);
		if (contentType != null)
			headers.put("Content-Type", contentType);
		final String method = post ? "POST" : "GET";
		final byte[] body = post && rawStringPost != null ? rawStringPost.getBytes(StandardCharsets.UTF_8) : null;
		final RequestListeners listeners = requestListeners;
		ConnectionManager.WORKERS.execute(() -> {
			boolean success;
			byte[] raw;
			String text;
			try {
				Http.Reply reply = Http.call(method, url, headers, body);
				success = reply.code < 400;
				raw = reply.body;
				text = new String(raw, StandardCharsets.UTF_8);
			} catch (Exception e) {
				success = false;
				raw = new byte[0];
				text = String.valueOf(e.getMessage() != null ? e.getMessage() : e);
			}
			final boolean ok = success;
			final byte[] data = raw;
			final String result = text;
			final Bitmap bitmap = ok && data.length > 0 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
			ConnectionManager.onMainThread(() -> {
				if (listeners == null)
					return;
				listeners.onRequestProgress(new DownloadInfo(url, data.length), (long) data.length);
				listeners.onRequestComplete(this, ok, bitmap, result, data);
			});
		});
	}
}
