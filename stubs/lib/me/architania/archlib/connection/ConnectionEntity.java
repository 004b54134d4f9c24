// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.connection;

import java.util.Map;

import com.elnetec.apm.uem.mobile.android.UemAction;

import me.architania.archlib.callback.ConnectionQueueCallback;

/** One request for the ConnectionQueue: method, URL, optional body, headers and callback. */
public class ConnectionEntity {
	private String method;
	private String url;
	private String body;
	private Map<String, String> headers;
	private ConnectionQueueCallback callback;
	// The monitoring agent's action for this request: ConnectionQueue sends its request tag with the
	// request and leaves it when the request ends.
	private UemAction uemAction;

	public ConnectionEntity(String method, String url) {
		this(method, url, null);
	}

	public ConnectionEntity(String method, String url, String body) {
		this.method = method;
		this.url = url;
		this.body = body;
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public String getBody() {
		return body;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public ConnectionQueueCallback getCallback() {
		return callback;
	}

	public void setCallback(ConnectionQueueCallback callback) {
		this.callback = callback;
	}

	public UemAction getUemAction() {
		return uemAction;
	}

	public void setUemAction(UemAction uemAction) {
		this.uemAction = uemAction;
	}
}
