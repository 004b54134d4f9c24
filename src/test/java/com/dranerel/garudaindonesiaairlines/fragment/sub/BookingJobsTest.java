/*
 * Drives the booking screens end to end under Robolectric. Each test starts a local Backend,
 * points the "backend.url" system property at its port, builds ContentActivity, and then walks the
 * step fragments shown in R.id.frame_flight_layout by typing into fields, picking spinner rows and
 * clicking buttons. All helpers share the controller and home fields: step() reads the current
 * step, next() waits for a given step type, and the higher helpers (airports, acceptFare, contact,
 * passenger, payWith, pay) each wait for their own screen before acting, so they must be called in
 * booking order. The static find and pick helpers are also used by OfferJobsTest.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import static com.dranerel.garudaindonesiaairlines.RegistrationJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.model.Airport;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Booking a flight, paying for it and following it in the flight companion, from the home tabs, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {
	private int port;
	private ActivityController<ContentActivity> controller;
	private ContentActivity home;

	@Before
	public void setUp() throws Exception {
		// The port that Backend.start returns is kept, so tearDown stops the same server and the
		// URL below matches it.
		port = Backend.start(0);
		// This is set before the activity is built, because setup() already runs the activity's
		// create, start and resume.
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
		controller = Robolectric.buildActivity(ContentActivity.class).setup();
		home = controller.get();
	}

	@After
	public void tearDown() {
		// The activity is taken fully down before the server stops, and the property is cleared so
		// the next test does not inherit this port.
		controller.pause().stop().destroy();
		Backend.stop(port);
		System.clearProperty("backend.url");
	}

	/** The shown fragment of a type, in any fragment manager of the activity. */
	static <T extends Fragment> T find(FragmentActivity a, Class<T> type) throws InterruptedException {
		// A one-element array, because the lambda cannot assign a local variable; it keeps the
		// fragment from the search that satisfied await.
		Object[] found = new Object[1];
		await(() -> (found[0] = find(a.getSupportFragmentManager().getFragments(), type)) != null);
		return type.cast(found[0]);
	}

	private static Fragment find(List<Fragment> list, Class<? extends Fragment> type) {
		for (Fragment f : list == null ? Collections.<Fragment>emptyList() : list) {
			// The search is depth-first. A fragment matches only when it is of the type, resumed
			// and has a view; otherwise its child fragment manager is searched. This finds
			// fragments nested inside tab fragments, for example Companion1i one level below a
			// pager page. Null entries yield null and the loop moves on.
			Fragment c = f == null ? null : type.isInstance(f) && f.isResumed() && f.getView() != null ? f
					: find(f.getChildFragmentManager().getFragments(), type);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private Fragment step() {
		// The booking steps replace each other in this container. The result is null before the
		// flights tab has shown any step, which airports() relies on.
		return home.getSupportFragmentManager().findFragmentById(R.id.frame_flight_layout);
	}

	private View view(int id) {
		return step().getView().findViewById(id);
	}

	private void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	private void click(int id) {
		view(id).performClick();
		// Idling runs the work posted by the click, such as a dialog or a fragment change, so the
		// checks that follow see it.
		ShadowLooper.idleMainLooper();
	}

	private Fragment next(Class<? extends Fragment> type) throws InterruptedException {
		// step() is read again on every check because the fragment changes asynchronously;
		// requiring a view avoids returning a step whose layout is not created yet.
		await(() -> type.isInstance(step()) && step().getView() != null);
		return step();
	}

	static void pick(AdapterView<?> spinner, String code) {
		Adapter a = spinner.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Airport rows match by code; any other row matches only if it equals the string. For
			// example, "CGK" selects the Airport whose code is CGK, and "Round Trip" selects a
			// string row.
			if (a.getItem(i) instanceof Airport ? code.equals(((Airport) a.getItem(i)).getCode()) : code.equals(a.getItem(i))) {
				spinner.setSelection(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// No row matched, so the searched value becomes the failure message.
		throw new AssertionError(code);
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog has been shown yet; otherwise the latest dialog is treated
		// as an AlertDialog.
		return d == null ? null : shadowOf((AlertDialog) d).getMessage().toString();
	}

	private static String date(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		// Builds day-month-year without zero padding, and adds 1 because Calendar months count
		// from 0: day 5 of month index 2 gives "5-3-" followed by the year. Offsets use 365-day
		// years, so negative offsets give birth dates that ignore leap days.
		return c.get(Calendar.DATE) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR);
	}

	@Test
	public void bookRoundTripPayTicketThenMemberCompanion() throws Exception {
		((TextView) home.findViewById(R.id.textUsername)).setText("budisantoso");
		((TextView) home.findViewById(R.id.textPassword)).setText("secret1");
		home.findViewById(R.id.buttonLogin).performClick();
		// Login counts as finished when the session holds the member's miles number, so the
		// booking below runs as a member.
		await(() -> "123456782".equals(new Session(home).getSessionString("garudaMilesNumber", "")));
		airports("CGK", "DPS");
		next(BookFligth2.class);
		// Reaching step 2 requires that the first step stored the airport list in the cache and
		// recorded its refresh time.
		assertTrue(new Cache(home).isCacheExists(Cache.MASTER_AIRPORTS_CODE) && GAMobileSettings.getInstance().lastRefreshMasterAirport > 0);
		pick((AdapterView<?>) view(R.id.spin_trip), "Round Trip");
		type(R.id.et_departdate, date(7));
		type(R.id.et_returndate, date(10));
		// One child is added, which is why a second passenger form appears after the first.
		click(R.id.buttonIncreaseChild);
		click(R.id.buttonNext);
		next(BookFligth3.class);
		chooseLowest();
		next(BookFligth4.class);
		chooseLowest();
		next(BookFligth5.class);
		await(() -> text(R.id.textTotalFare).startsWith("IDR"));
		TextView terms = (TextView) view(R.id.termCond);
		ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
		// The second clickable span of the terms text is tapped; its dialog starts with the fare
		// rules.
		links[1].onClick(terms);
		ShadowLooper.idleMainLooper();
		assertTrue(dialogText().startsWith("Departure: Economy lowest fare"));
		click(R.id.buttonNext);
		// Next without the terms box ticked is refused by a dialog and the screen stays on step 5,
		// so acceptFare can tick the box and go on.
		assertEquals("Please agree to Terms & Conditions", dialogText());
		acceptFare();
		contact("MR", "budi@mail.example");
		// The first passenger carries the logged-in member's miles number and a birth date about
		// 30 years back.
		passenger("123456782", date(-30 * 365));
		await(() -> text(R.id.passengerOrder).startsWith("Passenger 2"));
		pick((AdapterView<?>) view(R.id.spinTitle), "MSTR");
		type(R.id.textFirstName, "Adi");
		type(R.id.textLastName, "Santoso");
		type(R.id.textDateob, date(-5 * 365));
		click(R.id.buttonNext);
		payWith("Online Payment Page");
		pay(true);

		next(BookFligth10.class);
		// The booking code is read from the confirmation step and must be six characters long.
		String pnr = text(R.id.textBookingCode);
		assertEquals(6, pnr.length());
		// The new booking must appear in the cached My Flight data before its status is opened.
		await(() -> myFlights().contains(pnr));
		click(R.id.buttonBookingStatus);
		next(BookFlight12.class);
		AdapterView<?> passengers = (AdapterView<?>) view(R.id.ehlvPassenger);
		await(() -> passengers.getAdapter().getCount() == 1);
		passengers.performItemClick(null, 0, 0);
		// Tapping the single passenger row starts a PDF viewer; the file it points to must contain
		// the booking code.
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent pdf = shadowOf(home).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		assertTrue(new String(Files.readAllBytes(new File(pdf.getData().getPath()).toPath())).contains(pnr));

		// The activity is rebuilt while the session still holds the login, so the flight companion
		// opens its member form Companion1i.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(ContentActivity.class).setup();
		home = controller.get();
		await(() -> home.findViewById(R.id.vMyFlightCompanion) != null);
		home.findViewById(R.id.vMyFlightCompanion).performClick();
		Companion1i member = find(home, Companion1i.class);
		assertEquals("You have 2 upcoming trips", text(member, R.id.textTrip));
		assertEquals(new Session(home).getSessionString("nama", ""), text(member, R.id.textName));
		((TextView) member.getView().findViewById(R.id.et_bookingCode)).setText(pnr);
		member.getView().findViewById(R.id.btnStart).performClick();
		// Starting the companion with the booking code shows its flight number on Companion2.
		assertEquals("GA 400", text(find(home, Companion2.class), R.id.textFlightNumb));
	}

	@Test
	public void payByCardThenGuestCompanion() throws Exception {
		airports("SUB", "CGK");
		next(BookFligth2.class);
		type(R.id.et_departdate, date(5));
		click(R.id.buttonNext);
		next(BookFligth3.class);
		chooseLowest();
		acceptFare();
		contact("MS", "sari@mail.example");
		passenger("", date(-40 * 365));
		payWith("Credit Card");
		// With card payment, the confirmation step and its booking code appear before the browser
		// is handled by pay(true).
		next(BookFligth10.class);
		String pnr = text(R.id.textBookingCode);
		pay(true);
		// A completed card payment sets this session flag.
		assertTrue(new Session(home).getSessionBoolean("isPaymentSuccess", false));
		click(R.id.buttonBookingStatus);
		next(BookFlight12.class);
		// After payment, the booking status reads TKT for the same code.
		await(() -> text(R.id.textStatus).equals("TKT"));
		assertEquals(pnr, text(R.id.textBookingCode));

		home.findViewById(R.id.vMyFlightCompanion).performClick();
		Companion1 guest = find(home, Companion1.class);
		guest.getView().findViewById(R.id.btnStart).performClick();
		ShadowLooper.idleMainLooper();
		// Starting without a booking code is refused with this dialog and the guest form stays
		// shown.
		assertEquals("Insert Booking Code", dialogText());
		((TextView) guest.getView().findViewById(R.id.et_bookingCode)).setText(pnr);
		guest.getView().findViewById(R.id.btnStart).performClick();
		Companion2 info = find(home, Companion2.class);
		assertTrue(text(info, R.id.textFlightNumb).startsWith("GA 3"));
		info.getView().findViewById(R.id.companion_3).performClick();
		find(home, Companion3.class).getView().findViewById(R.id.companion_4).performClick();
		find(home, Companion4.class).getView().findViewById(R.id.safety).performClick();
		Intent page = shadowOf(home).getNextStartedActivity();
		// The safety page is opened with code 3, and the browser built from that intent must load
		// exactly its url extra.
		assertEquals(3, page.getIntExtra("code", 0));
		WebView web = (WebView) Robolectric.buildActivity(InAppBrowserActivity.class, page).setup().get().findViewById(R.id.webView);
		assertEquals(page.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
	}

	private void airports(String from, String to) throws InterruptedException {
		// Only the first call taps the flights tab; a later call, as after the same-airport
		// refusal, finds step 1 already shown.
		if (step() == null) {
			home.findViewById(R.id.bookflight).performClick();
		}
		next(BookFligth1.class);
		AdapterView<?> origin = (AdapterView<?>) view(R.id.s_origin);
		// Waits until the airport list has loaded more than one row before picking.
		await(() -> origin.getAdapter() != null && origin.getAdapter().getCount() > 1);
		pick(origin, from);
		pick((AdapterView<?>) view(R.id.s_dest), to);
		click(R.id.buttonSearchFlight);
	}

	private void acceptFare() throws InterruptedException {
		next(BookFligth5.class);
		await(() -> text(R.id.textTotalFare).startsWith("IDR"));
		click(R.id.checkBox1);
		click(R.id.buttonNext);
	}

	private void contact(String title, String email) throws InterruptedException {
		next(BookFligth6.class);
		pick((AdapterView<?>) view(R.id.spin_title), title);
		type(R.id.etFirstName, "Budi");
		type(R.id.etLastName, "Santoso");
		type(R.id.etPhoneNumber, "215551234");
		type(R.id.etMobileNumber, "8121234567");
		type(R.id.etEmail, email);
		click(R.id.buttonNext);
	}

	/** The first passenger, as the contact. */
	private void passenger(String miles, String birth) throws InterruptedException {
		next(BookFligth7.class);
		click(R.id.checkBox1);
		type(R.id.textGarudaMiles, miles);
		type(R.id.textDateob, birth);
		click(R.id.buttonNext);
	}

	private void payWith(String method) throws InterruptedException {
		next(BookFligth8.class);
		click(R.id.buttonNext);
		next(BookFligth9.class);
		await(() -> text(R.id.textTotalFare).startsWith("IDR"));
		if (method != null) {
			pick((AdapterView<?>) view(R.id.spinPayment), method);
			click(R.id.buttonNext);
		}
	}

	/** The browser the booking opened: the payment page is requested and, paid or not, the user comes back. */
	private void pay(boolean complete) throws Exception {
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The home activity is paused and stopped while the browser is in front, as it would be on
		// a device.
		controller.pause().stop();
		InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.webView);
		if (complete) {
			String url = intent.getStringExtra("url");
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Type 1 means the url is requested by posting the intent's postData; otherwise the
			// browser must already have loaded the url itself.
			if (intent.getIntExtra("type", 0) == 1) {
				c.setDoOutput(true);
				c.getOutputStream().write(intent.getStringExtra("postData").getBytes());
			} else {
				assertEquals(url, shadowOf(web).getLastLoadedUrl());
			}
			assertEquals(200, c.getResponseCode());
			// onPageFinished is given the URL the connection ended on after its request, and this
			// page-finished event must make the browser finish.
			shadowOf(web).getWebViewClient().onPageFinished(web, c.getURL().toString());
			assertTrue(browser.isFinishing());
		} else {
			// In the unpaid case the user simply leaves the browser with back.
			browser.onBackPressed();
		}
		// Home is brought back to the front and its posted work is run, so it shows the step that
		// follows the payment.
		controller.restart().start().resume();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bookingRulesAndFailedPayment() throws Exception {
		// The same origin and destination are refused with a dialog and the screen stays on step
		// 1.
		airports("CGK", "CGK");
		assertEquals("Origin and destination may not be the same", dialogText());
		airports("CGK", "SUB");
		next(BookFligth2.class);
		type(R.id.et_departdate, date(3));
		click(R.id.buttonIncreaseChild);
		click(R.id.buttonNext);
		next(BookFligth3.class);
		await(() -> text(R.id.text_lowest_fare_2nd).startsWith("IDR"));
		String nextDay = text(R.id.textDate3rd);
		// Tapping the third date tab makes it the second tab, so each tap moves the search one day
		// forward.
		click(R.id.layoutDateDep3rd);
		await(() -> text(R.id.textDate2nd).equals(nextDay));
		String dayAfter = text(R.id.textDate3rd);
		click(R.id.layoutDateDep3rd); // the third search of the screen is still asked again while processing
		await(() -> text(R.id.textDate2nd).equals(dayAfter));
		chooseLowest();
		acceptFare();
		contact("MRS", "sari@mail");
		assertEquals("Email address format is not valid", dialogText());
		type(R.id.etEmail, "sari@mail.example");
		click(R.id.buttonNext);

		passenger("", date(-10 * 365));
		assertEquals("Adult must be more than 12 years old", dialogText());
		type(R.id.textDateob, date(-40 * 365));
		click(R.id.buttonNext);
		await(() -> text(R.id.passengerOrder).startsWith("Passenger 2"));
		pick((AdapterView<?>) view(R.id.spinTitle), "MISS");
		type(R.id.textFirstName, "Rina");
		type(R.id.textLastName, "Dewi");
		// 12 × 365 + 5 days puts the child just past 12 years, which is outside the 2 to 11 range.
		type(R.id.textDateob, date(-12 * 365 - 5));
		click(R.id.buttonNext);
		assertEquals("Children must be between 2 to 11 years old", dialogText());
		type(R.id.textDateob, date(-4 * 365));
		click(R.id.buttonNext);

		// A null method stops on step 9 without choosing a payment method, so the missing-method
		// refusal can be checked.
		payWith(null);
		click(R.id.buttonNext);
		assertEquals("Choose payment method please", dialogText());
		pick((AdapterView<?>) view(R.id.spinPayment), "Online Payment Page");
		click(R.id.buttonNext);
		pay(false);
		// A payment left unpaid leads to step 11. Retry returns to step 9; cancel returns to step
		// 1 and leaves no booking in the session, so the read falls back to "-1".
		next(BookFlight11.class);
		click(R.id.buttonRetry);
		next(BookFligth9.class);
		await(() -> text(R.id.textTotalFare).startsWith("IDR"));
		pick((AdapterView<?>) view(R.id.spinPayment), "Online Payment Page");
		click(R.id.buttonNext);
		pay(false);
		next(BookFlight11.class);
		click(R.id.buttonCancel);
		next(BookFligth1.class);
		assertEquals("-1", new Session(home).getSessionString("booking", "-1"));
	}

	@Test
	public void passengerMessageSurvivesTurning() throws Exception {
		airports("CGK", "SUB");
		next(BookFligth2.class);
		type(R.id.et_departdate, date(3));
		click(R.id.buttonNext);
		next(BookFligth3.class);
		chooseLowest();
		acceptFare();
		contact("MRS", "sari@mail.example");
		passenger("", date(-10 * 365));
		controller.recreate(); // the phone is turned while the message shows
		home = controller.get();
		ShadowLooper.idleMainLooper();
		// The refusal dialog is shown again after the activity is recreated.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Adult must be more than 12 years old", dialogText());
		next(BookFligth1.class); // the flights tab starts its steps again
	}

	private String myFlights() {
		try {
			// Reading this cache can throw; an empty string then keeps the await in the first test
			// waiting instead of failing it.
			return new Cache(home).getCache(Cache.MY_FLIGHT_CODE);
		} catch (Exception e) {
			return "";
		}
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Taps the lowest fare of the first flight in the list. */
	private void chooseLowest() throws InterruptedException {
		AdapterView<?> list = (AdapterView<?>) view(R.id.list_flight_schedule);
		await(() -> list.getAdapter().getCount() > 0);
		// The row is built straight from the adapter rather than taken from the list's children,
		// and its lowest-fare view is tapped.
		list.getAdapter().getView(0, null, list).findViewById(R.id.l_lower).performClick();
		ShadowLooper.idleMainLooper();
	}
}
