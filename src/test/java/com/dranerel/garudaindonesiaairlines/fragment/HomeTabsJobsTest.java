/*
 * Exercises the home screen's tabs under Robolectric against a Backend server on a free local
 * port: the banner slider and shortcuts, the Flights tab's schedule and status steps, and the
 * pages behind the More tab. setUp starts the server, clears HomeFragment's static instance
 * through reflection and builds ContentActivity, then waits until the slider exists, so each test
 * begins on a fresh home screen. The Flights steps are fragments swapped into frame_flight_layout.
 * flights waits for the expected fragment type and its view, and tap idles the main looper after
 * every click so swaps and dialogs take effect. Waiting, dialog text and row text come from
 * BookingStatusJobsTest's static helpers.
 */
package com.dranerel.garudaindonesiaairlines.fragment;

import static com.dranerel.garudaindonesiaairlines.BookingStatusJobsTest.await;
import static com.dranerel.garudaindonesiaairlines.BookingStatusJobsTest.dialogText;
import static com.dranerel.garudaindonesiaairlines.BookingStatusJobsTest.rows;
import static com.dranerel.garudaindonesiaairlines.BookingStatusJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.dranerel.garudaindonesiaairlines.BaggageInfoActivity;
import com.dranerel.garudaindonesiaairlines.BookingStatusActivity;
import com.dranerel.garudaindonesiaairlines.ContactCenterActivity;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.FaqActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.SpecialAssistanceActivity;
import com.dranerel.garudaindonesiaairlines.TravelInsuranceActivity;
import com.dranerel.garudaindonesiaairlines.fragment.schedule.FragmentFlightSchedule;
import com.dranerel.garudaindonesiaairlines.fragment.schedule.FragmentFlightSchedule2;
import com.dranerel.garudaindonesiaairlines.fragment.schedule.FragmentFlightSchedule3;
import com.dranerel.garudaindonesiaairlines.fragment.schedule.FragmentFlightSchedule3b;
import com.dranerel.garudaindonesiaairlines.fragment.status.FlightStatus2Fragment;
import com.dranerel.garudaindonesiaairlines.fragment.status.FlightStatusFragment;
import com.dranerel.garudaindonesiaairlines.fragment.sub.InAppBrowserActivity;
import com.dranerel.garudaindonesiaairlines.model.Airport;

import java.io.File;
import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Home banners and shortcuts, flight schedule and status (Flights tab), the More tab's pages, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsJobsTest {
	private int port;
	private String base;
	private ContentActivity home;

	@Before
	public void setUp() throws Exception {
		port = Backend.start(0);
		// Kept so that expected banner and page URLs can include this server's address.
		base = "http://127.0.0.1:" + port;
		System.setProperty("backend.url", base);
		Field shared = HomeFragment.class.getDeclaredField("instance"); // as in a new process: no home tab from an earlier start
		shared.setAccessible(true);
		// The field is static, so the target object passed is null.
		shared.set(null, null);
		home = Robolectric.buildActivity(ContentActivity.class).setup().get();
		// The home tab is added after setup, so the slider is waited for rather than looked up
		// once.
		await(() -> home.findViewById(R.id.slider) != null);
	}

	@After
	public void tearDown() {
		Backend.stop(port);
		System.clearProperty("backend.url");
	}

	private Intent started(Class<?> expected) {
		// Reads and consumes the next start queued by home. These screens are only checked here,
		// never built.
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void bannersOpenTheirPagesAndShortcutsSwitchTabs() throws Exception {
		SliderLayout slider = (SliderLayout) home.findViewById(R.id.slider);
		await(() -> slider.getCurrentSlider() != null);
		// Auto-cycling is stopped so the slide stays put while it is checked and clicked.
		slider.stopAutoCycle();
		slider.setCurrentPosition(0, false);
		assertEquals(base + "/files/img/banner1.png", slider.getCurrentSlider().getUrl());
		slider.getCurrentSlider().getView().performClick();
		Intent browser = started(InAppBrowserActivity.class);
		// Code and URL are joined into one string, so a single assert shows both values when it
		// fails.
		assertEquals("4 " + base + "/pages/holiday", browser.getIntExtra("code", 0) + " " + browser.getStringExtra("url"));
		slider.moveNextPosition(false);
		assertEquals(base + "/files/img/banner2.png", slider.getCurrentSlider().getUrl());
		await(() -> new File(home.getApplicationInfo().dataDir, "banner_dir/banner2.png").length() > 0); // the slide image, downloaded

		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		int[] shortcuts = { R.id.bookflight, R.id.vSeeLatestOffer, R.id.vMyFlightCompanion };
		// Each shortcut in turn must move the pager to tabs 1, 2 and 3. The pager is reset to Home
		// first, because the shortcuts are on the Home tab.
		for (int tab = 1; tab <= 3; tab++) {
			pager.setCurrentItem(0);
			home.findViewById(shortcuts[tab - 1]).performClick();
			assertEquals(tab, pager.getCurrentItem());
		}
		pager.setCurrentItem(0);
		home.findViewById(R.id.vCheckin).performClick();
		// Check-in is not a tab switch; it starts the in-app browser with code 1.
		assertEquals(1, started(InAppBrowserActivity.class).getIntExtra("code", 0));
	}

	private Fragment flights(Class<? extends Fragment> type) throws InterruptedException {
		// Both the fragment type and its view are waited for, because a swap commits on the main
		// looper and the view is created after the commit.
		await(() -> type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.frame_flight_layout))
				&& home.getSupportFragmentManager().findFragmentById(R.id.frame_flight_layout).getView() != null);
		return home.getSupportFragmentManager().findFragmentById(R.id.frame_flight_layout);
	}

	private View tap(Fragment step, int id) {
		View v = step.getView().findViewById(id);
		v.performClick();
		// Runs the work the click posted, such as a fragment transaction or a dialog.
		ShadowLooper.idleMainLooper();
		return v;
	}

	private static void pick(View spinner, String code) {
		AdapterView<?> s = (AdapterView<?>) spinner;
		// Selects every row whose airport code matches, so the last match wins. If nothing
		// matches, the selection is left unchanged.
		for (int i = 0; i < s.getCount(); i++)
			if (code.equals(((Airport) s.getItemAtPosition(i)).getCode()))
				s.setSelection(i);
	}

	private static boolean ticked(View row, int day) {
		Drawable tick = ((ImageView) row.findViewById(day)).getDrawable();
		// A day counts as ticked only if its image was created from the mini_centang_icon
		// resource. An empty image or any other drawable reads as not ticked.
		return tick != null && shadowOf(tick).getCreatedFromResId() == R.drawable.mini_centang_icon;
	}

	@Test
	public void timetableAndScheduleByDate() throws Exception {
		home.findViewById(R.id.bookflight).performClick();
		AdapterView<?> booking = (AdapterView<?>) flights(Fragment.class).getView().findViewById(R.id.s_origin);
		await(() -> booking.getCount() > 1); // the airports the Flights tab loads first
		// Taken again after the wait, since the airports have now loaded.
		Fragment step = flights(Fragment.class);
		tap(step, R.id.tabFlight2);
		step = flights(FragmentFlightSchedule.class);
		tap(step, R.id.buttonSearchFlight);
		// A search with no origin is refused with a dialog.
		assertEquals("Please select origin city", dialogText());
		pick(step.getView().findViewById(R.id.s_origin), "DPS");
		pick(step.getView().findViewById(R.id.s_dest), "DPS");
		tap(step, R.id.buttonSearchFlight);
		assertEquals("Origin and destination may not be the same", dialogText());
		pick(step.getView().findViewById(R.id.s_origin), "CGK");
		// CGK to DPS is a valid pair, so the search moves on to step two.
		tap(step, R.id.buttonSearchFlight);

		tap(flights(FragmentFlightSchedule2.class), R.id.buttonNext);
		step = flights(FragmentFlightSchedule3.class);
		ListView depart = (ListView) step.getView().findViewById(R.id.listDepart), back = (ListView) step.getView().findViewById(R.id.listReturn);
		// The timetable has four departing rows and two return rows from the server.
		await(() -> depart.getCount() == 4 && back.getCount() == 2);
		assertEquals("06:00 - 08:50|GA 400| B738|\n13:30 - 16:20|GA 404| A332|\n07:00 - 08:30|GA 310| B738|\n10:00 - 11:55|GA 344| CRJ1|\n",
				rows(depart));
		// Row views are built straight from the adapter, with no convert view, so their day icons
		// can be inspected. Row 0 has Sunday ticked, and row 1 has Friday ticked but not Saturday.
		View daily = depart.getAdapter().getView(0, null, depart), weekdays = depart.getAdapter().getView(1, null, depart);
		assertTrue(ticked(daily, R.id.sun) && ticked(weekdays, R.id.fri) && !ticked(weekdays, R.id.sat));
		assertTrue(rows(back).startsWith("09:40 - 10:30|GA 401|"));

		// Goes back to step two to search by date instead.
		home.getSupportFragmentManager().popBackStackImmediate();
		step = flights(FragmentFlightSchedule2.class);
		tap(step, R.id.switcherByDate);
		tap(step, R.id.buttonNext);
		assertEquals("Please pick departure date first", dialogText());
		// A Saturday at least a week ahead. For example, if today is Wednesday the 3rd,
		// plusDays(7) gives Wednesday the 10th and nextOrSame gives Saturday the 13th. The by-date
		// result then holds GA 400 but not GA 404, whose row has Saturday unticked.
		LocalDate saturday = LocalDate.now().plusDays(7).with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
		for (LocalDate day : new LocalDate[] { saturday.plusWeeks(1), saturday }) { // the second pick changes a date already there
			tap(step, R.id.et_departdate);
			((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_picker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
			ShadowDialog.getLatestDialog().findViewById(R.id.pick_date_button).performClick();
		}
		// The field shows the second pick, so a date already set is replaced rather than kept.
		assertEquals(saturday.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), ((TextView) step.getView().findViewById(R.id.et_departdate)).getText().toString());
		tap(step, R.id.buttonNext);
		ListView byDate = (ListView) flights(FragmentFlightSchedule3b.class).getView().findViewById(R.id.elvDepart);
		await(() -> byDate.getCount() > 0);
		assertTrue(rows(byDate), rows(byDate).contains("CGK|DPS|06:00|08:50|GA 400|") && !rows(byDate).contains("GA 404"));
	}

	private static String board(ExpandableListView board) {
		// Joins each group header's texts, one group per line. Children are left out, so matches
		// see only the headers.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < board.getExpandableListAdapter().getGroupCount(); i++)
			s.append(texts(board.getExpandableListAdapter().getGroupView(i, false, null, board))).append('\n');
		return s.toString();
	}

	@Test
	public void statusBoardForPickedAirport() throws Exception {
		home.findViewById(R.id.bookflight).performClick();
		tap(flights(Fragment.class), R.id.tabFlight3);
		Fragment step = flights(FlightStatusFragment.class);
		// The booking-status button leaves the Flights tab for BookingStatusActivity, which is
		// only checked as started.
		tap(step, R.id.btnBookStatus);
		started(BookingStatusActivity.class);
		tap(step, R.id.buttonSearchFlight);
		assertEquals("You have to select your destination", dialogText());
		TextView airport = (TextView) tap(step, R.id.etDest);
		// Tapping the field opens a dialog that lists airports once they have loaded.
		ListView airports = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listAirport);
		await(() -> airports.getCount() > 1);
		// Finds CGK by its rendered row text, so the click does not depend on the list order.
		int cgk = Arrays.asList(rows(airports).split("\n")).indexOf("Jakarta (CGK)|Soekarno-Hatta International|");
		airports.performItemClick(null, cgk, cgk);
		assertEquals("Jakarta (CGK)", airport.getText().toString());
		tap(step, R.id.buttonSearchFlight);

		step = flights(FlightStatus2Fragment.class);
		ExpandableListView arrivals = (ExpandableListView) step.getView().findViewById(R.id.elvStatus);
		// The board opens on arrivals. The switcher flips it to departures, after which the label
		// reads Depart from.
		await(() -> board(arrivals).contains("GA 401|DPS|"));
		tap(step, R.id.switcher);
		await(() -> board(arrivals).contains("GA 400|DPS|"));
		assertEquals("Depart from", ((TextView) step.getView().findViewById(R.id.textDepArr)).getText().toString());
	}

	private <T extends Activity> T more(int row, Class<T> page) throws Exception {
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(4);
		await(() -> home.findViewById(R.id.listMore) != null);
		((ListView) home.findViewById(R.id.listMore)).performItemClick(null, row, row);
		// Builds the page from the exact intent that the More list started.
		return Robolectric.buildActivity(page, started(page)).setup().get();
	}

	private static void shows(Activity page, int image, int list, String rows) throws InterruptedException {
		// Every page waits for its header image. When the list id finds no view, as with 0 for the
		// assistance page, only the image is waited for.
		await(() -> ((ImageView) page.findViewById(image)).getDrawable() != null);
		ListView questions = (ListView) page.findViewById(list);
		if (questions != null)
			await(() -> questions.getAdapter() != null && rows(questions).startsWith(rows));
	}

	@Test
	public void morePagesShowTextImageAndQuestions() throws Exception {
		BaggageInfoActivity baggage = more(0, BaggageInfoActivity.class);
		shows(baggage, R.id.ivBaggageInfo, R.id.elv, "Economy class|\nBusiness class|\n");
		assertTrue((texts(baggage.findViewById(R.id.textBaggageInfoTitle)) + texts(baggage.findViewById(R.id.textBaggageInfo)))
				.startsWith("Baggage information|Free baggage depends on your class of travel."));
		((ListView) baggage.findViewById(R.id.elv)).performItemClick(null, 0, 0);
		// After the first question is tapped, its answer joins that row's text, while the second
		// row stays closed.
		shows(baggage, R.id.ivBaggageInfo, R.id.elv, "Economy class|20 kg checked baggage and 7 kg cabin baggage.|\nBusiness class|\n");

		TravelInsuranceActivity insurance = more(1, TravelInsuranceActivity.class);
		shows(insurance, R.id.ivTravelInsurance, R.id.elv, "What is covered?|\nHow do I claim?|\n");
		((ListView) insurance.findViewById(R.id.elv)).performItemClick(null, 1, 1);
		shows(insurance, R.id.ivTravelInsurance, R.id.elv, "What is covered?|\nHow do I claim?|Send the claim form");

		SpecialAssistanceActivity assistance = more(2, SpecialAssistanceActivity.class);
		shows(assistance, R.id.ivSpecialAssistance, 0, "");
		assertTrue(texts(assistance.findViewById(R.id.textSpecialAssistance)).contains("Ask for assistance at least 48 hours before departure."));

		FaqActivity faq = more(3, FaqActivity.class);
		shows(faq, R.id.ivTravelInsurance, R.id.elv, "How do I book a flight?|\n");
		((AdapterView<?>) faq.findViewById(R.id.spin_category)).setSelection(1);
		// Selecting category 1 replaces the questions shown.
		shows(faq, R.id.ivTravelInsurance, R.id.elv, "How do I claim missing miles?|\n");

		ContactCenterActivity contact = more(4, ContactCenterActivity.class);
		ListView offices = (ListView) contact.findViewById(R.id.lvCallCenter);
		// Office rows flatten country, city, address, phone, fax and hours into one line of text,
		// with the next city following.
		await(() -> rows(offices).startsWith("Indonesia|Jakarta|Jl. Medan Merdeka Selatan 13, Jakarta|Telp. : +62 21 2351 9999|"
				+ "Fax : +62 21 2351 9998|Op Hour : 24 hours|Denpasar|"));
	}
}
