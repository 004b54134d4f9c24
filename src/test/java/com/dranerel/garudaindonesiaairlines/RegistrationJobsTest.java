/*
 * Walks member registration through three form screens to the confirmation screen and then signs
 * in as the new member, against a local back end started fresh for each test. The static helpers
 * are shared with MessageJobsTest: await polls a condition while pumping the main looper, pick
 * waits for asynchronously filled spinners, clickForAlert returns the text of the alert a click
 * raises, and follow opens the next started activity. submit fills step 3, checks its client-side
 * rules in order, and returns either the card number or the server's refusal.
 */
package com.dranerel.garudaindonesiaairlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Member registration in three steps, from the login screen to the first sign-in, against the back-end stand-in (its helpers serve the profile tests too). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {
	private int port;

	@Before
	public void setUp() throws Exception {
		port = Backend.start(0);
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
	}

	@After
	public void tearDown() {
		Backend.stop(port);
		System.clearProperty("backend.url");
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 30 s, idling the main looper each time so background replies
		// get delivered; the final check lets a late success pass and otherwise fails.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("no reply in time", done.getAsBoolean());
	}

	/** Waits until the spinner lists the item (or a phone code "+62 ..."), then picks it. */
	public static void pick(Spinner s, String item) throws InterruptedException {
		// An array holds the index because the lambda cannot assign a local; the loop keeps the
		// last match, and "+62" matches "+62 ..." through startsWith but not "+620".
		final int[] at = { -1 };
		await(() -> {
			for (int i = 0; i < s.getCount(); i++) {
				String shown = s.getItemAtPosition(i).toString();
				if (shown.equals(item) || shown.startsWith(item + " ")) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		});
		s.setSelection(at[0]);
		// Idling after the selection lets selection listeners run, such as filling a dependent
		// spinner.
		ShadowLooper.idleMainLooper();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks and returns the message of the alert shown afterwards (waiting for it when the check is remote). */
	public static String clickForAlert(Activity a, int id) throws InterruptedException {
		// The current alert is remembered so the wait ends only when a different one appears; a
		// click that shows no new alert fails after 30 s.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(id).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// The intent is consumed here, so a second follow from the same screen needs another
		// started activity.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Fills step 3 and submits: the card number shown next on success, else the message shown. */
	static String submit(Register3Activity r3, String userName, boolean ok) throws InterruptedException {
		type(r3, R.id.etInternetID, userName);
		type(r3, R.id.etPassword, "rahasia99");
		type(r3, R.id.etConfirmPassword, "rahasia99");
		// An all-lowercase password is refused before any other field is checked.
		assertEquals("Password must consist of capital letters, number, and/or special character.", clickForAlert(r3, R.id.btnSubmitRegister));
		type(r3, R.id.etPassword, "Rahasia99");
		type(r3, R.id.etConfirmPassword, "Rahasia99");
		pick((Spinner) r3.findViewById(R.id.spin_question), "What is your mother's maiden name?");
		pick((Spinner) r3.findViewById(R.id.spin_question_2), "In which city were you born?");
		type(r3, R.id.etAnswer, "SITI");
		type(r3, R.id.etAnswer2, "MALANG");
		CheckBox term = (CheckBox) r3.findViewById(R.id.checkBoxTerm);
		term.setChecked(false);
		// With the terms unchecked, submission stops with "Check term"; checked, the third click
		// goes through.
		assertEquals("Check term", clickForAlert(r3, R.id.btnSubmitRegister));
		term.setChecked(true);
		if (!ok) {
			return clickForAlert(r3, R.id.btnSubmitRegister);
		}
		r3.findViewById(R.id.btnSubmitRegister).performClick();
		// peek leaves the intent queued, so the test can later follow r3 to the confirmation
		// screen.
		await(() -> shadowOf(r3).peekNextStartedActivity() != null);
		Intent done = shadowOf(r3).peekNextStartedActivity();
		assertEquals(Register4Activity.class.getName(), done.getComponent().getClassName());
		return done.getStringExtra("cardNumber");
	}

	@Test
	public void registerInThreeStepsThenSignIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.textRegister).performClick();
		Register1Activity r1 = follow(login, Register1Activity.class);

		pick((Spinner) r1.findViewById(R.id.spin_salutation), "MR");
		type(r1, R.id.etFirstName, "TONO");
		type(r1, R.id.etLastName, "WIJAYA");
		r1.findViewById(R.id.etDateOfBirth).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 4 is May, shown as "20-05-1985".
		date.updateDate(1985, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("20-05-1985", ((EditText) r1.findViewById(R.id.etDateOfBirth)).getText().toString());
		pick((Spinner) r1.findViewById(R.id.spin_nationality), "INDONESIA");
		// The hobby check comes after name, date and nationality are filled.
		assertEquals("Pick hobby", clickForAlert(r1, R.id.btnNext));
		r1.findViewById(R.id.etHobby).performClick();
		AlertDialog hobbies = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = (ListView) hobbies.findViewById(R.id.lvHobby);
		shadowOf(lv).performItemClick(1);
		hobbies.findViewById(R.id.btnUpdate).performClick();
		ShadowLooper.idleMainLooper();
		r1.findViewById(R.id.btnNext).performClick();
		Register2Activity r2 = follow(r1, Register2Activity.class);

		type(r2, R.id.etEmail, "tono@mail.example");
		type(r2, R.id.etRepeatEmail, "tono@mail.example");
		pick((Spinner) r2.findViewById(R.id.spinCountryCode), "+62");
		type(r2, R.id.etNumber, "8127770000");
		type(r2, R.id.etOfficeAddress, "JL. MAWAR 3");
		type(r2, R.id.etPostalCode, "60111");
		pick((Spinner) r2.findViewById(R.id.spin_country), "INDONESIA");
		// After the country is chosen, a province is still required before continuing.
		assertEquals("Please select your province", clickForAlert(r2, R.id.btnNext));
		pick((Spinner) r2.findViewById(R.id.spin_province), "JAWA TIMUR");
		pick((Spinner) r2.findViewById(R.id.spin_city), "SURABAYA");
		r2.findViewById(R.id.btnNext).performClick();
		// Peeked before follow consumes it, so a second step-3 screen can be built from the same
		// extras.
		Intent step3 = shadowOf(r2).peekNextStartedActivity();
		Register3Activity r3 = follow(r2, Register3Activity.class);
		type(r3, R.id.etInternetID, "tono");
		// A four-letter name is refused for being under six characters.
		assertEquals(r3.getString(R.string.warning_username_min_6_char), clickForAlert(r3, R.id.btnSubmitRegister));
		String card = submit(r3, "tonow85", true);
		// The returned card number must be exactly nine digits.
		assertTrue(card, card.matches("\\d{9}"));

		// the same name, then the same e-mail again
		Register3Activity again3 = Robolectric.buildActivity(Register3Activity.class, step3).setup().get();
		assertEquals(again3.getString(R.string.warning_username_exsist), submit(again3, "tonow85", false));
		assertEquals("Registration failed.\nE-mail already in use\n", submit(again3, "tonow86", false));
		// This follows the confirmation intent left queued by the peek in submit.
		Register4Activity r4 = follow(r3, Register4Activity.class);
		assertEquals(card, ((TextView) r4.findViewById(R.id.textCardNumber)).getText().toString());

		r4.findViewById(R.id.btnLogin).performClick();
		LoginActivity again = follow(r4, LoginActivity.class);
		type(again, R.id.textUsername, "tonow85");
		type(again, R.id.textPassword, "Rahasia99");
		again.findViewById(R.id.buttonLogin).performClick();
		await(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(ContentActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// After sign-in the session's userId equals the card number shown at registration.
		assertEquals(card, new Session(again).getSessionString("userId", ""));
	}
}
