// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class AboutPhone {

	/**
	 * The device's IMEI; where the platform does not give it to apps (no phone, or no
	 * permission), the device's ANDROID_ID instead.
	 */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				id = tm.getDeviceId();
		} catch (SecurityException e) {
			id = null;
		}
		if (id == null)
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id;
	}
}
