/*
 * Drives the sign-in, sign-out, forgotten-password and session-timeout flows through real
 * activities under Robolectric, against a Backend server started for each test on a free local
 * port. setUp points the app at that server through the backend.url system property and opens a
 * Session on the test application, so assertions can read the stored login flag and ticket.
 * tearDown undoes both. The static helpers open screens, wait for and check the next started
 * intent, read popups and fill the sign-in form. Robolectric never opens a started screen by
 * itself, so each test takes the intent one screen started and builds the next screen from it with
 * open.
 */
package com.dranerel.garudaindonesiaairlines;

import static com.dranerel.garudaindonesiaairlines.RegistrationJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranerel.garudaindonesiaairlines.adapter.NavigationListViewAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.fragment.miles.MemberPromoActivity;
import com.dranerel.garudaindonesiaairlines.profile.ChangePasswordActivity;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.nio.charset.StandardCharsets;
import java.util.List;

import id.co.asyst.mobile.android.log.Logger;

import me.architania.archlib.connection.Http;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Sign in, stay signed in, sign out, forgot/change password and session timeout, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
	private int port;
	private Session session;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets Backend pick any free port. The returned port is kept so that tearDown stops
		// the same server and ticketAlive can call it directly.
		port = Backend.start(0);
		// Set before any screen is built, so every screen the test opens afterward sends its
		// requests to the local server.
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
		// Built on the same application the activities use, so it reads the login flag and ticket
		// they store.
		session = new Session(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Backend.stop(port);
		System.clearProperty("backend.url");
		Logger.enable = true; // GetStarted switches the log off for the whole process
	}

	/**
	 * Creates, starts and resumes the screen with the given intent, which may be null, and returns
	 * the instance. Tests pass the intent that an earlier screen started, because nothing is
	 * opened automatically.
	 */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the next screen started and checks which it is. */
	static Intent next(Class<?> screen) throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Polls until some screen has been queued. peek leaves that start queued, so the get on
		// the next line consumes exactly that one.
		await(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		// A screen left open from before a sign-out may still get a fault for its old ticket.
		if (screen != LoginActivity.class && intent.getIntExtra("type", 0) == 1)
			return next(screen);
		// Comparing class names makes a mismatch print both names. Any stale type 1 starts that
		// were not wanted have already been skipped by the recursion above.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// Returns null instead of throwing when the id is not in this screen, so await conditions
		// can poll before the view exists.
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** The latest popup shown (the date picker, shown again on refocus, is none). */
	static AlertDialog lastPopup() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Scans from newest to oldest. DatePickerDialog is a subclass of AlertDialog, so it has to
		// be excluded explicitly, or a date picker shown again on refocus would hide the message
		// popup.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof DatePickerDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		// No popup has been shown yet in this test.
		return null;
	}

	static String popup() {
		// String.valueOf turns a popup with no message into the text null instead of throwing.
		return lastPopup() == null ? null : String.valueOf(shadowOf(lastPopup()).getMessage());
	}

	static void awaitPopup(String message) throws InterruptedException {
		// Polls until the newest popup has this message. If await gives up, assertEquals repeats
		// the check so that the failure shows both the expected and the actual text.
		try {
			await(() -> message.equals(popup()));
		} catch (AssertionError e) {
			assertEquals(message, popup());
		}
	}

	/** Types into the sign-in form of a screen or its drawer and taps its button. */
	static void signIn(Activity a, String user, String password) {
		((EditText) a.findViewById(R.id.textUsername)).setText(user);
		((EditText) a.findViewById(R.id.textPassword)).setText(password);
		a.findViewById(R.id.buttonLogin).performClick();
	}

	/** Budi signs in from GetStarted's "Login"; returns the home screen started. */
	static ContentActivity signInFromStart() throws InterruptedException {
		// The login button queues LoginActivity. next takes that intent, and a successful sign-in
		// then queues ContentActivity, which is opened and returned.
		open(GetStarted.class, null).findViewById(R.id.buttonLogin).performClick();
		signIn(open(LoginActivity.class, next(LoginActivity.class)), "budisantoso", "secret1");
		return open(ContentActivity.class, next(ContentActivity.class));
	}

	static void awaitHeader(Activity a) throws InterruptedException {
		// Waits until the header shows the member number and name the local server returns for
		// this account. Only the ending of the number label is checked, not its prefix.
		await(() -> String.valueOf(text(a, R.id.txtgmNumb)).endsWith(" Number: 123456782") && "BUDI SANTOSO".equals(text(a, R.id.txtName)));
	}

	static void tapDrawerItem(Activity a, int index) {
		// Looks rows up by the item's own index rather than by list position, then clicks at the
		// position where it was found. The test fails if no row carries that index.
		ListView list = (ListView) a.findViewById(R.id.elv_side_menu);
		NavigationListViewAdapter adapter = (NavigationListViewAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getIndex() == index) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		fail("no drawer item " + index);
	}

	/** Whether the stand-in still accepts the ticket. */
	boolean ticketAlive(String ticket) throws Exception {
		// A minimal SOAP profile request written as JSON, with the ticket carried as the username
		// token.
		String body = "{\"soapenv:Envelope\":{\"soapenv:Header\":{\"wsse:Security\":{\"wsse:UsernameToken\":{\"wsse:Username\":{\"$\":\""
				+ ticket + "\"}}}},\"soapenv:Body\":{\"mem:viewMemberProfile\":{}}}}";
		// The ticket counts as alive when the reply body contains no faultcode. A fault returned
		// for any other reason would also read as an ended ticket.
		return !new String(Http.call("POST", "http://127.0.0.1:" + port + "/ffp-smile-default/1.0.0/MemberService", null,
				body.getBytes(StandardCharsets.UTF_8)).body, StandardCharsets.UTF_8).contains("faultcode");
	}

	/** Signed-out state after a sign-out: sign-in screen shown, session cleared, the server's ticket ended. */
	void assertSignedOut(String ticket) throws Exception {
		Intent login = next(LoginActivity.class);
		while (login.getIntExtra("type", 0) == 1) // a fault for the ended ticket, from a screen still open
			login = next(LoginActivity.class);
		// The sign-in screen must be started in a new task.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(session.is_login());
		assertNull(session.getSessionString("ticketNumber"));
		// The server can end the ticket after the local session is cleared, so this is polled
		// rather than checked once. The checked exception is wrapped because the await condition
		// cannot throw it.
		await(() -> {
			try {
				return !ticketAlive(ticket);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void signInFromLoginScreen() throws Exception {
		open(GetStarted.class, null).findViewById(R.id.buttonLogin).performClick();
		LoginActivity login = open(LoginActivity.class, next(LoginActivity.class));
		// A username made only of a space must be refused as missing, just like an empty one.
		signIn(login, " ", "secret1");
		awaitPopup("Insert username");
		signIn(login, "budisantoso", "");
		awaitPopup("Insert password");
		signIn(login, "budisantoso", "wrong");
		awaitPopup("Invalid user name or password");
		assertFalse(session.is_login());

		// The click toggles stay-signed-in, and the assert requires the setting to read off
		// afterward.
		login.findViewById(R.id.stay_login_checkbox).performClick();
		assertFalse("stay signed in off is kept", GAMobileSettings.getInstance(login).stayLogin);
		signIn(login, "budisantoso", "secret1");
		ContentActivity home = open(ContentActivity.class, next(ContentActivity.class));
		// The sign-in screen finishes itself once home has been started.
		assertTrue(login.isFinishing());
		assertTrue(session.is_login());
		// The Session store and the GAMobileSettings instance must hold the same ticket.
		assertEquals(session.getSessionString("ticketNumber"), GAMobileSettings.getInstance(login).ticketNumber);
		awaitHeader(home);
	}

	@Test
	public void signInFromDrawerForms() throws Exception {
		// Opened with no intent and signed out, so the drawer's own sign-in form is used, first
		// with a wrong password.
		ContentActivity home = open(ContentActivity.class, null);
		signIn(home, "budisantoso", "wrong");
		awaitPopup("Invalid user name or password");
		signIn(home, "budisantoso", "secret1");
		awaitHeader(home);

		// Clears the login between forms, so each next screen starts signed out.
		session.logout();
		// The extras the drawer passes for MilesActivity's card page: group 0, index 1, child 1.
		Intent card = new Intent().putExtra("groupPos", 0).putExtra("index", 1).putExtra("childPos", 1);
		MilesActivity miles = open(MilesActivity.class, card);
		signIn(miles, "budisantoso", "secret1");
		awaitHeader(miles);

		session.logout();
		MessageActivity messages = open(MessageActivity.class, null);
		signIn(messages, "budisantoso", "secret1");
		awaitHeader(messages);
		assertTrue(session.is_login());
		assertEquals("one ticket for every caller", session.getSessionString("ticketNumber"),
				GAMobileSettings.getInstance(messages).ticketNumber);
	}

	@Test
	public void nextLaunchWhileSignedInGoesHome() throws Exception {
		signInFromStart();
		// A fresh launch with the session still signed in. Idling one second of main-looper time
		// lets the splash's delayed start run, which must lead to home and not to GetStarted.
		open(MainActivity.class, null);
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		next(ContentActivity.class);
	}

	@Test
	public void signOutFromEachPlace() throws Exception {
		ContentActivity home = signInFromStart();
		awaitHeader(home);
		// Read before signing out, because sign-out clears it from the session.
		String ticket = session.getSessionString("ticketNumber");
		// Proves that the liveness check can tell a live ticket from an ended one.
		assertTrue(ticketAlive(ticket));
		// The drawer item with index 100, which the test expects to sign out.
		tapDrawerItem(home, 100);
		assertSignedOut(ticket);

		home = signInFromStart();
		tapDrawerItem(home, 1);
		MilesActivity miles = open(MilesActivity.class, next(MilesActivity.class));
		ticket = session.getSessionString("ticketNumber");
		tapDrawerItem(miles, 100);
		assertSignedOut(ticket);

		signInFromStart();
		ticket = session.getSessionString("ticketNumber");
		// MessageActivity is opened directly rather than started from home, and its drawer must
		// sign out too.
		tapDrawerItem(open(MessageActivity.class, null), 100);
		assertSignedOut(ticket);

		home = signInFromStart();
		// The profile button opens MilesActivity. The row at position 1 of its second options list
		// is expected to sign out.
		home.findViewById(R.id.profile).performClick();
		miles = open(MilesActivity.class, next(MilesActivity.class));
		ticket = session.getSessionString("ticketNumber");
		ListView options = (ListView) miles.findViewById(R.id.list_profile2);
		options.performItemClick(null, 1, 1);
		assertSignedOut(ticket);
	}

	@Test
	public void forgotPasswordLeadsToNewPassword() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.textForgot).performClick();
		ForgotPassword forgot = open(ForgotPassword.class, next(ForgotPassword.class));
		// An empty form must be refused before any request is sent.
		forgot.findViewById(R.id.buttonForgot).performClick();
		awaitPopup("All fields are mandatory. Please fill it up");

		((EditText) forgot.findViewById(R.id.textUsername)).setText("budisantoso");
		forgot.findViewById(R.id.textDob).performClick();
		// The date field opens a DatePickerDialog. updateDate takes a zero-based month, so (1980,
		// 0, 1) is 1 January 1980, and the field shows it as 01-01-1980 once the looper has run
		// the positive button's work.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1980, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("01-01-1980", text(forgot, R.id.textDob));
		((EditText) forgot.findViewById(R.id.textNameOn)).setText("SITI");
		forgot.findViewById(R.id.buttonForgot).performClick();
		// A name that does not match the account must be refused.
		awaitPopup("Name on card or date of birth does not match");

		((EditText) forgot.findViewById(R.id.textNameOn)).setText("BUDI SANTOSO");
		forgot.findViewById(R.id.buttonForgot).performClick();
		awaitPopup("Go to Change Password Page and change your password imediately");
		// Confirming this popup is what starts ChangePasswordActivity, so the looper is idled
		// before next looks for it.
		lastPopup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ChangePasswordActivity change = open(ChangePasswordActivity.class, next(ChangePasswordActivity.class));
		// Forgot-password leaves the member signed in, so the change screen sees the same ticket
		// as the session.
		assertEquals(session.getSessionString("ticketNumber"), GAMobileSettings.getInstance(change).ticketNumber);
		((EditText) change.findViewById(R.id.etPassword)).setText("Sky#2024x");
		((EditText) change.findViewById(R.id.etConfirmPassword)).setText("Sky#2024x");
		change.findViewById(R.id.btnUpdate).performClick();
		awaitPopup("Password Changed");

		// After signing out, the old password must fail and the new one succeed, which proves the
		// change reached the server.
		session.logout();
		login = open(LoginActivity.class, null);
		signIn(login, "budisantoso", "secret1");
		awaitPopup("Invalid user name or password");
		signIn(login, "budisantoso", "Sky#2024x");
		next(ContentActivity.class);
	}

	@Test
	public void faultReplySendsToSignInWithTimeout() throws Exception {
		// Fakes a signed-in session with a ticket the server does not know, so the promo screen's
		// first request gets a fault.
		session.createSessionBoolean("is_login", true);
		session.createSessionString("ticketNumber", "expired");
		open(MemberPromoActivity.class, null);
		Intent timeout = next(LoginActivity.class);
		// type 1 marks a session-timeout start. A default of -1 makes a missing extra fail the
		// assert.
		assertEquals(1, timeout.getIntExtra("type", -1));
		open(LoginActivity.class, timeout);
		awaitPopup("Your session has been timed out.");
		// The timeout also clears the login flag.
		assertFalse(session.is_login());
	}

	@Test
	public void showMyCardWhileSignedOut() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		// While signed out, and before any card has been loaded, the card button explains itself
		// instead of opening a card.
		login.findViewById(R.id.buttonShowCard).performClick();
		awaitPopup("To keep using this button, just login for one-time only and select \"Show My Card\"");

		ContentActivity home = signInFromStart();
		awaitHeader(home);
		tapDrawerItem(home, 1);
		MilesActivity card = open(MilesActivity.class, next(MilesActivity.class));
		// The card page must have stored an image address before sign-out, so that the signed-out
		// card button can open it later.
		await(() -> GAMobileSettings.getInstance(card).imagecardUrl != null);
		tapDrawerItem(card, 100);
		login = open(LoginActivity.class, next(LoginActivity.class));
		login.findViewById(R.id.buttonShowCard).performClick();
		Intent show = next(MilesActivity.class);
		// The signed-out card button opens MilesActivity on index 1, the card page.
		assertEquals(1, show.getIntExtra("index", -1));
		MilesActivity shown = open(MilesActivity.class, show);
		// The card finishes loading without a session, which shows as its loading layout going
		// GONE.
		await(() -> shown.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
	}
}
