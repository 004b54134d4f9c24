package com.elnetec.apm.uem.mobile.android.metrics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.util.Utility;

/**
 * The device metrics sent in the common and verbose segments, read from the context in AdkSettings
 * each time updateCommonMetrics() is called.
 */
public final class AndroidMetrics {
	private static final String TAG = Global.LOG_PREFIX + AndroidMetrics.class.getSimpleName();
	private static final AndroidMetrics theInstance = new AndroidMetrics();

	public String connectionType = "";
	public String networkProtocol = "";
	public int networkSignalStrength = -1;
	public int screenWidth = 0;
	public int screenHeight = 0;
	/** 1 portrait, 2 landscape, 0 unknown (Configuration.orientation). */
	public int deviceOrientation = 0;
	public String operatingSystem = "Android " + Build.VERSION.RELEASE;
	public String cpuInformation = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
	/** Battery charge in percent, -1 when unknown. */
	public int batteryStrength = -1;
	public int numOfAppsExecuting = 0;
	public int deviceMemoryFreePercent = 0;
	/** Total memory in bytes. */
	public long deviceMemorySize = 0;
	public String deviceType = "Android";
	public String manufacturer = Build.MANUFACTURER;
	public String modelId = Build.MODEL;

	private AndroidMetrics() {
	}

	public static AndroidMetrics getInstance() {
		return theInstance;
	}

	/** @return true when the active network is WiFi */
	public boolean isWiFiConnection() {
		NetworkInfo ni = getActiveNetwork(AdkSettings.getInstance().getContext());
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Reads the metrics again. */
	public void updateCommonMetrics() {
		Context ctx = AdkSettings.getInstance().getContext();
		if (ctx == null) {
			return;
		}
		try {
			NetworkInfo ni = getActiveNetwork(ctx);
			if (ni == null) {
				connectionType = "offline";
				networkProtocol = "";
			} else {
				connectionType = ni.getTypeName();
				networkProtocol = ni.getSubtypeName();
			}

			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			deviceOrientation = ctx.getResources().getConfiguration().orientation;

			Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery != null) {
				int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				batteryStrength = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
			}

			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(mi);
				deviceMemorySize = mi.totalMem;
				deviceMemoryFreePercent = mi.totalMem > 0 ? (int) (mi.availMem * 100 / mi.totalMem) : 0;
				numOfAppsExecuting = am.getRunningAppProcesses() == null ? 0 : am.getRunningAppProcesses().size();
			}
		} catch (Exception e) {
			Utility.zlogW(TAG, "Failed to read device metrics: " + e);
		}
	}

	private static NetworkInfo getActiveNetwork(Context ctx) {
		if (ctx == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm == null) ? null : cm.getActiveNetworkInfo();
	}
}
