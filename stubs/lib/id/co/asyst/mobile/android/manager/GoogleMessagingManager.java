// Stand-in for the vendor's asyst push-registration manager (the push service can't be had here),
// written from the app's calls.
package id.co.asyst.mobile.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives the app a push registration id. An id stored in the given preferences for the same app
 * version is reported with onRegistered; otherwise a new id is made, stored with the app version
 * and reported with onRegistrationSuccess. The listener hears on the main thread.
 */
public class GoogleMessagingManager {
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	public interface GCMListener {
		void onRegistrationSuccess(String registrationId);

		void onRegistered(String registrationId);
	}

	private Context context;
	private String senderId;
	private String appVersion;
	private SharedPreferences prefs;
	private GCMListener gcmListener;

	public GoogleMessagingManager(Context context, String senderId, String appVersion, SharedPreferences prefs) {
		this.context = context;
		this.senderId = senderId;
		this.appVersion = appVersion;
		this.prefs = prefs;
	}

	public void setGcmListener(GCMListener gcmListener) {
		this.gcmListener = gcmListener;
	}

	public void requestRegistrationId() {
		final GCMListener listener = gcmListener;
		final String stored = prefs.getString(PROPERTY_REG_ID, null);
		if (stored != null && appVersion.equals(prefs.getString(PROPERTY_APP_VERSION, null))) {
			ConnectionManager.onMainThread(() -> {
				if (listener != null)
					listener.onRegistered(stored);
			});
			return;
		}
		final String registrationId = senderId + ":" + UUID.randomUUID();
		prefs.edit().putString(PROPERTY_REG_ID, registrationId).putString(PROPERTY_APP_VERSION, appVersion).apply();
		ConnectionManager.onMainThread(() -> {
			if (listener != null)
				listener.onRegistrationSuccess(registrationId);
		});
	}
}
