/*
 * Handles a push message on the IntentService worker thread. When the extras are non-empty and the
 * message type is "gcm", it posts a notification that opens MainActivity with the message extras,
 * then queues a booking lookup built from the "invoice_no" extra. If the lookup succeeds, its
 * reply is merged into the cached list of the user's flights without repeating an invoice number.
 * The wake lock taken by GCMBroadcastReceiver is released at the end of onHandleIntent, so that
 * release must stay reachable on every path that returns normally.
 */
package com.dranerel.garudaindonesiaairlines.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dranerel.garudaindonesiaairlines.MainActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;

import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {
	NotificationCompat.Builder builder;
	public static final int NOTIFICATION_ID = 1;

	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// With empty extras nothing is shown or fetched, and the method falls through to the wake
		// lock release.
		if (!extras.isEmpty()) {
			// Send errors and deleted messages are ignored.
			if ("send_error".equals(messageType)) {
			} else if ("deleted_messages".equals(messageType)) {
			} else if ("gcm".equals(messageType)) {
				// The notification is posted before the lookup, so it is still shown when a null
				// invoice_no, or one shorter than six characters, makes substring throw; the catch
				// keeps that exception from skipping the wake lock release.
				try {
					Bundle bundle = intent.getExtras();
					String inv = bundle.getString("invoice_no");
					generateNotification(getApplicationContext(),
							"Install Success", MainActivity.class, bundle);
					// The booking code is the first six characters of the invoice number, e.g.
					// "ABC123XYZ" gives "ABC123".
					getPNRRetrieve(inv.substring(0, 6));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Queues a POST for the booking record and, when the reply reports success, stores the
	 * record in cache slot 9 as an element of a JSON array.
	 */
	private void getPNRRetrieve(String bookingCode) {
		try {
			String content = "Pss_Mweb_Pnr_Retrieve[controlNumber]="
					+ bookingCode + "&Pss_Mweb_Pnr_Retrieve[mobosrv]=FC";
			ConnectionEntity ce = new ConnectionEntity(Connection.POST,
					"https://api.example:8443/ags-proxy/1.0.0/PNRRetrieve",
					content);
			ce.setHeaders(CommonCons.getHeader());
			// The callback runs later, when the queue delivers the reply; a return code of -1 is
			// ignored and any other code is parsed as JSON.
			ce.setCallback(new ConnectionQueueCallback() {

				@Override
				public void processResponse(int returnCode, byte[] response) {

					if (returnCode != -1) {

						String res = new String(response);
						try {
							JSONObject data = new JSONObject(res);
							// A reply without a boolean "success" throws and is only printed,
							// leaving the cache untouched.
							if (data.getBoolean("success")) {
								JSONObject Pss_Mweb_Pnr_Retrieve = data
										.getJSONObject("Pss_Mweb_Pnr_Retrieve");
								Cache cache = new Cache(getApplicationContext());
								if (cache.isCacheExists(Cache.MY_FLIGHT_CODE)) {
									String c = cache.getCache(Cache.MY_FLIGHT_CODE);

									JSONArray myFlight = new JSONArray(c);

									// The booking is appended once, unless an entry with the
									// same invoice number is already stored.
									boolean isMatch = false;
									for (int i = 0; i < myFlight.length(); i++) {
										if (myFlight
												.getJSONObject(i)
												.getString("invoice_no")
												.equalsIgnoreCase(
														Pss_Mweb_Pnr_Retrieve
																.getString("invoice_no"))) {
											isMatch = true;
										}
									}
									if (!isMatch)
										myFlight.put(Pss_Mweb_Pnr_Retrieve);
									cache.writeCache(Cache.MY_FLIGHT_CODE, myFlight.toString());
								} else {
									// With no cached list yet, the booking starts a new
									// one-element array.
									JSONArray myFlight = new JSONArray();
									myFlight.put(Pss_Mweb_Pnr_Retrieve);
									cache.writeCache(Cache.MY_FLIGHT_CODE, myFlight.toString());
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			// The request is only queued here, so this method returns before any reply arrives,
			// and errors while building the request are dropped silently.
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.addConnection(ce);
		} catch (Exception e) {

		}
	}

	/**
	 * Posts a notification titled "Garuda Indonesia" with the message as ticker and text; tapping
	 * it opens clss carrying the bundle's extras. It is posted under id 0, so each message
	 * replaces the previous notification instead of adding another.
	 */
	private static void generateNotification(Context context, String message,
			Class<?> clss, Bundle bundle) {

		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);

		String title = "Garuda Indonesia";

		Intent notificationIntent = new Intent(context, clss);

		notificationIntent.putExtras(bundle);
		// If the target activity is already on top it is reused rather than stacked again, and any
		// activities above it are cleared.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent but replaces its
		// extras with those of the latest message.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification = new NotificationCompat.Builder(context).setSmallIcon(icon).setWhen(when).setTicker(message).setContentTitle(title).setContentText(message).setContentIntent(intent).build();
		// Auto-cancel removes the notification once it is tapped; sound and vibration use the
		// device defaults.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notificationManager.notify(0, notification);

	}

	/**
	 * Returns true when a running process named after this package reports foreground importance;
	 * a null process list gives false.
	 */
	private boolean is_in_foreground(Context context) {
		boolean isInForeground = false;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am
				.getRunningAppProcesses();
		if (runningProcesses != null) {
			final String PACKAGE_NAME = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					if (processInfo.processName.equals(PACKAGE_NAME)) {
						isInForeground = true;
						break;
					}
				}
			}

		}
		return isInForeground;
	}

}
