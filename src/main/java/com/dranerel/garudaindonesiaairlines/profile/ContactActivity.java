/*
 * Shows and edits a member's email and phone and fax numbers. onCreate fills the form from the
 * cached profile JSON and builds a country-code spinner for each of the five numbers from an asset
 * list. The update button validates the form and, when the email changed, first asks
 * EnrollmentManager whether it is free. updateProfile then fills a SOAP-style JSON template and
 * queues a POST whose callback rewrites the cache on success. A second queued request fetches the
 * unseen-message count, which reaches the menu badge through unseenCount and a rebuild of the
 * options menu; pcms and oldEmail are the other state the steps share.
 */
package com.dranerel.garudaindonesiaairlines.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.MessageActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.manager.EnrollmentManager;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.PhoneCodeModel;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.validator.EmailValidator;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactActivity extends ActionBarActivity implements ProgressBarCallback {
	private Spinner spinBusCountryCode, spinBusFaxCountryCode, spinPriCountryCode, spinPriFaxCountryCode,
			spinMobCountryCode;
	private EditText etEmail, etReEmail, etBusCountryCode, etBusRegionCode, etBusNum, etBusExtension,
			etBusFaxCountryCode, etBusFaxRegion, etBusFaxNum, etPriCountryCode, etPriRegionCode, etPriNum,
			etPriFaxCountryCode, etPriFaxRegionCode, etPriFaxNum, etMobCountryCode, etMobNum;
	private Button btnUpdate;
	private RelativeLayout layoutLoading;
	private ArrayAdapter<PhoneCodeModel> adapter;
	/**
	 * Last known unseen-message count. It is stored even before the menu badge exists, so
	 * onCreateOptionsMenu can show it once ui_hot has been found.
	 */
	private int unseenCount = 0;
	/**
	 * Badge text view inside the message menu item's action view. It stays null until
	 * onCreateOptionsMenu runs, and while it is null updateHotCount changes nothing on screen.
	 */
	private TextView ui_hot = null;
	private Connection conn;
	private Cache cache;
	/**
	 * Spinner entries: a placeholder at index 0 and the asset entries from index 1. Every
	 * getCountryCode call replaces the array, so the submit handler indexes the array from the
	 * last call, which holds the same list as every spinner.
	 */
	private PhoneCodeModel[] pcms = null;
	private Session session;
	/**
	 * Email the server is taken to hold. An unchanged email skips the availability check, and a
	 * successful save sets this to the new email.
	 */
	private String oldEmail = "";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before content is set, or the platform throws. The
		// indeterminate indicator is then hidden at once.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);
		conn = new Connection(this.getApplicationContext());
		session = new Session(this.getApplicationContext());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Contact");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);

		setContentView(R.layout.activity_garudamiles_profile_contact);

		spinBusCountryCode = (Spinner) findViewById(R.id.spinBusCountryCode);
		spinBusFaxCountryCode = (Spinner) findViewById(R.id.spinBusFaxCountryCode);
		spinPriCountryCode = (Spinner) findViewById(R.id.spinPriCountryCode);
		spinPriFaxCountryCode = (Spinner) findViewById(R.id.spinPriFaxCountryCode);
		spinMobCountryCode = (Spinner) findViewById(R.id.spinMobCountryCode);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etReEmail = (EditText) findViewById(R.id.etReEmail);
		etBusCountryCode = (EditText) findViewById(R.id.etBusCountryCode);
		etBusRegionCode = (EditText) findViewById(R.id.etBusRegionCode);
		etBusNum = (EditText) findViewById(R.id.etBusNum);
		etBusExtension = (EditText) findViewById(R.id.etBusExtension);
		etBusFaxCountryCode = (EditText) findViewById(R.id.etBusFaxCountryCode);
		etBusFaxRegion = (EditText) findViewById(R.id.etBusFaxRegion);
		etBusFaxNum = (EditText) findViewById(R.id.etBusFaxNum);
		etPriCountryCode = (EditText) findViewById(R.id.etPriCountryCode);
		etPriRegionCode = (EditText) findViewById(R.id.etPriRegionCode);
		etPriNum = (EditText) findViewById(R.id.etPriNum);
		etPriFaxCountryCode = (EditText) findViewById(R.id.etPriFaxCountryCode);
		etPriFaxRegionCode = (EditText) findViewById(R.id.etPriFaxRegionCode);
		etPriFaxNum = (EditText) findViewById(R.id.etPriFaxNum);
		etMobCountryCode = (EditText) findViewById(R.id.etMobCountryCode);
		etMobNum = (EditText) findViewById(R.id.etMobNum);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);

		cache = new Cache(this.getApplicationContext());

		// A missing key (getJSONObject and getString throw JSONException) or an unparsable cache
		// jumps to the catch. The catch still builds all five spinners with the placeholder
		// selected. Fields filled before the failure keep their text.
		try {
			// cek cache
			String c = cache.getCache(Cache.PROFILE_CODE);
			JSONObject customerProfile = new JSONObject(c);
			String email = customerProfile.getString("email");
			JSONObject businessAddress = customerProfile.getJSONObject("businessAddress");
			JSONObject busFax = businessAddress.getJSONObject("fax");
			JSONObject busPhone = businessAddress.getJSONObject("phone");
			JSONObject privateAddress = customerProfile.getJSONObject("privateAddress");
			JSONObject priFax = privateAddress.getJSONObject("fax");
			JSONObject priPhone = privateAddress.getJSONObject("phone");
			// Both email fields start equal, so the match check passes when only phone data is
			// changed.
			etEmail.setText(email);
			etReEmail.setText(email);
			oldEmail = email;

			// Optional keys are checked with has(), so an absent part leaves its field empty
			// instead of aborting the whole fill.
			if (busPhone.has("countryCode"))
				etBusCountryCode.setText(busPhone.getString("countryCode"));
			if (busPhone.has("regionalCode"))
				etBusRegionCode.setText(busPhone.getString("regionalCode"));
			if (busPhone.has("phoneNumber"))
				etBusNum.setText(busPhone.getString("phoneNumber"));
			if (busPhone.has("extension"))
				etBusExtension.setText(busPhone.getString("extension"));
			if (busFax.has("countryCode"))
				etBusFaxCountryCode.setText(busFax.getString("countryCode"));
			if (busFax.has("phoneNumber"))
				etBusFaxNum.setText(busFax.getString("phoneNumber"));
			if (busFax.has("regionalCode"))
				etBusFaxRegion.setText(busFax.getString("regionalCode"));

			JSONObject mobilePhone = customerProfile.getJSONObject("mobilePhone");
			if (mobilePhone.has("countryCode"))
				etMobCountryCode.setText(mobilePhone.getString("countryCode"));
			if (mobilePhone.has("phoneNumber"))
				etMobNum.setText(mobilePhone.getString("phoneNumber"));

			if (priFax.has("countryCode"))
				etPriFaxCountryCode.setText(priFax.getString("countryCode"));
			if (priFax.has("regionalCode"))
				etPriFaxRegionCode.setText(priFax.getString("regionalCode"));
			if (priFax.has("phoneNumber"))
				etPriFaxNum.setText(priFax.getString("phoneNumber"));
			if (priPhone.has("countryCode"))
				etPriCountryCode.setText(priPhone.getString("countryCode"));
			if (priPhone.has("regionalCode"))
				etPriRegionCode.setText(priPhone.getString("regionalCode"));
			if (priPhone.has("phoneNumber"))
				etPriNum.setText(priPhone.getString("phoneNumber"));

			// The cache stores country codes without "+" because the save callback strips it.
			// getCountryCode adds it back before matching, so each spinner reopens on the saved
			// country.
			this.getCountryCode(spinBusCountryCode, JSONHelper.getString(busPhone, "countryCode"));
			this.getCountryCode(spinBusFaxCountryCode, JSONHelper.getString(busFax, "countryCode"));
			this.getCountryCode(spinMobCountryCode, JSONHelper.getString(mobilePhone, "countryCode"));
			this.getCountryCode(spinPriFaxCountryCode, JSONHelper.getString(priFax, "countryCode"));
			this.getCountryCode(spinPriCountryCode, JSONHelper.getString(priPhone, "countryCode"));

		} catch (Exception e) {
			e.printStackTrace();
			this.getCountryCode(spinBusCountryCode, "");
			this.getCountryCode(spinBusFaxCountryCode, "");
			this.getCountryCode(spinMobCountryCode, "");
			this.getCountryCode(spinPriFaxCountryCode, "");
			this.getCountryCode(spinPriCountryCode, "");
		}

		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every text is trimmed, so a field of spaces counts as empty. The values are
				// final because the availability callback below still uses them after onClick has
				// returned.
				final String email = etEmail.getText().toString().trim();
				final String reemail = etReEmail.getText().toString().trim();
				etBusCountryCode.getText().toString().trim();
				final String busregion = etBusRegionCode.getText().toString().trim();
				final String busnum = etBusNum.getText().toString().trim();
				final String busext = etBusExtension.getText().toString().trim();
				etBusFaxCountryCode.getText().toString().trim();
				final String busfaxregion = etBusFaxRegion.getText().toString().trim();
				final String busfaxnum = etBusFaxNum.getText().toString().trim();
				etPriCountryCode.getText().toString().trim();
				final String prifaxregion = etPriFaxRegionCode.getText().toString().trim();
				final String prifaxnum = etPriFaxNum.getText().toString().trim();
				final String priregion = etPriRegionCode.getText().toString().trim();
				final String prinum = etPriNum.getText().toString().trim();
				etMobCountryCode.getText().toString().trim();
				final String mobnum = etMobNum.getText().toString().trim();
				etPriFaxCountryCode.getText().toString().trim();

				// validasi
				if (email.length() == 0)
					popUp("Fill your email address");
				else if (!EmailValidator.isValid(email))
					popUp("Email address format is not valid");
				else if (!EmailValidator.isValid(reemail))
					popUp("Retype Email address format is not valid");
				else if (spinPriCountryCode.getSelectedItemPosition() == 0)
					popUp("Select your private country code please");
				else if (spinMobCountryCode.getSelectedItemPosition() == 0)
					popUp("Select your mobile country code please");
				else {
					// Country codes come from the spinner selections
					final String pricountryF = pcms[spinPriCountryCode.getSelectedItemPosition()].getCode();
					// The codes sent come from the spinner selections, not from the country-code
					// text fields. Private and mobile positions are known to be above 0 here
					// because the checks above reject the placeholder. The optional business and
					// fax codes turn placeholder position 0 into "".
					final String mobcountryF = pcms[spinMobCountryCode.getSelectedItemPosition()].getCode();
					final String buscountryF = spinBusCountryCode.getSelectedItemPosition() == 0 ? ""
							: pcms[spinBusCountryCode.getSelectedItemPosition()].getCode();
					final String busfaxcountryF = spinBusFaxCountryCode.getSelectedItemPosition() == 0 ? ""
							: pcms[spinBusFaxCountryCode.getSelectedItemPosition()].getCode();
					final String prifaxcountryF = spinPriFaxCountryCode.getSelectedItemPosition() == 0 ? ""
							: pcms[spinPriFaxCountryCode.getSelectedItemPosition()].getCode();

					// This runs only after both emails passed the format check, so "Email
					// mismatch" means both are well formed but differ.
					if (email.equals(reemail)) {

						// An unchanged email goes straight to the update. A changed one is sent
						// only after EnrollmentManager reports it available. If it already exists,
						// a warning is shown and no request is sent.
						if (oldEmail.equals(email)) {
							updateProfile(email, reemail, buscountryF, busregion, busnum, busext, busfaxcountryF,
									busfaxregion, busfaxnum, pricountryF, prifaxregion, prifaxnum, priregion, prinum,
									mobcountryF, mobnum, prifaxcountryF);
						} else {
							EnrollmentManager enrollmentManager = EnrollmentManager.getInstance(ContactActivity.this
									.getApplicationContext());
							enrollmentManager.isEmailAlreadyExist(email, new EnrollmentManager.EnrollmentListener() {
								@Override
								public void onEmailAvailable() {
									updateProfile(email, reemail, buscountryF, busregion, busnum, busext, busfaxcountryF,
											busfaxregion, busfaxnum, pricountryF, prifaxregion, prifaxnum, priregion,
											prinum, mobcountryF, mobnum, prifaxcountryF);
								}

								@Override
								public void onEmailAlreadyExist() {
									popUp(getString(R.string.warning_email_exsist));
								}
							});
						}

					} else
						popUp("Email mismatch");
				}
			}
		});

		unreadMessage();
	}

	/**
	 * Fills the spinner with a placeholder plus one entry per item of the countryCode.json asset.
	 * It preselects the entry whose dial_code equals code once a "+" is prefixed. Example: code
	 * "62" becomes "+62"; if the asset's fifth item has that dial_code, selection is 5, because
	 * index 0 is the placeholder. An empty code becomes "+". Any exception is swallowed and leaves
	 * the spinner as it was.
	 */
	private void getCountryCode(Spinner spinner, String code) {
		try {
			if (!code.contains("+"))
				code = "+" + code;

			String content = Assets.readFromAssets(this.getApplicationContext(), "json/countryCode.json");
			JSONArray array = new JSONArray(content);
			// The extra slot holds the placeholder and shifts every asset entry up by one. x walks
			// the JSON array from 0 while i walks pcms from 1.
			pcms = new PhoneCodeModel[array.length() + 1];
			int selection = 0;

			PhoneCodeModel pc = new PhoneCodeModel();
			pc.setCode("Country Code");
			pc.setName("");
			pcms[0] = pc;

			for (int x = 0, i = 1; i <= array.length(); x++, i++) {

				JSONObject obj = array.getJSONObject(x);
				PhoneCodeModel pcm = new PhoneCodeModel();
				pcm.setCode(obj.getString("dial_code"));
				pcm.setName(obj.getString("name"));

				pcms[i] = pcm;
				if (obj.getString("dial_code").equals(code))
					selection = i;
			}

			// Each call builds a new adapter over the array just built and stores it in the shared
			// field.
			adapter = new ArrayAdapter<PhoneCodeModel>(getApplicationContext(), R.layout.simple_spinner_item, pcms);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			// selection is still 0, the placeholder, when no dial_code matched.
			spinner.setSelection(selection);

		} catch (Exception e) {
		}
	}

	/**
	 * Sends the request only when online; otherwise it shows an alert. The parameters are named
	 * after the EditText fields but carry plain strings, and the country codes are the spinner
	 * codes chosen in onClick. The asset template must contain every object read with
	 * getJSONObject, or the exception is printed and nothing is sent.
	 */
	private void updateProfile(final String etEmail, final String etReEmail, final String etBusCountryCode,
			final String etBusRegionCode, final String etBusNum, final String etBusExtension,
			final String etBusFaxCountryCode, final String etBusFaxRegion, final String etBusFaxNum,
			final String etPriCountryCode, final String etPriFaxRegionCode, final String etPriFaxNum,
			final String etPriRegionCode, final String etPriNum, final String etMobCountryCode, final String etMobNum,
			final String etPriFaxCountryCode) {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(this.getApplicationContext(), "json/updateProfileContact.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				// The session's ticket number, or "" if absent, becomes the username in the
				// request's security header.
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber",
						"")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);

				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject memupdateEmailTelephone = soapenvBody.getJSONObject("mem:updateEmailTelephone");
				JSONObject customerProfile = memupdateEmailTelephone.getJSONObject("customerProfile");
				// Each value goes through Payload.createJSON with "$" before it is stored in the
				// template.
				customerProfile.put("email", Payload.createJSON("$", etEmail));

				JSONObject privateAddress = customerProfile.getJSONObject("privateAddress");
				JSONObject privatefax = privateAddress.getJSONObject("fax");
				privatefax.put("countryCode", Payload.createJSON("$", etPriFaxCountryCode));
				privatefax.put("phoneNumber", Payload.createJSON("$", etPriFaxNum));
				privatefax.put("regionalCode", Payload.createJSON("$", etPriFaxRegionCode));
				privateAddress.put("fax", privatefax);

				JSONObject privatephone = privateAddress.getJSONObject("phone");
				privatephone.put("countryCode", Payload.createJSON("$", etPriCountryCode));
				privatephone.put("phoneNumber", Payload.createJSON("$", etPriNum));
				privatephone.put("regionalCode", Payload.createJSON("$", etPriRegionCode));
				privateAddress.put("phone", privatephone);

				customerProfile.put("privateAddress", privateAddress);

				JSONObject businessAddress = customerProfile.getJSONObject("businessAddress");

				JSONObject busfax = businessAddress.getJSONObject("fax");
				busfax.put("countryCode", Payload.createJSON("$", etBusFaxCountryCode));
				busfax.put("phoneNumber", Payload.createJSON("$", etBusFaxNum));
				busfax.put("regionalCode", Payload.createJSON("$", etBusFaxRegion));
				businessAddress.put("fax", busfax);

				JSONObject busphone = businessAddress.getJSONObject("phone");
				busphone.put("countryCode", Payload.createJSON("$", etBusCountryCode));
				busphone.put("phoneNumber", Payload.createJSON("$", etBusNum));
				busphone.put("regionalCode", Payload.createJSON("$", etBusRegionCode));
				busphone.put("extension", Payload.createJSON("$", etBusExtension));
				businessAddress.put("phone", busphone);

				JSONObject mobilePhone = customerProfile.getJSONObject("mobilePhone");
				mobilePhone.put("countryCode", Payload.createJSON("$", etMobCountryCode));
				mobilePhone.put("phoneNumber", Payload.createJSON("$", etMobNum));
				customerProfile.put("mobilePhone", mobilePhone);

				customerProfile.put("businessAddress", businessAddress);

				memupdateEmailTelephone.put("customerProfile", customerProfile);

				soapenvBody.put("mem:updateEmailTelephone", memupdateEmailTelephone);

				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);

				// The body is the whole filled template serialized as a string. The headers come
				// from CommonCons.
				ConnectionEntity ce = new ConnectionEntity(Connection.POST,
						"https://api.example:8443/ffp-smile-default/1.0.0/MemberService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// A return code of -1 gets the connection alert. Any other code is parsed
						// as a JSON reply.
						if (returnCode == -1)
							popUp("Connection Problem");
						else {
							boolean updated = false;
							try {
								String res = new String(response);
								JSONObject data = new JSONObject(res);

								// A faultcode reply sends the user to LoginActivity with type 1
								// and clears activities above it. The cache is left untouched.
								if (data.has("faultcode")) {
									Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									// Clear activities above the login screen
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else {

									JSONObject updateEmailTelephoneResponse = data
											.getJSONObject("updateEmailTelephoneResponse");
									JSONObject updateResult = updateEmailTelephoneResponse
											.getJSONObject("updateResult");
									// Status "00", compared ignoring case, is the only success.
									// Any other status shows the failure alert.
									if (updateResult.getString("status").equalsIgnoreCase("00")) {
										popUp("Profile Updated");
										// updated is set before the cache rewrite. If the rewrite
										// then throws, the catch does not show a failure alert
										// after "Profile Updated".
										updated = true;
										oldEmail = etEmail;

										// The cached copy holds plain strings, not the
										// Payload-wrapped values, and country codes without "+",
										// which is the form onCreate reads back. Example: "+62" is
										// stored as "62", and a business code left on the
										// placeholder is stored as "".
										String c = cache.getCache(Cache.PROFILE_CODE);
										JSONObject customerProfile = new JSONObject(c);
										customerProfile.put("email", etEmail);

										JSONObject businessAddress = customerProfile.getJSONObject("businessAddress");

										JSONObject busFax = businessAddress.getJSONObject("fax");
										busFax.put("countryCode", etBusFaxCountryCode.replaceAll("\\+", ""));
										busFax.put("regionalCode", etBusFaxRegion);
										busFax.put("phoneNumber", etBusFaxNum);
										businessAddress.put("fax", busFax);

										JSONObject busPhone = businessAddress.getJSONObject("phone");
										busPhone.put("countryCode", etBusCountryCode.replaceAll("\\+", ""));
										busPhone.put("regionalCode", etBusRegionCode);
										busPhone.put("phoneNumber", etBusNum);
										busPhone.put("extension", etBusExtension);
										businessAddress.put("phone", busPhone);

										JSONObject privateAddress = customerProfile.getJSONObject("privateAddress");
										
										JSONObject priFax = privateAddress.getJSONObject("fax");
										priFax.put("countryCode", etPriFaxCountryCode.replaceAll("\\+", ""));
										priFax.put("regionalCode", etPriFaxRegionCode);
										priFax.put("phoneNumber", etPriFaxNum);
										privateAddress.put("fax", priFax);

										JSONObject priPhone = privateAddress.getJSONObject("phone");
										priPhone.put("countryCode", etPriCountryCode.replaceAll("\\+", ""));
										priPhone.put("regionalCode", etPriRegionCode);
										priPhone.put("phoneNumber", etPriNum);

										privateAddress.put("phone", priPhone);

										customerProfile.put("businessAddress", businessAddress);

										customerProfile.put("privateAddress", privateAddress);
										
										JSONObject mobilePhone = customerProfile.getJSONObject("mobilePhone");
										mobilePhone.put("countryCode", etMobCountryCode.replaceAll("\\+", ""));
										mobilePhone.put("phoneNumber", etMobNum);
										customerProfile.put("mobilePhone", mobilePhone);

										cache.writeCache(Cache.PROFILE_CODE, customerProfile.toString());
									} else
										popUp("Fail to update your profile");
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (!updated) {
									popUp("Fail to update your profile");
								}
							}
						}
					}
				});
				// The queue gets this activity as its ProgressBarCallback, the interface whose
				// startProgressBar and stopProgressBar below lock and unlock the form.
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			popUp("This device is not connect to the internet. Please check your internet connectivity");
	}

	/**
	 * Builds the alert inside runOnUiThread, so it can be called from the connection callbacks as
	 * well as from the click handler. The OK button only dismisses it.
	 */
	private void popUp(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContactActivity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK", null);
				alertDialogBuilder.create().show();
			}
		});
	}

	/**
	 * The message item uses a custom action view, so its clicks are wired by hand through
	 * MyMenuItemStuffListener. The stored unseenCount is applied here. This is how a count that
	 * arrived before the menu existed becomes visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);

		try {
			View menu_hotlist = MenuItemCompat.getActionView(menu.findItem(R.id.msg_menu));
			ui_hot = (TextView) menu_hotlist.findViewById(R.id.hotlist_hot);
			updateHotCount(unseenCount);

			new MyMenuItemStuffListener(menu_hotlist, "Show message") {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
					startActivity(intent);
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}

	// Call this method to update unseenCount
	public void updateHotCount(final int new_hot_number) {
		// The count is stored before the null check so it lasts until the badge exists. Example: 0
		// hides the badge, 7 shows "7", and 150 shows "99+".
		unseenCount = new_hot_number;
		if (ui_hot == null)
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				if (new_hot_number == 0)
					ui_hot.setVisibility(View.GONE);
				else {
					ui_hot.setVisibility(View.VISIBLE);
					if (new_hot_number > 99)
						ui_hot.setText("99+");
					else
						ui_hot.setText(Integer.toString(new_hot_number));
				}
			}
		});
	}

	/**
	 * Asks the messaging service for the unseen count, using the same ticket-number header as the
	 * update; offline it does nothing. A -1 return code, a faultcode reply or a parse failure
	 * leaves unseenCount unchanged.
	 */
	private void unreadMessage() {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(this.getApplicationContext(), "json/countUnseenMessage.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber",
						"")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);

				ConnectionEntity ce = new ConnectionEntity(Connection.POST,
						"https://api.example:8443/ffp-smile-default/1.0.0/MessagingService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if (returnCode != -1) {
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								if (!data.has("faultcode")) {
									JSONObject countUnseenMessageResponse = data
											.getJSONObject("countUnseenMessageResponse");
									// parseInt throws on text that is not a number, which lands in
									// the catch with the count unchanged.
									unseenCount = Integer
											.parseInt(countUnseenMessageResponse.getString("unseenCount"));

									runOnUiThread(new Runnable() {
										@SuppressLint("NewApi")
										@Override
										public void run() {
											// Rebuilding the menu makes onCreateOptionsMenu run
											// again, and it pushes the new unseenCount into the
											// badge through updateHotCount.
											invalidateOptionsMenu();
										}
									});

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Up/home closes the screen. The message item opens MessageActivity and also finishes this
	 * activity, so Back from the messages does not return here.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.msg_menu:
			Intent intentMsg = new Intent(this.getApplicationContext(), MessageActivity.class);
			startActivity(intentMsg);
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void startProgressBar() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// While a request runs, the update button is hidden behind the loading layout and
				// every text field is disabled, so the shown values cannot be edited mid-request.
				btnUpdate.setVisibility(View.GONE);
				layoutLoading.setVisibility(View.VISIBLE);
				etEmail.setEnabled(false);
				etReEmail.setEnabled(false);
				etBusCountryCode.setEnabled(false);
				etBusRegionCode.setEnabled(false);
				etBusNum.setEnabled(false);
				etBusExtension.setEnabled(false);
				etBusFaxCountryCode.setEnabled(false);
				etBusFaxRegion.setEnabled(false);
				etBusFaxNum.setEnabled(false);
				etPriCountryCode.setEnabled(false);
				etPriFaxRegionCode.setEnabled(false);
				etPriFaxNum.setEnabled(false);
				etPriRegionCode.setEnabled(false);
				etPriNum.setEnabled(false);
				etMobCountryCode.setEnabled(false);
				etMobNum.setEnabled(false);
				etPriFaxCountryCode.setEnabled(false);
			}
		});
	}

	@Override
	public void stopProgressBar() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reverses, field by field, each change made in startProgressBar.
				btnUpdate.setVisibility(View.VISIBLE);
				layoutLoading.setVisibility(View.GONE);
				etEmail.setEnabled(true);
				etReEmail.setEnabled(true);
				etBusCountryCode.setEnabled(true);
				etBusRegionCode.setEnabled(true);
				etBusNum.setEnabled(true);
				etBusExtension.setEnabled(true);
				etBusFaxCountryCode.setEnabled(true);
				etBusFaxRegion.setEnabled(true);
				etBusFaxNum.setEnabled(true);
				etPriCountryCode.setEnabled(true);
				etPriFaxRegionCode.setEnabled(true);
				etPriFaxNum.setEnabled(true);
				etPriRegionCode.setEnabled(true);
				etPriNum.setEnabled(true);
				etMobCountryCode.setEnabled(true);
				etMobNum.setEnabled(true);
				etPriFaxCountryCode.setEnabled(true);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reports a screen view to Google Analytics through EasyTracker, with the screen name set
		// in the "&cd" field.
		String screenName = getResources().getString(R.string.profile_contact);

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Base listener that registers itself for both click and long click on the given view in its
	 * constructor. Subclasses supply only onClick, and a long click shows the hint as a short
	 * toast near the view.
	 */
	abstract static class MyMenuItemStuffListener implements View.OnClickListener, View.OnLongClickListener {
		private String hint;
		private View view;

		MyMenuItemStuffListener(View view, String hint) {
			this.view = view;
			this.hint = hint;
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		abstract public void onClick(View v);

		@Override
		public boolean onLongClick(View v) {
			final int[] screenPos = new int[2]; // origin is device display
			final Rect displayFrame = new Rect(); // includes decorations (e.g.
													// status bar)
			view.getLocationOnScreen(screenPos);
			view.getWindowVisibleDisplayFrame(displayFrame);

			final Context context = view.getContext();
			final int width = view.getWidth();
			final int height = view.getHeight();
			// midy is the vertical centre of the view in screen coordinates. It is compared with
			// the height of the visible display frame to choose between a toast along the top and
			// one along the bottom.
			final int midy = screenPos[1] + height / 2;
			final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

			Toast cheatSheet = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
			// With RIGHT gravity the x offset is measured from the right edge, so the toast's
			// right edge sits at the view's centre. Example: screenWidth 1080, view at x 950 and
			// 100 wide gives 1080 - 950 - 50 = 80. The y offset of height places the toast that
			// far below the top.
			if (midy < displayFrame.height()) {
				// Show along the top; follow action buttons
				cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT, screenWidth - screenPos[0] - width / 2, height);
			} else {
				// Show along the bottom center
				cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
			}
			cheatSheet.show();
			// Returning true consumes the long click, so no normal click follows when the finger
			// lifts.
			return true;
		}
	}
}
