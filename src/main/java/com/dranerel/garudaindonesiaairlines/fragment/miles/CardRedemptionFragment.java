/*
 * Runs the screen where a member redeems miles for a card. It fills contact and address fields
 * from a cached profile JSON, and it loads the award price and the country, province and city
 * lists through manager singletons that answer through the listener callbacks below. A submit
 * click may first check whether a changed email is available, then runs validateField and a
 * calculate request. When the user confirms the resulting dialog, the address update runs first if
 * the address was edited, and the redemption request follows. A country choice loads provinces,
 * and a province choice loads cities. The firstLoad flags separate the restored selections from
 * user changes, and user changes set addressEdited. The submit flag is set on confirmation and
 * cleared by the redemption and address-update outcomes.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.GASpinnerAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.manager.AwardManager;
import com.dranerel.garudaindonesiaairlines.manager.CatalogManager;
import com.dranerel.garudaindonesiaairlines.manager.EnrollmentManager;
import com.dranerel.garudaindonesiaairlines.manager.ProfileManager;
import com.dranerel.garudaindonesiaairlines.manager.RedemptionManager;
import com.dranerel.garudaindonesiaairlines.model.Address;
import com.dranerel.garudaindonesiaairlines.model.BusinessAddress;
import com.dranerel.garudaindonesiaairlines.model.CityModel;
import com.dranerel.garudaindonesiaairlines.model.CountryModel;
import com.dranerel.garudaindonesiaairlines.model.CustomerProfile;
import com.dranerel.garudaindonesiaairlines.model.DateUtil;
import com.dranerel.garudaindonesiaairlines.model.NonAirAwardModel;
import com.dranerel.garudaindonesiaairlines.model.Phone;
import com.dranerel.garudaindonesiaairlines.model.PhoneCodeModel;
import com.dranerel.garudaindonesiaairlines.model.PrivateAddress;
import com.dranerel.garudaindonesiaairlines.model.ProvinceModel;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.ConnectionManager;
import id.co.asyst.mobile.android.utils.JsonUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardRedemptionFragment extends Fragment implements AwardManager.AwardManagerListener,
	CatalogManager.CatalogManagerListener, RedemptionManager.RedemptionListener, ProfileManager.ProfileListener{
	
	/**
	 * Stays empty when the cache entry does not exist or fails to parse; the email, addresses,
	 * phone and name are read from it.
	 */
	private JSONObject jsonProfile = new JSONObject();
	private Cache cache;
	private AwardManager awardManager;
	private CatalogManager catalogManager;
	
	private RedemptionManager redemptionManager;
	private ProfileManager profileManager;
	private EnrollmentManager enrollmentManager;
	
	private View layoutLoading;
	private ImageView ivPlane;
	private ProgressBar mileageProgressBar, countryCodeProgressBar, countryProgressBar,
						provinceProgressBar, cityProgressBar;
	private Spinner countryCodeSpinner, provinceSpinner, citySpinner, countrySpinner;
	private Button submitButton;
	private CheckBox agreementsCheckBox, updateDataCheckBox;
	private EditText address1EditText, address2EditText, emailEditText, companyEditText, 
							departmentEditText, postalCodeEditText, mobilePhoneEditText;
	private TextView currMileageTextView, shornameTextView, totalMileageTextView, cardValidityTextView, 
					 nameOncardTextView, prefAddressTextView;
	private NonAirAwardModel nonAirAward;
	private GASpinnerAdapter countryCodeAdapter, countryAdapter, provinceAdapter, cityAdapter;
	private CustomerProfile profile;
	/**
	 * Nested customerInfo object, source of the balance, the name on card and the card validity
	 * date.
	 */
	private JSONObject customerInfo = new JSONObject();
	/**
	 * Miles available, set in onCreateView and compared with price in validateField.
	 */
	private long accountBalance = 0;
	/**
	 * Award cost parsed in setAwardInfo; it stays 0 until an award with a view to show it has
	 * arrived.
	 */
	private long price = 0;
	/**
	 * Email as loaded; a submit with a different email text triggers the availability check first.
	 */
	private String oldEmail = "";
	
	/**
	 * Profile mobile phone; the country code spinner writes its code here, and calculate and
	 * redeem read it.
	 */
	private Phone phone = new Phone();
	/**
	 * Starts as an empty Address so the spinner callbacks can query it; onCreateView replaces it
	 * with the parsed business or private address.
	 */
	private Address address = new Address();
	/**
	 * Card validity date, shown on screen and reused in the calculate confirmation message.
	 */
	private DateUtil validTru;
	
	/**
	 * Parent passed to onCreateView; onRedemptionSuccess casts it to FrameLayout and uses its id
	 * as the replace target.
	 */
	private ViewGroup container;
	
	/**
	 * Each of these three flags stays true until its spinner's first selection with position above
	 * 0, which is the restored saved value; later selections count as user edits.
	 */
	private boolean firstLoadCountry = true;
	private boolean firstLoadProvince = true;
	private boolean firstLoadCity = true;
	/**
	 * Set by field edits or later spinner changes; it decides whether confirming updates the
	 * profile address before redeeming.
	 */
	private boolean addressEdited = false;
	/**
	 * True from confirmation in the calculate dialog until a success or failure callback, and it
	 * blocks further submit clicks meanwhile.
	 */
	private boolean submit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

	/**
	 * Needs to run before onCreateView, which uses every manager and the parsed JSON created here.
	 * The profile fetch feeds onProfileLoaded, and updateAddress and validateField's BUSINESS
	 * checks rely on that profile.
	 */
	@Override
	public void onAttach(Activity activity) {
		cache = new Cache(activity);
		awardManager = AwardManager.getInstance(activity, "MEMBERSHIP CARD REDEMPTION");
		catalogManager = CatalogManager.getInstance(activity);
		redemptionManager = RedemptionManager.getInstance(activity); 
		profileManager = ProfileManager.getInstance(activity);
		enrollmentManager = EnrollmentManager.getInstance(activity);
		
		awardManager.setAwardManagerListener(this);
		catalogManager.setCatalogManagerListener(this);
		redemptionManager.setRedemptionListener(this);
		profileManager.setProfileListener(this);
		
		profileManager.getProfile();
		
		// JSON or IO failures are only printed, leaving jsonProfile and customerInfo empty.
		try {
			if(cache.isCacheExists(Cache.PROFILE_CODE)){
				jsonProfile = new JSONObject(cache.getCache(Cache.PROFILE_CODE));
				customerInfo = jsonProfile.getJSONObject("customerInfo");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		// A newer screen may already have set its own listeners; only this fragment's are cleared.
		if (awardManager.getAwardManagerListener() == this) awardManager.setAwardManagerListener(null);
		if (catalogManager.getCatalogManagerListener() == this) catalogManager.setCatalogManagerListener(null);
		if (redemptionManager.getRedemptionListener() == this) redemptionManager.setRedemptionListener(null);
		if (profileManager.getProfileListener() == this) profileManager.setProfileListener(null);
		super.onDetach();
	}
	
	/**
	 * Binds the views and shows the cached balance, name, email, address, phone and validity. It
	 * starts the award and country loads, sets up the phone-code spinner and wires the submit
	 * flow.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.container = container;
		View view = inflater.inflate(R.layout.fragment_card_redemption, container, false);
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
		ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
		currMileageTextView = (TextView) view.findViewById(R.id.current_mileage_textview);
		shornameTextView = (TextView) view.findViewById(R.id.award_shortname_textview);
		totalMileageTextView = (TextView) view.findViewById(R.id.total_mileage_textview);
		nameOncardTextView = (TextView) view.findViewById(R.id.name_on_card_textview);
		cardValidityTextView = (TextView) view.findViewById(R.id.card_validity_textview);
		mobilePhoneEditText = (EditText) view.findViewById(R.id.mobilephone_number_textview);
		emailEditText = (EditText) view.findViewById(R.id.email_edittext);
		prefAddressTextView = (TextView) view.findViewById(R.id.preffered_address_textview);
		
		address1EditText = (EditText) view.findViewById(R.id.address1_edittext);
		address2EditText = (EditText) view.findViewById(R.id.address2_edittext);
		companyEditText = (EditText) view.findViewById(R.id.company_edittext);
		departmentEditText = (EditText) view.findViewById(R.id.department_edittext);
		postalCodeEditText = (EditText) view.findViewById(R.id.postal_code_edittext);
		
		countryCodeSpinner = (Spinner) view.findViewById(R.id.mobilephone_countrycode_spinner);
		countrySpinner = (Spinner) view.findViewById(R.id.country_spinner);
		provinceSpinner = (Spinner) view.findViewById(R.id.province_spinner);
		citySpinner = (Spinner) view.findViewById(R.id.city_spinner);
		
		agreementsCheckBox = (CheckBox) view.findViewById(R.id.aggreements_checkbox);
		updateDataCheckBox = (CheckBox) view.findViewById(R.id.update_data_checkbox);
		
		mileageProgressBar = (ProgressBar) view.findViewById(R.id.mileage_progressbar);
		countryProgressBar = (ProgressBar) view.findViewById(R.id.country_progressbar);
		provinceProgressBar = (ProgressBar) view.findViewById(R.id.province_progressbar);
		cityProgressBar = (ProgressBar) view.findViewById(R.id.city_progressbar);
		submitButton = (Button) view.findViewById(R.id.submit_button);
		
		accountBalance = JSONHelper.getInt(customerInfo, "accountBalance");
		currMileageTextView.setText(String.valueOf(accountBalance));
		nameOncardTextView.setText(JSONHelper.getString(customerInfo, "nameOnCard"));
		
		emailEditText.setText(JSONHelper.getString(jsonProfile, "email"));
		// All six fields share one watcher, so changing the phone, company or department text also
		// marks the address as edited.
		address1EditText.addTextChangedListener(textWatcher);
		address2EditText.addTextChangedListener(textWatcher);
		companyEditText.addTextChangedListener(textWatcher);
		departmentEditText.addTextChangedListener(textWatcher);
		postalCodeEditText.addTextChangedListener(textWatcher);
		mobilePhoneEditText.addTextChangedListener(textWatcher);
		
		Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);;
		ivPlane.setAnimation(rotate);
		
		// The total and the list spinners show progress bars until onAwardLoaded and the catalog
		// callbacks fill them.
		totalMileageTextView.setVisibility(View.GONE);
		mileageProgressBar.setVisibility(View.VISIBLE);
		countryProgressBar.setVisibility(View.VISIBLE);
		provinceProgressBar.setVisibility(View.VISIBLE);
		cityProgressBar.setVisibility(View.VISIBLE);
		
		oldEmail = JSONHelper.getString(jsonProfile, "email");
		
		try {
			// Only the exact value BUSINESS selects the business address and enables company and
			// department; any other value uses the private address with those fields disabled.
			String preferredAddress = JSONHelper.getString(jsonProfile, "preferredAddress");
			prefAddressTextView.setText(preferredAddress);
			if("BUSINESS".equals(preferredAddress)){
				JSONObject businessAddress = jsonProfile.getJSONObject("businessAddress");
				address = (BusinessAddress)JsonUtils.jsonToClassMapping(businessAddress, BusinessAddress.class);
				companyEditText.setEnabled(true);
				departmentEditText.setEnabled(true);
				companyEditText.setText(((BusinessAddress)address).getCompany());
				departmentEditText.setText(((BusinessAddress)address).getDepartment());
			}else{
				companyEditText.setEnabled(false);
				departmentEditText.setEnabled(false);
				JSONObject privateAddress = jsonProfile.getJSONObject("privateAddress");
				address = (PrivateAddress)JsonUtils.jsonToClassMapping(privateAddress, PrivateAddress.class);
			}
			
			// These setText calls run after the watchers are attached, but they replace empty
			// text, so the watcher sees count 0 and does not set addressEdited.
			address1EditText.setText(address.getStreet1());
			address2EditText.setText(address.getStreet2());
			postalCodeEditText.setText(address.getPostalCode());
			
			JSONObject mobilePhoneJson = jsonProfile.optJSONObject("mobilePhone");
			
			if(mobilePhoneJson != null){
				phone = (Phone)JsonUtils.jsonToClassMapping(mobilePhoneJson, Phone.class);
				mobilePhoneEditText.setText(phone.getPhoneNumber());
			}
			// The parts are joined with slashes in day/month/year order, exactly as the getters
			// return them, with no padding added here.
			validTru = (DateUtil)JsonUtils.jsonToClassMapping(customerInfo.getJSONObject("validThru"), DateUtil.class);
			cardValidityTextView.setText(new StringBuilder()
				.append(validTru.getDay()).append("/")
				.append(validTru.getMonth()).append("/")
				.append(validTru.getYear()).toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// The awards arrive in onAwardLoaded and the countries in onCountryLoaded; the phone code
		// list below is returned directly.
		awardManager.loadJSONString();
		catalogManager.getListCountry();
		
		List<PhoneCodeModel> listPhoneCountry = catalogManager.getPhoneCountryCode();
		countryCodeAdapter = new GASpinnerAdapter(getActivity(), 
			R.layout.simple_spinner_item, listPhoneCountry, "Phone Country Code");
		countryCodeSpinner.setAdapter(countryCodeAdapter);
		// Starts at 1 because position 0 is treated as "nothing chosen" elsewhere. A stored code
		// "NN" matches a listed "+NN" through the first test, and a stored "+NN" matches through
		// the second.
		for(int i = 1; i < listPhoneCountry.size(); i++){
			PhoneCodeModel phoneMdl = listPhoneCountry.get(i);
			if(phoneMdl.getCode().equals("+"+phone.getCountryCode())){
				countryCodeSpinner.setSelection(i);
				break;
			}else if(phoneMdl.getCode().equals(phone.getCountryCode())){
				countryCodeSpinner.setSelection(i);
				break;
			}
		}
		
		countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 leaves the phone's previous code; a chosen code is stored as listed,
				// possibly with a leading plus.
				if(position > 0){
					PhoneCodeModel phoneMdl = (PhoneCodeModel) countryCodeAdapter.getItem(position);
					phone.setCountryCode(phoneMdl.getCode()); 
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Before confirmation submit is still false, so each click restarts validation and
				// the calculate request.
				if(!submit){
					layoutLoading.setVisibility(View.VISIBLE);
					// A changed email must pass the availability check before calculate runs; a
					// taken email hides the loader and shows a warning.
					if(!oldEmail.equals(emailEditText.getText().toString())){
						enrollmentManager.isEmailAlreadyExist(emailEditText.getText().toString(), new EnrollmentManager.EnrollmentListener() {
							
							@Override
							public void onEmailAvailable() {
								calculate();
							}
							
							@Override
							public void onEmailAlreadyExist() {
								layoutLoading.setVisibility(View.GONE);
								new ArchDialogFragment(getActivity(), 
									getString(R.string.warning_email_exsist)).show(getFragmentManager(), "ArchDialog");
							}
						});
					}else{
						calculate();
					}
				}
			}
		});
		
		// Covers an award that arrived before the view existed: onAwardLoaded stored it, but
		// setAwardInfo skipped display while totalMileageTextView was null.
		setAwardInfo(nonAirAward);
		return view;
	}
	
	/**
	 * Shows the first validation error and hides the loader, or sends the calculate request, whose
	 * success arrives in onCalculateSuccess.
	 */
	private void calculate(){
		String message = validateField();
		if(!"".equals(message)){
			new ArchDialogFragment(getActivity(), message).show(getFragmentManager(), "ArchDialog");
			layoutLoading.setVisibility(View.GONE);
		}else{
			// Country and city are sent as the selected items' toString values, and the two
			// address lines are joined with no separator between them.
			redemptionManager.calculate(nonAirAward.getAwardCode(), 
				countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).toString(), 
				cityAdapter.getItem(citySpinner.getSelectedItemPosition()).toString(),
				phone.getCountryCode(),
				phone.getPhoneNumber(),
				emailEditText.getText().toString(),
				updateDataCheckBox.isChecked(),
				new StringBuilder()
				.append(address1EditText.getText().toString())
				.append(address2EditText.getText().toString()).toString()
			);
		}
		
	}
	
	/**
	 * Sends the same data as calculate, except that the phone number comes from the edit field
	 * rather than the Phone object.
	 */
	private void redeem(){
		layoutLoading.setVisibility(View.VISIBLE);
		redemptionManager.redemption(nonAirAward.getAwardCode(), 
			countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).toString(), 
			cityAdapter.getItem(citySpinner.getSelectedItemPosition()).toString(),
			phone.getCountryCode(),
			mobilePhoneEditText.getText().toString(),
			emailEditText.getText().toString(),
			updateDataCheckBox.isChecked(),
			new StringBuilder()
			.append(address1EditText.getText().toString())
			.append(address2EditText.getText().toString()).toString()
		);
	}
	
	/**
	 * Writes the form into whichever address object of the loaded profile is preferred, then saves
	 * the profile. onAddressUpdated continues with redeem, and onAddressFailedUpdated ends the
	 * attempt.
	 */
	private void updateAddress(){
		layoutLoading.setVisibility(View.VISIBLE);
		Address address = profile.getPrivateAddress();
		if("BUSINESS".equals(profile.getPreferredAddress())){
			address = profile.getBusinessAddress();
		}
		address.setPostalCode(postalCodeEditText.getText().toString());
		address.setStreet1(address1EditText.getText().toString());
		address.setStreet2(address2EditText.getText().toString());
		address.setCountry(countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).toString());
		address.setProvinceName(provinceAdapter.getItem(provinceSpinner.getSelectedItemPosition()).toString());
		address.setCity(cityAdapter.getItem(citySpinner.getSelectedItemPosition()).toString());
		profileManager.updateAddress(profile);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.card_redemption_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Only the first award is used; an empty list leaves the progress bar showing and nonAirAward
	 * null.
	 */
	@Override
	public void onAwardLoaded(List<NonAirAwardModel> awards) {
		if(!awards.isEmpty()){
			mileageProgressBar.setVisibility(View.GONE);
			totalMileageTextView.setVisibility(View.VISIBLE);
			nonAirAward = awards.get(0);
			setAwardInfo(nonAirAward);
		}
	}
	
	/**
	 * Long.parseLong requires the award price string to be a plain integer, for example "25000"
	 * gives 25000.
	 */
	private void setAwardInfo(NonAirAwardModel nonAirAward){
		if(totalMileageTextView != null){
			if(nonAirAward != null){
				price = Long.parseLong(nonAirAward.getPrice());
				totalMileageTextView.setText(String.valueOf(price));
				shornameTextView.setText(nonAirAward.getShortName());
			}
		}
	}
	
	/**
	 * Builds a new adapter on every call, restores the saved country, then listens for country
	 * changes that drive the province load.
	 */
	@Override
	public void onCountryLoaded(List<CountryModel> countries) {
		countryProgressBar.setVisibility(View.INVISIBLE);
		countrySpinner.setVisibility(View.VISIBLE);
		
		if(this.getActivity() != null){
			countryAdapter = new GASpinnerAdapter(this.getActivity(), 
				R.layout.simple_spinner_item, countries, "Country");
		
			if(countrySpinner != null){
				countrySpinner.setAdapter(countryAdapter);
				
				if(address.getCountry() != null){
					countrySpinner.setSelection(countryAdapter
						.getPositionByString(address.getCountry()));
				}
				
				countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
						provinceProgressBar.setVisibility(View.VISIBLE);
						provinceSpinner.setVisibility(View.INVISIBLE);
						if(position > 0){
							// Position 0 is ignored, and the province progress bar stays visible
							// until a province list arrives.
							catalogManager.getProvincesByCountry(((CountryModel) countryAdapter.getItem(position)).getId());
							// After the first city selection, a new country also requests cities
							// for an empty province id, and that result refreshes cityAdapter.
							if(!firstLoadCity){
								catalogManager.getCitiesByProvince("");
							}
							
							if(firstLoadCountry){
								firstLoadCountry = false;
							}else{
								addressEdited = true;
							}
						}
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}
		}
	}
	
	/**
	 * The adapter and its listener are created only once; later loads refresh the list in place,
	 * and the saved province is preselected only on that first creation.
	 */
	@Override
	public void onProvinceLoaded(List<ProvinceModel> provinces) {
		provinceProgressBar.setVisibility(View.INVISIBLE);
		cityProgressBar.setVisibility(View.INVISIBLE);
		provinceSpinner.setVisibility(View.VISIBLE);
		
		if(this.getActivity() != null){
			if(provinceAdapter == null){
				provinceAdapter =  new GASpinnerAdapter(this.getActivity(), 
					R.layout.simple_spinner_item, provinces, "Province");
		
				provinceSpinner.setAdapter(provinceAdapter);
				Logger.log("onProvinceLoaded");
				if(address.getProvinceName() != null){
					provinceSpinner.setSelection(provinceAdapter
						.getPositionByString(address.getProvinceName()));
				}
				
				provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						cityProgressBar.setVisibility(View.VISIBLE);
						citySpinner.setVisibility(View.INVISIBLE);
						if(position > 0){
							if(firstLoadProvince){
								firstLoadProvince = false;
							}else{
								addressEdited = true;
							}
							
							// An entry whose text is OTHER triggers no city request.
							if(!"OTHER".equals(provinceAdapter.getItem(position).toString())){
								catalogManager.getCitiesByProvince(((ProvinceModel) provinceAdapter.getItem(position)).getId());
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}else{
				provinceAdapter.refresh(provinces);
			}
		}
	}
	
	/**
	 * Like provinces, the city adapter is built once and then refreshed with each new list.
	 */
	@Override
	public void onCitiesLoaded(List<CityModel> cities) {
		cityProgressBar.setVisibility(View.INVISIBLE);
		citySpinner.setVisibility(View.VISIBLE);
		if(this.getActivity() != null){
			if(cityAdapter == null){
				cityAdapter = new GASpinnerAdapter(this.getActivity(), 
					R.layout.simple_spinner_item, cities, "City");
		
				if(citySpinner != null){
					citySpinner.setAdapter(cityAdapter);
					// The listener is attached only here, so city changes affect firstLoadCity and
					// addressEdited only when a saved city name existed at first load.
					if(address.getCityName() != null && firstLoadCity){
						citySpinner.setSelection(cityAdapter.getPositionByString(address.getCityName()));
						
						citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
							@Override
							public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
								if(position > 0){
									if(firstLoadCity){
										firstLoadCity = false;
									}else{
										addressEdited = true;
									}
								}
							}
		
							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								
							}
						});
					}
				}
			}else{
				cityAdapter.refresh(cities);
			}
		}
	}
	
	/**
	 * Clears the whole back stack, then shows the success fragment in this fragment's container
	 * with a message built from the profile name and the result's price, issue date and mileage.
	 */
	@Override
	public void onRedemptionSuccess(String awardCode, RedemptionManager.CertificateResult redemptionResult) {
		Logger.log(redemptionResult);
		
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the stack.
		this.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		try {
			String customerName = new StringBuilder()
				.append(jsonProfile.has("firstName") ? jsonProfile.getString("firstName") : "")
				.append(" ").append(jsonProfile.has("lastName") ? jsonProfile.getString("lastName") : "").toString();
			RedemptionSuccessFragment fragmentSuccess = RedemptionSuccessFragment.newInstance();
			fragmentSuccess.setCertId(redemptionResult.getCertificateId());
			fragmentSuccess.setMessage(
				getString(R.string.redemption_success_card, customerName, redemptionResult.getPrice(),
				redemptionResult.getIssuedDate().toString(),
				redemptionResult.getCurrentMileage()));
			transaction.replace(((FrameLayout)container).getId(), fragmentSuccess);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.addToBackStack(null);
			
			transaction.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		submit = false;
	}

	/**
	 * Entries named "exception" are replaced by a generic localized text, and the others add their
	 * own description. One normal and one exception entry give the header, then the description
	 * line, then the generic line.
	 */
	@Override
	public void onRedemptionFailed(String awardCode, RedemptionManager.MessageResult[] message) {
		this.submit = false;
		layoutLoading.setVisibility(View.GONE);
		StringBuilder errStr = new StringBuilder();
		errStr.append("Redemption Failed\n");
		for(RedemptionManager.MessageResult msg : message){
			if(!"exception".equals(msg.getResultName())){
				errStr.append("\n" + msg.getDescription());
			}else if("exception".equals(msg.getResultName())){
				errStr.append("\n" + getString(R.string.redemption_failed_by_exception));
			}
		}
		new ArchDialogFragment(getActivity(), errStr.toString()).show(getFragmentManager(), "ArchDialog");
	}
	
	/**
	 * Checks run in order and only the first failure is reported; connectivity is tested only when
	 * every other check passes. It returns "" when all pass, otherwise the message prefixed with
	 * "Redemption Failed\n".
	 */
	public String validateField(){
		StringBuilder errMsg = new StringBuilder();
		if(nonAirAward == null){
			errMsg.append("Award Code Not Found\n");
		}else if(price > accountBalance){
			errMsg.append(getString(R.string.warning_not_enough_mileage));
		}else if(emailEditText.length() == 0){
			errMsg.append(getString(R.string.warning_email_empty));
		}else if(mobilePhoneEditText.length() == 0){
			errMsg.append(getString(R.string.warning_mobilephone_empty));
		}else if(countryCodeAdapter == null || countryCodeSpinner.getSelectedItemPosition() == 0){
			errMsg.append(getString(R.string.warning_country_phone_code_empty));
		}else if(nonAirAward == null){
			errMsg.append("Award Code Not Found\n");
		}else if(!agreementsCheckBox.isChecked()){
			errMsg.append(getString(R.string.warning_check_aggreement));
		}else if(cityAdapter == null || cityAdapter.getItem(citySpinner.getSelectedItemPosition()) == null){
			errMsg.append("Please Choose City\n");
		}else if(profile == null){
			profileManager.getProfile();
			errMsg.append("Profile Not Loaded\n");
		}else if("BUSINESS".equals(profile.getPreferredAddress())
				&& companyEditText.length() == 0){
			errMsg.append(getString(R.string.warning_company_name_empty));
		}else if("BUSINESS".equals(profile.getPreferredAddress())
				&& departmentEditText.length() == 0){
			errMsg.append(getString(R.string.warning_department_empty));
		}else{
			if(!ConnectionManager.isOnline(getActivity())){
				errMsg.append(getString(R.string.warning_no_connection));
			}
		}
		return "".equals(errMsg.toString()) ? 
			errMsg.toString() : "Redemption Failed\n" + errMsg.toString();
	}

	/**
	 * Asks the user to confirm the redemption, using the shorter message when the last issued date
	 * text is empty. Cancel leaves submit false so the user can try again. OK sets submit before
	 * either request starts.
	 */
	@Override
	public void onCalculateSuccess(String awardCode, RedemptionManager.CertificateResult redemptionResult) {
		layoutLoading.setVisibility(View.GONE);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle("Information");
		
		String lastIssuedDate = redemptionResult.getLastIssuedDate().toString();
		String message = this.getString(R.string.warning_calculate, redemptionResult.getLastIssuedDate().toString(),
			validTru.toString());
		if("".equals(lastIssuedDate)){
			message = this.getString(R.string.warning_calculate2, validTru.toString());
		}
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setNegativeButton("Cancel", null);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				submit = true;
				if(addressEdited){
					updateAddress();
				}else{
					redeem();
				}
			}
		});
		alertDialogBuilder.create().show();
	}

	@Override
	public void onProfileLoaded(CustomerProfile customerProfile) {
		this.profile = customerProfile;
	}

	@Override
	public void onProfileFailed() {
		
	}

	/**
	 * The address save succeeded, so the redemption now runs with the same form values.
	 */
	@Override
	public void onAddressUpdated(ProfileManager.UpdateResult result) {
		redeem();
	}

	/**
	 * Clears submit and the loader so the user can submit again; no message is shown here.
	 */
	@Override
	public void onAddressFailedUpdated(ProfileManager.UpdateResult result) {
		submit = false;
		layoutLoading.setVisibility(View.GONE);
	}
	
	// Marks the address as edited once existing text in a watched field gets changed
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		// The count argument is the number of characters about to be replaced, so typing into a
		// field without removing text leaves it 0 and does not set the flag.
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if(count > 0){
				addressEdited = true;
				Logger.log("onTextChanged");
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	public void removeProgressBar() {
		
	}
}
