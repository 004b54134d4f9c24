/*
 * Opens the offers page from the home shortcut, searches best fares from CGK to DPS and then opens
 * sales promotions. In each list, booking the first row must switch the pager to the Flights page.
 * The test uses BookingJobsTest's find and pick, and starts and stops a local Backend with the
 * same "backend.url" handling.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import static com.dranerel.garudaindonesiaairlines.RegistrationJobsTest.await;
import static com.dranerel.garudaindonesiaairlines.fragment.sub.BookingJobsTest.find;
import static com.dranerel.garudaindonesiaairlines.fragment.sub.BookingJobsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Offers tab (best fares, sales promotions), from the home shortcut, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferJobsTest {
	private int port;
	private ActivityController<ContentActivity> controller;
	private ContentActivity home;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		port = Backend.start(0);
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
		controller = Robolectric.buildActivity(ContentActivity.class).setup();
		home = controller.get();
		// The pager is read only after the home shortcut exists, meaning the home layout is in
		// place.
		await(() -> home.findViewById(R.id.vSeeLatestOffer) != null);
		pager = (ViewPager) home.findViewById(R.id.pager);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		Backend.stop(port);
		System.clearProperty("backend.url");
	}

	/** Taps "book" on the first row of a list and lands on the Flights tab. */
	private void book(ListView list) throws InterruptedException {
		await(() -> list.getAdapter().getCount() > 0);
		// The pager is set to the offers page (2) first, so the change to page 1 after the tap can
		// only come from the book button.
		pager.setCurrentItem(2);
		list.getAdapter().getView(0, null, list).findViewById(R.id.bookBtn).performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void bestFaresAndSalesPromotions() throws Exception {
		home.findViewById(R.id.vSeeLatestOffer).performClick();
		// The shortcut switches the pager to page 2.
		assertEquals(2, pager.getCurrentItem());
		Offer1 search = find(home, Offer1.class);
		AdapterView<?> origin = (AdapterView<?>) search.getView().findViewById(R.id.s_origin);
		await(() -> origin.getAdapter() != null && origin.getAdapter().getCount() > 1);
		pick(origin, "CGK");
		pick((AdapterView<?>) search.getView().findViewById(R.id.s_dest), "DPS");
		search.getView().findViewById(R.id.buttonSearchFlight).performClick();
		ListView fares = (ListView) find(home, Offer2.class).getView().findViewById(R.id.lvOffer);
		// The search must list exactly two fares, and the first row must show CGK as its origin
		// with a non-empty fare.
		await(() -> fares.getAdapter().getCount() == 2);
		View row = fares.getAdapter().getView(0, null, fares);
		assertEquals("CGK", ((TextView) row.findViewById(R.id.textOrigin)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.textFare)).getText().length() > 0);
		book(fares);

		// Back, followed by idling, makes Offer1 the resumed fragment that find returns again.
		home.onBackPressed();
		ShadowLooper.idleMainLooper();
		find(home, Offer1.class).getView().findViewById(R.id.layoutPromo).performClick();
		book((ListView) find(home, Promo2Fragment.class).getView().findViewById(R.id.listPromo));
	}
}
