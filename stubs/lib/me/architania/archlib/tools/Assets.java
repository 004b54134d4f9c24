// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.tools;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import me.architania.archlib.connection.Http;

public class Assets {

	/** The UTF-8 text of an asset file, e.g. "json/login.json"; null if it cannot be read. */
	public static String readFromAssets(Context context, String path) {
		try {
			return new String(Http.readAll(context.getAssets().open(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
