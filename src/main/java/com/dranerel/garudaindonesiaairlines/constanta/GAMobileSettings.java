package com.dranerel.garudaindonesiaairlines.constanta;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings shared by the whole process, kept in one instance and persisted to SharedPreferences.
 * getInstance(Context) reads the stored values into the instance; getInstance() returns the same
 * instance without reading, so it is null until getInstance(Context) has run once. Changes to the
 * fields last only in memory until save is called.
 */
public class GAMobileSettings {

	private static final String PREFS_NAME = "mobile_settings";

	private static GAMobileSettings instance;

	public String ticketNumber;
	public String imagecardUrl;
	public String lastIdentity;
	/**
	 * Starts true, matching the stay-login check boxes, which are shown checked.
	 */
	public boolean stayLogin = true;
	public boolean firstLoadProfile = true;
	public boolean needReloadCard;
	public long lastRefreshMasterAirport;

	public static GAMobileSettings getInstance(Context context) {
		if (instance == null)
			instance = new GAMobileSettings();
		instance.load(getPrefs(context));
		return instance;
	}

	public static GAMobileSettings getInstance() {
		return instance;
	}

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Writes the current fields; a null String removes its entry.
	 */
	public static void save(Context context) {
		if (instance == null)
			return;
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString("ticketNumber", instance.ticketNumber);
		editor.putString("imagecardUrl", instance.imagecardUrl);
		editor.putString("lastIdentity", instance.lastIdentity);
		editor.putBoolean("stayLogin", instance.stayLogin);
		editor.putBoolean("firstLoadProfile", instance.firstLoadProfile);
		editor.putBoolean("needReloadCard", instance.needReloadCard);
		editor.putLong("lastRefreshMasterAirport", instance.lastRefreshMasterAirport);
		editor.commit();
	}

	private void load(SharedPreferences prefs) {
		ticketNumber = prefs.getString("ticketNumber", null);
		imagecardUrl = prefs.getString("imagecardUrl", null);
		lastIdentity = prefs.getString("lastIdentity", null);
		stayLogin = prefs.getBoolean("stayLogin", true);
		firstLoadProfile = prefs.getBoolean("firstLoadProfile", true);
		needReloadCard = prefs.getBoolean("needReloadCard", false);
		lastRefreshMasterAirport = prefs.getLong("lastRefreshMasterAirport", 0);
	}
}
