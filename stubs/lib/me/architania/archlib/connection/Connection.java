// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.connection;

import android.content.Context;

/** Method names for ConnectionEntity and the device's network state. */
public class Connection {
	public static final String GET = "GET";
	public static final String POST = "POST";

	private Context context;

	public Connection(Context context) {
		this.context = context;
	}

	public boolean isOnline() {
		return Http.isOnline(context);
	}
}
