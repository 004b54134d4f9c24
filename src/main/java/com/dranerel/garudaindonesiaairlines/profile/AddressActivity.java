/*
 * Lets a member view and edit a business and a private address. The cached customer profile (cache
 * slot 7) fills the text fields and records the saved country, province and city names. The
 * country lists are then fetched from CatalogService, and each list that arrives re-selects the
 * saved name. That selection fires a listener that fetches the next level, so country leads to
 * province and province leads to city. The update button checks the six spinners, then
 * updateProfile posts a MemberService request and, when the status shows success, writes the
 * edited values back into the cached profile. An unread-message count from MessagingService drives
 * a badge on the message menu item.
 */
package com.dranerel.garudaindonesiaairlines.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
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
import com.dranerel.garudaindonesiaairlines.adapter.GASpinnerAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.CityModel;
import com.dranerel.garudaindonesiaairlines.model.CountryModel;
import com.dranerel.garudaindonesiaairlines.model.ProvinceModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ProgressBarCallback so the connection queue can lock the text fields and swap the
 * update button for a loading layout while a request runs.
 */
public class AddressActivity extends ActionBarActivity implements
		ProgressBarCallback {
	/**
	 * The spinners without a suffix belong to the business address and those ending in 2 belong to
	 * the private address. sPrefAddr picks which of the two is preferred.
	 */
	private Spinner sPrefAddr, sCountry, sCity, sProvince, sCountry2, sCity2,
			sProvince2;
	private EditText etCompany, etDepartment, etOfficeAddress, etPostal, etRtRw,
			etPrivateAddress, etPrivatePostal, etPrivateRtRw;
	private Button btnUpdate;
	/**
	 * Each list backs the spinner of the same level and starts with a placeholder at index 0. A
	 * selected position of 0 therefore means no real choice, and downloaded entries start at 1.
	 */
	private List<CountryModel> countryList, countryList2;
	private List<ProvinceModel> provinceList, provinceList2;
	private List<CityModel> cityList, cityList2;
	/**
	 * The callbacks clear and refill the lists in place and then call notifyDataSetChanged on
	 * these adapters, so the adapters are created once and never replaced.
	 */
	private GASpinnerAdapter countryAdapter, cityAdapter, provinceAdapter,
			countryAdapter2, cityAdapter2, provinceAdapter2;
	private Connection conn;
	/**
	 * Names read from the cached profile. They stay in these fields as pending targets, so each
	 * freshly downloaded list can re-select the matching entry by a case-insensitive comparison.
	 * They stay empty if the cache read fails.
	 */
	private String province = "", country = "", city = "", province2 = "",
			country2 = "", city2 = "";
	private Cache cache;
	private Session session;
	/**
	 * Count last reported by unreadMessage. It is kept here because ui_hot does not exist until
	 * the options menu is built, and onCreateOptionsMenu applies it then.
	 */
	private int unseenCount = 0;
	/**
	 * Badge view inside the message menu item's action view. It stays null until
	 * onCreateOptionsMenu finds it, and updateHotCount checks for that.
	 */
	private TextView ui_hot = null;
	private RelativeLayout layoutLoading;
	/**
	 * Raw JSON of the cached customer profile. After a successful update the cache is rebuilt from
	 * this string, so fields this screen does not edit are carried over.
	 */
	private String c = "";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call comes before
		// setContentView. The indeterminate spinner is then hidden, because loading is shown
		// through layoutLoading instead.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);
		// Used only for its isOnline check. Every request method returns early when the device is
		// offline.
		conn = new Connection(getApplicationContext());
		session = new Session(getApplicationContext());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Address");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		setContentView(R.layout.activity_garudamiles_profile_address);
		etCompany = (EditText) findViewById(R.id.etCompanyName);
		etDepartment = (EditText) findViewById(R.id.etDepartment);
		etOfficeAddress = (EditText) findViewById(R.id.etOfficeAddress);
		etPostal = (EditText) findViewById(R.id.etPostal);
		etRtRw = (EditText) findViewById(R.id.etRtRw);
		sCountry = (Spinner) findViewById(R.id.spin_country);
		sProvince = (Spinner) findViewById(R.id.spin_province);
		sCity = (Spinner) findViewById(R.id.spin_city);
		sPrefAddr = (Spinner) findViewById(R.id.sPrefAddr);
		// The order of the preferred-address entries matters, because the cache code below selects
		// index 1 when the saved preference is business.
		String[] prefAddr = getApplicationContext().getResources()
				.getStringArray(R.array.prefered_addr);
		ArrayAdapter adapterT = new ArrayAdapter(getApplicationContext(),
				R.layout.simple_spinner_item, prefAddr);
		adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sPrefAddr.setAdapter(adapterT);
		etPrivateAddress = (EditText) findViewById(R.id.etPrivateAddress);
		etPrivateRtRw = (EditText) findViewById(R.id.etRtRwPri);
		etPrivatePostal = (EditText) findViewById(R.id.etPostalPri);
		sCountry2 = (Spinner) findViewById(R.id.spin_country2);
		sProvince2 = (Spinner) findViewById(R.id.spin_province2);
		sCity2 = (Spinner) findViewById(R.id.spin_city2);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
		// Every spinner starts with a one-item list holding only a placeholder name. The spinners
		// are never empty before the network lists arrive, and position 0 always means no choice.
		countryList = new ArrayList<CountryModel>();
		CountryModel tempcm = new CountryModel();
		tempcm.setName("Country");
		countryList.add(tempcm);
		countryAdapter = new GASpinnerAdapter(getApplicationContext(),
				R.layout.simple_spinner_item, countryList);
		sCountry.setAdapter(countryAdapter);
		provinceList = new ArrayList<ProvinceModel>();
		ProvinceModel temppm = new ProvinceModel();
		temppm.setName("Province");
		provinceList.add(temppm);
		provinceAdapter = new GASpinnerAdapter(getApplicationContext(),
				R.layout.simple_spinner_item, provinceList);
		sProvince.setAdapter(provinceAdapter);
		cityList = new ArrayList<CityModel>();
		CityModel tempct = new CityModel();
		tempct.setName("City");
		cityList.add(tempct);
		cityAdapter = new GASpinnerAdapter(getApplicationContext(),
				R.layout.simple_spinner_item, cityList);
		cityAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sCity.setAdapter(cityAdapter);
		// The private lists start with the same placeholder objects as the business lists. Each
		// callback later clears its own list and adds a fresh placeholder, so the sharing ends
		// after the first response.
		countryList2 = new ArrayList<CountryModel>();
		countryList2.add(tempcm);
		countryAdapter2 = new GASpinnerAdapter(getApplicationContext(),
				R.layout.simple_spinner_item, countryList2);
		countryAdapter2
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sCountry2.setAdapter(countryAdapter2);
		provinceList2 = new ArrayList<ProvinceModel>();
		provinceList2.add(temppm);
		provinceAdapter2 = new GASpinnerAdapter(getApplicationContext(),
				R.layout.simple_spinner_item, provinceList2);
		provinceAdapter2
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sProvince2.setAdapter(provinceAdapter2);
		cityList2 = new ArrayList<CityModel>();
		cityList2.add(tempct);
		cityAdapter2 = new GASpinnerAdapter(getApplicationContext(),
				R.layout.simple_spinner_item, cityList2);
		cityAdapter2
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sCity2.setAdapter(cityAdapter2);
		cache = new Cache(getApplicationContext());
		// This block is best effort. A missing cache entry, unparsable JSON or a missing address
		// object goes to the catch below, which only logs, and the form keeps whatever was filled
		// so far.
		try {
			c = cache.getCache(Cache.PROFILE_CODE);
			JSONObject customerProfile = new JSONObject(c);
			// A case-insensitive match on business selects position 1. Any other value leaves the
			// spinner at position 0.
			if (JSONHelper.getString(customerProfile, "preferredAddress")
					.equalsIgnoreCase("business")) {
				sPrefAddr.setSelection(1);
			}
			// A non-empty guardian value disables the preferred-address spinner, so that member
			// cannot change the preference on this screen.
			if (customerProfile.has("guardian")
					&& !"".equals(customerProfile.getString("guardian"))) {
				sPrefAddr.setEnabled(false);
			} else {
				sPrefAddr.setEnabled(true);
			}
			// getJSONObject throws when businessAddress is absent, which skips the rest of the
			// block, including the private address.
			JSONObject businessAddress = customerProfile
					.getJSONObject("businessAddress");
			etCompany.setText(JSONHelper.getString(businessAddress, "company"));
			etDepartment.setText(JSONHelper.getString(businessAddress,
					"department"));
			etOfficeAddress.setText(JSONHelper.getString(businessAddress,
					"street1"));
			etRtRw.setText(JSONHelper.getString(businessAddress, "street2"));
			etPostal.setText(JSONHelper.getString(businessAddress, "postalCode"));
			// provinceList still holds only the placeholder here, so this loop and the two after
			// it can select at most position 0. The saved name kept in the field is what
			// getProvinceByCountry uses to pick the real entry once its list arrives.
			province = JSONHelper.getString(businessAddress, "provinceName");
			for (int i = 0; i < provinceList.size(); i++) {
				if (provinceList.get(i).getName().equalsIgnoreCase(province)) {
					sProvince.setSelection(i);
					break;
				}
			}
			country = JSONHelper.getString(businessAddress, "country");
			for (int i = 0; i < countryList.size(); i++) {
				if (countryList.get(i).getName().equalsIgnoreCase(country)) {
					sCountry.setSelection(i);
					break;
				}
			}
			city = JSONHelper.getString(businessAddress, "city");
			for (int i = 0; i < cityList.size(); i++) {
				if (cityList.get(i).getName().equalsIgnoreCase(city)) {
					sCity.setSelection(i);
					break;
				}
			}
			// The private address follows the same pattern. Its names go into province2, country2
			// and city2, which getCountry2, getProvinceByCountry2 and getCityByProvince2 match
			// against later.
			JSONObject privateAddress = customerProfile
					.getJSONObject("privateAddress");
			etPrivateAddress
					.setText(JSONHelper.getString(privateAddress, "street1"));
			etPrivateRtRw
					.setText(JSONHelper.getString(privateAddress, "street2"));
			etPrivatePostal.setText(JSONHelper.getString(privateAddress,
					"postalCode"));
			province2 = JSONHelper.getString(privateAddress, "provinceName");
			for (int i = 0; i < provinceList2.size(); i++) {
				if (provinceList2.get(i).getName()
						.equalsIgnoreCase(province2)) {
					sProvince2.setSelection(i);
					break;
				}
			}
			country2 = JSONHelper.getString(privateAddress, "country");
			for (int i = 0; i < countryList2.size(); i++) {
				if (countryList2.get(i).getName().equalsIgnoreCase(country2)) {
					sCountry2.setSelection(i);
					break;
				}
			}
			city2 = JSONHelper.getString(privateAddress, "city");
			for (int i = 0; i < cityList2.size(); i++) {
				if (cityList2.get(i).getName().equalsIgnoreCase(city2)) {
					sCity2.setSelection(i);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String company = etCompany.getText().toString().trim();
					String department = etDepartment.getText().toString()
							.trim();
					String officeAddress = etOfficeAddress.getText().toString()
							.trim();
					String rtRw = etRtRw.getText().toString().trim();
					String postal = etPostal.getText().toString().trim();
					// The order of these nested checks decides which message appears when several
					// spinners fail at once. The outermost failing check wins.
					if (sCountry.getSelectedItemPosition() != -1
							&& countryList.size() != 0) {
						if (sProvince.getSelectedItemPosition() != -1
								&& provinceList.size() != 0) {
							if (sCity.getSelectedItemPosition() != -1
									&& cityList.size() != 0) {
								if (sCountry2.getSelectedItemPosition() != -1
										&& countryList2.size() != 0) {
									if (sProvince2.getSelectedItemPosition() != -1
											&& provinceList2.size() != 0) {
										if (sCity2.getSelectedItemPosition() != -1
												&& cityList2.size() != 0) {
											// The second stage treats position 0 as the
											// placeholder. A prompt appears only when the business
											// and the private spinner of the same level both sit
											// on it. For example, business country at 3 and
											// private country at 0 passes the country check.
											if (sCountry.getSelectedItemPosition() < 1
													&& sCountry2
															.getSelectedItemPosition() < 1) {
												popUp("Please select your country");
											} else if (sProvince
													.getSelectedItemPosition() < 1
													&& sProvince2
															.getSelectedItemPosition() < 1) {
												popUp("Please select your province");
											} else if (sCity
													.getSelectedItemPosition() < 1
													&& sCity2
															.getSelectedItemPosition() < 1) {
												popUp("Please select your city");
											} else {
												// The service receives names, not ids. Each name is
												// read from the backing list at the spinner's
												// current position.
												String province = provinceList
														.get(sProvince
																.getSelectedItemPosition())
														.getName();
												String country = countryList
														.get(sCountry
																.getSelectedItemPosition())
														.getName();
												String city = cityList
														.get(sCity
																.getSelectedItemPosition())
														.getName();
												String privateAddress = etPrivateAddress
														.getText().toString()
														.trim();
												String privatertRw = etPrivateRtRw
														.getText().toString()
														.trim();
												String privatepostal = etPrivatePostal
														.getText().toString()
														.trim();
												String privateprovince = provinceList2
														.get(sProvince2
																.getSelectedItemPosition())
														.getName();
												String privatecountry = countryList2
														.get(sCountry2
																.getSelectedItemPosition())
														.getName();
												String privatecity = cityList2
														.get(sCity2
																.getSelectedItemPosition())
														.getName();
												// Arguments are positional and must follow
												// updateProfile's parameter order exactly. All
												// fourteen are strings, so a swapped pair would
												// compile without complaint.
												updateProfile(company,
														department,
														officeAddress, rtRw,
														postal, province,
														country, city,
														privateAddress,
														privatertRw, privatepostal,
														privateprovince,
														privatecountry,
														privatecity);
											}
										} else {
											popUp("Please select your private address - city");
										}
									} else {
										popUp("Please select your private address - province");
									}
								} else {
									popUp("Please select your private address - country");
								}
							} else {
								popUp("Please select your business address - city");
							}
						} else {
							popUp("Please select your business address - province");
						}
					} else {
						popUp("Please select your business address - country");
					}
				} catch (Exception e) {
				}
			}
		});
		// Both country lists are requested at once. Each response refreshes its own spinner and
		// re-selects the saved country, which starts the province and city chain through the
		// listeners registered below.
		getCountry();
		getCountry2();
		// Every selection, including one made by setSelection in a response callback, requests the
		// provinces for the chosen country's name.
		sCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				getProvinceByCountry(countryList.get(position).getName());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// A province selection likewise requests cities. The city spinners have no listener
		// because they end the chain.
		sProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				getCityByProvince(provinceList.get(position).getName());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Mirror of the business chain for the private address. It reads countryList2 and calls
		// the methods ending in 2, so the two addresses never share lists.
		sCountry2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				getProvinceByCountry2(countryList2.get(position).getName());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		sProvince2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				getCityByProvince2(provinceList2.get(position).getName());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The unread count is requested last. Unlike the other requests, it does not register a
		// progress callback itself.
		unreadMessage();
	}

	/**
	 * Builds the update request from a JSON template in assets, fills in the session ticket and
	 * both addresses, and queues it. The result arrives only in the callback, so this method
	 * returns before the update is known to succeed. When offline, it only shows a message.
	 */
	private void updateProfile(final String company,
			final String department, final String officeAddress,
			final String rtRw, final String postal, final String province,
			final String country, final String city,
			final String privateAddress, final String privatertRw,
			final String privatepostal, final String privateprovince,
			final String privatecountry, final String privatecity) {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(),
						"json/updateProfileAddress.json");
				// The template is walked level by level, and each changed object is put back into
				// its parent. org.json returns the stored nested instances, so these put-backs
				// leave the structure as it was.
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test
						.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope
						.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader
						.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity
						.getJSONObject("wsse:UsernameToken");
				// The session's ticketNumber becomes the WS-Security username. If it is absent,
				// the session call falls back to an empty string.
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$",
						session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				JSONObject soapenvBody = soapenvEnvelope
						.getJSONObject("soapenv:Body");
				JSONObject memupdateAddress = soapenvBody
						.getJSONObject("mem:updateAddress");
				JSONObject customerProfile = memupdateAddress
						.getJSONObject("customerProfile");
				// The preferred address is sent as the spinner's display text, so the request
				// depends on the wording of the prefered_addr array.
				customerProfile.put(
						"preferredAddress",
						Payload.createJSON("$", sPrefAddr
								.getSelectedItem().toString()));
				JSONObject privateAddressJSON = customerProfile
						.getJSONObject("privateAddress");
				privateAddressJSON.put("street1",
						Payload.createJSON("$", privateAddress));
				privateAddressJSON.put("street2",
						Payload.createJSON("$", privatertRw));
				privateAddressJSON.put("cityName",
						Payload.createJSON("$", privatecity));
				privateAddressJSON.put("provinceName",
						Payload.createJSON("$", privateprovince));
				privateAddressJSON.put("country",
						Payload.createJSON("$", privatecountry));
				privateAddressJSON.put("postalCode",
						Payload.createJSON("$", privatepostal));
				customerProfile.put("privateAddress", privateAddressJSON);
				JSONObject businessAddress = customerProfile
						.getJSONObject("businessAddress");
				businessAddress.put("company", Payload.createJSON("$", company));
				businessAddress.put("department",
						Payload.createJSON("$", department));
				businessAddress.put("street1",
						Payload.createJSON("$", officeAddress));
				businessAddress.put("street2", Payload.createJSON("$", rtRw));
				// The request uses the key cityName. The cached copy written after success uses
				// city instead, because that is the key onCreate reads.
				businessAddress.put("cityName", Payload.createJSON("$", city));
				businessAddress.put("provinceName",
						Payload.createJSON("$", province));
				businessAddress.put("country", Payload.createJSON("$", country));
				businessAddress.put("postalCode",
						Payload.createJSON("$", postal));
				customerProfile.put("businessAddress", businessAddress);
				memupdateAddress.put("customerProfile", customerProfile);
				soapenvBody.put("mem:updateAddress", memupdateAddress);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://backend.example:8443/ffp-smile-default/1.0.0/MemberService",
						test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// Only a return code of -1 shows Connection Problem. Any other code is
						// parsed as JSON, and a body that is not JSON ends in the catch below,
						// which logs it and, unless success was already shown, reports failure.
						if (returnCode == -1) {
							popUp("Connection Problem");
						} else {
							boolean updated = false;
							try {
								String res = new String(response);
								JSONObject data = new JSONObject(res);
								// A response carrying faultcode sends the user to LoginActivity
								// with type 1. FLAG_ACTIVITY_CLEAR_TOP removes the activities
								// above an existing LoginActivity instance in the task.
								if (data.has("faultcode")) {
									Intent intent = new Intent(
											getApplicationContext(),
											LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else if (data
										.getJSONObject("updateAddressResponse")
										.getJSONObject("updateResult")
										.getString("status")
										.equalsIgnoreCase("00")) {
									popUp("Profile Updated");
									updated = true;
									// The cached copy is rebuilt from c and only the edited keys
									// are overwritten, so other profile fields survive unchanged.
									// The preference is stored as the spinner text, which onCreate
									// later compares with business.
									JSONObject customerProfile = new JSONObject(
											c);
									customerProfile.put("preferredAddress",
											sPrefAddr.getSelectedItem().toString());
									JSONObject businessAddress = customerProfile
											.getJSONObject("businessAddress");
									businessAddress.put("company", company);
									businessAddress
											.put("department", department);
									businessAddress.put("street1", officeAddress);
									businessAddress.put("street2", rtRw);
									businessAddress.put("postalCode", postal);
									businessAddress.put("provinceName", province);
									businessAddress.put("country", country);
									businessAddress.put("city", city);
									customerProfile.put("businessAddress",
											businessAddress);
									JSONObject privateAddressJSO = customerProfile
											.getJSONObject("privateAddress");
									privateAddressJSO.put("street1",
											privateAddress);
									privateAddressJSO.put("street2",
											privatertRw);
									privateAddressJSO.put("postalCode",
											privatepostal);
									privateAddressJSO.put("provinceName",
											privateprovince);
									privateAddressJSO.put("country",
											privatecountry);
									privateAddressJSO.put("city", privatecity);
									customerProfile.put("privateAddress",
											privateAddressJSO);
									final String toWrite = customerProfile
											.toString();
									// The cache write is posted to the UI thread. If it fails, the
									// error is only logged and the old cached profile stays in
									// place, although the success message has already been shown.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												cache.writeCache(Cache.PROFILE_CODE, toWrite);
											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									});
								} else {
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
				// Registering this activity as the progress callback lets the queue call
				// startProgressBar and stopProgressBar around the request.
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			popUp("This device is not connect to the internet. Please check your internet connectivity");
		}
	}

	/**
	 * Posts the listCountry template unchanged, since listing countries needs no parameter, and
	 * rebuilds countryList from the response. When offline, on a -1 return code or with a
	 * malformed body, the list keeps its current contents and no message is shown.
	 */
	private void getCountry() {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(),
						"json/listCountry.json");
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://backend.example:8443/ffp-smile-default/1.0.0/CatalogService",
						content);
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if (returnCode != -1) {
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								JSONArray listCountry = data.getJSONObject(
										"listCountryResponse").getJSONArray(
										"listCountry");
								// The list is rebuilt with a fresh placeholder first, so position
								// 0 keeps meaning no choice. Each entry needs iataCode, id, name
								// and phoneCode. A missing key throws part way through and leaves
								// the entries added so far, without the adapter being notified.
								// Rows are gathered here and handed to the list on the UI thread, where its adapter reads it.
								final List<CountryModel> rows = new ArrayList<CountryModel>();
								CountryModel tempcm = new CountryModel();
								tempcm.setName("Country");
								rows.add(tempcm);
								for (int i = 0; i < listCountry.length(); i++) {
									JSONObject obj = listCountry
											.getJSONObject(i);
									CountryModel cm = new CountryModel();
									cm.setIataCode(obj.getString("iataCode"));
									cm.setId(obj.getString("id"));
									cm.setName(obj.getString("name"));
									cm.setPhoneCode(obj.getString("phoneCode"));
									rows.add(cm);
								}

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										countryList.clear();
										countryList.addAll(rows);
										countryAdapter.notifyDataSetChanged();
										// The saved country is re-selected by name. For example,
										// if the saved name equals the name of the entry at
										// position 5, the loop stops there and setSelection fires
										// the country listener. If nothing matches, setSelection
										// is not called.
										for (int i = 0; i < countryList.size(); i++) {
											if (countryList.get(i).getName()
													.equalsIgnoreCase(country)) {
												sCountry.setSelection(i);
												break;
											}
										}

									}
								});

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills countryName in the province template with the given name. On response it rebuilds
	 * provinceList and re-selects the saved business province, and that selection in turn starts
	 * the city request.
	 */
	private void getProvinceByCountry(String country) {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(),
						"json/listProvinceByCountry.json");
				JSONObject req = new JSONObject(content);
				JSONObject soapenvEnvelope = req
						.getJSONObject("soapenv:Envelope");
				JSONObject soapenvBody = soapenvEnvelope
						.getJSONObject("soapenv:Body");
				JSONObject catlistProvincesByCountry = soapenvBody
						.getJSONObject("cat:listProvincesByCountry");
				catlistProvincesByCountry.put("countryName",
						Payload.createJSON("$", country));
				soapenvBody.put("cat:listProvincesByCountry",
						catlistProvincesByCountry);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				req.put("soapenv:Envelope", soapenvEnvelope);
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://backend.example:8443/ffp-smile-default/1.0.0/CatalogService",
						req.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if (returnCode != -1) {
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								JSONArray listProvincesByCountry = data
										.getJSONObject(
												"listProvincesByCountryResponse")
										.getJSONArray("listProvincesByCountry");
								// Each province entry needs countryId, id, name and status. The
								// placeholder is added again first, so positions shift by one
								// against the response array: response item 0 lands at position 1.
								// Rows are gathered here and handed to the list on the UI thread, where its adapter reads it.
								final List<ProvinceModel> rows = new ArrayList<ProvinceModel>();
								ProvinceModel temppm = new ProvinceModel();
								temppm.setName("Province");
								rows.add(temppm);
								for (int i = 0; i < listProvincesByCountry
										.length(); i++) {
									JSONObject obj = listProvincesByCountry
											.getJSONObject(i);
									ProvinceModel pm = new ProvinceModel();
									pm.setCountryId(obj.getString("countryId"));
									pm.setId(obj.getString("id"));
									pm.setName(obj.getString("name"));
									pm.setStatus(obj.getString("status"));
									rows.add(pm);
								}

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										provinceList.clear();
										provinceList.addAll(rows);
										provinceAdapter.notifyDataSetChanged();
										// Matching uses the province field, not the parameter, so
										// the cached choice is picked again whenever provinces
										// reload for its country.
										for (int i = 0; i < provinceList.size(); i++) {
											if (provinceList.get(i).getName()
													.equalsIgnoreCase(province)) {
												sProvince.setSelection(i);
												break;
											}
										}
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills provinceName in the city template with the given name. On response it rebuilds
	 * cityList and re-selects the saved business city, which ends the chain.
	 */
	private void getCityByProvince(String province) {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(),
						"json/listCityByProvince.json");
				JSONObject req = new JSONObject(content);
				JSONObject soapenvEnvelope = req
						.getJSONObject("soapenv:Envelope");
				JSONObject soapenvBody = soapenvEnvelope
						.getJSONObject("soapenv:Body");
				JSONObject catlistCitiesByProvince = soapenvBody
						.getJSONObject("cat:listCitiesByProvince");
				catlistCitiesByProvince.put("provinceName",
						Payload.createJSON("$", province));
				soapenvBody.put("listCitiesByProvince",
						catlistCitiesByProvince);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				req.put("soapenv:Envelope", soapenvEnvelope);
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://backend.example:8443/ffp-smile-default/1.0.0/CatalogService",
						req.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if (returnCode != -1) {
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								JSONArray listCitiesByProvince = data
										.getJSONObject(
												"listCitiesByProvinceResponse")
										.getJSONArray("listCitiesByProvince");
								// Each city entry needs provinceId, id, name and status. Any
								// missing key aborts the rebuild in the catch below.
								// Rows are gathered here and handed to the list on the UI thread, where its adapter reads it.
								final List<CityModel> rows = new ArrayList<CityModel>();
								CityModel tempct = new CityModel();
								tempct.setName("City");
								rows.add(tempct);
								for (int i = 0; i < listCitiesByProvince
										.length(); i++) {
									JSONObject obj = listCitiesByProvince
											.getJSONObject(i);
									CityModel cm = new CityModel();
									cm.setProvinceId(obj.getString("provinceId"));
									cm.setId(obj.getString("id"));
									cm.setName(obj.getString("name"));
									cm.setStatus(obj.getString("status"));
									rows.add(cm);
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										cityList.clear();
										cityList.addAll(rows);
										cityAdapter.notifyDataSetChanged();
										// Matching against the city field restores the cached city
										// once the list for its province has loaded.
										for (int i = 0; i < cityList.size(); i++) {
											if (cityList.get(i).getName()
													.equalsIgnoreCase(city)) {
												sCity.setSelection(i);
												break;
											}
										}
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same request as getCountry, sent separately so the private spinner gets its own list. The
	 * response fills countryList2 and is matched against country2.
	 */
	private void getCountry2() {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(),
						"json/listCountry.json");
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://backend.example:8443/ffp-smile-default/1.0.0/CatalogService",
						content);
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if (returnCode != -1) {
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								JSONArray listCountry = data.getJSONObject(
										"listCountryResponse").getJSONArray(
										"listCountry");
								// Clearing and refilling countryList2 here never touches
								// countryList, so the business spinner's items and selection stay
								// as they are.
								// Rows are gathered here and handed to the list on the UI thread, where its adapter reads it.
								final List<CountryModel> rows = new ArrayList<CountryModel>();
								CountryModel tempcm = new CountryModel();
								tempcm.setName("Country");
								rows.add(tempcm);
								for (int i = 0; i < listCountry.length(); i++) {
									JSONObject obj = listCountry
											.getJSONObject(i);
									CountryModel cm = new CountryModel();
									cm.setIataCode(obj.getString("iataCode"));
									cm.setId(obj.getString("id"));
									cm.setName(obj.getString("name"));
									cm.setPhoneCode(obj.getString("phoneCode"));
									rows.add(cm);
								}

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										countryList2.clear();
										countryList2.addAll(rows);
										countryAdapter2.notifyDataSetChanged();
										for (int i = 0; i < countryList2.size(); i++) {
											if (countryList2.get(i).getName()
													.equalsIgnoreCase(country2)) {
												sCountry2.setSelection(i);
												break;
											}
										}

									}
								});

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Private-address counterpart of getProvinceByCountry. It fills provinceList2 and re-selects
	 * province2, which triggers getCityByProvince2 through the sProvince2 listener.
	 */
	private void getProvinceByCountry2(String country) {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(),
						"json/listProvinceByCountry.json");
				JSONObject req = new JSONObject(content);
				JSONObject soapenvEnvelope = req
						.getJSONObject("soapenv:Envelope");
				JSONObject soapenvBody = soapenvEnvelope
						.getJSONObject("soapenv:Body");
				JSONObject catlistProvincesByCountry = soapenvBody
						.getJSONObject("cat:listProvincesByCountry");
				catlistProvincesByCountry.put("countryName",
						Payload.createJSON("$", country));
				soapenvBody.put("cat:listProvincesByCountry",
						catlistProvincesByCountry);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				req.put("soapenv:Envelope", soapenvEnvelope);
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://backend.example:8443/ffp-smile-default/1.0.0/CatalogService",
						req.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if (returnCode != -1) {
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								JSONArray listProvincesByCountry = data
										.getJSONObject(
												"listProvincesByCountryResponse")
										.getJSONArray("listProvincesByCountry");
								// Rows are gathered here and handed to the list on the UI thread, where its adapter reads it.
								final List<ProvinceModel> rows = new ArrayList<ProvinceModel>();
								ProvinceModel temppm = new ProvinceModel();
								temppm.setName("Province");
								rows.add(temppm);
								for (int i = 0; i < listProvincesByCountry
										.length(); i++) {
									JSONObject obj = listProvincesByCountry
											.getJSONObject(i);
									ProvinceModel pm = new ProvinceModel();
									pm.setCountryId(obj.getString("countryId"));
									pm.setId(obj.getString("id"));
									pm.setName(obj.getString("name"));
									pm.setStatus(obj.getString("status"));
									rows.add(pm);
								}

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										provinceList2.clear();
										provinceList2.addAll(rows);
										// The adapter must be notified before setSelection so that
										// the spinner already knows about the new entries when the
										// index is applied.
										provinceAdapter2.notifyDataSetChanged();
										for (int i = 0; i < provinceList2
												.size(); i++) {
											if (provinceList2.get(i).getName()
													.equalsIgnoreCase(province2)) {
												sProvince2.setSelection(i);
												break;
											}
										}
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Private-address counterpart of getCityByProvince. It fills cityList2 and re-selects the
	 * entry matching city2.
	 */
	private void getCityByProvince2(String province) {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(),
						"json/listCityByProvince.json");
				JSONObject req = new JSONObject(content);
				JSONObject soapenvEnvelope = req
						.getJSONObject("soapenv:Envelope");
				JSONObject soapenvBody = soapenvEnvelope
						.getJSONObject("soapenv:Body");
				JSONObject catlistCitiesByProvince = soapenvBody
						.getJSONObject("cat:listCitiesByProvince");
				catlistCitiesByProvince.put("provinceName",
						Payload.createJSON("$", province));
				soapenvBody.put("listCitiesByProvince",
						catlistCitiesByProvince);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				req.put("soapenv:Envelope", soapenvEnvelope);
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://backend.example:8443/ffp-smile-default/1.0.0/CatalogService",
						req.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if (returnCode != -1) {
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								JSONArray listCitiesByProvince = data
										.getJSONObject(
												"listCitiesByProvinceResponse")
										.getJSONArray("listCitiesByProvince");
								// Rows are gathered here and handed to the list on the UI thread, where its adapter reads it.
								final List<CityModel> rows = new ArrayList<CityModel>();
								CityModel tempct = new CityModel();
								tempct.setName("City");
								rows.add(tempct);
								for (int i = 0; i < listCitiesByProvince
										.length(); i++) {
									JSONObject obj = listCitiesByProvince
											.getJSONObject(i);
									CityModel cm = new CityModel();
									cm.setProvinceId(obj.getString("provinceId"));
									cm.setId(obj.getString("id"));
									cm.setName(obj.getString("name"));
									cm.setStatus(obj.getString("status"));
									rows.add(cm);
								}

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										cityList2.clear();
										cityList2.addAll(rows);
										cityAdapter2.notifyDataSetChanged();
										for (int i = 0; i < cityList2.size(); i++) {
											if (cityList2.get(i).getName()
													.equalsIgnoreCase(city2)) {
												sCity2.setSelection(i);
												break;
											}
										}
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the dialog to the UI thread so that network callbacks can call this method. The dialog
	 * is built on AddressActivity.this because a dialog needs an activity context, not the
	 * application context used elsewhere.
	 */
	private void popUp(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						AddressActivity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK", null);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * Runs each time the menu is built, including after unreadMessage invalidates it. It finds the
	 * badge TextView inside the message item's action view and applies the stored unseenCount. If
	 * the action view or badge is missing, the exception is only logged and the menu is still
	 * shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);
		try {
			MenuItem itemcart = menu.findItem(R.id.msg_menu);
			View menu_hotlist = MenuItemCompat.getActionView(itemcart);
			ui_hot = (TextView) menu_hotlist.findViewById(R.id.hotlist_hot);
			updateHotCount(unseenCount);

			// The listener attaches itself to the view in its constructor, so creating it is
			// enough and no reference needs to be kept.
			new MyMenuItemStuffListener(menu_hotlist, "Show message") {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							AddressActivity.this.getApplicationContext(),
							MessageActivity.class);
					AddressActivity.this.startActivity(intent);
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Binds click and long click to a custom menu action view. Subclasses supply onClick, while a
	 * long click shows the hint as a toast near the view.
	 */
	abstract static class MyMenuItemStuffListener implements
			View.OnClickListener, View.OnLongClickListener {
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
			// The toast goes near the view. If the view's vertical middle lies above the visible
			// frame's height, it is pinned top-right, with an x offset from the right edge to the
			// view's center and a y offset of the view's height. Otherwise it is centered at the
			// bottom.
			final int[] screenPos = new int[2];
			final Rect displayFrame = new Rect();
			view.getLocationOnScreen(screenPos);
			view.getWindowVisibleDisplayFrame(displayFrame);
			final Context context = view.getContext();
			final int width = view.getWidth();
			final int height = view.getHeight();
			final int midy = screenPos[1] + height / 2;
			// Worked example: on a 1080-pixel-wide screen, a 96-pixel-wide view at x 960 gives an
			// offset of 1080 - 960 - 48 = 72 pixels from the right edge, which centers the toast's
			// right edge on the view.
			final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			Toast cheatSheet = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
			if (midy < displayFrame.height()) {
				cheatSheet
						.setGravity(
								Gravity.TOP | Gravity.RIGHT,
								screenWidth - screenPos[0] - width / 2, height);
			} else {
				cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
						height);
			}
			cheatSheet.show();
			// Returning true consumes the long press, so no click is delivered after it.
			return true;
		}
	}

	/**
	 * Stores the count first so a later menu build can apply it, then returns if the badge does
	 * not exist yet. The runnable reads the argument: 0 hides the badge, 1 to 99 shows the number,
	 * and anything above 99, such as 150, shows 99+.
	 */
	public void updateHotCount(final int new_hot_number) {
		unseenCount = new_hot_number;
		if (ui_hot == null)
			return;
		runOnUiThread(new Runnable() {
			@Override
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
	 * Requests the unseen-message count with the session ticket as the username. On a response
	 * without faultcode, it parses unseenCount as an integer, stores it and invalidates the menu
	 * so that onCreateOptionsMenu applies it. A non-numeric value throws and is only logged.
	 */
	private void unreadMessage() {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(),
						"json/countUnseenMessage.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test
						.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope
						.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader
						.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity
						.getJSONObject("wsse:UsernameToken");
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$",
						session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://backend.example:8443/ffp-smile-default/1.0.0/MessagingService",
						test.toString());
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
									unseenCount = Integer
											.parseInt(countUnseenMessageResponse
													.getString("unseenCount"));
									runOnUiThread(new Runnable() {
										@Override
										@SuppressLint("NewApi")
										public void run() {
											// Below API 11 the framework's invalidateOptionsMenu
											// does not exist, so the support call is used. NewApi
											// is suppressed because this version check guards the
											// newer call.
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
												AddressActivity.this
														.supportInvalidateOptionsMenu();
											} else {
												AddressActivity.this
														.invalidateOptionsMenu();
											}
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
	 * Up finishes this activity. The message item opens MessageActivity and also finishes this
	 * one, unlike the action-view click in onCreateOptionsMenu, which leaves this activity on the
	 * back stack.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.msg_menu:
			Intent intentMsg = new Intent(this.getApplicationContext(),
					MessageActivity.class);
			startActivity(intentMsg);
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Locks the eight text fields and replaces the update button with the loading layout, while
	 * the spinners stay enabled. The work is posted to the UI thread so it runs correctly
	 * whichever thread the queue calls from.
	 */
	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				etCompany.setEnabled(false);
				etDepartment.setEnabled(false);
				etOfficeAddress.setEnabled(false);
				etRtRw.setEnabled(false);
				etPostal.setEnabled(false);
				etPrivateAddress.setEnabled(false);
				etPrivateRtRw.setEnabled(false);
				etPrivatePostal.setEnabled(false);
				btnUpdate.setVisibility(View.GONE);
				layoutLoading.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Exact reverse of startProgressBar. Every field disabled there must be re-enabled here, or it
	 * stays locked after the request ends.
	 */
	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				etCompany.setEnabled(true);
				etDepartment.setEnabled(true);
				etOfficeAddress.setEnabled(true);
				etRtRw.setEnabled(true);
				etPostal.setEnabled(true);
				etPrivateAddress.setEnabled(true);
				etPrivateRtRw.setEnabled(true);
				etPrivatePostal.setEnabled(true);
				btnUpdate.setVisibility(View.VISIBLE);
				layoutLoading.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Reports a screen view to Google Analytics on every start. It sets the screen-name field
	 * (&cd) from the profile_address string and then sends an app-view hit.
	 */
	@Override
	public void onStart() {
		super.onStart();
		String screenName = getResources().getString(R.string.profile_address);
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());

	}
}
