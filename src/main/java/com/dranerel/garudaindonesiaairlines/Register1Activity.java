/*
 * Collects the first page of a member registration form, validates it, and hands it to
 * Register2Activity as a JSON customer profile. On creation it fetches an enrollment catalog that
 * fills the nationality and passport-country spinners and the hobby list; loaders cover the
 * spinners until that load ends. Date and hobby fields open pickers instead of taking typed input:
 * the pickers write their results back into the fields and into jsonHobby. Next validates the
 * fields, merges them into any profile the second page returned earlier, and starts
 * Register2Activity for request code 1. onActivityResult keeps that page's results so that a
 * return trip keeps what was entered there.
 */
package com.dranerel.garudaindonesiaairlines;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.adapter.GASpinnerAdapter;
import com.dranerel.garudaindonesiaairlines.adapter.HobbyAdapter;
import com.dranerel.garudaindonesiaairlines.manager.EnrollmentManager;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.CountryModel;
import com.dranerel.garudaindonesiaairlines.model.HobbyModel;
import com.dranerel.garudaindonesiaairlines.model.InterestModel;
import com.dranerel.garudaindonesiaairlines.model.NationalityModel;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.listeners.JsonCacheManagerListener;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as its own ProgressBarCallback, so the catalog load can drive the progress indicators
 * through startProgressBar and stopProgressBar.
 */
public class Register1Activity extends ActionBarActivity implements ProgressBarCallback{

	private Button btnNext;
	private Spinner sSalutation,sNationality,sPassportCountry,sPreferredLanguage;
	private EditText etFirstName,etLastName,etDateOfBirth,etGuardian,etPassportNo,etPassportExpiry,etHobby,etIdCard;
	/**
	 * Holds the hobbies chosen in the hobby dialog as id/name objects. It is rebuilt from scratch
	 * each time SELECT is pressed and is sent as the interestValues of the profile.
	 */
	private JSONArray jsonHobby;
    /**
     * Both come back from Register2Activity in onActivityResult. backResult seeds the next profile
     * that is built, and reEmail is passed forward again.
     */
    private String backResult,reEmail;
	private Connection conn;
	/**
	 * These lists are filled in place by getEnrollmentData. The spinner and hobby adapters hold
	 * these same instances, so the fields must not be reassigned after onCreate.
	 */
	private List<CountryModel> countryList;
	private List<NationalityModel> nationalityList;
	private List<InterestModel> interestList;
	private GASpinnerAdapter adapterCountry,adapterNationality;
	private HobbyAdapter adapter;
	private List<HobbyModel> hobbyList;
	private ProgressBar progressBar;
	private LinearLayout pbNationalityProgress, pbHobbyProgress, pbCountryProgress;
	private View guardianLayout;
    /**
     * Integer lists received from Register2Activity and passed straight back to it unchanged. This
     * page never reads their contents.
     */
    private ArrayList<Integer> spinner2,spinner3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before super.onCreate and setContentView. Without
		// it, the setProgressBarIndeterminateVisibility calls here and in start/stopProgressBar
		// would have no title-bar indicator to show.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_1);
		getSupportActionBar().setTitle("Register to GarudaMiles");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		// Used only for the isOnline check in getEnrollmentData.
		conn = new Connection(getApplicationContext());
		
		guardianLayout = findViewById(R.id.guardian_layout);
		
		btnNext = (Button)findViewById(R.id.btnNext);
		etFirstName = (EditText)findViewById(R.id.etFirstName);
		etLastName = (EditText)findViewById(R.id.etLastName);
		etDateOfBirth = (EditText)findViewById(R.id.etDateOfBirth);
		etGuardian = (EditText)findViewById(R.id.etGuardian);
		etIdCard=(EditText)findViewById(R.id.etIdCard);
		etPassportNo = (EditText)findViewById(R.id.etPassportNo);
		etPassportExpiry = (EditText)findViewById(R.id.etPassportExpiry);
		etHobby = (EditText)findViewById(R.id.etHobby);
		
		sSalutation = (Spinner)findViewById(R.id.spin_salutation);
		sNationality = (Spinner)findViewById(R.id.spin_nationality);
		sPreferredLanguage = (Spinner)findViewById(R.id.spin_pref_language);
		sPassportCountry = (Spinner)findViewById(R.id.spin_passportCountry);
		
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		
		pbNationalityProgress = (LinearLayout)findViewById(R.id.nationalityProgress);
		pbHobbyProgress = (LinearLayout)findViewById(R.id.hobbyProgress);
		pbCountryProgress = (LinearLayout)findViewById(R.id.countryProgress);
		
		countryList = new ArrayList<CountryModel>();
		nationalityList = new ArrayList<NationalityModel>();
		interestList = new ArrayList<InterestModel>();
		
		// The adapters wrap countryList and nationalityList while both are still empty.
		// getEnrollmentData later adds a placeholder at index 0 plus the catalog entries, then
		// calls notifyDataSetChanged.
		adapterCountry = new GASpinnerAdapter(getApplicationContext(), R.layout.simple_spinner_item, countryList);
		adapterCountry.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		
		adapterNationality = new GASpinnerAdapter(getApplicationContext(), R.layout.simple_spinner_item, nationalityList);
		adapterNationality.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		
		sNationality.setAdapter(adapterNationality);
		sPassportCountry.setAdapter(adapterCountry);
		
		jsonHobby = new JSONArray();

		// Giving the salutation spinner focus keeps first focus off the date and hobby fields,
		// whose focus listeners open dialogs.
		sSalutation.setFocusable(true);
		sSalutation.setFocusableInTouchMode(true);
		sSalutation.requestFocus();
		
	    // Index 0 of this array acts as the "not chosen" entry, which is why Next rejects selected
	    // position 0. Position 1 is the one mapped to gender "M".
	    String[] saluts = getResources().getStringArray(R.array.contact_title);
	    ArrayAdapter<String> adapterT = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, saluts);
	    adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	    sSalutation.setAdapter(adapterT);
	    
	    ViewTreeObserver vto = etHobby.getViewTreeObserver(); 
	    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
	        @Override 
	        public void onGlobalLayout() { 
	        	// Runs after the first layout pass and opens the salutation dropdown only if the
	        	// hobby field already has a height. The listener removes itself whatever happens,
	        	// so the dropdown opens at most once per creation.
	        	if(etHobby.getHeight() > 0) {
	        		sSalutation.performClick();
	        	}
	            ViewTreeObserver obs = etHobby.getViewTreeObserver(); 
	            obs.removeGlobalOnLayoutListener(this); 
	        } 
	    }); 
	    
	    String[] prefLang = getResources().getStringArray(R.array.preferred_lang);
	    ArrayAdapter<String> adapterP = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, prefLang);
	    adapterP.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	    sPreferredLanguage.setAdapter(adapterP);
	    
	    hobbyList = new ArrayList<HobbyModel>();        
        // The hobby dialog's ListView uses this adapter. Checked state lives in the HobbyModel
        // items, so ticks survive closing and reopening the dialog.
        adapter = new HobbyAdapter(getApplicationContext(), hobbyList);
        
        // The spinners stay hidden behind their loaders until the catalog load finishes or fails.
        // On the offline and parse-error paths they are revealed as well.
        sNationality.setVisibility(View.INVISIBLE);
        sPassportCountry.setVisibility(View.INVISIBLE);
        
        pbNationalityProgress.setVisibility(View.VISIBLE);
        pbHobbyProgress.setVisibility(View.VISIBLE);
        pbCountryProgress.setVisibility(View.VISIBLE);
        
        getEnrollmentData();
        
	}
	
	/**
	 * Builds a new hobby dialog on every call. Tapping a row flips its checked flag. SELECT turns
	 * the checked rows into the comma-separated field text and into jsonHobby.
	 */
	private void hobbyList() {
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View view = li.inflate(R.layout.activity_garudamiles_profile_hobby, null);
        
        Button btnUpdate = (Button)view.findViewById(R.id.btnUpdate);
        btnUpdate.setText("SELECT");
        
        ListView lvHobby = (ListView)view.findViewById(R.id.lvHobby);
        lvHobby.setAdapter(adapter);
        lvHobby.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if(hobbyList.get(position).isChecked() == true){
                    hobbyList.get(position).setChecked(false);
                }
                else{
                    hobbyList.get(position).setChecked(true);
                }
                adapter.notifyDataSetChanged();  
            }
        });
        
        // The dialog is shown before SELECT is wired up, so the click handler can capture ad and
        // dismiss it.
        final AlertDialog ad = new AlertDialog.Builder(this).setView(view).setInverseBackgroundForced(true).show();
        btnUpdate.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String hobby = "";
                jsonHobby = new JSONArray();
                for (int i = 0; i < hobbyList.size(); i++) {
                    if(hobbyList.get(i).isChecked()){
                        // interestList and hobbyList are filled from the same interestValues array
                        // in the same order. Index i therefore names the same entry in both lists.
                        hobby += interestList.get(i).getName()+", ";
                        
                        JSONObject hobbyJson = new JSONObject();
                        try {
							hobbyJson.put("id", Payload.createJSON("$",hobbyList.get(i).getId()));
	                        hobbyJson.put("name",Payload.createJSON("$",hobbyList.get(i).getTitle()));
	                        jsonHobby.put(hobbyJson);
						} catch (JSONException e) {
						}
                    }
                }
                // Strips the trailing separator. For example, "Golf, Music, " trims to "Golf,
                // Music,", which ends with a comma, so the last two characters go and "Golf,
                // Music" remains. With nothing checked the text stays "" and jsonHobby is left
                // empty.
                if(hobby.trim().endsWith(",")){
                    hobby = hobby.substring(0, hobby.length()-2);
                }
                
                etHobby.setText(hobby);
                
                ad.dismiss();
            }
        });
    }
	
	/**
	 * Field initializers run when the activity is constructed, so both pickers start on that day's
	 * date. The picker listeners then update these values.
	 */
	Calendar c = Calendar.getInstance();
	int dobyear = c.get(Calendar.YEAR);
	int dobmonth = c.get(Calendar.MONTH);
	int dobday = c.get(Calendar.DAY_OF_MONTH);
	
	int peyear = c.get(Calendar.YEAR);
	int pemonth = c.get(Calendar.MONTH);
	int peday = c.get(Calendar.DAY_OF_MONTH);
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Clicks and focus changes both open the picker, so it appears whether the field is tapped
		// while focused or gains focus some other way. The dialog ids 1 and 2 match the cases in
		// onCreateDialog.
		etDateOfBirth.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With managed dialogs, onCreateDialog runs only on the first showDialog for an
				// id. Later calls reuse that dialog, so the initial date values matter only once.
				showDialog(1);
			}
		});
		
		etDateOfBirth.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
				  showDialog(1);
				}
			}
		});
		
		etPassportExpiry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(2);
			}
		});
		
		etPassportExpiry.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
				  showDialog(2);
				}
			}
		});
		
		etHobby.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hobbyList();
			}
		});
		
		etHobby.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					hobbyList();
				}
			}
		});
		
		// Checks run in a fixed order and stop at the first failure with a popup: salutation,
		// first name, last name, date of birth, age, guardian, nationality, hobby. Only when all
		// pass is the profile built and the next page started.
		btnNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String firstName = etFirstName.getText().toString().trim();
				String lastName = etLastName.getText().toString().trim();
				String dateOfBirth = etDateOfBirth.getText().toString().trim();
				String idCard=etIdCard.getText().toString().trim();
				String passportNo = etPassportNo.getText().toString().trim();
				etPassportExpiry.getText().toString().trim();
				String guardian = etGuardian.getText().toString();
				String hobby = etHobby.getText().toString().trim();
				
				if(sSalutation.getSelectedItemPosition()==0){
					popUp("Pick salutation please");
				}
				else if(!(firstName.length()>=1) || !(firstName.length()<=30)){
					popUp("Fill First Name. First name min. 1 character max. 30 character");
				}
				else if(!(lastName.length()>=2) || !(lastName.length() <=20)){
					popUp("Fill Last Name. Last name min. 2 character max. 20 character");
				}
				else if(dateOfBirth.length()<=0){
					popUp("Pick Date of Birth");
				}
				
				else{
					// This pattern is the one the date picker listener writes. A value not in this
					// form causes ParseException, which is only printed, and the checks carry on
					// with nationality.
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
					try {
						Date dob = sdf.parse(dateOfBirth);
						// A member must be at least 2 years old by DateUtils.getDiffYears. The
						// guardian checks apply only while the guardian layout is visible, which
						// the date-of-birth picker sets for members under 12.
						if(DateUtils.getDiffYears(dob, new Date()) < 2){
							popUp("Member at least 2 years old");
							return;
						} else if (guardianLayout.getVisibility() == View.VISIBLE){
							if (guardian.length()<2){
								popUp(getString(R.string.warning_guardian_is_less_than_2_char));
								return;
							} else if (guardian.matches("(?s).*[^A-Za-z0-9\\s].*")) {
								popUp(getString(R.string.warning_guardian_special_char_not_allowed));
								return;
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// Index 0 is the "Nationality" placeholder. If the catalog never loaded, the
					// spinner is empty and reports position -1, which also fails this check.
					if(sNationality.getSelectedItemPosition() > 0){
						if( hobby.length() > 0){
							try {
								JSONObject customerProfile;
								// Starts from the profile the second page returned, if there is
								// one. Keys set below overwrite its values and any other keys are
								// kept.
								if(backResult != null && backResult.length()>0){
								  customerProfile = new JSONObject(backResult);
								}else{
								  customerProfile = new JSONObject();
								}
								
								JSONObject dateOfBirthJSON = new JSONObject();
								// Relies on the dd-MM-yyyy text. For example, "05-03-1990" gives
								// day "05", month "03" and year "1990".
								String[] splits =dateOfBirth.split("-");
								
								dateOfBirthJSON.put("day", Payload.createJSON("$",splits[0]));
								dateOfBirthJSON.put("month",Payload.createJSON("$",splits[1]));
								dateOfBirthJSON.put("year", Payload.createJSON("$",splits[2]));
								
								customerProfile.put("dateOfBirth", dateOfBirthJSON);
								customerProfile.put("salutation", Payload.createJSON("$",sSalutation.getSelectedItem().toString()));
								
								// Salutation position 1 maps to "M". Every other position maps to
								// "F"; position 0 never reaches here.
								switch (sSalutation.getSelectedItemPosition()) {
								case 1:
									customerProfile.put("gender", Payload.createJSON("$","M"));
									break;

								default:
									customerProfile.put("gender", Payload.createJSON("$","F"));
									break;
								}
								
								customerProfile.put("lfc", Payload.createJSON("$","false"));
								customerProfile.put("opsi", Payload.createJSON("$",""));
								customerProfile.put("firstName", Payload.createJSON("$",firstName));
								customerProfile.put("lastName",Payload.createJSON("$",lastName));
								customerProfile.put("nationality", Payload.createJSON("$",sNationality.getSelectedItem().toString()));
								customerProfile.put("receiveSmsInfo", Payload.createJSON("$","false"));
								customerProfile.put("receiveEmailNewsletter", Payload.createJSON("$","false"));
								customerProfile.put("middleName", Payload.createJSON("$",""));
								customerProfile.put("religion", Payload.createJSON("$",""));
								customerProfile.put("position", Payload.createJSON("$",""));
								// A later put on the same key replaces the earlier one. The
								// guardian value actually sent is the one set in the visibility
								// branch below.
								customerProfile.put("guardian", Payload.createJSON("$",""));
								
								customerProfile.put("middleName", Payload.createJSON("$",""));
								customerProfile.put("receiveEmailNewsletter", Payload.createJSON("$","false"));
								customerProfile.put("numberOfChildren", Payload.createJSON("$","0"));
								customerProfile.put("passportNo", Payload.createJSON("$",passportNo));
								customerProfile.put("preferredLanguage", Payload.createJSON("$","ID"));
								customerProfile.put("generateTemporaryNumber", Payload.createJSON("$","false"));
								customerProfile.put("idCard", Payload.createJSON("$",idCard));
								customerProfile.put("idCard", Payload.createJSON("$",idCard));	
								if(guardianLayout.getVisibility() == View.VISIBLE){
									customerProfile.put("guardian", Payload.createJSON("$",guardian));
								}
								else{
									customerProfile.put("guardian", Payload.createJSON("$",""));
								}
								
								// All chosen hobbies are sent under one interest with id "1" and
								// name "Hobby". Its interestValues is the array built by the hobby
								// dialog's SELECT.
								JSONObject interest = new JSONObject();
								interest.put("id",Payload.createJSON("$","1"));
								interest.put("name", Payload.createJSON("$","Hobby"));
								interest.put("interestValues",jsonHobby);
								
								customerProfile.put("interests", interest);

								Bundle extras = new Bundle();
                                extras.putString("customerProfile", customerProfile.toString() );

                                // Values the second page returned are sent back to it, so they can
                                // be restored when it is opened again.
                                if(reEmail != null && reEmail.length() > 0 ) {
                                    extras.putString("reEmail", reEmail);
                                }

                                if (spinner2 != null && !spinner2.isEmpty()) {
                                    extras.putIntegerArrayList("spinner2", spinner2);
                                }
                                if (spinner3 != null && !spinner3.isEmpty()) {
                                    extras.putIntegerArrayList("spinner3", spinner3);
                                }

								Intent nextForm = new Intent(getApplicationContext(),Register2Activity.class);
								nextForm.putExtras(extras);
								// Request code 1 is the one onActivityResult checks before reading
								// the returned profile.
								startActivityForResult(nextForm,1);
							} catch (Exception e) {
								e.printStackTrace();
								popUp("Unable to continue. Please try again");
							}							
						}else{
							popUp("Pick hobby");
						}
					}
					else{
						popUp("Please select your Nationality");
					}
				}
				
				
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow simply finishes this activity.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Loads the enrollment catalog when online. Countries, interests and nationalities are parsed
	 * into the shared lists, and then adapters and visibility are updated on the main thread.
	 * Offline, it shows a popup and reveals the spinners with their lists still empty.
	 */
	private void getEnrollmentData() {
		if(conn.isOnline()){
			EnrollmentManager catalogManager = EnrollmentManager.getInstance(getApplicationContext());
			startProgressBar();
			catalogManager.getEnrollmentCatalog(new JsonCacheManagerListener() {

				@Override
				public void onLoaded(JSONObject jsonObject) {
					stopProgressBar();
					try {
						// The expected shape is
						// getEnrollmentCatalogDataResponse.enrollmentCatalogData containing
						// listCountry, listInterest.interestValues and listNationality. A missing
						// key throws JSONException and goes to the catch block.
						JSONObject json = jsonObject.getJSONObject("getEnrollmentCatalogDataResponse");
						JSONObject enrollmentCatalogData = json.getJSONObject("enrollmentCatalogData");
						JSONArray listCountry = enrollmentCatalogData.getJSONArray("listCountry");
						countryList.clear();
						
						// Placeholder at index 0. Catalog countries start at index 1, so the
						// spinner opens on this entry.
						CountryModel tempcm = new CountryModel();
						tempcm.setName("Passport Country");
						countryList.add(tempcm);
						
						for (int i = 0; i < listCountry.length(); i++) {			
							JSONObject obj = listCountry.getJSONObject(i);
							CountryModel cm = new CountryModel();
							cm.setIataCode(obj.getString("iataCode"));
							cm.setId(obj.getString("id"));
							cm.setName(obj.getString("name"));
							cm.setPhoneCode(obj.getString("phoneCode"));
							countryList.add(cm);
						}
						
						JSONObject listInterest = enrollmentCatalogData.getJSONObject("listInterest");
						JSONArray interestValues = listInterest.getJSONArray("interestValues");
						
						interestList.clear();
						for (int i = 0; i < interestValues.length(); i++) {
							JSONObject obj = interestValues.getJSONObject(i);
							InterestModel im = new InterestModel();
							im.setId(obj.getString("id"));
							im.setName(obj.getString("name"));
							interestList.add(im);
						}
						// The same interestValues entries are parsed a second time into HobbyModel
						// items for the dialog. The two lists stay the same length and order.
						hobbyList.clear();
						for (int i = 0; i < interestValues.length(); i++) {
							JSONObject obj = interestValues.getJSONObject(i);
							HobbyModel hm = new HobbyModel();
							hm.setId(obj.getString("id"));
							hm.setTitle(obj.getString("name"));
							hobbyList.add(hm);
						}
						// Posted with runOnUiThread so adapters and views are touched on the main
						// thread, whichever thread delivers onLoaded.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
						
						JSONArray listNationality = enrollmentCatalogData.getJSONArray("listNationality");
						Logger.log("listNationality=>"+listNationality);
						nationalityList.clear();
						
						// Placeholder at index 0, which is what Next's position > 0 check
						// excludes.
						NationalityModel tempnm = new NationalityModel();
						tempnm.setName("Nationality");
						nationalityList.add(tempnm);
						
						for (int i = 0; i < listNationality.length(); i++) {			
							JSONObject obj = listNationality.getJSONObject(i);
							NationalityModel nm = new NationalityModel();
							nm.setName(obj.getString("name"));
							nm.setNationalityId(obj.getString("nationalityId"));
							nationalityList.add(nm);
						}
						
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								adapterCountry.notifyDataSetChanged();
								adapterNationality.notifyDataSetChanged();
								
								pbNationalityProgress.setVisibility(View.GONE);
								pbHobbyProgress.setVisibility(View.GONE);
								pbCountryProgress.setVisibility(View.GONE);
								
								sNationality.setVisibility(View.VISIBLE);
								sPassportCountry.setVisibility(View.VISIBLE);
							}
						});
						
					} catch (JSONException e) {
						e.printStackTrace();
						
						pbNationalityProgress.setVisibility(View.GONE);
						pbHobbyProgress.setVisibility(View.GONE);
						pbCountryProgress.setVisibility(View.GONE);
						
						sNationality.setVisibility(View.VISIBLE);
						sPassportCountry.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onFailed(String messge) {
					// The progress bar is stopped, the per-field loaders are hidden and the
					// spinners are revealed.
					stopProgressBar();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							pbNationalityProgress.setVisibility(View.GONE);
							pbHobbyProgress.setVisibility(View.GONE);
							pbCountryProgress.setVisibility(View.GONE);
							
							sNationality.setVisibility(View.VISIBLE);
							sPassportCountry.setVisibility(View.VISIBLE);
						}
					});
				}
			});
		} else {
          // The lists have no placeholders on this path. The revealed spinners are empty, so Next
          // will ask for a nationality.
          popUp("This device is not connect to the internet. Please check your internet connectivity");
          
          pbNationalityProgress.setVisibility(View.GONE);
			pbHobbyProgress.setVisibility(View.GONE);
			pbCountryProgress.setVisibility(View.GONE);
			
			sNationality.setVisibility(View.VISIBLE);
			sPassportCountry.setVisibility(View.VISIBLE);
        }
	}


	@SuppressLint("NewApi")
	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerDialog dialog=null;
		switch (id) {
		case 1:
			dialog = new DatePickerDialog(this, pickerListener,dobyear,dobmonth,dobday);
			// hide the calendar view and block keyboard input through the dialog's private picker
			try {
	            // The field is looked up by name on the dialog's runtime class. If it is absent or
	            // not accessible, the exception is printed and the dialog is returned without
	            // these changes.
	            Field datePickerDialogField = dialog.getClass().getDeclaredField("mDatePicker");
	            datePickerDialogField.setAccessible(true);
	            DatePicker datePicker = (DatePicker) datePickerDialogField.get(dialog);
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
	            	datePicker.setCalendarViewShown(false);
	            }
	            datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
         } catch (NoSuchFieldException e) {
             e.printStackTrace();
         } catch (IllegalAccessException e) {
             e.printStackTrace();
         } catch (IllegalArgumentException e) {
             e.printStackTrace();
         }
			break;
		case 2:
			dialog = new DatePickerDialog(this, pickerListener2,peyear,pemonth,peday);
			
			try {
	            // Same reflective adjustment as case 1, applied to the passport-expiry picker.
	            Field datePickerDialogField = dialog.getClass().getDeclaredField("mDatePicker");
	            datePickerDialogField.setAccessible(true);
	            DatePicker datePicker = (DatePicker) datePickerDialogField.get(dialog);
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
	            	datePicker.setCalendarViewShown(false);
	            }
	            datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
         } catch (NoSuchFieldException e) {
             e.printStackTrace();
         } catch (IllegalAccessException e) {
             e.printStackTrace();
         } catch (IllegalArgumentException e) {
             e.printStackTrace();
         }
			break;

		}
		return dialog;
	}
	
	/**
	 * Stores the chosen date so the fields hold the last selection, and writes it as dd-MM-yyyy
	 * for Next to parse. It then shows or hides the guardian section.
	 */
	private OnDateSetListener pickerListener = new OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {		  
		  dobyear = selectedYear;
		  dobmonth = selectedMonth;
		  dobday = selectedDay;
		  Calendar c = Calendar.getInstance();
		  // DatePicker months and Calendar months are both zero-based, so selectedMonth 2 is
		  // formatted as "03".
		  c.set(dobyear, dobmonth, dobday);
   
		  SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		  
		  etDateOfBirth.setText(sdf.format(c.getTime()));
		  
		  // members under 12 need a guardian
		  c.add(Calendar.YEAR, 12);
		  
		  Date currDate = new Date();
		  
		  // For example, someone born 11 years ago reaches 12 one year from now. That date is
		  // after the current time, so the guardian section is shown; at 12 or older it is hidden.
		  if (c.getTime().after(currDate)) {
				guardianLayout.setVisibility(View.VISIBLE);
		  } else {
				guardianLayout.setVisibility(View.GONE);
		  }
		  
		}
	};
	
	/**
	 * Only records and formats the passport expiry date. No range check is made here.
	 */
	private OnDateSetListener pickerListener2 = new OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
		  peyear = selectedYear;
		  pemonth = selectedMonth;
		  peday = selectedDay;
		  Calendar c = Calendar.getInstance();
		  c.set(peyear, pemonth, peday);
   
		  SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		  etPassportExpiry.setText(sdf.format(c.getTime()));
		}
	};
	
	/**
	 * Posts to the main thread so the popup can be raised from network callbacks as well as from
	 * click handlers. The OK button has no listener and only closes the dialog.
	 */
	private void popUp(final String message){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Register1Activity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(message)
						.setPositiveButton("OK",null);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});		
	}
	
	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				setProgressBarIndeterminateVisibility(true);
			}
		});		
	}
	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
				setProgressBarIndeterminateVisibility(false);
			}
		});		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		String screenName = getResources().getString(R.string.register);
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd",screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 1, the request started by Next, are read.
		if (requestCode == 1) {
			if (data != null) {
				backResult = data.getStringExtra("customerProfile");
                // spinner2 is replaced on every return. spinner3 and reEmail are replaced only
                // when present, so earlier values otherwise remain.
                spinner2 = data.getIntegerArrayListExtra("spinner2");

				if (data.hasExtra("spinner3")) {
					spinner3 = data.getIntegerArrayListExtra("spinner3");
				}

				if (data.hasExtra("reEmail")) {
					reEmail = data.getStringExtra("reEmail");
				}
				Logger.log("Act1 onActResult " + spinner2.size() + " " + reEmail == null ? reEmail : "reEmail blank " + backResult);
			}
		}
	}
}
