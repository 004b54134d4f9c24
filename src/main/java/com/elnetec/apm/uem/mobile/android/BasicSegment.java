package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Locale;

/**
 * This class emits the basic data of the app and device, sent once per session in the free edition
 * and with every event in premium: the app's version, the device language and whether the device
 * is rooted.
 */
public class BasicSegment extends Segment {
	private static final String TAG = Global.LOG_PREFIX + BasicSegment.class.getSimpleName();

	private String appVersion = ""; // a
	private String appBuild = ""; // b
	private String language = ""; // l
	private boolean rooted = false; // r

	public BasicSegment() {
		super();
		rooted = RootDetector.isDeviceRooted();
	}

	/** Reads the values again, at the start of each session. */
	public void update() {
		language = Locale.getDefault().toString();
		Context ctx = AdkSettings.getInstance().getContext();
		if (ctx != null) {
			try {
				PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				appVersion = pi.versionName;
				appBuild = String.valueOf(pi.versionCode);
			} catch (Exception e) {
				Utility.zlogW(TAG, "Failed to read the app version: " + e);
			}
		}
	}

	@Override
	protected StringBuilder buildDtMessage() {
		StringBuilder sb = new StringBuilder("{o:b");
		sb.append("|vv:2");
		sb.append("|a:" + filter(appVersion));
		sb.append("|b:" + filter(appBuild));
		sb.append("|l:" + filter(language));
		sb.append("|r:" + (rooted ? 1 : 0));
		sb.append("}");
		return sb;
	}

	@Override
	protected StringBuilder buildRuxitMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("");
		return sb;
	}
}
