/*
 * Runs sign-in, a profile load, a lounge calculation and sign-out through the app's managers
 * against a local Backend server. Each step checks where the login ticket is kept:
 * GAMobileSettings' ticketNumber and the Session's ticketNumber entry. The login and
 * calculateLounge helpers turn each manager's listener callbacks into a short text polled through
 * a one-element array, so a test compares a whole outcome with one assertEquals. The logout test
 * depends on its order: sign in, calculate, log out, then put the old ticket back to show the
 * server no longer accepts it.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import static com.dranerel.garudaindonesiaairlines.RegistrationJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.model.CustomerProfile;
import com.dranerel.garudaindonesiaairlines.session.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Sign-in, calls that carry the ticket, and sign-out, through the app's managers against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberServiceTest {
	private int port;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		port = Backend.start(0);
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		Backend.stop(port);
		System.clearProperty("backend.url");
	}

	/** "new=<isNewUser>" or "failed:<message>". */
	private String login(String user, String password) throws InterruptedException {
		final String[] result = new String[1];
		// A new manager for each call, with its listener set before login so no callback is
		// missed.
		LoginManager manager = new LoginManager(activity);
		manager.setLoginListener(new LoginManager.LoginListener() {
			public void onLoginSuccess(boolean isNewUser) {
				result[0] = "new=" + isNewUser;
			}

			public void onLoginFailed(String errorMessage) {
				result[0] = "failed:" + errorMessage;
			}
		});
		manager.login(user, password);
		// Blocks until one of the two callbacks has set the result.
		await(() -> result[0] != null);
		return result[0];
	}

	/** "ok:<price>" or "failed:<first message>". */
	private String calculateLounge() throws InterruptedException {
		final String[] result = new String[1];
		// The listener maps a calculation to "ok:" plus the price and a failure to its first
		// message; a redemption callback yields "redeemed".
		RedemptionManager manager = new RedemptionManager(activity);
		manager.setRedemptionListener(new RedemptionManager.RedemptionListener() {
			public void onCalculateSuccess(String awardCode, RedemptionManager.CertificateResult r) {
				result[0] = "ok:" + r.getPrice();
			}

			public void onRedemptionSuccess(String awardCode, RedemptionManager.CertificateResult r) {
				result[0] = "redeemed";
			}

			public void onRedemptionFailed(String awardCode, RedemptionManager.MessageResult[] messages) {
				result[0] = "failed:" + messages[0].getDescription();
			}
		});
		// Calculates award LGCGK for the member's contact details; the last two arguments are
		// passed as false and empty.
		manager.calculate("LGCGK", "INDONESIA", "JAKARTA", "62", "8121234567", "budi@mail.example", false, "");
		await(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void loginKeepsTicketThatProfileCallCarries() throws Exception {
		// The first sign-in of this member reports a new user, and the repeat at the end of this
		// block reports new=false.
		assertEquals("new=true", login("budisantoso", "secret1"));
		Session session = new Session(activity);
		// The ticket in the GAMobileSettings singleton must equal the copy saved in the session.
		String ticket = GAMobileSettings.getInstance(activity).ticketNumber;
		assertTrue(session.is_login());
		assertNotNull(ticket);
		assertEquals(ticket, session.getSessionString("ticketNumber", ""));
		// The session's userId is the member's card number, which the profile below also carries.
		assertEquals("123456782", session.getSessionString("userId", ""));
		assertEquals("same member again", "new=false", login("budisantoso", "secret1"));

		final CustomerProfile[] loaded = new CustomerProfile[1];
		ProfileManager profiles = new ProfileManager(activity);
		profiles.setProfileListener(new ProfileManager.ProfileListener() {
			public void onProfileLoaded(CustomerProfile customerProfile) {
				loaded[0] = customerProfile;
			}

			public void onAddressUpdated(ProfileManager.UpdateResult updateResult) {
			}

			public void onAddressFailedUpdated(ProfileManager.UpdateResult updateResult) {
			}

			public void onProfileFailed() {
			}
		});
		// This request needs the ticket saved by login; the loaded values are the server's record
		// for this member.
		profiles.getProfile();
		await(() -> loaded[0] != null);
		assertEquals("123456782", loaded[0].getCustomerInfo().getCardNumber());
		assertEquals("budi@mail.example", loaded[0].getEmail());
		assertEquals("JAKARTA PUSAT", loaded[0].getPrivateAddress().getCityName());
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		// The server's own message reaches the listener unchanged.
		assertEquals("failed:Invalid user name or password", login("budisantoso", "wrong"));
		// Runs queued main-looper work so the alert with the same message is shown.
		ShadowLooper.idleMainLooper();
		assertEquals("Invalid user name or password",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(new Session(activity).is_login());
		// A failed sign-in leaves neither a login flag nor a ticket.
		assertNull(GAMobileSettings.getInstance(activity).ticketNumber);
	}

	@Test
	public void logoutEndsTicketOnServer() throws Exception {
		login("budisantoso", "secret1");
		// With a valid ticket the lounge calculation succeeds at a price of 2500.
		assertEquals("ok:2500", calculateLounge());
		String ticket = GAMobileSettings.getInstance(activity).ticketNumber;

		// Logs are cleared so only this logout's logged reply can match.
		ShadowLog.clear();
		new LogoutManager(activity).logout();
		// The local ticket is cleared at once, before the server has answered.
		assertNull(GAMobileSettings.getInstance(activity).ticketNumber);
		// The server has answered once a Logger line contains logoutResponse.
		await(() -> ShadowLog.getLogsForTag("Logger").stream().anyMatch(l -> l.msg.contains("logoutResponse")));

		GAMobileSettings settings = GAMobileSettings.getInstance(activity);
		// The old ticket is put back and saved so the next calculation carries it.
		settings.ticketNumber = ticket;
		GAMobileSettings.save(activity);
		// The server refuses the ended ticket, and the manager reports its generic warning instead
		// of the server text.
		assertEquals("old ticket refused", "failed:" + activity.getString(R.string.warning_something_wrong), calculateLounge());
	}
}
