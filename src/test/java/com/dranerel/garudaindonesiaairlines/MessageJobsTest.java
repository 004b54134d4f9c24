/*
 * Exercises the member message screens under Robolectric against a local back end that each test
 * starts in setUp and stops in tearDown, so no server state carries between tests. Tests that need
 * a member first call signIn, then open inbox, detail, compose or sent screens through started
 * intents. The static helpers locate the message list, count rows without the loading footer,
 * synthesize taps and swipes on a row, and follow the next started activity. Asynchronous replies
 * are awaited with the polling await from RegistrationJobsTest, which pumps the main looper until
 * a condition holds.
 */
package com.dranerel.garudaindonesiaairlines;

import static com.dranerel.garudaindonesiaairlines.RegistrationJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranerel.garudaindonesiaairlines.adapter.NavigationListViewAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.fragment.miles.MemberPromoActivity;
import com.dranerel.garudaindonesiaairlines.manager.LoginManager;
import com.dranerel.garudaindonesiaairlines.model.MessageModel;
import com.dranerel.garudaindonesiaairlines.profile.PersonalActivity;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Messages: inbox, detail, compose, sent, delete and the message screen's drawer, as a signed-in member uses them. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
	/**
	 * Compared verbatim with the popup text, so it must match the app's wording character for
	 * character.
	 */
	private static final String OFFLINE = "This device is not connect to the internet. Please check your internet connectivity";
	private int port;
	private Session session;

	@Before
	public void setUp() throws Exception {
		// The returned port is kept so tearDown stops this same server, and the URL below is built
		// from it.
		port = Backend.start(0);
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
		// signIn polls this session to learn when login finished, and the stale-ticket test
		// overwrites its ticket.
		session = new Session(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Backend.stop(port);
		System.clearProperty("backend.url");
	}

	/**
	 * setup() drives create, start, resume and visible, so views and fragments exist when the
	 * activity is returned.
	 */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Consumes the next started intent from the shadow's queue, so a second call sees the one
	 * after it; fails when nothing was started or the class differs.
	 */
	static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static void awaitPopup(String message) throws InterruptedException {
		await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a null message into "null", which never equals the awaited
			// text.
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
	}

	void signIn() throws InterruptedException {
		LoginManager login = new LoginManager(RuntimeEnvironment.getApplication());
		login.login("budisantoso", "secret1");
		// Login completes asynchronously, so this waits up to 30 s for the session to report it.
		await(() -> session.is_login());
	}

	/** The message list of the fragment on screen (inbox or sent). */
	static ListView rows(Activity a) {
		return (ListView) a.findViewById(R.id.ehlvMessage);
	}

	static MessageModel row(Activity a, int i) {
		return (MessageModel) rows(a).getItemAtPosition(i);
	}

	/** Its rows, without the loading footer. */
	static int count(Activity a) {
		ListView list = rows(a);
		// getCount includes footer views, so 20 loaded messages plus the loading footer report 21
		// and this returns 20.
		return list.getCount() - list.getFooterViewsCount();
	}

	/** A finger down at x, moved to toX, lifted 150 ms later: a tap when toX == x, else a swipe. */
	static void touch(Activity a, int i, float x, float toX) {
		ListView list = rows(a);
		list.setSelection(i);
		// Lets layout run after scrolling, so the row's child view exists; children are indexed
		// from the first visible position, hence the subtraction below.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		View row = list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.topLayout);
		// All three events share the same down time t; only the up event is stamped t + 150, which
		// sets the gesture's duration.
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		if (toX != x)
			row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	/** The unread badge on the message menu of a member screen: its text, or "" while hidden. */
	static String badge(Activity a) {
		TextView hot = (TextView) a.getWindow().getDecorView().findViewById(R.id.hotlist_hot);
		// Searching the decor view finds views anywhere in the window; a missing or hidden badge
		// returns "", which the read-message test awaits.
		return hot == null || hot.getVisibility() != View.VISIBLE ? "" : hot.getText().toString();
	}

	ActivityController<MilesActivity> profileScreen() {
		Intent intent = new Intent().putExtra("groupPos", 0).putExtra("index", 14).putExtra("childPos", 14);
		// The controller is returned rather than the activity so a test can later pause and resume
		// it.
		return Robolectric.buildActivity(MilesActivity.class, intent).setup();
	}

	@Test
	public void inboxFromMemberMenuPagesThroughAllMessages() throws Exception {
		signIn();
		PersonalActivity personal = open(PersonalActivity.class, null);
		// A badge of "1" matches the single unseen row checked below.
		await(() -> "1".equals(badge(personal)));
		((View) personal.getWindow().getDecorView().findViewById(R.id.hotlist_hot).getParent()).performClick();
		MessageActivity inbox = open(MessageActivity.class, next(personal, MessageActivity.class));
		await(() -> count(inbox) >= 20);
		assertEquals("MILES UPDATE", row(inbox, 0).getSubject());
		assertFalse(row(inbox, 0).isHasBeenSeen());
		assertTrue(row(inbox, 1).isHasBeenSeen());
		await(() -> {
			// Each poll scrolls to the last position, the footer, which is what asks for the next
			// page; polling repeats until all 23 rows are in.
			rows(inbox).setSelection(rows(inbox).getCount() - 1);
			return count(inbox) == 23;
		});
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < count(inbox); i++)
			ids.add(row(inbox, i).getPostBoxId());
		// With 23 rows and 23 distinct ids, no page was appended twice.
		assertEquals("each message once", 23, ids.size());
		assertEquals("PARTNER OFFER 21", row(inbox, 22).getSubject());
		// Rows fill positions 0 to 22, so position count(inbox) is the footer.
		rows(inbox).performItemClick(null, count(inbox), 0); // the loading footer opens nothing
		assertNull(shadowOf(inbox).getNextStartedActivity());
	}

	@Test
	public void openingMessageShowsItAndMarksItRead() throws Exception {
		signIn();
		ActivityController<MilesActivity> miles = profileScreen();
		await(() -> "1".equals(badge(miles.get())));
		miles.get().onOptionsItemSelected(new RoboMenuItem(R.id.msg_menu));
		MessageActivity inbox = open(MessageActivity.class, next(miles.get(), MessageActivity.class));
		await(() -> count(inbox) >= 20);
		// A tap (no move) at x = 20; the row is marked seen at once, before the detail screen is
		// opened.
		touch(inbox, 0, 20, 20);
		assertTrue(row(inbox, 0).isHasBeenSeen());
		Intent intent = next(inbox, MessageDetailActivity.class);
		MessageDetailActivity detail = open(MessageDetailActivity.class, intent);
		assertEquals("MILES UPDATE", detail.getSupportActionBar().getTitle());
		assertEquals("Your miles from flight GA 310 have been credited.",
				((TextView) detail.findViewById(R.id.textMessage)).getText().toString());
		// Pausing and resuming the profile screen makes it refresh the badge, which is hidden once
		// nothing is unread.
		miles.pause().resume();
		await(() -> "".equals(badge(miles.get())));
	}

	@Test
	public void composedMessageIsSentAndListedInSent() throws Exception {
		signIn();
		MessageActivity inbox = open(MessageActivity.class, null);
		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.compose));
		ComposeMessageActivity compose = open(ComposeMessageActivity.class, next(inbox, ComposeMessageActivity.class));
		Spinner subject = (Spinner) compose.findViewById(R.id.sSubject);
		await(() -> subject.getCount() == 6);
		// The fetched subject list must be stored under this cache key for the later compose
		// screen to reuse it.
		assertTrue("subjects kept in slot 8", new Cache(compose).getCache(Cache.MESSAGE_SUBJECT_CODE).contains("PROFILE UPDATE"));
		// Validation order: a missing subject is reported before the message, and a blank message
		// of spaces is rejected.
		compose.onOptionsItemSelected(new RoboMenuItem(R.id.req));
		awaitPopup("Select subject please");
		// Position 3 is the subject that later shows as MEMBERSHIP CARD in the sent list.
		subject.setSelection(3);
		((TextView) compose.findViewById(R.id.etMessage)).setText("  ");
		compose.onOptionsItemSelected(new RoboMenuItem(R.id.req));
		awaitPopup("Please write your message first");
		((TextView) compose.findViewById(R.id.etMessage)).setText("Please change my address.");
		compose.onOptionsItemSelected(new RoboMenuItem(R.id.req));
		await(() -> compose.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Your message has been sent", ShadowToast.getTextOfLatestToast());
		// The new compose screen shows six subjects without waiting, so they come from the cache,
		// not the server.
		assertEquals("from the cache next time", 6, ((Spinner) open(ComposeMessageActivity.class, null).findViewById(R.id.sSubject)).getCount());

		inbox.findViewById(R.id.layoutSent).performClick();
		// The inbox toggle appears once the sent fragment is on screen; the new message is listed
		// before the existing MILEAGE CLAIM.
		await(() -> inbox.findViewById(R.id.layoutInbox) != null && count(inbox) == 2);
		assertEquals("MEMBERSHIP CARD", row(inbox, 0).getSubject());
		assertEquals("Please change my address.", row(inbox, 0).getMessage());
		assertEquals("MILEAGE CLAIM", row(inbox, 1).getSubject());
		inbox.findViewById(R.id.layoutInbox).performClick();
		await(() -> inbox.findViewById(R.id.layoutSent) != null && count(inbox) >= 20);
	}

	@Test
	public void swipeDeletesMessageFromInboxAndSent() throws Exception {
		signIn();
		MessageActivity inbox = open(MessageActivity.class, null);
		await(() -> count(inbox) >= 20);
		int width = inbox.getResources().getDisplayMetrics().widthPixels;
		// A drag of a fifth of the screen width; the 400 ms idle lets any row animation finish
		// before checking.
		touch(inbox, 1, 10, 10 + width / 5);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals("a short drag keeps the row", "WELCOME", row(inbox, 1).getSubject());
		// A leftward drag from the right edge to mid-screen deletes row 1, so the former row 2
		// moves up.
		touch(inbox, 1, width - 10, width / 2);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals("PARTNER OFFER 01", row(inbox, 1).getSubject());

		inbox.findViewById(R.id.layoutSent).performClick();
		await(() -> inbox.findViewById(R.id.layoutInbox) != null && count(inbox) == 1);
		// A rightward swipe also deletes, here the only sent message.
		touch(inbox, 0, 10, width / 2);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(0, count(inbox));

		MessageActivity again = open(MessageActivity.class, null);
		await(() -> count(again) >= 20);
		await(() -> {
			rows(again).setSelection(rows(again).getCount() - 1);
			// A fresh screen reloads from the server: 23 minus the deleted message leaves 22.
			return count(again) == 22;
		});
		assertEquals("the server forgot it", "PARTNER OFFER 01", row(again, 1).getSubject());
		again.findViewById(R.id.layoutSent).performClick();
		// The plane animation being cleared marks the sent load as finished, so an empty list
		// means the server has none.
		await(() -> again.findViewById(R.id.layoutInbox) != null && again.findViewById(R.id.iv_plane).getAnimation() == null);
		assertEquals(0, count(again));
	}

	static void tapDrawerItem(Activity a, int index) {
		ListView list = (ListView) a.findViewById(R.id.elv_side_menu);
		for (int i = 0; i < list.getCount(); i++)
			if (((NavigationListViewAdapter) list.getAdapter()).getItem(i).getIndex() == index) {
				list.performItemClick(null, i, i);
				return;
			}
		fail("no drawer item " + index);
	}

	@Test
	public void drawerLeadsToMemberScreensOrSignInForm() throws Exception {
		MessageActivity signedOut = open(MessageActivity.class, null);
		signedOut.findViewById(R.id.buttonLogin).performClick();
		ShadowLooper.idleMainLooper();
		// With the form empty, the username is checked first, then the password.
		assertEquals("Masukkan username", ShadowToast.getTextOfLatestToast());
		((TextView) signedOut.findViewById(R.id.textUsername)).setText("budisantoso");
		signedOut.findViewById(R.id.buttonLogin).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Masukkan password", ShadowToast.getTextOfLatestToast());
		signedOut.findViewById(R.id.textRegister).performClick();
		next(signedOut, Register1Activity.class);

		signIn();
		MessageActivity messages = open(MessageActivity.class, null);
		tapDrawerItem(messages, 8);
		// Drawer item 8 passes its index as childPos to MilesActivity.
		assertEquals(8, next(messages, MilesActivity.class).getIntExtra("childPos", -1));
		messages.findViewById(R.id.profile).performClick();
		assertEquals(14, next(messages, MilesActivity.class).getIntExtra("index", -1));
		// Opening the profile or drawer item 8 keeps the message screen alive, while drawer item 3
		// below finishes it.
		assertFalse(messages.isFinishing());
		tapDrawerItem(messages, 3);
		Intent history = next(messages, MilesActivity.class);
		assertEquals(3, history.getIntExtra("index", -1));
		assertEquals(3, history.getIntExtra("childPos", -1));
		assertTrue(messages.isFinishing());
		tapDrawerItem(messages, 7);
		next(messages, MemberPromoActivity.class);
		messages.findViewById(R.id.btnHome).performClick();
		// The home button leaves result code 100 for the caller.
		assertEquals(100, shadowOf(messages).getResultCode());
	}

	@Test
	public void staleTicketOrNoServerIsReported() throws Exception {
		signIn();
		// A ticket the server does not know makes both the inbox load and the send redirect to
		// LoginActivity with type 1.
		session.createSessionString("ticketNumber", "stale");
		MessageActivity inbox = open(MessageActivity.class, null);
		await(() -> shadowOf(inbox).peekNextStartedActivity() != null);
		assertEquals(1, next(inbox, LoginActivity.class).getIntExtra("type", 0));
		ComposeMessageActivity compose = open(ComposeMessageActivity.class, null);
		Spinner subject = (Spinner) compose.findViewById(R.id.sSubject);
		await(() -> subject.getCount() == 6);
		subject.setSelection(1);
		((TextView) compose.findViewById(R.id.etMessage)).setText("Hello");
		compose.onOptionsItemSelected(new RoboMenuItem(R.id.req));
		await(() -> shadowOf(compose).peekNextStartedActivity() != null);
		assertEquals(1, next(compose, LoginActivity.class).getIntExtra("type", 0));

		// With the server down, sending shows "Connection Problem" and the inbox shows a dialog
		// owned by that inbox.
		Backend.stop(port);
		compose.onOptionsItemSelected(new RoboMenuItem(R.id.req));
		awaitPopup("Connection Problem");
		MessageActivity noServer = open(MessageActivity.class, null);
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().getOwnerActivity() == noServer);

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes both screens report OFFLINE; a detail screen opened without an
		// intent finishes at once.
		shadowOf(cm).setActiveNetworkInfo(null);
		compose.onOptionsItemSelected(new RoboMenuItem(R.id.req));
		awaitPopup(OFFLINE);
		open(MessageActivity.class, null);
		awaitPopup(OFFLINE);
		assertTrue("no message to show", open(MessageDetailActivity.class, null).isFinishing());
	}
}
