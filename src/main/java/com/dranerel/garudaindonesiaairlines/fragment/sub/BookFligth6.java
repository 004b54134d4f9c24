/*
 * Runs the contact-information step of a flight booking: it loads the booking JSON from the
 * session, or from a default asset when none is saved, and fills the form from its "contact"
 * object. It builds one list of dial codes for both code spinners and preselects the code of the
 * country found from the last known location, falling back to a saved or default code. Next
 * validates the form, writes the contact back into the same JSON, saves it under "booking" and
 * replaces the container with the following step. Prev saves without validation and pops the back
 * stack. Both buttons share the json field and the pcms array, so they rely on onCreateView having
 * loaded the JSON and built the array first.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.model.PhoneCodeModel;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.validator.EmailValidator;

import id.co.asyst.mobile.android.log.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import me.architania.archlib.tools.Assets;
import me.architania.archlib.tools.Iso2Phone;
import me.architania.archlib.tools.Loc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFligth6 extends BaseFragment {
	/**
	 * Dial-code entries backing both spinners, with the placeholder at index 0. A spinner position
	 * is used directly as an index here because the adapter is built from this array.
	 */
	private PhoneCodeModel[] pcms = null;
	private Spinner sPhone, sMobile;
	private ArrayAdapter<PhoneCodeModel> adapter;
	private Session session;
	private ViewGroup containerFrame;
	/**
	 * Whole booking document; both buttons edit its "flight_booking.contact" object in place and
	 * store the serialized result in the session.
	 */
	private JSONObject json;
	private Context context;
	
	/**
	 * The frame's id is later the target of the fragment replace, and the context is used for the
	 * location lookup.
	 */
	public BookFligth6(ViewGroup containerFrame, Context context){
		this.containerFrame = containerFrame;
		this.context = context;
	}

	/**
	 * Leaves both fields null; onCreateView then takes them from the hosting activity and the
	 * container passed in.
	 */
	public BookFligth6(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		
		setTabIndex(1);
		if(context == null){
			context = getActivity();
		}
		if(containerFrame == null){
			containerFrame = container;
		}
		
		((ContentActivity)getActivity()).getSupportActionBar().setTitle("Contact Information");
		
		// Starts empty and may be replaced three times in order: by the saved phone code, by the
		// code of the located country, and finally by "+62" if still empty.
		String code = "";
		View view = inflater.inflate(R.layout.fragment_flight_6_contact_information, container, false);
		sPhone = (Spinner)view.findViewById(R.id.spinPhoneCode);
		sMobile = (Spinner)view.findViewById(R.id.spinMobileCode);
		
		final Spinner spinTitle = (Spinner)view.findViewById(R.id.spin_title);
		String[] trips = getActivity().getResources().getStringArray(R.array.contact_title_booking);
		ArrayAdapter<String> adapterT = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, trips);
		adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinTitle.setAdapter(adapterT);
		
		final EditText etFirstName = (EditText)view.findViewById(R.id.etFirstName);
		final EditText etLastName = (EditText)view.findViewById(R.id.etLastName);
		final EditText etPhoneCode = (EditText)view.findViewById(R.id.etPhoneCode);
		final EditText etPhoneNumber = (EditText)view.findViewById(R.id.etPhoneNumber);
		final EditText etMobileCode = (EditText)view.findViewById(R.id.etMobileCode);
		final EditText etMobileNumber = (EditText)view.findViewById(R.id.etMobileNumber);
		final EditText etEmail = (EditText)view.findViewById(R.id.etEmail);
		
		
		Button btnNext = (Button)view.findViewById(R.id.buttonNext);
		Button btnPrev = (Button)view.findViewById(R.id.buttonPrev);
		session = new Session(getActivity());
		// "-1" is the default returned when no booking is stored, which switches to the bundled
		// default document.
		String sess = session.getSessionString("booking", "-1");
		if(sess.equals("-1")){
			sess = Assets.readFromAssets(getActivity(), "json/default_garuda.json");
		}
		try {
			// If parsing fails, json stays unset and the prefill block below throws, which its
			// catch of Exception absorbs.
			json = new JSONObject(sess);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			JSONObject flight_booking = json.getJSONObject("flight_booking");
			JSONObject contact = flight_booking.getJSONObject("contact");
			// The title is stored as a spinner position, so it is restored directly as a
			// selection.
			spinTitle.setSelection(contact.getInt("title"));
			etFirstName.setText(contact.getString("first_name"));
			etLastName.setText(contact.getString("last_name"));
			
			// This saved code is only a starting value; a country found from location overrides
			// it.
			code = contact.getString("phone_country_code");
			etPhoneNumber.setText(contact.getString("phone_number"));
			contact.getString("mobile_country_code");
			etMobileNumber.setText(contact.getString("mobile_number"));
			etEmail.setText(contact.getString("email"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean passingValidate = true;
				try {
					
					int title = spinTitle.getSelectedItemPosition();
					String firstName = etFirstName.getText().toString().trim();
					String lastName = etLastName.getText().toString().trim();
					String phoneCode = etPhoneCode.getText().toString().trim();
					String phoneNumber = etPhoneNumber.getText().toString().trim();
					String mobileCode = etMobileCode.getText().toString().trim();
					String mobileNumber = etMobileNumber.getText().toString().trim();
					String email = etEmail.getText().toString().trim();
					// Checks run in a fixed order, and the first failure shows a dialog and
					// returns before anything is saved. Position 0 of the title list counts as no
					// choice.
					if(title<=0){
						Logger.log("come to here");
						new ArchDialogFragment(getActivity(), "Please pick title first").show(getFragmentManager(), "ArchDialog");
						return;
					}

					if(firstName.length()<=0){
						new ArchDialogFragment(getActivity(), "Firstname can't be empty. Please fill it up").show(getFragmentManager(), "ArchDialog");
						return;
					}
					if(lastName.length()<=0){
						new ArchDialogFragment(getActivity(), "Lastname can't be empty. Please fill it up").show(getFragmentManager(), "ArchDialog");
						return;
					}
					// Limit on the combined length: 20 and 13 characters (33) pass, while 20 and
					// 14 (34) are rejected.
					if(firstName.length()+lastName.length()>33){
						new ArchDialogFragment(getActivity(), "Fullname can't be more than 33 character").show(getFragmentManager(), "ArchDialog");
						return;
					}
					if(sPhone.getSelectedItemPosition()== 0){
						new ArchDialogFragment(getActivity(), "Phone code can't be empty. Please fill it up").show(getFragmentManager(), "ArchDialog");
						return;
					}
					if(phoneNumber.length()<=0){
						new ArchDialogFragment(getActivity(), "Phone number can't be empty. Please fill it up").show(getFragmentManager(), "ArchDialog");
						return;
					}
					if(sMobile.getSelectedItemPosition()<=0){
						new ArchDialogFragment(getActivity(), "Mobile code can't be empty. Please fill it up").show(getFragmentManager(), "ArchDialog");
						return;
					}
					if(mobileNumber.length()<=0){
						new ArchDialogFragment(getActivity(), "Mobile number can't be empty. Please fill it up").show(getFragmentManager(), "ArchDialog");
						return;
					}
					if(email.length()<=0){
						new ArchDialogFragment(getActivity(), "Email can't be empty. Please fill it up").show(getFragmentManager(), "ArchDialog");
						return;
					}
					if(!EmailValidator.isValid(email)){
						new ArchDialogFragment(getActivity(), "Email address format is not valid").show(getFragmentManager(), "ArchDialog");
						return;
					}
					
					JSONObject flight_booking = json.getJSONObject("flight_booking");
					JSONObject contact = flight_booking.getJSONObject("contact");
					contact.put("title", title);
					contact.put("first_name", firstName);
					contact.put("last_name", lastName);
					// The position indexes pcms, so the stored value is the dial code string, not
					// the position.
					contact.put("phone_country_code", (sPhone.getSelectedItemPosition()==0 ? "" : pcms[sPhone.getSelectedItemPosition()].getCode()));
					contact.put("phone_number", phoneNumber);
					contact.put("mobile_country_code", pcms[sMobile.getSelectedItemPosition()].getCode());
					contact.put("mobile_number", mobileNumber);
					contact.put("email", email);
					flight_booking.put("contact", contact);
					json.put("flight_booking", flight_booking);
					// Stored under the same key that onCreateView reads, so returning to this step
					// prefills the saved values.
					session.createSessionString("booking", json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try{
					((ContentActivity)getActivity()).hideSoftKeyboard();
				}catch(Exception e){

				}
				try {
					JSONObject flight_booking = json.getJSONObject("flight_booking");
					// Traveller counts come from the same document and are handed to the next step
					// with a first argument of 0.
					int adultCount = flight_booking.getInt("adult");
					int childCount = flight_booking.getInt("child");
					if(passingValidate){
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
						// The frame is cast to FrameLayout only to get its id as the container to
						// replace.
						transaction.replace(((FrameLayout)containerFrame).getId(), new BookFligth7(context, containerFrame, 0, adultCount, childCount));
						// This back stack entry is what lets a later step pop back to this
						// fragment.
						transaction.addToBackStack("bookStep6");
						transaction.commit();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
		
		btnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Prev saves whatever is entered, without validation, so the values are restored
				// when the user comes back. The codes are taken from the spinners, and the
				// placeholder is saved as an empty string.
				try {
					int title = spinTitle.getSelectedItemPosition();
					String firstName = etFirstName.getText().toString().trim();
					String lastName = etLastName.getText().toString().trim();
					String phoneCode = (sPhone.getSelectedItemPosition()<=0 ? "" : pcms[sPhone.getSelectedItemPosition()].getCode());
					String phoneNumber = etPhoneNumber.getText().toString().trim();
					String mobileCode = (sMobile.getSelectedItemPosition()<=0 ? "" : pcms[sMobile.getSelectedItemPosition()].getCode());
					String mobileNumber = etMobileNumber.getText().toString().trim();
					String email = etEmail.getText().toString().trim();
					JSONObject flight_booking = json.getJSONObject("flight_booking");
					JSONObject contact = flight_booking.getJSONObject("contact");
					contact.put("title", title);
					contact.put("first_name", firstName);
					contact.put("last_name", lastName);
					contact.put("phone_country_code", phoneCode);
					contact.put("phone_number", phoneNumber);
					contact.put("mobile_country_code", mobileCode);
					contact.put("mobile_number", mobileNumber);
					contact.put("email", email);
					flight_booking.put("contact", contact);
					json.put("flight_booking", flight_booking);
					session.createSessionString("booking", json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// After detaching, getActivity is null, and the pop is skipped.
				if(getActivity() != null){
					getFragmentManager().popBackStack();
				}
				
			}
		});
		
		// Preselect the dial code of the country of the last known location
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The GPS fix is tried first; the network provider is asked only when GPS has no last
		// location.
		Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Address address = null;
		if(loc!=null){
			address = Loc.getAddress(context, loc.getLatitude(), loc.getLongitude());
		}else{
			loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(loc!=null){
				address = Loc.getAddress(context, loc.getLatitude(), loc.getLongitude());
			}
		}
		if(address != null){
			// The dial code from the country's ISO code is later matched by string equality
			// against the asset's "dial_code" values.
			code = Iso2Phone.getPhone(address.getCountryCode());
		}
		
		if(code.length()==0) {
			code = "+62";
		}
	
		// Builds pcms, sets both adapters and selects the entry matching code.
		getCountryCode(code);
		
		return view;
	}
	
	/**
	 * Reads the country list from assets, puts the placeholder at index 0 and shifts each entry up
	 * by one, so asset item i sits at position i+1. If no dial code equals code, sel stays 0 and
	 * both spinners show the placeholder. Any failure is swallowed, leaving the spinners as they
	 * were.
	 */
	private void getCountryCode(String code){
		try {
			String content = Assets.readFromAssets(getActivity(), "json/countryCode.json");
			JSONArray array = new JSONArray(content);
			int sel = 0;
			// Index 0 holds the "Country Code" placeholder entry
			pcms = new PhoneCodeModel[array.length()+1];
			PhoneCodeModel pc = new PhoneCodeModel();
			pc.setCode("Country Code");
			pc.setName("");
			pcms[0] = pc;
			// i walks the JSON array while j walks pcms, always one ahead because of the
			// placeholder.
			for (int i = 0, j=1; i < array.length(); i++,j++) {
				JSONObject obj = array.getJSONObject(i);
				PhoneCodeModel pcm = new PhoneCodeModel();
				pcm.setCode(obj.getString("dial_code"));
				pcm.setName(obj.getString("name"));
				pcms[j] = pcm;
				// When several countries share a dial code, the last match wins because sel is
				// overwritten each time.
				if(obj.getString("dial_code").equals(code)){
					sel = j;
				}
			}
			// One adapter over one array serves both spinners, so their positions index the same
			// entries.
			adapter = new ArrayAdapter<PhoneCodeModel>(getActivity(), R.layout.simple_spinner_item, pcms);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			sPhone.setAdapter(adapter);
			sMobile.setAdapter(adapter);
			sPhone.setSelection(sel);
			sMobile.setSelection(sel);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds the same kind of list from the Iso2Phone map instead of the asset. Each entry's name
	 * is the map key and its code is the map value, and the placeholder again takes index 0.
	 */
	private void getPhoneCode(String code, String codePhone){
		Map<String, String> map = Iso2Phone.getAll();
		// Copying into a TreeMap orders the entries by key, which fixes the order of the spinner
		// list.
		map = new TreeMap<String, String>(map);
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		int sel = 0;
		int j = 1;
		pcms = new PhoneCodeModel[map.size()+1];
		PhoneCodeModel pc = new PhoneCodeModel();
		pc.setCode("Country Code");
		pc.setName("-");
		pcms[0] = pc;
	    while (it.hasNext()) {
	    	Map.Entry pairs = (Map.Entry)it.next();
	    	PhoneCodeModel pcm = new PhoneCodeModel();
	    	pcm.setCode(pairs.getValue().toString());
	    	pcm.setName(pairs.getKey().toString());
	    	pcms[j] = pcm;
	    	// Matches on the value (the dial code); as above, the last equal entry decides the
	    	// selection.
	    	if(pairs.getValue().toString().equals(code)){
				sel = j;
			}
	        j++;
	    }
	    
	    adapter = new ArrayAdapter<PhoneCodeModel>(getActivity(), R.layout.simple_spinner_item, pcms);
	    adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	    sPhone.setAdapter(adapter);
	    sMobile.setAdapter(adapter);
	    sPhone.setSelection(sel);
	    sMobile.setSelection(sel);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the session flag "isFirst" each time this step becomes visible.
		session.createSessionBoolean("isFirst", false);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        String screenName = getActivity().getResources().getString(R.string.bookflight6);
        
        EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity)getActivity());
        // "&cd" is the screen-name field of the analytics tracker, so the app-view hit sent next
        // is recorded under this step's screen name.
        easyTracker.set("&cd", screenName);
        easyTracker.send(MapBuilder.createAppView().build());
      }
}
