/*
 * Walks the first start a user makes under Robolectric: the launcher splash, GetStarted, Skip, and
 * the home screen with its five tabs, checking that each tab shows its main views. BackendRule
 * runs a Backend server on a free local port around every test and points the app at it through
 * backend.url. open builds whichever screen a started intent names, then settles so that
 * background replies can land. next reads the start from the launching activity's own shadow, so
 * each call names the screen that did the starting.
 */
package com.dranerel.garudaindonesiaairlines;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** The start a user makes: launcher, splash, get started, "Skip", home with its five tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** The back-end stand-in on a free port of 127.0.0.1, the app pointed at it. */
	static class BackendRule extends ExternalResource {
		/**
		 * Chosen in before and needed in after, so the same server is stopped.
		 */
		private int port;

		protected void before() throws Throwable {
			// 0 asks Backend for any free port.
			port = Backend.start(0);
			System.setProperty("backend.url", "http://127.0.0.1:" + port);
		}

		protected void after() {
			Backend.stop(port);
			System.clearProperty("backend.url");
		}
	}

	@Rule
	public final BackendRule backend = new BackendRule();

	/** Opens the activity an intent names, with the intent's extras, and lets its replies arrive. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		// Loads the class by the name the intent carries, so one helper can open any screen. The
		// unchecked cast relies on the caller expecting the right type.
		T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		settle();
		return activity;
	}

	static void settle() throws InterruptedException {
		// Eight rounds of a 50 ms sleep followed by an idle of the main looper, about 400 ms in
		// all. This gives network threads time to answer and their posted callbacks time to run on
		// the main thread.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	static Intent next(Activity from, Class<?> expected) {
		// Consumes the start, so a second call for the same start gets null and fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Each view is found in the screen (an activity or a view) and shows. */
	static void shows(Object screen, int... ids) {
		// Searches from the window's decor view, so views outside the content area are found as
		// well.
		View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
		for (int id : ids) {
			View view = root.findViewById(id);
			// The resource entry name makes failure messages readable.
			String name = root.getResources().getResourceEntryName(id);
			assertNotNull(name + " missing", view);
			// isShown also requires every ancestor to be visible.
			assertTrue(name + " not shown", view.isShown());
		}
	}

	@Test
	public void launcherLeadsThroughGetStartedToHomeTabs() throws Exception {
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Advances one second of main-looper time, so the splash's delayed start runs and the
		// splash finishes.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(splash.isFinishing());
		Activity started = open(next(splash, GetStarted.class));
		shows(started, R.id.buttonLogin, R.id.buttonSkip);
		started.findViewById(R.id.buttonSkip).performClick();
		ContentActivity home = open(next(started, ContentActivity.class));

		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
		assertEquals(5, tabs.getCount());
		shows(home, R.id.drawer_layout, R.id.sliding_tabs);
		// Row i lists the views that must show on tab i.
		int[][] views = {
				{R.id.slider, R.id.bookflight, R.id.vCheckin, R.id.vMyFlightCompanion},
				{R.id.s_origin, R.id.s_dest, R.id.buttonSearchFlight, R.id.tabFlight2, R.id.tabFlight3},
				{R.id.layoutPromo, R.id.s_origin, R.id.buttonSearchFlight},
				{R.id.et_bookingCode, R.id.btnStart},
				{R.id.listMore}};
		String[] titles = {"Home", "Flights", "Offers", "My Flight Companion", "More Info"};
		for (int tab = 0; tab < 5; tab++) {
			pager.setCurrentItem(tab);
			settle();
			// The Home tab's title is not checked.
			if (tab > 0)
				assertEquals(titles[tab], home.getSupportActionBar().getTitle());
			// Looks inside the tab fragment's own view. s_origin and buttonSearchFlight appear on
			// both tab 1 and tab 2, so a whole-window lookup could be satisfied by the wrong page.
			shows(tabs.getItem(tab).getView(), views[tab]);
		}
	}
}
