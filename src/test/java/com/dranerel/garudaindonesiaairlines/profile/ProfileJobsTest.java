/*
 * Signs members in through the login screen against a local Backend server and opens profile
 * screens from MilesActivity's two lists. It edits fields and checks each save three ways: the
 * "Profile Updated" alert, the reopened screen, and a fresh sign-in whose cached profile shows
 * what the server kept. The helpers share the Cache profile slot: signIn empties it so waits see
 * the server's copy, and update waits for it to change. drain queues marker requests so pending
 * replies land before a spinner is set. The miles field holds the latest MilesActivity, which open
 * needs, so signIn must run first.
 */
package com.dranerel.garudaindonesiaairlines.profile;

import static com.dranerel.garudaindonesiaairlines.RegistrationJobsTest.await;
import static com.dranerel.garudaindonesiaairlines.RegistrationJobsTest.clickForAlert;
import static com.dranerel.garudaindonesiaairlines.RegistrationJobsTest.follow;
import static com.dranerel.garudaindonesiaairlines.RegistrationJobsTest.pick;
import static com.dranerel.garudaindonesiaairlines.RegistrationJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.model.HobbyModel;

import java.util.concurrent.CountDownLatch;

import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Profile editing from the member area's profile list (MilesActivity index 14), against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	private int port;
	private MilesActivity miles;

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

	/** Signs in on the login screen, lets the home screen load the profile, opens Profile from its drawer; returns the cached profile. */
	private JSONObject signIn(String user, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Cache cache = new Cache(login);
		cache.clearCache(Cache.PROFILE_CODE); // so the profile read afterwards is the one the server sends now
		type(login, R.id.textUsername, user);
		type(login, R.id.textPassword, password);
		login.findViewById(R.id.buttonLogin).performClick();
		// Waits until the login screen has started its next activity before following it.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		ContentActivity home = follow(login, ContentActivity.class);
		// The home screen loads the profile into the cache; the wait ends once the slot parses.
		await(() -> cached(cache) != null);
		home.findViewById(R.id.profile).performClick();
		miles = follow(home, MilesActivity.class);
		return cached(cache);
	}

	/**
	 * Returns null while the slot is empty or not valid JSON, so waits can poll it.
	 */
	private static JSONObject cached(Cache cache) {
		try {
			return new JSONObject(cache.getCache(Cache.PROFILE_CODE));
		} catch (Exception e) {
			return null;
		}
	}

	/** Clicks Update: the screen says so, and the cached profile then changes. */
	private static void update(Activity a) throws Exception {
		Cache cache = new Cache(a);
		// Snapshot taken before the click so the wait below can detect a reload.
		String before = cache.getCache(Cache.PROFILE_CODE);
		assertEquals("Profile Updated", clickForAlert(a, R.id.btnUpdate));
		// A changed cached text shows the profile was fetched again after the save.
		await(() -> cached(cache) != null && !cached(cache).toString().equals(before));
	}

	/** Waits, rounds times, until the request queue has answered all it holds and the screen has taken the replies. */
	private static void drain(int rounds) throws InterruptedException {
		for (int i = 0; i < rounds; i++) {
			CountDownLatch answered = new CountDownLatch(1);
			// Only this marker's callback matters; the content of its reply is never read.
			ConnectionEntity mark = new ConnectionEntity(Connection.GET, "https://backend.example:8443/");
			mark.setCallback((code, body) -> answered.countDown());
			ConnectionQueue.getInstance().addConnection(mark);
			await(() -> answered.getCount() == 0);
			// Then the replies' UI work on the main looper is run.
			ShadowLooper.idleMainLooper();
		}
	}

	private <T extends Activity> T open(int list, int row, Class<T> type) {
		// Clicks the given row of the given list and follows the activity it starts.
		shadowOf((ListView) miles.findViewById(list)).performItemClick(row);
		return follow(miles, type);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void editPersonalContactAddressAndQuestions() throws Exception {
		signIn("200000010", "secret3");
		PersonalActivity personal = open(R.id.list_profile, 0, PersonalActivity.class);
		// A nationality is picked first, before the other fields are filled.
		pick((Spinner) personal.findViewById(R.id.spin_nation), "INDONESIA");
		assertTrue("names editable once loaded", personal.findViewById(R.id.etFirstName).isEnabled());
		type(personal, R.id.etIDCard, "");
		// An empty ID card is refused before anything is sent.
		assertEquals("Please fill your ID Card", clickForAlert(personal, R.id.btnUpdate));
		type(personal, R.id.etIDCard, "3578010101950003");
		type(personal, R.id.etPassportNo, "C1112223");
		type(personal, R.id.etUserName, "andipratama");
		update(personal);
		// the name now set is shown, locked, and the next save goes through
		personal = open(R.id.list_profile, 0, PersonalActivity.class);
		assertEquals("C1112223", text(personal, R.id.etPassportNo));
		assertEquals("andipratama", text(personal, R.id.etUserName));
		// Once set, the user name is shown but can no longer be edited.
		assertFalse(personal.findViewById(R.id.etUserName).isEnabled());
		pick((Spinner) personal.findViewById(R.id.spin_nation), "INDONESIA");
		type(personal, R.id.etPassportNo, "C1112224");
		update(personal);

		ContactActivity contact = open(R.id.list_profile, 1, ContactActivity.class);
		type(contact, R.id.etEmail, "sari@mail.example");
		type(contact, R.id.etReEmail, "sari@mail.example");
		// This address is already held by another member, so the save is refused.
		assertEquals(contact.getString(R.string.warning_email_exsist), clickForAlert(contact, R.id.btnUpdate));
		type(contact, R.id.etEmail, "andi.p@mail.example");
		type(contact, R.id.etReEmail, "andi.p@mail.example");
		type(contact, R.id.etMobNum, "8135550199");
		update(contact);
		assertEquals("Profile Updated", clickForAlert(contact, R.id.btnUpdate)); // again: the address is the member's own now
		contact = open(R.id.list_profile, 1, ContactActivity.class);
		assertEquals("andi.p@mail.example", text(contact, R.id.etEmail));
		assertEquals("8135550199", text(contact, R.id.etMobNum));

		AddressActivity address = open(R.id.list_profile, 2, AddressActivity.class);
		type(address, R.id.etPrivateAddress, "JL. PEMUDA 9");
		type(address, R.id.etRtRwPri, "RT 01/RW 02");
		drain(3); // the screen's country, province and city lists load, some twice; a late reply would put the saved city back
		pick((Spinner) address.findViewById(R.id.spin_city2), "MALANG");
		update(address);
		address = open(R.id.list_profile, 2, AddressActivity.class);
		assertEquals("JL. PEMUDA 9", text(address, R.id.etPrivateAddress));
		assertEquals("RT 01/RW 02", text(address, R.id.etRtRwPri));
		Spinner city2 = (Spinner) address.findViewById(R.id.spin_city2);
		// The spinner may settle only after the lists reload, so the check waits for it.
		await(() -> "MALANG".equals(String.valueOf(city2.getSelectedItem())));

		SecurityQuestionsActivity questions = open(R.id.list_profile, 4, SecurityQuestionsActivity.class);
		pick((Spinner) questions.findViewById(R.id.spin_question2), "What is the name of your first pet?");
		// Picking the same question as question 1 is refused.
		assertEquals("Security question could not be the same", clickForAlert(questions, R.id.btnUpdate));
		pick((Spinner) questions.findViewById(R.id.spin_question2), "What was the name of your first school?");
		type(questions, R.id.etAnswer2, "SD 5");
		update(questions);
		questions = open(R.id.list_profile, 4, SecurityQuestionsActivity.class);
		assertEquals("SD 5", text(questions, R.id.etAnswer2));

		// the server keeps it all: a new sign-in by the new name loads the new values
		JSONObject p = signIn("andipratama", "secret3");
		assertEquals("C1112224", p.getString("passportNo"));
		assertEquals("andi.p@mail.example", p.getString("email"));
		assertEquals("no business phone, no country code", "", p.getJSONObject("businessAddress").getJSONObject("phone").getString("countryCode"));
		assertEquals("RT 01/RW 02", p.getJSONObject("privateAddress").getString("street2"));
		assertEquals("MALANG", p.getJSONObject("privateAddress").getString("cityName"));
		assertEquals("2", p.getString("securityQuestion2"));
	}

	@Test
	public void changePasswordRelativesAndHobbies() throws Exception {
		signIn("budisantoso", "secret1");
		ChangePasswordActivity password = open(R.id.list_profile2, 0, ChangePasswordActivity.class);
		type(password, R.id.etPassword, "rahasia99");
		type(password, R.id.etConfirmPassword, "rahasia99");
		// Lowercase letters and digits alone are refused; the next try fails on the confirmation,
		// which is still lowercase.
		assertEquals("Password must consist of capital letters, number, and/or special character.", clickForAlert(password, R.id.btnUpdate));
		type(password, R.id.etPassword, "Rahasia99");
		assertEquals("Password mismatch", clickForAlert(password, R.id.btnUpdate));
		type(password, R.id.etConfirmPassword, "Rahasia99");
		assertEquals("Password Changed", clickForAlert(password, R.id.btnUpdate));

		RelativesActivity relatives = open(R.id.list_profile, 3, RelativesActivity.class);
		// Saving with an empty first name is refused.
		assertEquals("Fill the first name please", clickForAlert(relatives, R.id.btnUpdate));
		type(relatives, R.id.etFirstName, "RINA");
		type(relatives, R.id.etLastName, "SANTOSO");
		type(relatives, R.id.etRelationship, "SPOUSE");
		relatives.findViewById(R.id.etDateOfBirth).performClick();
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) date.findViewById(R.id.date_picker)).updateDate(1982, 2, 3);
		date.findViewById(R.id.pick_date_button).performClick();
		update(relatives);
		relatives = open(R.id.list_profile, 3, RelativesActivity.class);
		ListView shown = (ListView) relatives.findViewById(R.id.lvRelatives);
		assertEquals("RINA SANTOSO (SPOUSE) 03-03-1982", shown.getItemAtPosition(0));

		HobbyActivity hobby = open(R.id.list_profile, 5, HobbyActivity.class);
		ListView hobbies = (ListView) hobby.findViewById(R.id.lvHobby);
		// The hobby list fills asynchronously, so the wait lasts until row 3 exists.
		await(() -> hobbies.getCount() > 3);
		// Clicking row 3 checks that hobby before the save.
		shadowOf(hobbies).performItemClick(3);
		update(hobby);
		hobby = open(R.id.list_profile, 5, HobbyActivity.class);
		ListView again = (ListView) hobby.findViewById(R.id.lvHobby);
		await(() -> again.getCount() > 3);
		// The reopened list must show row 3 still checked.
		assertTrue(((HobbyModel) again.getItemAtPosition(3)).isChecked());

		// the old password is refused, the new one signs in and loads what was stored
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.textUsername, "budisantoso");
		type(login, R.id.textPassword, "secret1");
		// The old password is now refused with the server's message.
		assertEquals("Invalid user name or password", clickForAlert(login, R.id.buttonLogin));
		JSONObject p = signIn("budisantoso", "Rahasia99");
		assertEquals("RINA", p.getJSONArray("relatives").getJSONObject(0).getString("firstName"));
		// The checked hobby comes back as the first interest, MUSIC.
		assertEquals("MUSIC", p.getJSONObject("interests").getJSONArray("interestValues").getJSONObject(0).getString("name"));
	}
}
