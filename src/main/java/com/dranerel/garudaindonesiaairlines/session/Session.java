package com.dranerel.garudaindonesiaairlines.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store kept in SharedPreferences: login state, member data and the booking steps.
 * Every Session opens the same preferences file, so a value written through one instance is seen
 * by all others.
 */
public class Session {

	private static final String PREFS_NAME = "session";

	private SharedPreferences prefs;

	public Session(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean is_login() {
		return prefs.getBoolean("is_login", false);
	}

	/**
	 * Forgets the login and the member data read with it; booking values stay.
	 */
	public void logout() {
		prefs.edit()
			.remove("is_login")
			.remove("ticketNumber")
			.remove("userId")
			.remove("nama")
			.remove("garudaMilesNumber")
			.remove("email")
			.commit();
	}

	public void createSessionString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void createSessionBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void createSessionInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	/**
	 * Returns null when the key was never stored.
	 */
	public String getSessionString(String key) {
		return prefs.getString(key, null);
	}

	public String getSessionString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public boolean getSessionBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public int getSessionInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public void removeSession(String key) {
		prefs.edit().remove(key).commit();
	}
}
