/*
 * Tests the signed-in member area under Robolectric against a Backend server on a free local port:
 * e-card, mileage statement, redemption and transaction history, miles calculator, claims,
 * redemptions, promos, flights, profile and the message badge, each chosen in MilesActivity by the
 * index extra. Every test first calls signIn, which signs in through LoginManager and then opens
 * the profile page until the customer info is cached. The managers' static instances are cleared
 * before and after each test, so none keeps a context from another test's application. settle and
 * await give background replies time to arrive before the text helper flattens what a screen or
 * dialog shows.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import static com.dranerel.garudaindonesiaairlines.RegistrationJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.MakeClaimActivity;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.fragment.myflight.TravelHistory;
import com.dranerel.garudaindonesiaairlines.fragment.sub.Companion2;
import com.dranerel.garudaindonesiaairlines.manager.LoginManager;
import com.dranerel.garudaindonesiaairlines.manager.LogoutManager;
import com.dranerel.garudaindonesiaairlines.manager.RedemptionManager;
import com.dranerel.garudaindonesiaairlines.profile.PersonalActivity;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** The member's miles area: MilesActivity with the index its callers pass, signed in, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MilesJobsTest {
	private int port;

	@Before
	public void setUp() throws Exception {
		port = Backend.start(0);
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
		// Cleared before each test as well, since a class that ran earlier may already have set
		// them.
		forgetManagers();
	}

	@After
	public void tearDown() throws Exception {
		Backend.stop(port);
		System.clearProperty("backend.url");
		forgetManagers();
	}

	/** The managers keep the first context they are given for the process; each test has a new application. */
	static void forgetManagers() throws Exception {
		// Each name is a class under the app package with a static field named instance. A class
		// without that field makes the lookup throw and fails the test.
		for (String c : new String[] { "manager.CertificateManager", "manager.RedemptionManager", "manager.ProfileManager",
				"manager.CatalogManager", "manager.AwardManager", "manager.EnrollmentManager", "fragment.miles.RedemptionSuccessFragment" }) {
			java.lang.reflect.Field f = Class.forName("com.dranerel.garudaindonesiaairlines." + c).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Lets queued requests answer and the screen take their replies. */
	static void settle() throws InterruptedException {
		// Twelve rounds of a 40 ms sleep and a main-looper idle, about 480 ms in all.
		for (int i = 0; i < 12; i++) {
			Thread.sleep(40);
			ShadowLooper.idleMainLooper();
		}
	}

	/** MilesActivity with the drawer's extras: index and childPos. */
	static MilesActivity open(int index) {
		// Uses the same number for both extras.
		return start(new Intent().putExtra("index", index).putExtra("childPos", index));
	}

	static MilesActivity start(Intent intent) {
		return Robolectric.buildActivity(MilesActivity.class, intent).setup().get();
	}

	static String text(View v) {
		StringBuilder b = new StringBuilder();
		// Flattens a view tree depth-first into the text of every shown TextView, each followed by
		// a bar. Because isShown checks ancestors too, texts under a hidden parent are left out.
		if (v instanceof TextView && v.isShown()) {
			b.append(((TextView) v).getText()).append('|');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	static String screen(Activity a) {
		// Only the content frame, so the toolbar and the drawer stay out of the text.
		return text(a.findViewById(R.id.content_frame));
	}

	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Empty text when no dialog has been shown, so contains checks fail rather than throw.
		return d == null ? "" : text(d.getWindow().getDecorView());
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String day(int days, String pattern) {
		// days may be negative for past dates, and the long constant keeps the product from
		// overflowing int. For example, day(-30, "dd-MM-yyyy") is the date 30 days before the
		// device clock's now.
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	/** The PDF handed to the viewer: an ACTION_VIEW of application/pdf on a saved file. */
	static void assertPdfViewer(Activity a) throws Exception {
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// Reads the saved file back and checks that it starts with %PDF. ISO-8859-1 maps each byte
		// to one char, so binary content cannot break the decode.
		assertTrue(new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "ISO-8859-1").startsWith("%PDF"));
	}

	/** Signs in as budi; the home screen then keeps the profile in the cache, as the profile screen does here. */
	static MilesActivity signIn() throws Exception {
		final boolean[] ok = new boolean[1];
		// A bare Activity that serves as the context for LoginManager and Cache, not a screen
		// under test.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The app's data folder outlives a test: drop the profile an earlier test cached.
		new File(new Cache(host).getCachePath() + "customer_info").delete();
		LoginManager m = new LoginManager(host);
		m.setLoginListener(new LoginManager.LoginListener() {
			public void onLoginSuccess(boolean isNewUser) {
				ok[0] = true;
			}

			public void onLoginFailed(String errorMessage) {
			}
		});
		m.login("budisantoso", "secret1");
		// Only success ends the wait. A failed login leaves await to time out.
		await(() -> ok[0]);
		// Opening the profile page at index 14 is what fills the customer info cache here, and the
		// wait ends once that cache exists.
		MilesActivity profile = start(new Intent().putExtra("groupPos", 0).putExtra("childPos", 14).putExtra("index", 14));
		await(() -> new Cache(profile).isCacheExists(Cache.CUSTOMER_INFO_CODE));
		return profile;
	}

	@Test
	public void eCardIsGeneratedRedownloadedAndShownFullScreen() throws Exception {
		signIn();
		MilesActivity a = start(new Intent().putExtra("groupPos", 0).putExtra("index", 1).putExtra("childPos", 1));
		ImageView card = (ImageView) a.findViewById(R.id.showcard_imageview);
		await(() -> card.getDrawable() != null);
		assertEquals("GarudaMiles e-Card", a.getSupportActionBar().getTitle());
		assertTrue(screen(a).contains("Last update"));
		// Clears the image, so the wait after the redownload proves the button loaded it again.
		card.setImageDrawable(null);
		a.findViewById(R.id.buttonRedownload).performClick();
		await(() -> card.getDrawable() != null);

		card.performClick();
		Intent full = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowCardFullScreenActivity.class.getName(), full.getComponent().getClassName());
		// The full-screen start carries a local file path under img-url, and that file must exist.
		assertTrue(new File(full.getStringExtra("img-url")).isFile());
	}

	@Test
	public void mileageStatementListsMonthsAndOpensPdf() throws Exception {
		signIn();
		MilesActivity a = open(2);
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.listStatement);
		await(() -> list.getAdapter().getCount() > 0);
		settle(); // the list then lays out the rows it took
		// The 13150 balance and the 7370 still needed to upgrade come from the local server's data
		// for this account.
		assertTrue(screen(a), screen(a).contains("13150 Current Balance|"));
		assertTrue(screen(a).contains("You need 7370 to upgrade"));
		// Statement files are named by member number and the current year and month, for example
		// 123456782- followed by the yyyyMM of today.
		assertTrue(screen(a).contains("123456782-" + day(0, "yyyyMM") + ".pdf"));
		list.performItemClick(null, 0, 0);
		settle();
		assertPdfViewer(a);

		// The ticket ended elsewhere: the fault reply sends the member to sign in again.
		new LogoutManager(a).logout();
		settle();
		// The PDF request now carries the ended ticket. It gets a fault, which starts
		// LoginActivity with type 1.
		list.performItemClick(null, 0, 0);
		settle();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(1, login.getIntExtra("type", 0));
	}

	@Test
	public void redemptionHistoryListsVouchersInRangeAndOpensPdf() throws Exception {
		MilesActivity p = signIn();
		// A one-element array, so the anonymous listener can set the result the test waits on.
		final RedemptionManager.CertificateResult[] done = new RedemptionManager.CertificateResult[1];
		RedemptionManager rm = new RedemptionManager(p);
		rm.setRedemptionListener(new RedemptionManager.RedemptionListener() {
			public void onCalculateSuccess(String code, RedemptionManager.CertificateResult r) {
			}

			public void onRedemptionSuccess(String code, RedemptionManager.CertificateResult r) {
				done[0] = r;
			}

			public void onRedemptionFailed(String code, RedemptionManager.MessageResult[] m) {
			}
		});
		// A lounge redemption made directly, so the history page has a voucher to list.
		rm.redemption("LGDPS", "INDONESIA", "DENPASAR", "62", "8121234567", "budi@mail.example", false, "");
		await(() -> done[0] != null);

		MilesActivity a = open(3);
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.lvTrx);
		await(() -> list.getAdapter().getCount() > 1);
		assertTrue(screen(a).contains("Executive Lounge Denpasar"));
		list.performItemClick(null, 0, 0);
		settle();
		assertPdfViewer(a);

		// A range ending 30 days ago leaves out the voucher just issued.
		type(a, R.id.etFrom, day(-60, "dd-MM-yyyy"));
		type(a, R.id.etTo, day(-30, "dd-MM-yyyy"));
		a.findViewById(R.id.btnShow).performClick();
		settle();
		assertFalse(screen(a).contains("Executive Lounge Denpasar"));
	}

	@Test
	public void transactionHistoryFiltersByDate() throws Exception {
		signIn();
		MilesActivity a = open(4);
		settle();
		assertTrue(screen(a).contains("Credit card partner|800|"));
		// Between 130 and 40 days ago, the flight and lounge entries fall inside the range and the
		// card partner entry falls outside it.
		type(a, R.id.etFrom, day(-130, "dd-MM-yyyy"));
		type(a, R.id.etTo, day(-40, "dd-MM-yyyy"));
		a.findViewById(R.id.btnShow).performClick();
		settle();
		String s = screen(a);
		assertTrue(s, s.contains("Flight GA 874 CGK-NRT|3600|") && s.contains("Redemption Executive Lounge Jakarta|-2500|"));
		assertFalse(s.contains("Credit card partner"));
	}

	@Test
	public void milesCalculatorEarnsAndRedeems() throws Exception {
		signIn();
		MilesActivity a = open(5);
		Spinner dest = (Spinner) a.findViewById(R.id.spin_dest);
		await(() -> dest.getAdapter() != null);
		// Next without a departure date is refused.
		a.findViewById(R.id.buttonNext).performClick();
		settle();
		assertTrue(dialog().contains("Please insert departure date"));

		type(a, R.id.et_departdate, day(10, "dd-MM-yyyy"));
		dest.setSelection(1);
		a.findViewById(R.id.buttonNext).performClick();
		Intent earn = shadowOf(a).getNextStartedActivity();
		// Destination position 1 reaches the earn page as DPS.
		assertEquals("DPS", earn.getStringExtra("to"));
		EarnMilesActivity e = Robolectric.buildActivity(EarnMilesActivity.class, earn).setup().get();
		settle();
		assertTrue(text(e.findViewById(R.id.layoutEarnMiles)).startsWith("J|1830|1830|2|C|1524|"));

		// Reusing the intent with to set to CGK gives a CGK to CGK route, which the screen reports
		// as having no flight.
		earn.putExtra("to", "CGK");
		Robolectric.buildActivity(EarnMilesActivity.class, earn).setup();
		settle();
		assertTrue(dialog().contains("No flight from CGK to CGK"));

		// Switches the calculator to redeeming.
		a.findViewById(R.id.tabRedeem).performClick();
		settle();
		((Spinner) a.findViewById(R.id.spin_dest)).setSelection(6);
		a.findViewById(R.id.buttonNext).performClick();
		settle();
		assertTrue(screen(a).contains("Economy|80000|Business|160000|"));
	}

	@Test
	public void claimIsRecordedAndListed() throws Exception {
		signIn();
		MilesActivity a = open(6);
		settle();
		// The claims list starts empty for this member.
		assertEquals("", screen(a));
		// The add menu item starts MakeClaimActivity, which is built from that start.
		shadowOf(a).clickMenuItem(R.id.add);
		MakeClaimActivity m = Robolectric.buildActivity(MakeClaimActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		Spinner dest = (Spinner) m.findViewById(R.id.spin_dest);
		await(() -> dest.getAdapter() != null);
		// req submits the form, and an empty form must first be refused for the missing name.
		shadowOf(m).clickMenuItem(R.id.req);
		settle();
		assertTrue(dialog().contains("Please insert your name"));

		type(m, R.id.et_name, "BUDI SANTOSO");
		type(m, R.id.et_ticket, "1262112345678");
		type(m, R.id.et_depDate, day(-30, "dd-MM-yyyy"));
		type(m, R.id.et_flightNumb, "400");
		dest.setSelection(1);
		shadowOf(m).clickMenuItem(R.id.req);
		settle();
		assertTrue(dialog(), dialog().contains("Status : PROCESSED\nInfo : Claim Request Created"));

		// Reopening the claims list shows the new claim's flight number.
		a = open(6);
		settle();
		assertTrue(screen(a), screen(a).contains("400"));
	}

	@Test
	public void loungeRedemptionFromRedeemMilesIssuesVouchers() throws Exception {
		signIn();
		MilesActivity list = start(new Intent().putExtra("index", 8).putExtra("childPos", 8));
		assertEquals("Redeem Miles", list.getSupportActionBar().getTitle());
		((LinearLayout) list.findViewById(R.id.layoutRedemption)).getChildAt(0).performClick();
		MilesActivity a = start(shadowOf(list).getNextStartedActivity());
		settle();
		assertEquals("Request Lounge Redemption", a.getSupportActionBar().getTitle());
		type(a, R.id.et_voucher, "6");
		a.findViewById(R.id.btnReqRedeem).performClick();
		settle();
		// The agreement checkbox must be ticked before any request is sent.
		assertTrue(dialog().contains("Please Check the Agreement"));

		a.findViewById(R.id.checkBox2).performClick();
		a.findViewById(R.id.btnReqRedeem).performClick();
		settle();
		// Six vouchers cost 15000, which is 2500 each and more than the 13150 balance.
		assertTrue(dialog(), dialog().contains("Not enough miles: 15000 needed, 13150 available"));

		type(a, R.id.et_voucher, "2");
		a.findViewById(R.id.btnReqRedeem).performClick();
		settle();
		// Two vouchers cost 2 × 2500 = 5000. The dialog lists the status, the miles, a zero and
		// two voucher codes starting with C.
		assertTrue(dialog(), dialog().matches("Redemption Status\\|SUCCESS\\|5000\\|0\\|C\\d+\\|C\\d+\\|Close\\|"));
		((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.layoutVoucher)).getChildAt(0).performClick();
		settle();
		assertPdfViewer(a);
	}

	@Test
	public void cardRedemptionUpdatesAddressAndOpensReceipt() throws Exception {
		signIn();
		MilesActivity list = start(new Intent().putExtra("index", 8).putExtra("childPos", 8));
		((LinearLayout) list.findViewById(R.id.layoutRedemption)).getChildAt(1).performClick();
		// The second option opens the card redemption form.
		MilesActivity a = start(shadowOf(list).getNextStartedActivity());
		settle();
		// The address fields are filled from the cached profile.
		assertTrue(screen(a), screen(a).contains("INDONESIA|DKI JAKARTA|JAKARTA PUSAT|"));
		a.findViewById(R.id.submit_button).performClick();
		settle();
		assertTrue(dialog().contains(a.getString(R.string.warning_check_aggreement)));

		a.findViewById(R.id.aggreements_checkbox).performClick();
		type(a, R.id.address1_edittext, "JL. THAMRIN 1");
		a.findViewById(R.id.submit_button).performClick();
		settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the dialog submits the request, and 1000 miles off 13150 leaves 12150.
		settle();
		assertTrue(screen(a), screen(a).contains("for 1000 miles was successful") && screen(a).contains("balance is 12150 miles"));
		a.findViewById(R.id.download_receipt_button).performClick();
		settle();
		assertPdfViewer(a);

		MilesActivity profile = open(14);
		settle();
		// The changed street must reach the cached profile, and the city must stay as it was.
		JSONObject address = new JSONObject(new Cache(profile).getCache(Cache.PROFILE_CODE)).getJSONObject("privateAddress");
		assertEquals("JL. THAMRIN 1", address.getString("street1"));
		assertEquals("JAKARTA PUSAT", address.getString("cityName"));
		new Cache(profile).clearCache(Cache.PROFILE_CODE); // a profile not loaded: the form still opens
		assertTrue(open(10).findViewById(R.id.submit_button).isShown());
	}

	@Test
	public void promoListAndMyFlightsFromCache() throws Exception {
		MilesActivity p = signIn();
		MemberPromoActivity promo = Robolectric.buildActivity(MemberPromoActivity.class).setup().get();
		settle();
		// Promos load for a signed-in member.
		assertTrue(text(promo.findViewById(R.id.ehlvPromo)).contains("Double miles to Denpasar"));

		// My Flights as the booking steps keep them: one booking flown last month, one ahead.
		JSONArray flights = new JSONArray().put(booking("PASTAB", -30, "400", "CGK", "DPS")).put(booking("NEXTCD", 20, "874", "CGK", "NRT"));
		// Written straight into the cache under the my-flight code, where the flight pages read
		// from.
		new Cache(p).writeCache(Cache.MY_FLIGHT_CODE, flights.toString());
		MilesActivity up = open(12);
		settle();
		// The upcoming-flights page, index 12, lists only the booking that is still ahead.
		assertTrue(screen(up), screen(up).contains("NEXTCD") && !screen(up).contains("PASTAB"));
		up.findViewById(R.id.btnFlightCompanion).performClick();
		settle();
		// The companion button swaps Companion2 into the content frame for that booking.
		assertTrue(up.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Companion2);
		assertTrue(screen(up), screen(up).contains("GA 874"));

		MilesActivity past = open(13);
		settle();
		// Searching by date from 40 days ago to 1 day ago takes in only the flight 30 days ago.
		past.findViewById(R.id.switcherByDate).performClick();
		type(past, R.id.et_departdate, day(-40, "dd-MM-yyyy"));
		type(past, R.id.et_returndate, day(-1, "dd-MM-yyyy"));
		past.findViewById(R.id.buttonNext).performClick();
		settle();
		assertTrue(past.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TravelHistory);
		assertTrue(screen(past), screen(past).contains("Flight : GA 400|") && !screen(past).contains("GA 874"));

		MilesActivity route = open(13);
		Spinner dest = (Spinner) route.findViewById(R.id.spin_dest);
		await(() -> dest.getAdapter() != null);
		// Searching by the destination at position 6 keeps only the GA 874 booking.
		dest.setSelection(6);
		route.findViewById(R.id.buttonNext).performClick();
		settle();
		assertTrue(screen(route), screen(route).contains("Flight : GA 874|") && !screen(route).contains("GA 400"));
	}

	static JSONObject booking(String pnr, int days, String flight, String from, String to) throws Exception {
		// Builds one booking in the shape the flight pages read: the date shifted by days from
		// today, a Unix timestamp in seconds, and fixed times.
		JSONObject dep = new JSONObject().put("date", day(days, "dd-MMM-yy")).put("time", "09:00").put("flight", "GA " + flight).put("city", from)
				.put("airport_name", from).put("day", "Mon")
				.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000 + days * 86400L));
		JSONObject arr = new JSONObject().put("date", day(days, "dd-MMM-yy")).put("time", "12:00").put("city", to).put("airport_name", to).put("day", "Mon");
		JSONObject status = new JSONObject().put("reference", pnr).put("service_class", "Economy")
				.put("flightsegmen", new JSONArray().put(new JSONObject().put("departure", dep).put("arrival", arr)));
		return new JSONObject().put("itineraryInfo", new JSONObject()).put("bookstatus", status);
	}

	@Test
	public void profileHeaderRowsAndLogout() throws Exception {
		signIn();
		MilesActivity a = start(new Intent().putExtra("groupPos", 0).putExtra("childPos", 14).putExtra("index", 14));
		settle();
		String s = screen(a);
		// The profile header shows name, member number and tier, followed by the balance.
		assertTrue(s, s.contains("BUDI SANTOSO|GarudaMiles Number: 123456782|Blue REGULAR|") && s.contains("13150 Current Balance"));
		assertTrue(s.contains("2500 miles about to expire"));
		((AdapterView<?>) a.findViewById(R.id.list_profile)).performItemClick(null, 0, 0);
		// The first profile row opens PersonalActivity.
		assertEquals(PersonalActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		((AdapterView<?>) a.findViewById(R.id.list_profile2)).performItemClick(null, 1, 1);
		// The second row of the second list signs out and clears the login flag.
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new Session(a).is_login());
	}

	@Test
	public void unreadMessagesBadgeOnMenu() throws Exception {
		signIn();
		MilesActivity a = open(2);
		settle();
		// The badge lives in the action bar, outside the content frame, so it is looked up from
		// the decor view.
		TextView hot = (TextView) a.getWindow().getDecorView().findViewById(R.id.hotlist_hot);
		assertNotNull(hot);
		assertTrue(hot.isShown());
		// One unread message on the server for this member.
		assertEquals("1", hot.getText().toString());
		MilesActivity card = start(new Intent().putExtra("groupPos", 0).putExtra("index", 1).putExtra("childPos", 1));
		settle();
		// The card page hides the message menu item.
		assertFalse(shadowOf(card).getOptionsMenu().findItem(R.id.msg_menu).isVisible());
	}
}
