// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.log;

import android.util.Log;

/** Debug log that the app can switch off. */
public class Logger {
	private static final String TAG = "Logger";

	public static boolean enable = true;

	public static void log(Object message) {
		if (enable)
			Log.d(TAG, String.valueOf(message));
	}

	public static void log(String tag, String message) {
		if (enable)
			Log.d(tag, String.valueOf(message));
	}
}
