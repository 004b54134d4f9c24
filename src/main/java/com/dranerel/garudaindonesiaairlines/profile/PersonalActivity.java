/*
 * Shows the signed-in member's personal profile and lets them edit and send it. onCreate fills the
 * fields from the cached profile JSON and wires the listeners. It then starts two requests:
 * getEnrollmentData loads the nationality, religion and position lists, and unreadMessage fetches
 * the unread-message count for the menu badge. The update button checks the input and, when the
 * username is still editable, first asks EnrollmentManager whether that name is free.
 * updateProfile then fills a SOAP-shaped JSON template from assets, posts it through
 * ConnectionQueue, and on status "00" writes the new values back into the profile cache.
 * startProgressBar and stopProgressBar lock and unlock the inputs while a request runs.
 */
package com.dranerel.garudaindonesiaairlines.profile;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.dranerel.garudaindonesiaairlines.manager.EnrollmentManager;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.NationalityModel;
import com.dranerel.garudaindonesiaairlines.model.SalutationModel;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.utils.CommonUtils;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.ConnectionManager;
import id.co.asyst.mobile.android.manager.listeners.ConnectionListener;
import id.co.asyst.mobile.android.manager.listeners.JsonCacheManagerListener;

import java.util.ArrayList;
import java.util.Calendar;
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
 * Implements ProgressBarCallback so the shared ConnectionQueue can call startProgressBar and
 * stopProgressBar around requests queued in updateProfile, which registers this activity.
 */
public class PersonalActivity extends ActionBarActivity implements ProgressBarCallback{
	
	private Spinner sSalutation, sGender, sPrefLang, sNation, sReligion, sPosition;
	private Button btnUpdate;
	private EditText etFirstname, etLastName, etNameOn, etDateOfBirth, etBookingName, etPassportNo, etIDCard;
	private EditText etUserName;
	/**
	 * Filled from the cached profile in onCreate and read later, once the catalog arrives, to pick
	 * spinner rows by case-insensitive name. The update button's handler declares locals with the
	 * same names, so it reads the spinners rather than these fields.
	 */
	private String preferredLanguage = "", nationality = "", religion = "", position = "";
	private Connection conn;
	private Session session;
	private View rootView;
	/**
	 * These adapters wrap the list fields below, so clearing and refilling a list and then calling
	 * notifyDataSetChanged refreshes its spinner without making a new adapter.
	 */
	private ArrayAdapter<SalutationModel> adapterSalutation, adapterReligion, adapterPosition;
	private ArrayAdapter<SalutationModel> adapterNationality;
	private List<NationalityModel> nationalityList;
	private List<SalutationModel> salutationList, religionList, positionList;
	private Cache cache;
	
	private RelativeLayout layoutLoading;
	private TextView loadingTextview;
	
	/**
	 * Last known unread count, stored even before the menu exists so onCreateOptionsMenu can show
	 * it once ui_hot is found.
	 */
	private int unseenCount = 0;
	private TextView ui_hot = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which is why this comes ahead
		// of the layout call further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);
		conn = new Connection(getApplicationContext());
		session = new Session(getApplicationContext());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Personal");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		setContentView(R.layout.activity_garudamiles_profile_personal);
		
		rootView = findViewById(R.id.root_view);
		
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
		
		etFirstname = (EditText) findViewById(R.id.etFirstName);
		etLastName = (EditText) findViewById(R.id.etLastName);
		etNameOn = (EditText) findViewById(R.id.etNameOn);
		etDateOfBirth = (EditText) findViewById(R.id.etDateOfBirth);
		etBookingName = (EditText) findViewById(R.id.etBookingName);
		etPassportNo = (EditText) findViewById(R.id.etPassportNo);
		etIDCard = (EditText) findViewById(R.id.etIDCard);
		etUserName = (EditText) findViewById(R.id.etUserName);
		
		sSalutation = (Spinner) findViewById(R.id.spin_title);
		sGender = (Spinner) findViewById(R.id.spin_gender);
		sPrefLang = (Spinner) findViewById(R.id.spin_pref_lang);
		sNation = (Spinner) findViewById(R.id.spin_nation);
		sReligion = (Spinner) findViewById(R.id.spin_religion);
		sPosition = (Spinner) findViewById(R.id.spin_position);
		
		loadingTextview = (TextView) findViewById(R.id.loading_textview);
		
		nationalityList = new ArrayList<NationalityModel>();
		salutationList = new ArrayList<SalutationModel>();
		religionList = new ArrayList<SalutationModel>();
		positionList = new ArrayList<SalutationModel>();
		
		// Starts with an empty list; rows only appear after getEnrollmentData's callback refills
		// nationalityList.
		adapterNationality = new GASpinnerAdapter(getApplicationContext(), R.layout.simple_spinner_item, nationalityList, "Nationality");
		adapterNationality.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		
		/** Adding gender and salutation value manually */
		String[] salutationarray= getApplicationContext().getResources().getStringArray(R.array.contact_title);
		// Salutation rows come from a resource array. Later code treats row 0 as "not chosen" and
		// rows 1 and 2 as the two salutations, so the order of that array matters.
		for(int i=0;i<salutationarray.length;i++){
			SalutationModel sm = new SalutationModel();
			sm.setName(salutationarray[i]);
			salutationList.add(sm);
		}
		adapterSalutation = new ArrayAdapter<SalutationModel>(this, R.layout.simple_spinner_item, salutationList);
		adapterSalutation.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		
		adapterReligion = new GASpinnerAdapter(getApplicationContext(), R.layout.simple_spinner_item, religionList);
		adapterReligion.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		
		adapterPosition = new GASpinnerAdapter(getApplicationContext(), R.layout.simple_spinner_item, positionList);
		adapterPosition.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		
		sSalutation.setAdapter(adapterSalutation);
		sNation.setAdapter(adapterNationality);
		sReligion.setAdapter(adapterReligion);
		sPosition.setAdapter(adapterPosition);
		
		// Gender row 0 is sent as "M" and any higher row as "F" when the profile is updated.
		String[] genderString = getApplicationContext().getResources().getStringArray(R.array.gender);
		ArrayAdapter<String> adapterT = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, genderString);
		adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sGender.setAdapter(adapterT);
		
		// Row 0 is selected for a cached language of "en" and row 1 for anything else. On update,
		// the label "english" becomes "EN" and any other label becomes "ID".
		String[] preferredLangString = getApplicationContext().getResources().getStringArray(R.array.preferred_lang);
		ArrayAdapter<String> adapterP = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, preferredLangString);
		adapterP.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sPrefLang.setAdapter(adapterP);
		
		cache = new Cache(getApplicationContext());
		// One try covers the whole fill. Any exception, such as a missing key, stops the fill at
		// that point, leaves later fields empty and skips installing the salutation listener; the
		// error is only printed.
		try {
			String c = cache.getCache(Cache.PROFILE_CODE);
			JSONObject customerProfile = new JSONObject(c);
			
			String firstName = JSONHelper.getString(customerProfile, "firstName");
			String lastName = JSONHelper.getString(customerProfile, "lastName");
			final String username = JSONHelper.getString(customerProfile, "userName");
			JSONObject customerInfo = customerProfile.getJSONObject("customerInfo");
			String nameOnCard = JSONHelper.getString(customerInfo, "nameOnCard");
			JSONObject dateOfBirth = customerInfo.getJSONObject("dateOfBirth");
			// Shown as day-month-year joined by "-", the same form dateDialog and updateProfile
			// split apart again.
			etDateOfBirth.setText(dateOfBirth.getString("day")+"-"+dateOfBirth.getString("month")+"-"+dateOfBirth.getString("year"));
			
			final String bookingName = customerProfile.getString("bookingName");
			preferredLanguage = customerProfile.getString("preferredLanguage");
			nationality = customerProfile.getString("nationality");
			religion = customerProfile.getString("religion");
			String passportNo = customerProfile.getString("passportNo");
			String idCard = customerProfile.getString("idCard");
			position = customerProfile.getString("position");
			// A username that already exists locks the field. Otherwise the field stays editable,
			// and tapping the root view while it has focus hides the keyboard and checks the name
			// with the server.
			if(EnrollmentManager.isAlreadyHasUserName(username)){
				etUserName.setEnabled(false);
				etUserName.setText(username);
			}else {
				etUserName.setEnabled(true);
				rootView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(etUserName.isFocused()){
							etUserName.clearFocus();
							CommonCons.hideKeyboard(PersonalActivity.this, etUserName);
							validateUsername(etUserName.getText().toString());
						}
					}
				});
			}
			CommonUtils.hideKeyboard(this, etUserName);
			etFirstname.setText(firstName);
			etLastName.setText(lastName);
			etNameOn.setText(nameOnCard);
			if(preferredLanguage.equalsIgnoreCase("en")) sPrefLang.setSelection(0);
			else sPrefLang.setSelection(1);
			
			String sal = customerProfile.getString("salutation");
			// "mr" or "bapak", in any case, selects salutation row 1 and gender row 0; every other
			// salutation selects row 2 and gender row 1.
			if(sal.equalsIgnoreCase("mr") || sal.equalsIgnoreCase("bapak")){
				sSalutation.setSelection(1);
				sGender.setSelection(0);
			}else{
				sSalutation.setSelection(2);
				sGender.setSelection(1);
			}
			
			etBookingName.setText(bookingName);
			etPassportNo.setText(passportNo);
			etIDCard.setText(idCard);
			
			// Keeps gender in step with the salutation: row 1 gives gender row 0, rows 2 and 3
			// give gender row 1, and any other row leaves gender alone.
			sSalutation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int itemPosition, long id) {
					switch(itemPosition){
					case 1:
						sGender.setSelection(0);
						break;
					case 2:
						sGender.setSelection(1);
						break;
					case 3:
						sGender.setSelection(1);
						break;
					}
					// Rebuilds the booking name from the first word of the cached bookingName,
					// captured once in onCreate rather than read from the field, plus the chosen
					// salutation in capitals. For example, "SMITH MR" with a row named "Mrs"
					// becomes "SMITH MRS".
					if(itemPosition > 0 && sSalutation.getSelectedItem() != null){
						String[] splitBooking = bookingName.split(" ");
						etBookingName.setText(splitBooking[0]+" "+((SalutationModel) sSalutation.getSelectedItem()).getName().toUpperCase());
					}
				}


				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// The picker opens on both click and focus gain, so it appears however the field is
		// reached.
		etDateOfBirth.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dateDialog(etDateOfBirth);
			}
		});
		
		etDateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					dateDialog(etDateOfBirth);
			}
		});
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read once at click time and copied into finals, because the availability
				// callback below runs later and needs these exact values.
				final String first = etFirstname.getText().toString().trim();
				final String last = etLastName.getText().toString().trim();
				final String nameon = etNameOn.getText().toString().trim();
				final String dateof = etDateOfBirth.getText().toString().trim();
				final String bookingname = etBookingName.getText().toString().trim();
				// Only nationality is checked for a missing selection; religion and position are
				// read with getSelectedItem directly.
				if(sNation.getSelectedItem() == null) popUp("Pick nationality please");
				else{
					final String nationality = sNation.getSelectedItem().toString();
					final String religion = sReligion.getSelectedItem().toString();
					final String passport = etPassportNo.getText().toString().trim();
					final String idcard = etIDCard.getText().toString().trim();
					final String userName = etUserName.getText().toString().trim();
					final String position = sPosition.getSelectedItem().toString();
					String preflang = sPrefLang.getSelectedItem().toString();
					String gender = "M";
					if(sGender.getSelectedItemPosition()>0) 
						gender = "F";
					final String finalGender = gender;
					preflang = preflang.equalsIgnoreCase("english") ? "EN":"ID";
					final String finalPreflang = preflang;
					// Checks run in this order: salutation chosen, ID card filled, then the
					// username rule. The first failure shows a popup and ends the click.
					if(sSalutation.getSelectedItemPosition() == 0){
						popUp("Pick salutation please");
					}
					else if(idcard.length() == 0)
						popUp("Please fill your ID Card");
					else if (EnrollmentManager.isUsernameAllowed(PersonalActivity.this,userName) || !etUserName.isEnabled()) {
						// Editable-username path: lock the field, show the loading layout and ask
						// the server first. updateProfile runs only when the reply says the name
						// is available; every other outcome unlocks the field, stops the progress
						// and warns.
						if(etUserName.isEnabled()) {
							etUserName.setEnabled(false);
							startProgressBar();
							loadingTextview.setText(R.string.loading_profile);
							EnrollmentManager enrollManager = new EnrollmentManager(PersonalActivity.this);
							enrollManager.setConnectionListener(new ConnectionListener() {
								
								@Override
								public void onRequestComplete(ConnectionManager connectionManager,int requestCode, String resultString) {
																
									try {
										Logger.log("resultString=>"+resultString);
										JSONObject usernameAvailable = new JSONObject(resultString);
										// A reply without "faultcode" is expected to carry
										// usernameIsAvailableResponse.usernameAvailable. A missing
										// key throws and lands in the JSONException branch.
										if (!usernameAvailable.has("faultcode")) {
											JSONObject usernameResponse = usernameAvailable.getJSONObject("usernameIsAvailableResponse");
											if (usernameResponse.getBoolean("usernameAvailable")) {
												// Once the name is accepted, removing the root-view
												// listener stops further tap-to-validate checks.
												rootView.setOnClickListener(null);
												updateProfile(first, last, nameon, dateof, bookingname, finalPreflang, nationality, religion, passport, idcard, position, finalGender, userName);
											} else {
												etUserName.setEnabled(true);
												stopProgressBar();
												CommonCons.showWarningAlert(PersonalActivity.this, getString(R.string.warning_username_exsist));
											}
										} else {
											etUserName.setEnabled(true);
											stopProgressBar();
											CommonCons.showWarningAlert(PersonalActivity.this, getString(R.string.something_wrong));
										}
									} catch (JSONException e) {
										e.printStackTrace();
										etUserName.setEnabled(true);
										stopProgressBar();
										CommonCons.showWarningAlert(PersonalActivity.this, getString(R.string.something_wrong));
									} 
								}
							});
							
							enrollManager.isUsernameAlreadyExsist(userName);
						} else {
							// Locked-username path skips the availability check; preflang and
							// gender hold the same values as finalPreflang and finalGender.
							updateProfile(first, last, nameon, dateof, bookingname, preflang, nationality, religion, passport, idcard, position, gender, userName);
						}
					}
				}
			}
		});
		// Both requests start last, after the cached nationality, religion and position strings
		// are set, so the catalog callback can match against them.
		getEnrollmentData();
		unreadMessage();
	}
	
	/**
	 * Sends an availability check only when isUsernameAllowed passes. It warns only when the
	 * server says the name is taken; fault replies and parse errors produce no message.
	 */
	private void validateUsername(String username) {
		EnrollmentManager enrollManager = new EnrollmentManager(PersonalActivity.this);
		enrollManager.setConnectionListener(new ConnectionListener() {
			
			@Override
			public void onRequestComplete(ConnectionManager connectionManager, int requestCode, String resultString) {
				try {
					JSONObject usernameAvailable = new JSONObject(resultString);
					if (!usernameAvailable.has("faultcode")) {
						JSONObject usernameResponse = usernameAvailable.getJSONObject("usernameIsAvailableResponse");
						boolean isUsernameAvailable = usernameResponse.getBoolean("usernameAvailable");
						if (!isUsernameAvailable) {
							CommonCons.showWarningAlert(PersonalActivity.this, getString(R.string.warning_username_exsist));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		});
		if (EnrollmentManager.isUsernameAllowed(PersonalActivity.this, username)) {
			enrollManager.isUsernameAlreadyExsist(username);
		}
	}
	
	/**
	 * Needs a connection. Offline, it shows a toast and the three catalog spinners stay empty.
	 */
	private void getEnrollmentData(){
		if(conn.isOnline()){
			try{
				EnrollmentManager catalogManager = EnrollmentManager.getInstance(getApplicationContext());
				startProgressBar();
				loadingTextview.setText(R.string.loading_profile);
				catalogManager.getEnrollmentCatalog(new JsonCacheManagerListener() {
					
					@Override
					public void onLoaded(JSONObject jsonObject) {
						stopProgressBar();
						try {
							// Catalog arrays sit under
							// getEnrollmentCatalogDataResponse.enrollmentCatalogData. A missing
							// level throws and skips every later list and the spinner refresh.
							JSONObject enrollmentCatalogData = jsonObject.getJSONObject("getEnrollmentCatalogDataResponse").getJSONObject("enrollmentCatalogData");
							JSONArray listNationality = enrollmentCatalogData.getJSONArray("listNationality");
							// Each list is cleared before it is refilled, so a repeated load
							// replaces rows instead of adding duplicates.
							nationalityList.clear();
							for(int i = 0;i<listNationality.length();i++){
								JSONObject obj = listNationality.getJSONObject(i);
								NationalityModel nm = new NationalityModel();
								nm.setName(obj.getString("name"));
								nm.setNationalityId(obj.getString("nationalityId"));
								nationalityList.add(nm);
							}
							JSONArray listReligion = enrollmentCatalogData.getJSONArray("listReligion");
							religionList.clear();
							//ADDING THE FIRST VALUE OF LIST TO BE RELIGION_NIP
							SalutationModel tempsm = new SalutationModel();
							tempsm.setName("Religion");
							religionList.add(tempsm);
							for(int i=0;i<listReligion.length();i++){
								JSONObject obj = listReligion.getJSONObject(i);
								SalutationModel sm = new SalutationModel();
								sm.setId(obj.getString("id"));
								sm.setName(obj.getString("name"));
								religionList.add(sm);
							}
							JSONArray listPosition = enrollmentCatalogData.getJSONArray("listPosition");
							positionList.clear();
							//ADDING THE FIRST VALUE OF LIST TO BE POSITION_NIP
							SalutationModel tempsm1 = new SalutationModel();
							tempsm1.setName("Position");
							positionList.add(tempsm1);
							for(int i=0;i<listPosition.length();i++){
								JSONObject obj = listPosition.getJSONObject(i);
								SalutationModel sm = new SalutationModel();
								sm.setId(obj.getString("id"));
								sm.setName(obj.getString("name"));
								positionList.add(sm);
							}
							// Adapter refreshes and selections are posted to the UI thread,
							// because spinners must be changed there.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									adapterNationality.notifyDataSetChanged();
									adapterReligion.notifyDataSetChanged();
									
									
									// Selects the first row whose name equals the cached value,
									// ignoring case. When nothing matches, the spinner keeps its
									// current row, usually the placeholder.
									for(int i=0;i<nationalityList.size();i++){
										NationalityModel nm = nationalityList.get(i);
										if(nm.getName().equalsIgnoreCase(nationality)){
											sNation.setSelection(i);
											break;
										}
									}
									for(int i=0;i<religionList.size();i++){
										SalutationModel sm = religionList.get(i);
										if(sm.getName().equalsIgnoreCase(religion)){
											sReligion.setSelection(i);
											break;
										}
									}
									// The position adapter is refreshed just before its matching
									// loop, so the loop's setSelection sees the new rows.
									adapterPosition.notifyDataSetChanged();
									for(int i=0;i<positionList.size();i++){
										SalutationModel sm = positionList.get(i);
										if(sm.getName().equalsIgnoreCase(position)){
											sPosition.setSelection(i);
											break;
										}
									}
								}
							});
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailed(String messge) {
						stopProgressBar();
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			toast("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	/**
	 * Posts to the UI thread so it can be called from network callbacks.
	 */
	private void toast(final String message){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Builds a date dialog seeded from the field's "dd-mm-yyyy" text, or from today's date when
	 * the field is empty. Month is reduced by one because DatePicker months start at 0:
	 * "05-03-1990" gives init(1990, 2, 5). Any parse error is swallowed, and the picker then shows
	 * its own default date.
	 */
	private void dateDialog(final EditText editext) {
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.date_picker, null);
		final DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker);
		// Stops the picker's child views from taking focus, so the soft keyboard does not open on
		// its inner fields.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		Button pick = (Button)view.findViewById(R.id.pick_date_button);
		Calendar c = Calendar.getInstance();   
		String exist = editext.getText().toString().trim();
		try{
			if(exist.equals("")){
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				datePicker.init(year, month, day, null);
			}else{
				String split[] = exist.split("-");
				int year = Integer.parseInt(split[2]);
				int month = Integer.parseInt(split[1])-1;
				int day = Integer.parseInt(split[0]);
				datePicker.init(year, month, day, null);
			}
		}catch(Exception e){
		}
		
		// The dialog reference is needed inside the pick listener, so the dialog is shown first
		// and the listener attached afterwards.
		final AlertDialog ad = new AlertDialog.Builder(this).setView(view).setInverseBackgroundForced(true).show();
		
		pick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.dismiss();
				String day = Integer.toString(datePicker.getDayOfMonth());
				String month = Integer.toString(datePicker.getMonth() + 1);
				String year = Integer.toString(datePicker.getYear());
				// Pads single digits so the text keeps the two-digit day-month form; 5 March 1990
				// becomes "05-03-1990".
				if(day.length()==1) day = "0"+day;
				if(month.length()==1) month = "0"+month;
				String d = day+"-"+month+"-"+year;
				editext.setText(d);
			}
		});
	}
	/**
	 * Needs dateof split by "-" into at least three parts. Otherwise split[2] throws, and the
	 * outer catch only prints it, with no popup and no request. Offline, it shows a popup instead
	 * of sending.
	 */
	private void updateProfile(final String first, final String last, final String nameon, final String dateof, final String bookingname,
														 final String preflang, final String nationality, final String religion, final String passport, 
														 final String idcard, final String position, String gender, String userName){
		if(conn.isOnline()){
			try{
				String content = Assets.readFromAssets(getApplicationContext(), "json/updateProfilePersonal.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				// The ticket number from the session fills the WS-Security username, falling back
				// to "" when none is stored. Every field in this request goes through
				// Payload.createJSON with key "$".
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber","")));
				// The nested objects came from getJSONObject and were edited in place, so these
				// put calls store the same references back.
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject memupdatePersonalInfo = soapenvBody.getJSONObject("mem:updatePersonalInfo");
				JSONObject customerProfile = memupdatePersonalInfo.getJSONObject("customerProfile");
				String split[] = dateof.split("-");
				JSONObject dateOfBirth = customerProfile.getJSONObject("dateOfBirth");
				dateOfBirth.put("day", Payload.createJSON("$", split[0] ));
				dateOfBirth.put("month", Payload.createJSON("$", split[1]));
				dateOfBirth.put("year", Payload.createJSON("$", split[2]));
				customerProfile.put("firstName", Payload.createJSON("$", first));
				customerProfile.put("gender", Payload.createJSON("$", gender));
				customerProfile.put("lastName", Payload.createJSON("$", last));
				customerProfile.put("userName", Payload.createJSON("$", userName));
				customerProfile.put("nameOnCard", Payload.createJSON("$", nameon));
				customerProfile.put("preferredLanguage", Payload.createJSON("$", preflang));
				customerProfile.put("nationality", Payload.createJSON("$", nationality));
				// Salutation is read from the spinner at send time rather than passed in. It is
				// kept in a final so the success branch can cache the same value.
				final String salutation = salutationList.get(sSalutation.getSelectedItemPosition()).getName();
				customerProfile.put("salutation", Payload.createJSON("$", salutation));
				customerProfile.put("religion", Payload.createJSON("$", religion));
				customerProfile.put("passportNo", Payload.createJSON("$", passport));
				customerProfile.put("idCard", Payload.createJSON("$", idcard));
				customerProfile.put("position", Payload.createJSON("$", position));
				customerProfile.put("dateOfBirth", dateOfBirth);
				memupdatePersonalInfo.put("customerProfile", customerProfile);
				soapenvBody.put("mem:updatePersonalInfo", memupdatePersonalInfo);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);
				
				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://backend.example:8443/ffp-smile-default/1.0.0/MemberService", test.toString());
				// Request headers come from CommonCons.getBadgerJSONHeader, shared with the
				// unread-count request.
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// A returnCode of -1 is treated as a connection failure.
						if(returnCode == -1){
							popUp("Connection Problem");
						}else{
							boolean updated = false;
							try{
								String res = new String(response);
								JSONObject data = new JSONObject(res);
								Logger.log("res update=>"+res);
								// A fault reply sends the user to LoginActivity with type 1 and
								// FLAG_ACTIVITY_CLEAR_TOP, and shows no popup.
								if(data.has("faultcode")){
									Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}else{
									String status = data.getJSONObject("updatePersonalInfoResponse").getJSONObject("updateResult").getString("status");
									// Status "00" means success. updated is set before the cache
									// rewrite, so an exception while rewriting the cache does not
									// add a failure popup after "Profile Updated".
									if(status.equalsIgnoreCase("00")){
										popUp("Profile Updated");
										updated = true;
										// The cache holds plain strings, not the "$"-wrapped
										// values sent to the server, in the same nested shape
										// onCreate reads back.
										String c = cache.getCache(Cache.PROFILE_CODE);
										JSONObject customerProfile = new JSONObject(c);
										customerProfile.put("firstName", first);
										customerProfile.put("lastName", last);
										customerProfile.put("userName", userName);
										JSONObject customerInfo = customerProfile.getJSONObject("customerInfo");
										customerInfo.put("nameOnCard", nameon);
										JSONObject dateOfBirth = customerInfo.getJSONObject("dateOfBirth");
										String split[] = dateof.split("-");
										dateOfBirth.put("day", split[0]);
										dateOfBirth.put("month", split[1]);
										dateOfBirth.put("year", split[2]);
										customerInfo.put("dateOfBirth", dateOfBirth);
										customerProfile.put("customerInfo", customerInfo);
										customerProfile.put("bookingName", bookingname);
										customerProfile.put("preferredLanguage", preflang);
										customerProfile.put("nationality", nationality);
										customerProfile.put("religion", religion);
										customerProfile.put("idCard", idcard);
										customerProfile.put("passportNo", passport);
										customerProfile.put("position", position);
										customerProfile.put("salutation", salutation);
										cache.writeCache(Cache.PROFILE_CODE, customerProfile.toString());
									}else{
										popUp("Fail to update your profile");
									}
								}
							}catch(Exception e){
								e.printStackTrace();
								if(!updated){
									popUp("Fail to update your profile");
								}
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				// Only this request registers the progress callback; unreadMessage queues its
				// request without one.
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			popUp("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	/**
	 * Shows a titled alert with an OK button that just closes it, posted to the UI thread so
	 * callbacks can use it.
	 */
	private void popUp(final String message){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PersonalActivity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK", null);
				alertDialogBuilder.create().show();
			}
		});
	}
	
	/**
	 * Finds the badge TextView inside the message item's action view, applies the stored
	 * unseenCount, and attaches the click and long-press handlers. Any exception is printed and
	 * the plain menu is still returned.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);
		
		try{
			//Create Icon of menu
			View menu_hotlist = MenuItemCompat.getActionView(menu.findItem(R.id.msg_menu));
			ui_hot = (TextView) menu_hotlist.findViewById(R.id.hotlist_hot);
			updateHotCount(unseenCount);
	
			// The listener registers itself in its constructor, so creating it is enough and no
			// reference needs to be kept.
			new MyMenuItemStuffListener(menu_hotlist, "Show message") {
				@Override public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
					startActivity(intent);
					}
				};
			}catch(Exception e){
				e.printStackTrace();
			}
			return super.onCreateOptionsMenu(menu);
	}

	/** Called to show the new number in the hotlist count. */
	public void updateHotCount(final int new_hot_number) {
		unseenCount = new_hot_number;
		if (ui_hot == null) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			
				if (new_hot_number == 0)
					ui_hot.setVisibility(View.GONE);
				else {
					ui_hot.setVisibility(View.VISIBLE);
					if(new_hot_number>99){
						ui_hot.setText("99+");
					}else{
						ui_hot.setText(Integer.toString(new_hot_number));
					}
				}
			}
		});
	}


	/**
	 * Online only, and failures are ignored silently. On success it stores the count and rebuilds
	 * the options menu so onCreateOptionsMenu shows the new badge.
	 */
	private void unreadMessage(){
		if(conn.isOnline()){
			try{
				String content = Assets.readFromAssets(getApplicationContext(), "json/countUnseenMessage.json");
				JSONObject test = new JSONObject(content);
				
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber","")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);
				
				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://backend.example:8443/ffp-smile-default/1.0.0/MessagingService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@TargetApi(11) @Override
					public void processResponse(int returnCode, byte[] response) {
						if(returnCode != -1){
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								if(!data.has("faultcode")){
									JSONObject countUnseenMessageResponse = data.getJSONObject("countUnseenMessageResponse");
									String unseen = countUnseenMessageResponse.getString("unseenCount");
									unseenCount = Integer.parseInt(unseen);
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// invalidateOptionsMenu exists from API 11 on; on
											// older versions this callback only stores the count.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
												invalidateOptionsMenu();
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
			}catch(Exception e){
				e.printStackTrace();
			}
		
			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home closes this screen. The message item opens MessageActivity and also closes this
		// screen.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.msg_menu:
				Intent intentMsg = new Intent(getApplicationContext(), MessageActivity.class);
				startActivity(intentMsg);
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	
	/**
	 * Base for menu action views: it attaches itself as click and long-click handler, and on long
	 * press shows the hint as a toast placed near the view.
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

		@Override abstract public void onClick(View v);

		@Override public boolean onLongClick(View v) {
			final int[] screenPos = new int[2]; // origin is device display
			final Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
			view.getLocationOnScreen(screenPos);
			view.getWindowVisibleDisplayFrame(displayFrame);

			final Context context = view.getContext();
			final int width = view.getWidth();
			final int height = view.getHeight();
			// Vertical centre of the view in screen pixels, compared with the visible frame height
			// to choose where the toast goes.
			final int midy = screenPos[1] + height / 2; //screenPos[1] is top
			final int screenWidth = context.getResources().getDisplayMetrics().widthPixels; // includes screen decorations (e.g. navbar)
			Toast cheatSheet = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
			// When the view's centre is above the bottom of the visible frame, the toast is
			// aligned top-right, offset so its right edge sits at the view's horizontal centre.
			// For example, screen width 1080, view x 900 and width 100 give an offset of
			// 1080-900-50 = 130. Otherwise it is centred at the bottom.
			if (midy < displayFrame.height()) {
				// Show along the top; follow action buttons
				cheatSheet.setGravity(Gravity.TOP|Gravity.RIGHT,
				screenWidth - screenPos[0] - width / 2, height);
				}
			else {
				// Show along the bottom center
				cheatSheet.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, height);
				}
			cheatSheet.show();
			// Returning true consumes the long press, so no click follows it.
			return true;
			}

		}

	/**
	 * Hides the update button, shows the loading layout and disables the editable inputs.
	 * Salutation, gender and username are not changed here.
	 */
	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnUpdate.setVisibility(View.GONE);
				layoutLoading.setVisibility(View.VISIBLE);
				etFirstname.setEnabled(false);
				etLastName.setEnabled(false);
				etNameOn.setEnabled(false);
				etDateOfBirth.setEnabled(false);
				etBookingName.setEnabled(false);
				sPrefLang.setEnabled(false);
				sNation.setEnabled(false);
				sReligion.setEnabled(false);
				etPassportNo.setEnabled(false);
				etIDCard.setEnabled(false);
				sPosition.setEnabled(false);
			}
		});
	}
	/**
	 * Reverses startProgressBar, but leaves the gender spinner disabled, so gender changes only
	 * through the salutation listener.
	 */
	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnUpdate.setVisibility(View.VISIBLE);
				layoutLoading.setVisibility(View.GONE);
				etFirstname.setEnabled(true);
				etLastName.setEnabled(true);
				etNameOn.setEnabled(true);
				etDateOfBirth.setEnabled(true);
				etBookingName.setEnabled(true);
				sGender.setEnabled(false);
				sPrefLang.setEnabled(true);
				sNation.setEnabled(true);
				sReligion.setEnabled(true);
				etPassportNo.setEnabled(true);
				etIDCard.setEnabled(true);
				sPosition.setEnabled(true);
			}
		});
	}
	
	/**
	 * Reports a screen view to Google Analytics, setting the screen name ("&cd") from a string
	 * resource before sending.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		String screenName = getResources().getString(R.string.profile_personal);
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);					
		easyTracker.set("&cd", screenName);
					easyTracker.send(MapBuilder.createAppView().build());	    
	}
	
	}
