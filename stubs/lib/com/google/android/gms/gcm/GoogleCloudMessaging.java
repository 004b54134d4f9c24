// Stand-in for the Google Cloud Messaging client (the push service can't be had here), written
// from the app's calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/** Reads the type of a push message intent. */
public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	/** The intent's "message_type" extra ("send_error", "deleted_messages"), else "gcm". */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}
