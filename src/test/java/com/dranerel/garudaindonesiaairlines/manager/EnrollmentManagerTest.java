/*
 * Checks EnrollmentManager's static user-name rules against the warning dialog that each refusal
 * shows. It also checks the card-number test that decides whether a profile already has a user
 * name. Finally it runs the user-name and e-mail availability requests, answered by a local
 * Backend server. Asynchronous answers are written into one-element arrays and polled with
 * RegistrationJobsTest.await.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.RegistrationJobsTest;

import id.co.asyst.mobile.android.manager.ConnectionManager;
import id.co.asyst.mobile.android.manager.listeners.ConnectionListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** The registration rules for user names, and the availability checks against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentManagerTest {
	private int port;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		port = Backend.start(0);
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
		// A plain started Activity serves as the context the warning dialogs are shown in.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		Backend.stop(port);
		System.clearProperty("backend.url");
	}

	@Test
	public void usernameRules() {
		// Each row pairs a refused name with its warning: 5 characters is too short, 21 too long,
		// digits only is refused, and an underscore is not alphanumeric.
		Object[][] refused = { { "budi1", R.string.warning_username_min_6_char },
				{ "abcdefghij0123456789x", R.string.warning_username_max_20_char },
				{ "12345678", R.string.warning_username_contains_number_only },
				{ "budi_2024", R.string.warning_username_only_alpha_numeric } };
		for (Object[] c : refused) {
			assertFalse((String) c[0], EnrollmentManager.isUsernameAllowed(activity, (String) c[0]));
			// The latest dialog is read after every call, so each refusal must show a new dialog
			// with its own message.
			assertEquals(activity.getString((Integer) c[1]),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// An accepted name must show no dialog, so the latest dialog stays the same object.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(EnrollmentManager.isUsernameAllowed(activity, "Budi2024"));
		assertSame("no warning", last, ShadowAlertDialog.getLatestAlertDialog());

		// A profile's userName counts as chosen unless it is empty or a number that is no user
		// name: any length but nine, or nine digits whose first eight mod 7 give the ninth (a card).
		assertFalse(EnrollmentManager.isAlreadyHasUserName(""));
		assertTrue(EnrollmentManager.isAlreadyHasUserName("budi"));
		assertFalse(EnrollmentManager.isAlreadyHasUserName("1234567"));
		// Worked check: 12345678 mod 7 is 2, since 7 × 1763668 = 12345676, so 123456782 counts as
		// a card and 123456783 does not.
		assertFalse(EnrollmentManager.isAlreadyHasUserName("123456782"));
		assertTrue(EnrollmentManager.isAlreadyHasUserName("123456783"));
	}

	@Test
	public void availabilityChecks() throws Exception {
		// Written by the listener and polled by the lambda; an array lets both share it.
		final String[] reply = new String[1];
		EnrollmentManager manager = new EnrollmentManager(activity);
		manager.setConnectionListener(new ConnectionListener() {
			@Override
			public void onRequestComplete(ConnectionManager connectionManager, int requestCode, String resultString) {
				// Joins the request code and body with a colon; availability replies are expected
				// under request code 2.
				reply[0] = requestCode + ":" + resultString;
			}
		});
		for (String name : new String[] { "BUDISANTOSO", "newmember1" }) {
			// Cleared before each request so the wait sees only this name's reply.
			reply[0] = null;
			manager.isUsernameAlreadyExsist(name);
			RegistrationJobsTest.await(() -> reply[0] != null);
			assertTrue(reply[0], reply[0].startsWith("2:"));
			// substring(2) drops the leading "2:" so the rest parses as JSON.
			boolean free = new JSONObject(reply[0].substring(2)).getJSONObject("usernameIsAvailableResponse")
					.getBoolean("usernameAvailable");
			// Only newmember1 may be free; BUDISANTOSO is a name the server already holds.
			assertEquals(name, name.equals("newmember1"), free);
		}

		for (String email : new String[] { "budi@mail.example", "new@mail.example" }) {
			// A new holder for each address, so an earlier answer cannot satisfy the wait.
			final String[] heard = new String[1];
			manager.isEmailAlreadyExist(email, new EnrollmentManager.EnrollmentListener() {
				public void onEmailAvailable() {
					heard[0] = "available";
				}

				public void onEmailAlreadyExist() {
					heard[0] = "taken";
				}
			});
			RegistrationJobsTest.await(() -> heard[0] != null);
			// Addresses starting with "new" must be reported free and the other taken.
			assertEquals(email, email.startsWith("new") ? "available" : "taken", heard[0]);
		}
	}
}
