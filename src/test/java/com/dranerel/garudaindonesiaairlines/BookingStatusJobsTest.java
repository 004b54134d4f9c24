package com.dranerel.garudaindonesiaairlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.fragment.myflight.TravelHistory;
import com.dranerel.garudaindonesiaairlines.fragment.sub.Companion2;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Booking status and e-tickets, and the stored bookings under My flights, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookingStatusJobsTest {
	private int port;
	private String base;

	@Before
	public void setUp() throws Exception {
		port = Backend.start(0);
		base = "http://127.0.0.1:" + port;
		System.setProperty("backend.url", base);
	}

	@After
	public void tearDown() {
		Backend.stop(port);
		System.clearProperty("backend.url");
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		assertTrue("not in time", done.getAsBoolean());
	}

	public static String texts(View v) {
		if (v instanceof TextView)
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	public static String rows(AdapterView<?> list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		return s.toString();
	}

	public static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static String post(String url, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/** Books flight 404 (13:30-16:20) a week or more ahead for an adult and a child, with the app's booking form body: {pnr, invoice, date}. */
	static String[] book(String base) throws Exception {
		LocalDate day = LocalDate.now().plusDays(7);
		while (day.getDayOfWeek().getValue() > 5)
			day = day.plusDays(1);
		String search = "{origin:CGK,destination:DPS,adultPax:'1',childPax:'1',serviceClass:eco,tripType:o,outDate:'" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "'}";
		post(base + "/ags-proxy/1.0.0/AvailabilityFare", search); // answered PROCESSING at first, as the app meets it
		JSONArray flights = new JSONObject(post(base + "/ags-proxy/1.0.0/AvailabilityFare", search)).getJSONArray("departureAvailability");
		JSONObject flight = null;
		for (int i = 0; i < flights.length(); i++)
			flight = flight == null && flights.getJSONObject(i).getString("flighNumber").equals("404") ? flights.getJSONObject(i) : flight;
		flight.put("subClass", flight.getJSONArray("availabilityFare").getJSONObject(0).getString("subClass"));
		String date = day.getDayOfMonth() + "-" + day.getMonthValue() + "-" + day.getYear();
		JSONObject fb = new JSONObject("{origin:{code:CGK},destination:{code:DPS},trip_type:o,adult:1,child:1,class:eco,return_flight:[],contact:"
				+ "{first_name:BUDI,last_name:SANTOSO,title:0,email:'budi@mail.example',phone_country_code:'62',phone_number:'215551234',"
				+ "mobile_country_code:'62',mobile_number:'8121234567'},passenger:[{first_name:BUDI,last_name:SANTOSO,title:0},"
				+ "{first_name:ADI,last_name:SANTOSO,title:0,date_of_birth:'1-1-" + (day.getYear() - 6) + "'}]}")
				.put("departure_date", date).put("return_date", date).put("departing_flight", new JSONArray().put(flight));
		String body = Payload.getBookingPayload(RuntimeEnvironment.getApplication(), new JSONObject().put("flight_booking", fb), "olp", "", "7");
		JSONObject booked = new JSONObject(post(base + "/ags-proxy/1.0.0/Booking", body)).getJSONObject("Pss_Mweb_Book");
		return new String[] { booked.getString("pnr"), booked.getString("invoiceno"), day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) };
	}

	private static void queue(String base, ConnectionQueueCallback callback) {
		ConnectionEntity mark = new ConnectionEntity(Connection.GET, base + "/");
		mark.setCallback(callback);
		ConnectionQueue.getInstance().addConnection(mark);
	}

	private BookingStatusDetailActivity submit(BookingStatusActivity form, String code, String date, int button) {
		((TextView) form.findViewById(R.id.etBookingCode)).setText(code);
		((TextView) form.findViewById(R.id.etFlightDate)).setText(date);
		form.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(form).getNextStartedActivity();
		return i == null ? null : Robolectric.buildActivity(BookingStatusDetailActivity.class, i).setup().get();
	}

	private static String text(BookingStatusDetailActivity a, int id) {
		return texts(a.findViewById(id));
	}

	@Test
	public void checkBookingThenRetrieveAndOpenTickets() throws Exception {
		String[] booking = book(base);
		BookingStatusActivity form = Robolectric.buildActivity(BookingStatusActivity.class).setup().get(); // as the Flights tab starts it
		BookingStatusDetailActivity check = submit(form, booking[0], "", R.id.btnCheck);
		await(() -> text(check, R.id.textStatus).length() > 1);
		assertEquals("HK|Q|2 Guests|", text(check, R.id.textStatus) + text(check, R.id.textClass) + text(check, R.id.textGuestCount));
		assertTrue(text(check, R.id.departing_flight_layout).matches("GA 404\\|\\d\\d-\\w{3}-\\d\\d\\|CGK\\|13:30\\|DPS\\|16:20\\|"));

		CountDownLatch go = new CountDownLatch(1), answered = new CountDownLatch(1); // the reply is handed over once the screen is up
		queue(base, (code, body) -> { try { go.await(); } catch (InterruptedException e) { } });
		BookingStatusDetailActivity unpaid = submit(form, booking[0], booking[2], R.id.btnTicket);
		ListView adults = (ListView) unpaid.findViewById(R.id.ehlvPassenger);
		queue(base, (code, body) -> answered.countDown());
		go.countDown();
		assertTrue(answered.await(30, TimeUnit.SECONDS));
		assertEquals("the shown list changes on the UI thread only", 0, adults.getAdapter().getCount());
		await(() -> adults.getAdapter().getCount() == 1);
		adults.performItemClick(null, 0, 0);
		assertEquals("Your ticket is on processing", dialogText());

		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/pay/" + booking[1])).build(), HttpResponse.BodyHandlers.discarding());
		BookingStatusDetailActivity tickets = submit(form, booking[0], booking[2], R.id.btnTicket);
		ListView children = (ListView) tickets.findViewById(R.id.ehlvPassengerChild);
		await(() -> children.getAdapter().getCount() == 1);
		assertTrue("24-hour times", text(tickets, R.id.departing_flight_layout).endsWith("|CGK|13:30|DPS|16:20|"));
		assertEquals("2 Guests|", text(tickets, R.id.textGuestCount));
		children.performItemClick(null, 0, 0);
		await(() -> shadowOf(tickets).peekNextStartedActivity() != null);
		Intent view = shadowOf(tickets).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " application/pdf content", view.getAction() + " " + view.getType() + " " + view.getData().getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (Cursor c = tickets.getContentResolver().query(view.getData(), null, null, null, null)) { // as the viewer reads it
			assertTrue(c.moveToFirst());
			File saved = new File(tickets.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(saved.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
			assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").startsWith("%PDF"));
		}
		await(() -> "Ticket has been downloaded to your device.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void formAndLookUpErrorsShowTheirMessages() throws Exception {
		BookingStatusActivity form = Robolectric.buildActivity(BookingStatusActivity.class).setup().get();
		assertEquals(null, submit(form, " ", "", R.id.btnCheck));
		assertEquals("Please insert booking code", dialogText());
		assertEquals(null, submit(form, "ABC123", "", R.id.btnTicket));
		assertEquals("Please insert flight date", dialogText());
		submit(form, "ZZZ999", "", R.id.btnCheck);
		await(() -> "Check Booking Status failed. Please try again.".equals(dialogText()));
		submit(form, "ZZZ999", "01-02-2030", R.id.btnTicket);
		await(() -> "No booking with this code departs on this date".equals(dialogText()));
	}

	private static MilesActivity myFlights(int index) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MilesActivity.class).putExtra("groupPos", 1).putExtra("childPos", index);
		return Robolectric.buildActivity(MilesActivity.class, i.putExtra("index", index)).setup().get();
	}

	private static void select(AdapterView<?> spinner, String end) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (spinner.getAdapter().getItem(i).toString().endsWith(end))
				spinner.setSelection(i);
	}

	@Test
	public void myFlightsListStoredBookings() throws Exception {
		MilesActivity none = myFlights(13);
		none.findViewById(R.id.buttonNext).performClick();
		await(() -> "There is no flight history".equals(dialogText()));
		none.getSupportFragmentManager().popBackStackImmediate();
		none.findViewById(R.id.switcherByDate).performClick();
		none.findViewById(R.id.buttonNext).performClick();
		assertEquals("Please pick departure dan return date first", ShadowToast.getTextOfLatestToast());

		String[] booking = book(base);
		// Stored as the app stores a paid booking (BookFligth9): its PNR reply in slot 9.
		JSONObject pnr = new JSONObject(post(base + "/ags-proxy/1.0.0/PNRRetrieve", "Pss_Mweb_Pnr_Retrieve[controlNumber]=" + booking[0]
				+ "&Pss_Mweb_Pnr_Retrieve[mobosrv]=FC")).getJSONObject("Pss_Mweb_Pnr_Retrieve");
		new Cache(RuntimeEnvironment.getApplication()).writeCache(Cache.MY_FLIGHT_CODE, new JSONArray().put(pnr).toString());

		MilesActivity upcoming = myFlights(12);
		ListView trips = (ListView) upcoming.findViewById(R.id.listMyFlight);
		await(() -> trips.getAdapter().getCount() == 1);
		assertTrue(rows(trips).endsWith("|Flight : GA 404|CGK|13:30|DPS|16:20||Economy|" + booking[0] + "|Flight Companion|\n"));
		trips.getAdapter().getView(0, null, trips).findViewById(R.id.btnFlightCompanion).performClick();
		await(() -> upcoming.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Companion2);

		MilesActivity history = myFlights(13);
		AdapterView<?> origin = (AdapterView<?>) history.findViewById(R.id.spin_origin);
		await(() -> origin.getAdapter() != null);
		select(origin, "- CGK");
		select((AdapterView<?>) history.findViewById(R.id.spin_dest), "- DPS");
		history.findViewById(R.id.buttonNext).performClick();
		await(() -> history.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TravelHistory);
		ListView past = (ListView) history.findViewById(R.id.listMyFlight);
		await(() -> past.getAdapter().getCount() == 1);
		assertTrue(rows(past).contains("|" + booking[0] + "|"));
	}
}
