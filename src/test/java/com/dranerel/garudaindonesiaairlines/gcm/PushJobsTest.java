/*
 * Books two flights against a local Backend server over HTTP, delivers a push broadcast for each
 * invoice number, and checks what GCMIntentService does with them. It checks that each booking is
 * stored once in the cache, that a notification opens MainActivity for that invoice, and that the
 * wake lock is released. The helpers run in a fixed order: book returns an invoice number, push
 * runs the receiver and then the started service on the test thread, and await polls the cache for
 * the invoice text with a 30 second limit.
 */
package com.dranerel.garudaindonesiaairlines.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.MainActivity;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import me.architania.archlib.connection.Http;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import backend.Backend;

/** A booking push message, delivered as the push service would, through the receiver and the service. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	/**
	 * Port returned by Backend.start; tearDown must stop the same server.
	 */
	private int port;
	/**
	 * Held so tearDown can destroy the home screen; it stays null if a test never builds it.
	 */
	private ActivityController<ContentActivity> home;

	@Before
	public void setUp() throws Exception {
		// Starting with 0 and keeping the returned port gives each test its own server instance.
		port = Backend.start(0);
		// The app finds its server through backend.url, so this is set before any activity or
		// request exists.
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
	}

	@After
	public void tearDown() {
		if (home != null)
			home.pause().stop().destroy(); // the home tabs keep single fragment instances for the next start
		// The server is stopped and the property cleared so the next test starts from nothing.
		Backend.stop(port);
		System.clearProperty("backend.url");
	}

	/** Waits for slot 9 of the cache to hold the text. */
	static void await(Cache cache, String text) throws Exception {
		// The loop ends on a match or at the deadline, and the assertion after it tells the two
		// apart.
		long end = System.currentTimeMillis() + 30000;
		// The exists check comes first so an empty slot is not read; contains matches the invoice
		// anywhere in the stored JSON text.
		while (!(cache.isCacheExists(Cache.MY_FLIGHT_CODE) && cache.getCache(Cache.MY_FLIGHT_CODE).contains(text)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue("no reply in time", cache.getCache(Cache.MY_FLIGHT_CODE).contains(text));
	}

	/**
	 * Posts the UTF-8 body to the named ags-proxy operation and parses the UTF-8 reply as one JSON
	 * object; a reply that is not JSON throws.
	 */
	private static JSONObject post(String op, String body) throws Exception {
		byte[] reply = Http.call("POST", "https://api.example:8443/ags-proxy/1.0.0/" + op, null,
				body.getBytes(StandardCharsets.UTF_8)).body;
		return new JSONObject(new String(reply, StandardCharsets.UTF_8));
	}

	/** Books one adult on the first flight found; the invoice number. */
	private static String book(Context context, LocalDate day) throws Exception {
		// Searches for one adult, economy, one way from CGK to DPS; BASIC_ISO_DATE writes 5 March
		// 2024 as 20240305.
		JSONObject search = new JSONObject().put("origin", "CGK").put("destination", "DPS").put("serviceClass", "eco")
				.put("adultPax", "1").put("childPax", "0").put("tripType", "o").put("outDate", day.format(DateTimeFormatter.BASIC_ISO_DATE));
		JSONObject found;
		do { // asked again while the search is processing, as the app does
			found = post("AvailabilityFare", search.toString());
		} while (found.optString("status").equals("PROCESSING"));
		// Takes the first departure and copies its first fare's subClass onto it, so the booking
		// form carries a class.
		JSONObject flight = found.getJSONArray("departureAvailability").getJSONObject(0);
		flight.put("subClass", flight.getJSONArray("availabilityFare").getJSONObject(0).getString("subClass"));
		JSONObject adult = new JSONObject().put("first_name", "BUDI").put("last_name", "SANTOSO").put("title", 0);
		// The contact is built from a copy of the adult's text, so the contact fields are not
		// added to the adult passenger.
		JSONObject contact = new JSONObject(adult.toString()).put("email", "budi@mail.example").put("phone_country_code", "62")
				.put("phone_number", "215551234").put("mobile_country_code", "62").put("mobile_number", "8121234567");
		// The form date has no zero padding, so 5 March 2024 becomes 5-3-2024; the same day fills
		// return_date on a one-way trip.
		String date = day.format(DateTimeFormatter.ofPattern("d-M-yyyy"));
		JSONObject fb = new JSONObject().put("origin", new JSONObject().put("code", "CGK"))
				.put("destination", new JSONObject().put("code", "DPS")).put("trip_type", "o").put("departure_date", date)
				.put("return_date", date).put("adult", 1).put("child", 0).put("class", "eco").put("contact", contact)
				.put("departing_flight", new JSONArray().put(flight)).put("return_flight", new JSONArray())
				.put("passenger", new JSONArray().put(adult));
		String body = Payload.getBookingPayload(context, new JSONObject().put("flight_booking", fb), "olp", "", "1");
		// The registration id saved when the home screen started must appear in the form body.
		assertTrue(body.contains("[registrationId]=" + new Session(context).getSessionString("registration_id", "")));
		// The invoice number is read from the Pss_Mweb_Book object of the Booking reply.
		return post("Booking", body).getJSONObject("Pss_Mweb_Book").getString("invoiceno");
	}

	/** Delivers a push carrying the invoice number, as the push service sends it, and runs the service it starts. */
	private static void push(Application app, String invoice) {
		// Mimics the push service's RECEIVE broadcast, limited to this package by the category,
		// with the invoice number as an extra.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("from", "sender").putExtra("invoice_no", invoice));
		// Lets the receiver run before the started service is looked up.
		ShadowLooper.idleMainLooper();
		// getNextStartedService consumes the intent, so a later push finds its own intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent is called directly, so the handling finishes on this thread before the
		// wake lock is checked.
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void bookingPushStoresTheBookingOnceAndNotifies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Starting the home screen registers the device; idling the looper lets that finish before
		// the registration id is read.
		home = Robolectric.buildActivity(ContentActivity.class).setup();
		ShadowLooper.idleMainLooper();
		assertFalse(new Session(app).getSessionString("registration_id", "").isEmpty());
		// Two different days give two bookings with distinct invoice numbers.
		String first = book(app, LocalDate.now().plusDays(10)), second = book(app, LocalDate.now().plusDays(12));

		push(app, first);
		Cache cache = new Cache(app);
		await(cache, first);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// Only the newest notification, at index 0, is checked, both for its text and later for
		// its tap.
		assertEquals("Install Success", shadowOf(n).getContentText());
		n.contentIntent.send(); // tapped
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(first, open.getStringExtra("invoice_no"));

		// the same booking again, then another: each is stored once
		push(app, first);
		// The second invoice differs from the first, so waiting for it proves both pushes were
		// handled.
		push(app, second);
		await(cache, second);
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send(); // the latest message opens its own booking
		assertEquals(second, shadowOf(app).getNextStartedActivity().getStringExtra("invoice_no"));
		// The duplicate push of the first invoice must not add an entry, so exactly two remain,
		// with the first at index 0.
		JSONArray flights = new JSONArray(cache.getCache(Cache.MY_FLIGHT_CODE));
		assertEquals(2, flights.length());
		assertEquals(first, flights.getJSONObject(0).getString("invoice_no"));
		// The stored booking reference is the first six characters of the invoice number.
		assertEquals(first.substring(0, 6), flights.getJSONObject(0).getJSONObject("bookstatus").getString("reference"));
	}
}
