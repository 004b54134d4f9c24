// Shared network helper of the stand-ins for the app maker's archlib library and the vendor's
// asyst library (neither is served anywhere), written from the app's calls. It is the one place
// that points the app's placeholder hosts at the backend.
package me.architania.archlib.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class Http {

	/** Status and body of one answered request. */
	public static class Reply {
		public final int code;
		public final byte[] body;

		Reply(int code, byte[] body) {
			this.code = code;
			this.body = body;
		}
	}

	/**
	 * A URL whose host ends with ".example" is moved onto the base URL given by the system
	 * property backend.url (else the environment variable BACKEND_URL), keeping path and query.
	 * With neither set, or for any other host, the URL is returned as it is.
	 */
	public static String rewrite(String url) {
		String base = System.getProperty("backend.url");
		if (base == null || base.isEmpty())
			base = System.getenv("BACKEND_URL");
		if (base == null || base.isEmpty())
			return url;
		try {
			URL u = new URL(url);
			if (!u.getHost().endsWith(".example"))
				return url;
			if (base.endsWith("/"))
				base = base.substring(0, base.length() - 1);
			return base + u.getFile();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	/**
	 * Sends one request and reads the answer: the body for a status below 400, the error
	 * stream otherwise. The body is written only for methods other than GET.
	 */
	public static Reply call(String method, String url, Map<String, String> headers, byte[] body)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(rewrite(url)).openConnection();
		try {
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet())
					conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (body != null && !"GET".equals(method)) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return new Reply(code, in == null ? new byte[0] : readAll(in));
		} finally {
			conn.disconnect();
		}
	}

	/** Whether there is an active, connected network. */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Reads a stream to its end and closes it. */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
