/*
 * Lets the user search their travel history either by a route (origin and destination airports) or
 * by a departure and return date range, then opens a TravelHistory fragment with the chosen
 * criteria as arguments. onCreateView sets up two switches that exclude each other: one enables
 * the airport spinners, the other the date fields. It fills both spinners from one shared adapter,
 * built from cached airport JSON or, failing that, from the network request in getAirport. The
 * date fields open picker dialogs built by dateDialog and dateDialog2, which write dd-MM-yyyy text
 * back into the fields, and the search handler parses that same format. onStart reports a screen
 * view to analytics.
 */
package com.dranerel.garudaindonesiaairlines.fragment.myflight;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.model.Airport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSearchTravelHistory extends Fragment{

	/**
	 * Both spinners are given the same adapter, so each lists every loaded airport as "City -
	 * CODE" text.
	 */
	private Spinner sOrigin,sDest;
	/**
	 * Mode flags: every switch click sets these two to opposite values, so exactly one search mode
	 * is active; the initial true/false pair starts in route mode.
	 */
	private boolean isRoundTrip = true;
	private boolean isByDate = false;
	private Cache cache;
	/**
	 * Rebuilt each time an airport list arrives, from cache or network, and then set on both
	 * spinners.
	 */
	private ArrayAdapter<String> adapter;
	private EditText etDepart,etReturn;
	/**
	 * Kept from onCreateView because the date dialogs inflate their layout with it, so they can
	 * only run after the view has been created.
	 */
	private LayoutInflater inflater;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
		this.inflater = inflater;
		cache = new Cache(getActivity());
		
		View v = inflater.inflate(R.layout.fragment_search_travel_history, container, false);
		
		sOrigin   = (Spinner)v.findViewById(R.id.spin_origin);
		sDest     = (Spinner)v.findViewById(R.id.spin_dest);

		final ImageView ivTrip       = (ImageView)v.findViewById(R.id.switcherTrip);
		final ImageView ivByDate     = (ImageView)v.findViewById(R.id.switcherByDate);
		etDepart          = (EditText)v.findViewById(R.id.et_departdate);
		etReturn          = (EditText)v.findViewById(R.id.et_returndate);
		Button searchBtn  = (Button)v.findViewById(R.id.buttonNext);

		// Route mode is the default, so the date fields start disabled and react to no clicks
		// until date mode is switched on.
		etDepart.setEnabled(false);
		etReturn.setEnabled(false);

		// Leaving route mode enables the date fields and disables the spinners; returning to it
		// also clears the date text, so a stale range cannot be sent by a later date search.
		ivTrip.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(isRoundTrip){
					isRoundTrip = false;
					ivTrip.setImageResource(R.drawable.switcher_unactive);
					sOrigin.setEnabled(false);
					sDest.setEnabled(false);
					isByDate = true;
					ivByDate.setImageResource(R.drawable.switcher_active);

					etDepart.setEnabled(true);
					etReturn.setEnabled(true);
				}else{
					isRoundTrip = true;
					ivTrip.setImageResource(R.drawable.switcher_active);
					sOrigin.setEnabled(true);
					sDest.setEnabled(true);
					isByDate = false;
					ivByDate.setImageResource(R.drawable.switcher_unactive);

					etDepart.setEnabled(false);
					etReturn.setEnabled(false);

					etDepart.setText("");
					etReturn.setText("");
				}
			}
		});

		// Mirror image of the trip switch: turning date mode off clears and disables the date
		// fields and re-enables the spinners, keeping both flags opposite.
		ivByDate.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isByDate){
					isByDate = false;
					ivByDate.setImageResource(R.drawable.switcher_unactive);
					etDepart.setEnabled(false);
					etReturn.setEnabled(false);

					etDepart.setText("");
					etReturn.setText("");

					isRoundTrip = true;
					ivTrip.setImageResource(R.drawable.switcher_active);
					sOrigin.setEnabled(true);
					sDest.setEnabled(true);
				}else{
					isByDate = true;
					ivByDate.setImageResource(R.drawable.switcher_active);
					etDepart.setEnabled(true);
					etReturn.setEnabled(true);
					isRoundTrip = false;
					ivTrip.setImageResource(R.drawable.switcher_unactive);

					sOrigin.setEnabled(false);
					sDest.setEnabled(false);
				}
			}
		});

		etDepart.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus) {

			}
		});

		// The departure picker has an upper bound of one year ahead and no lower bound.
		etDepart.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				dateDialog(etDepart);
			}
		});

		etReturn.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
			}
		});
		// The return picker is also bounded below by the departure date when one is set.
		etReturn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dateDialog2(etReturn);
			}
		});

		searchBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					String dateDep = etDepart.getText().toString().trim();
					String dateRet = etReturn.getText().toString().trim();

					if(isByDate){
						// Both dates are required. Equal dates pass because before() is strict:
						// departure and return on the same day give false, and the search
						// proceeds.
						if(dateDep.length() > 0 && dateRet.length()> 0){
							SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
							if(sdf.parse(dateRet).before(sdf.parse(dateDep))){
								((MilesActivity)getActivity()).toast("Return date cannot be before departure date");
								return;
							}
							TravelHistory th = new TravelHistory();
							Bundle extras = new Bundle();
							// Type 0 tells TravelHistory to search by the dep and ret strings,
							// still in dd-MM-yyyy form; the route branch below sends type 1 with
							// airport codes instead.
							extras.putInt("type", 0);
							extras.putString("dep", dateDep);
							extras.putString("ret", dateRet);
							th.setArguments(extras);
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_left,R.animator.slide_in_left, R.animator.slide_out_right);
							// Replaces the container's content using the container id captured in
							// onCreateView; the cast requires that parent to be a FrameLayout. The
							// "th1" back stack entry lets back navigation return to this form.
							transaction.replace(((FrameLayout)container).getId(),th);
							transaction.addToBackStack("th1");
							transaction.commit();
						}else{
							((MilesActivity)getActivity()).toast("Please pick departure dan return date first");
						}
					}else{
						TravelHistory th = new TravelHistory();
						Bundle extras = new Bundle();
						extras.putInt("type", 1);
						// Spinner items have the form "City - CODE"; element 1 after splitting on
						// "-" is the code. A city name that itself contains "-" would shift the
						// split and end in the catch below; a spinner with no adapter yet returns
						// null here, which is reported to the user.
						if(sOrigin.getSelectedItem() == null || sDest.getSelectedItem() == null){
							((MilesActivity)getActivity()).toast("Please wait until the airport list has loaded");
							return;
						}
						String[] spl  = sOrigin.getSelectedItem().toString().split("-");
						String[] spl2 = sDest.getSelectedItem().toString().split("-");
						// For example "City - ABC" splits into "City " and " ABC", and trimming
						// leaves "ABC".
						extras.putString("origin", spl[1].trim());
						extras.putString("destination", spl2[1].trim());
						th.setArguments(extras);
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_left,R.animator.slide_in_left, R.animator.slide_out_right);
						transaction.replace(((FrameLayout)container).getId(),th);
						transaction.addToBackStack("th1");
						transaction.commit();
					}
				}catch(Exception e){
					// Any failure here, such as a ClassCastException from the casts, is only
					// logged, and the search button then does nothing visible.
					e.printStackTrace();
				}
			}
		});
		
		// check cache
		if(cache.isCacheExists(Cache.MASTER_AIRPORT_CODE)){
			try{
				JSONArray airports = new JSONArray(cache.getCache(Cache.MASTER_AIRPORT_CODE));
				
				// Each field is read with getString, so one entry lacking any of the six keys
				// throws and sends the whole list to the network fallback.
				final Airport[] ob = new Airport[airports.length()];
				JSONObject a;
				for(int i=0;i<airports.length();i++){
					a = airports.getJSONObject(i);
					Airport airport = new Airport();
					airport.setCode(a.getString("code"));
					airport.setName(a.getString("name"));
					airport.setCityCode(a.getString("cityCode"));
					airport.setCityName(a.getString("cityName"));
					airport.setCountryCode(a.getString("countryCode"));
					airport.setCountryName(a.getString("countryName"));
					ob[i]   = airport;
				}
				// onCreateView already runs on the UI thread, so runOnUiThread executes this
				// runnable at once, before the view is returned.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							String[] airports = new String[ob.length];
							Airport airport;
							for(int i=0;i<ob.length;i++){
								airport = ob[i];
								// This label format is what the search handler splits on "-" to
								// recover the airport code.
								airports[i] = airport.getCityName()+" - "+airport.getCode();
							}
							
							adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item,airports);
							adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
							sOrigin.setAdapter(adapter);
							sDest.setAdapter(adapter);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			}catch(Exception e){
				e.printStackTrace();
				getAirport();
			}
		}else{
			getAirport();
		}
		
		return v;
	}

	/**
	 * Shows a departure date picker capped at one year from today, starting at the field's current
	 * date or at today. Pressing the pick button writes the choice back as zero-padded dd-MM-yyyy.
	 */
	private void dateDialog(final EditText editext){

		try{
			((MilesActivity)getActivity()).hideSoftKeyboard();
		}catch(Exception e){

		}
		View view = inflater.inflate(R.layout.date_picker,null);
		final DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker);
		// Blocking focus on the picker's child fields keeps them from taking keyboard input, so
		// the date changes only through the picker's own controls.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		Button pick	= (Button)view.findViewById(R.id.pick_date_button);

		Calendar c = Calendar.getInstance();

		String exist = editext.getText().toString().trim();

		try {

			String yearText  = new StringBuilder().append(c.get(Calendar.YEAR)).toString();
			String monthText = new StringBuilder().append(c.get(Calendar.MONTH) + 1).toString();
			String dayText   = new StringBuilder().append(c.get(Calendar.DAY_OF_MONTH)).toString();

			if (dayText.length() == 1){
				dayText = new StringBuilder().append("0").append(dayText).toString();
			}

			if (monthText.length() == 1) {
				monthText = new StringBuilder().append("0").append(monthText).toString();
			} //add 0 before month and day

			String d = new StringBuilder().append(dayText).append("-").append(monthText).append("-").append(yearText).toString();

			// latest selectable date is one year from now
			c.add(Calendar.YEAR, 1);

			// These overwrite the values above: the limit string is built from the calendar after
			// the year was added, then parsed back, so the maximum falls at the start of that day.
			yearText  = new StringBuilder().append(c.get(Calendar.YEAR)).toString();
			monthText = new StringBuilder().append(c.get(Calendar.MONTH) + 1).toString();
			dayText   = new StringBuilder().append(c.get(Calendar.DAY_OF_MONTH)).toString();

			if (dayText.length() == 1){
				dayText = new StringBuilder().append("0").append(dayText).toString();
			}

			if (monthText.length() == 1) {
				monthText = new StringBuilder().append("0").append(monthText).toString();
			} //add 0 before month and day

			d = new StringBuilder().append(dayText).append("-").append(monthText).append("-").append(yearText).toString();

			datePicker.setMaxDate(new SimpleDateFormat("dd-MM-yyyy").parse(d).getTime());
			// With an empty field, subtracting the year again brings c back to today, which
			// becomes the initial date.
			if(exist.equals("")){
				c.add(Calendar.YEAR, -1);
				int year = c.get(Calendar.YEAR);
				int month= c.get(Calendar.MONTH);
				int day  = c.get(Calendar.DAY_OF_MONTH);
				datePicker.init(year, month, day, null);
			}else{
				// Existing text is read as day-month-year: a field with day 05 and month 03 gives
				// day 5 and month index 2, because DatePicker months are zero-based.
				String[] split = exist.split("-");
				int year = Integer.parseInt(split[2]);
				int month = Integer.parseInt(split[1])-1;
				int day = Integer.parseInt(split[0]);
				datePicker.init(year, month, day, null);
			}
		}catch (ParseException e) {
			e.printStackTrace();
		}

		// The pick listener below dismisses this dialog before copying the date, so one click both
		// closes it and fills the field.
		final AlertDialog ad = new AlertDialog.Builder(getActivity()).setView(view).setInverseBackgroundForced(true).show();

		pick.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				ad.dismiss();

				String day   = Integer.toString(datePicker.getDayOfMonth());
				// The picker month is zero-based, hence the +1. Single digits get a leading zero,
				// so day 7 with month index 0 becomes "07-01-" plus the year, the format the
				// search handler parses.
				String month = Integer.toString(datePicker.getMonth() + 1);
				String year  = Integer.toString(datePicker.getYear());

				if(day.length() == 1)
					day = "0" + day;

				if(month.length() == 1)
					month = "0" + month;

				String d = new StringBuilder().append(day).append("-").append(month).append("-").append(year).toString();

				editext.setText(d);
			}
		});
	}

	/**
	 * Works like dateDialog but for the return field. It also sets a minimum: the departure date
	 * when one is entered, otherwise today. The search handler still rechecks the order of the two
	 * dates.
	 */
	private void dateDialog2(final EditText editext){

		try{
			((MilesActivity)getActivity()).hideSoftKeyboard();
		}catch(Exception e){

		}
		View view = inflater.inflate(R.layout.date_picker,null);
		final DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker);
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		Button pick	= (Button)view.findViewById(R.id.pick_date_button);

		Calendar c = Calendar.getInstance();

		String exist = editext.getText().toString().trim();

		try {
			String depDate = etDepart.getText().toString().trim();
			if(depDate.length() > 0){
				// The departure text parses to the start of that day, so the departure day itself
				// stays selectable as the return date.
				datePicker.setMinDate(new SimpleDateFormat("dd-MM-yyyy").parse(depDate).getTime());
			}else{
				String yearText  = new StringBuilder().append(c.get(Calendar.YEAR)).toString();
				String monthText = new StringBuilder().append(c.get(Calendar.MONTH) + 1).toString();
				String dayText   = new StringBuilder().append(c.get(Calendar.DAY_OF_MONTH)).toString();

				if (dayText.length() == 1){
					dayText = new StringBuilder().append("0").append(dayText).toString();
				}

				if (monthText.length() == 1) {
					monthText = new StringBuilder().append("0").append(monthText).toString();
				} //add 0 before month and day

				String d = new StringBuilder().append(dayText).append("-").append(monthText).append("-").append(yearText).toString();

				datePicker.setMinDate(new SimpleDateFormat("dd-MM-yyyy").parse(d).getTime());				
			}

			// c has not been changed in either branch above, so the maximum is one year from
			// today, whatever departure date is set.
			c.add(Calendar.YEAR, 1);

			String yearText  = new StringBuilder().append(c.get(Calendar.YEAR)).toString();
			String monthText = new StringBuilder().append(c.get(Calendar.MONTH) + 1).toString();
			String dayText   = new StringBuilder().append(c.get(Calendar.DAY_OF_MONTH)).toString();

			if (dayText.length() == 1){
				dayText = new StringBuilder().append("0").append(dayText).toString();
			}

			if (monthText.length() == 1) {
				monthText = new StringBuilder().append("0").append(monthText).toString();
			} //add 0 before month and day

			String d = new StringBuilder().append(dayText).append("-").append(monthText).append("-").append(yearText).toString();

			datePicker.setMaxDate(new SimpleDateFormat("dd-MM-yyyy").parse(d).getTime());

			if(exist.equals("")){
				c.add(Calendar.YEAR, -1);
				int year = c.get(Calendar.YEAR);
				int month= c.get(Calendar.MONTH);
				int day  = c.get(Calendar.DAY_OF_MONTH);
				datePicker.init(year, month, day, null);
			}else{
				String[] split = exist.split("-");
				int year = Integer.parseInt(split[2]);
				int month = Integer.parseInt(split[1])-1;
				int day = Integer.parseInt(split[0]);
				datePicker.init(year, month, day, null);
			}
		}catch (ParseException e) {
			e.printStackTrace();
		}

		final AlertDialog ad = new AlertDialog.Builder(getActivity()).setView(view).setInverseBackgroundForced(true).show();

		pick.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ad.dismiss();

				String day = Integer.toString(datePicker.getDayOfMonth());
				String month = Integer.toString(datePicker.getMonth() + 1);
				String year = Integer.toString(datePicker.getYear());

				if(day.length() == 1)
					day = "0" + day;

				if(month.length() == 1)
					month = "0" + month;

				String d = new StringBuilder().append(day).append("-").append(month).append("-").append(year).toString();

				editext.setText(d);
			}
		});
	}
	
	/**
	 * Requests the master airport list with the common headers through the shared ConnectionQueue.
	 * On success it fills both spinners from the response's Pss_Master_Airports.airports array.
	 * The result is not written to the cache here.
	 */
	private void getAirport(){
		try{
			ConnectionEntity ce = new ConnectionEntity("GET","https://mobile-proxy.example:8443/ags-proxy/1.0.0/MasterAirport");
			ce.setHeaders(CommonCons.getHeader());
			ce.setCallback(new ConnectionQueueCallback(){

				@Override
				public void processResponse(int returnCode, byte[] response) {
					// A return code of -1 signals a failed request; the spinners stay empty and
					// a toast asks the user to try again.
					if(returnCode != -1){
						String res = new String(response);
						try{
							JSONObject json = new JSONObject(res);
							// A response without this key is ignored: the spinners stay empty and
							// no message is shown.
							if(json.has("Pss_Master_Airports")){
								JSONArray airports =  json.getJSONObject("Pss_Master_Airports").getJSONArray("airports");
								final Airport[] ob = new Airport[airports.length()];
								JSONObject a;
								for(int i=0;i<airports.length();i++){
									a = airports.getJSONObject(i);
									Airport airport = new Airport();
									airport.setCode(a.getString("code"));
									airport.setName(a.getString("name"));
									airport.setCityCode(a.getString("cityCode"));
									airport.setCityName(a.getString("cityName"));
									airport.setCountryCode(a.getString("countryCode"));
									airport.setCountryName(a.getString("countryName"));
									ob[i]   = airport;
								}
								// The response can arrive after the fragment is detached, when
								// getActivity returns null; the spinner update is then skipped.
								if(getActivity() != null){
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try{
												String[] airports = new String[ob.length];
												Airport airport;
												for(int i=0;i<ob.length;i++){
													airport = ob[i];
													airports[i] = airport.getCityName()+" - "+airport.getCode();
												}
												// This path uses the platform spinner layouts, while
												// the cached path uses the app's own resources of
												// the same names.
												adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,airports);
												adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
												sOrigin.setAdapter(adapter);
												sDest.setAdapter(adapter);
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									});
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}else if(getActivity() != null){
						((MilesActivity)getActivity()).toast("Unable to load airport list, please try again");
					}
				}
				
			});
			// The queue is a shared singleton; its progress callback is set to the current
			// activity before the request is added, and the cast requires the host to be a
			// MilesActivity.
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback((MilesActivity)getActivity());
			cq.addConnection(ce);	
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        String screenName = getActivity().getResources().getString(R.string.travel_history);
        EasyTracker easyTracker = EasyTracker.getInstance((MilesActivity)getActivity());
        easyTracker.set("&cd", screenName);
        easyTracker.send(MapBuilder.createAppView().build());
    }
}
