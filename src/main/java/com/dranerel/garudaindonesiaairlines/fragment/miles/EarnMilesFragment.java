/*
 * Builds the earn-miles calculator form, with trip-type, origin and destination spinners and a
 * departure-date field that is filled through a date-picker dialog. Airport choices come from
 * cache slot 10 when it exists. When the slot is absent, or its text fails to parse,
 * getEnrollmentData requests the catalog, writes the airport array to slot 10 and fills both
 * spinners from one shared adapter. Next reads the form, cuts each airport label down to its code
 * and starts EarnMilesActivity with date, origin, to and tripType extras. The two tab rows clear
 * the back stack and swap the container to a fresh earn or redeem fragment.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.Airport;
import com.dranerel.garudaindonesiaairlines.model.AirportGM;

import java.io.IOException;
import java.util.Calendar;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarnMilesFragment extends Fragment {
	
	/**
	 * Kept from onCreateView so that dateDialog can inflate the picker layout later, which means
	 * dateDialog depends on onCreateView having run first.
	 */
	private LayoutInflater inflater;
	/**
	 * adapter holds the airport labels and is shared by origin and destination, so both spinners
	 * list the same entries in the same order; adapterT holds the trip types.
	 */
	private ArrayAdapter<String> adapter, adapterT;
	private Spinner sOrigin, sDest, sTrip;
	/**
	 * Shared between the cache read in onCreateView and the cache write in getEnrollmentData's
	 * callback.
	 */
	private Cache cache;
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
    	
    	this.inflater = inflater;
    	cache = new Cache(getActivity());
    	
    	
    	View view = inflater.inflate(R.layout.fragment_miles_earn, container, false);
        LinearLayout tabEarn = (LinearLayout) view.findViewById(R.id.tabEarn);
        LinearLayout tabRedeem = (LinearLayout) view.findViewById(R.id.tabRedeem);
        
        final EditText etDepart = (EditText) view.findViewById(R.id.et_departdate);
        
        sOrigin = (Spinner) view.findViewById(R.id.spin_origin);
    	sDest = (Spinner) view.findViewById(R.id.spin_dest);
    	sTrip = (Spinner) view.findViewById(R.id.spin_trip);
    	
    	String [] trips = getActivity().getResources().getStringArray(R.array.trip_array);
    	adapterT = new ArrayAdapter<String>(getActivity(),R.layout.simple_spinner_item, trips);
    	adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    	// The trip list comes from a string array resource; the Next handler treats position 0 as
    	// round trip and any other position as one way.
    	sTrip.setAdapter(adapterT);
        
        final Button clearBtn = (Button) view.findViewById(R.id.buttonClearForm);
        clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets every spinner to its first entry and empties the date, and an empty date
				// is what later stops Next from starting the activity.
				sTrip.setSelection(0);
				sDest.setSelection(0);
				sOrigin.setSelection(0);
				etDepart.setText("");
			}
        });
        
        etDepart.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
        });
        
        // Each click opens the picker seeded from the current text, so the field's day-month-year
        // form passes back and forth through dateDialog.
        etDepart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dateDialog(etDepart);
			}
        });
        
        tabEarn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Popping the whole back stack before adding one entry keeps at most one tab
				// transaction stacked, so repeated tab switches do not pile up; container must be
				// a FrameLayout or the cast throws.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				// Replaces the content with a new instance of this same class, so the earn form is
				// rebuilt empty and its airport list is reloaded from cache or network.
				fragmentTransaction.replace(((FrameLayout)container).getId(),new com.dranerel.garudaindonesiaairlines.fragment.miles.EarnMilesFragment());
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
        });
        
        tabRedeem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same steps as the earn tab, except the container receives a RedeemMilesFragment.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(((FrameLayout)container).getId(),new com.dranerel.garudaindonesiaairlines.fragment.miles.RedeemMilesFragment());
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
        });
        
        final Button btnNext = (Button) view.findViewById(R.id.buttonNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				try{
		        	String date, origin, to, tripType;
		        	date = etDepart.getText().toString().trim();
		        	// Before any airport adapter is set, Spinner.getAdapter returns null; the
		        	// resulting exception is caught below and a message dialog is shown.
		        	origin = sOrigin.getAdapter().getItem(sOrigin.getSelectedItemPosition()).toString();
		        	to = sDest.getAdapter().getItem(sDest.getSelectedItemPosition()).toString();
		        	// Labels have the form city - code, so the last piece after splitting on
		        	// hyphens is the code even when the city name contains a hyphen; for example,
		        	// Jakarta - CGK yields CGK after trim.
		        	String[] split = origin.split("-");
		        	String[] split2 = to.split("-");
		        	tripType = "o";
		        	if (sTrip.getSelectedItemPosition() == 0) {
		        		tripType = "r";
					}
		        	// Only the date is validated here; an empty date shows a message dialog
		        	// instead of starting the activity.
		        	if (date.length()>0) {
		        		Bundle bundle = new Bundle();
		        		bundle.putString("date", date);
		        		bundle.putString("origin", split[split.length-1].trim());
		        		bundle.putString("to", split2[split2.length-1].trim());
		        		bundle.putString("tripType", tripType);
		        		Intent intent = new Intent(getActivity(), EarnMilesActivity.class);
		    			intent.putExtras(bundle);
		    			getActivity().startActivity(intent);
					}else{
						new ArchDialogFragment(getActivity(), "Please insert departure date").show(getFragmentManager(), "ArchDialog");
					}
				}catch (Exception e) {
					e.printStackTrace();
					new ArchDialogFragment(getActivity(), "Airport list is not available yet, please try again").show(getFragmentManager(), "ArchDialog");
				}
			}
		});
        
        // Slot 10 holds the raw listAirport JSON array text that getEnrollmentData stores, so a
        // cached copy avoids the network request.
        if(cache.isCacheExists(Cache.AIRPORT_CODE)){
        	try {
				JSONArray listAirport = new JSONArray(cache.getCache(Cache.AIRPORT_CODE));
				final AirportGM[] airportArray = new AirportGM[listAirport.length()];
				for (int i = 0; i < listAirport.length(); i++) {
					JSONObject airportJson = listAirport.getJSONObject(i);
					AirportGM agm = new AirportGM();
					agm.setCity(JSONHelper.getString(airportJson, "city"));
					agm.setIataCode(JSONHelper.getString(airportJson, "iataCode"));
					agm.setId(JSONHelper.getString(airportJson, "id"));
					agm.setName(JSONHelper.getString(airportJson, "name"));
					airportArray[i] = agm;
				}
				if(getActivity() != null) {
					// Activity.runOnUiThread executes at once when it is called on the UI thread,
					// as it is here, so the spinners are filled before the view is returned.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								String [] tg = new String[airportArray.length];
								for (int i = 0; i < airportArray.length; i++) {
									AirportGM ag = airportArray[i];
									// The city - iataCode label format is what the Next handler
									// splits to recover the code.
									tg[i] = ag.getCity()+" - "+ag.getIataCode();
								}
								adapter = new ArrayAdapter<String>(getActivity(),R.layout.simple_spinner_item, tg);
						    	adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
						    	sOrigin.setAdapter(adapter);
						    	sDest.setAdapter(adapter);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Cached text that fails to parse falls back to a fresh request, and that
				// request's response overwrites the slot.
				getEnrollmentData();
			}
        }else{
        	getEnrollmentData();
		}
        
        return view;
    }

	/**
	 * Shows a dialog holding a DatePicker seeded from editText, and the pick button writes the
	 * chosen date back as zero-padded day-month-year. Seeding needs the text in that dd-MM-yyyy
	 * form; any other text makes the parse throw, the exception is printed and the picker keeps
	 * its default date.
	 */
	private void dateDialog(final EditText editText){
		View vD = inflater.inflate(R.layout.date_picker, null);
		final DatePicker datePick = (DatePicker) vD.findViewById(R.id.date_picker);
    	// Blocking descendant focus stops the picker's inner fields from taking keyboard focus.
    	datePick.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
    	final Button btnPick = (Button) vD.findViewById(R.id.pick_date_button);
    	final Calendar calendar = Calendar.getInstance();
    	final String exist = editText.getText().toString().trim();
        try {
        	//SET 1 YEAR FROM CURRENT DATE
        	calendar.add(Calendar.YEAR, 1);
        	if(exist.equals("")){
        		//DEFAULT VALUE IS CUREENT DATE
            	calendar.add(Calendar.YEAR, -1);
				datePick.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
			}else{
				String[] tgl = exist.split("-");
				// Splits the text into day, month and year, then takes one from the month because
				// DatePicker months start at 0, so 05-03-YYYY opens on the third month.
				datePick.init(Integer.parseInt(tgl[2]), Integer.parseInt(tgl[1])-1, Integer.parseInt(tgl[0]), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setView(vD)
        .setInverseBackgroundForced(true)
        .show();
        btnPick.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                
                String day = Integer.toString(datePick.getDayOfMonth());
                // getMonth is zero-based, so one is added back; with day 5 and month index 2, the
                // padding below gives 05-03-YYYY, the same form the seeding branch parses.
                String month = Integer.toString(datePick.getMonth()+1);
                String year = Integer.toString(datePick.getYear());
                
                if(day.length()==1) day = "0"+day;
                if(month.length()==1) month = "0"+month;
                
                String stringBuilder = day+"-"+month+"-"+year;
                
                editText.setText(stringBuilder);
            }
        });
	}
	
	/**
	 * Requests the master airport list with CommonCons.getHeader, builds Airport objects from
	 * Pss_Master_Airports.airports and fills both spinners with cityName - cityCode labels. Unlike
	 * getEnrollmentData, it writes no cache, sets a null progress callback and uses the platform
	 * spinner layouts.
	 */
	private void getAirport(){
		try {
			ConnectionEntity ce = new ConnectionEntity("GET", "https://mobilo.example:8443/ags-proxy/1.0.0/MasterAirport");
			ce.setHeaders(CommonCons.getHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				
				@Override
				public void processResponse(int RETURN_CODE, byte[] response) {
					// The callback does nothing when the return code is -1, and a response without
					// Pss_Master_Airports is also ignored.
					if (RETURN_CODE != -1){
						String res = new String(response);
						try {
							JSONObject json = new JSONObject(res);
							if(json.has("Pss_Master_Airports")){
								JSONArray airports = json.getJSONObject("Pss_Master_Airports").getJSONArray("airports");
								final Airport[] airportArray = new Airport[airports.length()];
								for (int i = 0; i < airports.length(); i++) {
									JSONObject airport = airports.getJSONObject(i);
									Airport air = new Airport();
									// getString throws on a missing key, so a single incomplete
									// entry discards the whole list through the catch below.
									air.setCode(airport.getString("code"));
									air.setName(airport.getString("name"));
									air.setCityCode(airport.getString("cityCode"));
									air.setCityName(airport.getString("cityName"));
									air.setCountryCode(airport.getString("countryCode"));
									air.setCountryName(airport.getString("countryName"));
									airportArray[i] = air;
								}
								// The fragment may be detached by the time the response arrives;
								// getActivity is then null and the spinners are left alone.
								if(getActivity() != null){
									getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											try {
												String [] tg = new String[airportArray.length];
												for (int i = 0; i < airportArray.length; i++) {
													Airport ag = airportArray[i];
													tg[i] = ag.getCityName()+" - "+ag.getCityCode();
												}
												adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, tg);
										    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										    	sOrigin.setAdapter(adapter);
										    	sDest.setAdapter(adapter);
											} catch (Exception e) {
												e.printStackTrace();
											}				
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback(null);
			cq.addConnection(ce);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the enrollment catalog, caches its airport array in slot 10 and fills both spinners
	 * from it. The request body is the enrolmentService.json asset with its #method placeholder
	 * replaced by the operation name.
	 */
	private void getEnrollmentData(){
		try {
			String content = Assets.readFromAssets(getActivity().getApplicationContext(),"json/enrolmentService.json");
			content = content.replace("#method", "getEnrollmentCatalogData");
			ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://mobilo.example:8443/ffp-smile-default/1.0.0/EnrollmentService", content);
			ce.setHeaders(CommonCons.getBadgerJSONHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				
				@Override
				public void processResponse(int RETURN_CODE, byte[] response) {
					if(RETURN_CODE != -1){
						String res = new String(response);
						try {
							JSONObject data = new JSONObject(res);
							// Follows
							// getEnrollmentCatalogDataResponse.enrollmentCatalogData.listAirport,
							// and if any level is missing a JSONException is thrown, so nothing is
							// cached or shown.
							JSONArray listAirport = data.getJSONObject("getEnrollmentCatalogDataResponse").getJSONObject("enrollmentCatalogData").getJSONArray("listAirport");
							// The array is written before it is parsed, so onCreateView reads this
							// same text on its next run and rebuilds identical entries.
							cache.writeCache(Cache.AIRPORT_CODE, listAirport.toString());
							final AirportGM[] airportArray = new AirportGM[listAirport.length()];
							for (int i = 0; i < listAirport.length(); i++) {
								JSONObject airportJson = listAirport.getJSONObject(i);
								AirportGM agm = new AirportGM();
								agm.setCity(JSONHelper.getString(airportJson, "city"));
								agm.setIataCode(JSONHelper.getString(airportJson, "iataCode"));
								agm.setId(JSONHelper.getString(airportJson, "id"));
								agm.setName(JSONHelper.getString(airportJson, "name"));
								airportArray[i] = agm;
							}
							// Skips the UI update when the fragment has been detached in the
							// meantime.
							if(getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try {
											String [] tg = new String[airportArray.length];
											for (int i = 0; i < airportArray.length; i++) {
												AirportGM ag = airportArray[i];
												tg[i] = ag.getCity()+" - "+ag.getIataCode();
											}
											adapter = new ArrayAdapter<String>(getActivity(),R.layout.simple_spinner_item, tg);
									    	adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
									    	sOrigin.setAdapter(adapter);
									    	sDest.setAdapter(adapter);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
			ConnectionQueue cq = ConnectionQueue.getInstance();
			// The cast requires the host to be a MilesActivity, which then receives the queue's
			// progress calls; any other host makes the cast throw, the catch below handles it and
			// the request is never queued.
			cq.setProgressBarCallback((MilesActivity)getActivity());
			cq.addConnection(ce);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * On every start, the screen name is set on the tracker before the app-view hit is sent, so
	 * the hit carries that name; the cast again assumes a MilesActivity host.
	 */
	@Override
	public void onStart() {
		super.onStart();
		String screenName = getActivity().getResources().getString(R.string.miles_calculator_earn_miles);
		EasyTracker easyTracker = EasyTracker.getInstance((MilesActivity)getActivity()); 
		easyTracker.set("&cd",screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
