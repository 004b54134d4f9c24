// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

import me.architania.archlib.tools.Assets;

public class CommonUtils {

	/** The app's versionCode. */
	@SuppressWarnings("deprecation")
	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/** The folder the library keeps its files in, ending with a separator. */
	public static String getBaseDirectory(Context context) {
		return context.getCacheDir().getAbsolutePath() + File.separator;
	}

	/** The last path segment of a URL, without its query: ".../img/card.png?v=2" gives "card.png". */
	public static String extractFilenameFromImgUrl(String url) {
		String name = url;
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/** The UTF-8 text of an asset file, e.g. "json/logon.json"; null if it cannot be read. */
	public static String getJsonFromAssets(Context context, String path) {
		return Assets.readFromAssets(context, path);
	}
}
