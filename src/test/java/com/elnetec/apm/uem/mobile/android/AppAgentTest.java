/*
 * Runs the real app under Robolectric with a local collector and a local backend, whose addresses
 * pass through system properties. It clicks through to a flight status search and waits for that
 * action's beacon. It then signs in from the drawer and waits for the login action.
 */
package com.elnetec.apm.uem.mobile.android;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.MainActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.fragment.status.FlightStatus2Fragment;
import com.dranerel.garudaindonesiaairlines.fragment.status.FlightStatusFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;
import collector.CollectorServer;

/** The app's start starts the monitoring agent; the flight status request and a sign-in reach the collector as actions. */
@RunWith(RobolectricTestRunner.class)
public class AppAgentTest {

	private static boolean arrived(CollectorServer collector, String text) {
		for (CollectorServer.Call c : collector.calls()) {
			if (c.text().contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Polls a condition every 100 ms for up to 30 seconds and fails with "not in time". Each round
	 * runs pending main-looper tasks and flushes the agent's events.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// Background request results are posted to the main looper, and under Robolectric they
			// run only when it is idled here.
			ShadowLooper.idleMainLooper();
			ElnetecUEM.flushEvents();
			Thread.sleep(100);
		}
		assertTrue("not in time", done.getAsBoolean());
	}

	@Test
	public void flightStatusRequestReachesTheCollectorAsAction() throws Exception {
		CollectorServer collector = new CollectorServer(0).start();
		// Port 0 picks a free port, and the returned port is used in the URL and to stop the
		// backend.
		int port = Backend.start(0);
		// Both properties are set before any activity is built and are cleared in finally.
		System.setProperty("collector.url", collector.url());
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
		ActivityController<ContentActivity> controller = null;
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			controller = Robolectric.buildActivity(ContentActivity.class).setup();
			ContentActivity home = controller.get();
			// Flights tab, "Flight Status", an airport picked, search
			home.findViewById(R.id.bookflight).performClick();
			// A one-element array lets the lambdas keep the fragment they found, since a lambda
			// can only capture effectively final locals.
			Fragment[] step = new Fragment[1];
			await(() -> (step[0] = home.getSupportFragmentManager().findFragmentById(R.id.frame_flight_layout)) != null
					&& step[0].getView() != null);
			step[0].getView().findViewById(R.id.tabFlight3).performClick();
			await(() -> (step[0] = home.getSupportFragmentManager().findFragmentById(R.id.frame_flight_layout)) instanceof FlightStatusFragment
					&& step[0].getView() != null);
			step[0].getView().findViewById(R.id.etDest).performClick();
			// Clicking the destination field opens a dialog, and its airport list fills
			// asynchronously, hence the wait for entries.
			ListView airports = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listAirport);
			await(() -> airports.getAdapter().getCount() > 0);
			// Picks the first airport with a null view and an id of 0.
			airports.performItemClick(null, 0, 0);
			step[0].getView().findViewById(R.id.buttonSearchFlight).performClick();
			// The search has gone through once the frame shows FlightStatus2Fragment.
			await(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_flight_layout) instanceof FlightStatus2Fragment);

			// The search reaches the collector as the action "Flight Status - Departure".
			await(() -> arrived(collector, "|a:Flight Status - Departure|"));
			// the id of the app's agent settings
			assertTrue("beacon of the app's agent", arrived(collector, "appName=MobileApp"));

			// a sign-in from the drawer's form is an action too
			((EditText) home.findViewById(R.id.textUsername)).setText("budisantoso");
			((EditText) home.findViewById(R.id.textPassword)).setText("secret1");
			home.findViewById(R.id.buttonLogin).performClick();
			await(() -> arrived(collector, "|a:login|"));
		} finally {
			Core.flushDataAndShutdown();
			// The controller stays null when setup failed before ContentActivity was built.
			if (controller != null) {
				controller.pause().stop().destroy(); // the home tabs keep single fragment instances for the next start
			}
			collector.stop();
			// The backend is stopped by the port it was started on.
			Backend.stop(port);
			System.clearProperty("collector.url");
			System.clearProperty("backend.url");
		}
	}
}
