/*
 * Builds the first step of a flight-schedule search: an origin spinner and a destination spinner,
 * tab and shortcut buttons that open other screens, and a search button that moves to
 * FragmentFlightSchedule2. Airport lists come from two cached JSON arrays when both exist.
 * Otherwise they are fetched through ConnectionQueue, parsed, written back to the cache and bound
 * to the spinners on the UI thread. Spinner selections and the search handler both write airport
 * objects into one shared "schedule" JSON object. That object is validated and stored in Session
 * before the screen changes, and the two progress bars are toggled through the ProgressBarCallback
 * methods this fragment registers with the queue.
 */
package com.dranerel.garudaindonesiaairlines.fragment.schedule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.BookingStatusActivity;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.AirportAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.fragment.status.FlightStatusFragment;
import com.dranerel.garudaindonesiaairlines.fragment.sub.BookFligth1;
import com.dranerel.garudaindonesiaairlines.fragment.sub.InAppBrowserActivity;
import com.dranerel.garudaindonesiaairlines.model.Airport;
import com.dranerel.garudaindonesiaairlines.session.Session;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the queue's progress callback so the network airport load can show and hide this
 * screen's two progress bars.
 */
public class FragmentFlightSchedule extends BaseFragment implements ProgressBarCallback {
	
	/**
	 * Root object shaped as {"schedule": {"origin": {...}, "destination": {...}}}, filled by the
	 * spinner listeners and the search button and serialized into Session on a successful search.
	 */
	private JSONObject json;
	/**
	 * Adapter over the origin array, whose slot 0 is the prompt entry; spinner positions index
	 * straight into it. It is rebuilt from either the cache or the network response.
	 */
	private AirportAdapter airportAdapter;
	/**
	 * Destination counterpart of airportAdapter, built from the separate destination list so the
	 * two spinners can offer different airports.
	 */
	private AirportAdapter airportAdapter2;
	private Cache cache;
	private Session session;
	
	/**
	 * Assigned in onCreateView before any adapter is attached; the null checks before setAdapter
	 * guard the case where the layout lacks these views.
	 */
	private Spinner origin = null;
	private Spinner dest = null;
	private ProgressBar pb1;
	private ProgressBar pb2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		this.setTabIndex(1);
		
		session = new Session(getActivity());
		json = new JSONObject();
		cache = new Cache(getActivity());
		// Final local captured by every listener below, so origin and destination accumulate in
		// the same object; it is recreated each time the view is built, discarding earlier picks.
		final JSONObject scheduleJson = new JSONObject();
		
		View view = inflater.inflate(R.layout.fragment_flight_schedule,container, false);
		LinearLayout tabFlight1 = (LinearLayout) view.findViewById(R.id.tabFlight1);
		LinearLayout tabFlight2 = (LinearLayout) view.findViewById(R.id.tabFlight2);
		LinearLayout tabFlight3 = (LinearLayout) view.findViewById(R.id.tabFlight3);
		
		pb1 = (ProgressBar) view.findViewById(R.id.progressBar1);
		pb2 = (ProgressBar) view.findViewById(R.id.progressBar2);
		
		tabFlight1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
					
					// Clears the whole back stack first, so the booking screen starts a fresh
					// history instead of stacking on top of the search screens.
					getFragmentManager().popBackStack(null,
							                           FragmentManager.POP_BACK_STACK_INCLUSIVE);	
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();	
					
					// The container must be a FrameLayout; its id is the slot that the new
					// fragment replaces. Any exception in this handler is swallowed, leaving the
					// current screen shown.
					transaction.replace(((FrameLayout) container).getId(),
						 		                new BookFligth1());
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				    transaction.addToBackStack(null);
				    transaction.commit();
					
				} catch (Exception e) {}
				
			}
		});
		
		tabFlight2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		tabFlight3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Same fresh-stack swap as the first tab, but with no try/catch, so a failure here
				// propagates out of the click handler.
				getFragmentManager().popBackStack(null,
						                          FragmentManager.POP_BACK_STACK_INCLUSIVE);	
				
				FragmentTransaction transaction = getFragmentManager().beginTransaction();	
				
				transaction.replace(((FrameLayout) container).getId(),
					 		                new FlightStatusFragment());
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			    transaction.addToBackStack(null);
			    transaction.commit();
			}
		});
		
		Button button = (Button) view.findViewById(R.id.buttonSearchFlight);
		origin = (Spinner) view.findViewById(R.id.s_origin);
		dest = (Spinner) view.findViewById(R.id.s_dest);
		
		Button buttonSearchFlight = (Button) view.findViewById(R.id.buttonSearchFlight); 
		buttonSearchFlight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				try {
					// Position 0 is the "Select your origin" prompt and -1 means nothing is
					// selected, so both are rejected. For example, a user who never touches the
					// spinner sits at 0 and sees the dialog.
					if(origin.getSelectedItemPosition()  <= 0){
						
						new ArchDialogFragment(getActivity(), "Please select origin city").show(getFragmentManager(), "ArchDialog");
						return;
					}
					
					if(dest.getSelectedItemPosition()  <= 0){
						new ArchDialogFragment(getActivity(), "Please select destination city").show(getFragmentManager(), "ArchDialog");
						return;
					}
					
					// Re-reads the current spinner positions at tap time, so the JSON matches what
					// is on screen even if a selection listener never ran.
					if (origin.getAdapter().getCount() > 0) {
						if((origin.getAdapter()!=null)){
							
							// The spinner position maps directly to the adapter array: position 3
							// gives originAirports[3], which holds cached entry 2.
							Airport selectedAirport = airportAdapter.getItem(origin.getSelectedItemPosition());
							JSONObject obj = new JSONObject();
							obj.put("code", selectedAirport.getCode());
							obj.put("name", selectedAirport.getName());
							obj.put("cityCode", selectedAirport.getCityCode());
							obj.put("cityName", selectedAirport.getCityName());
							obj.put("countryCode", selectedAirport.getCountryCode());
							obj.put("countryName", selectedAirport.getCountryName());
							
							scheduleJson.put("origin",obj);
							json.put("schedule",scheduleJson);
						}
					}
					if (dest.getAdapter().getCount() > 0) {
						if((dest.getAdapter()!=null)){
							
							Airport selectedAirport = airportAdapter2.getItem(dest.getSelectedItemPosition());
							JSONObject obj = new JSONObject();
							obj.put("code", selectedAirport.getCode());
							obj.put("name", selectedAirport.getName());
							obj.put("cityCode", selectedAirport.getCityCode());
							obj.put("cityName", selectedAirport.getCityName());
							obj.put("countryCode", selectedAirport.getCountryCode());
							obj.put("countryName", selectedAirport.getCountryName());
							
							scheduleJson.put("destination",obj);
							json.put("schedule",scheduleJson);
						}
					}
					
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				try {
					
					// If either key is missing, getJSONObject throws, the outer catch logs it, and
					// no navigation happens.
					String ori = json.getJSONObject("schedule").getJSONObject("origin").getString("code");
					String des = json.getJSONObject("schedule").getJSONObject("destination").getString("code");
					// Compares airport codes ignoring case, so "CGK" and "cgk" count as the same
					// airport and the search is refused.
					if (ori.equalsIgnoreCase(des)) {
						new ArchDialogFragment(getActivity(), "Origin and destination may not be the same").show(getFragmentManager(), "ArchDialog");
						
						return;
					}
					// Persists the full JSON string under "schedule" before the transaction, so it
					// is already stored when the next screen is created.
					session.createSessionString("schedule", json.toString());
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
			        // Standard order: enter, exit, then pop-enter and pop-exit, so going back
			        // slides this screen in from the left.
			        transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
			        transaction.replace(((FrameLayout) container).getId(),
					 		                new FragmentFlightSchedule2());
			        // Named back-stack entry; popping it returns to this screen with its spinners
			        // rebuilt by onCreateView.
			        transaction.addToBackStack("fSchedule1");
		 		    transaction.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		// Spinner fires onItemSelected for its initial position once an adapter is set, so the
		// prompt entry with empty fields is first written as "origin". That is why the search
		// handler checks positions rather than the JSON.
		origin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				try {
					
					if (origin.getAdapter().getCount() > 0) {
						if((origin.getAdapter()!=null)){
							Airport selectedAirport = airportAdapter.getItem(position);
							
							JSONObject obj = new JSONObject();
							obj.put("code", selectedAirport.getCode());
							obj.put("name", selectedAirport.getName());
							obj.put("cityCode", selectedAirport.getCityCode());
							obj.put("cityName", selectedAirport.getCityName());
							obj.put("countryCode", selectedAirport.getCountryCode());
							obj.put("countryName", selectedAirport.getCountryName());
							
							scheduleJson.put("origin",obj);
							json.put("schedule",scheduleJson);
						}
					}
					
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }

		});
		
		// Mirrors the origin listener, writing into the same scheduleJson under "destination".
		dest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				try {
					
					if (dest.getAdapter().getCount() > 0) {
						if((dest.getAdapter()!=null)){
							
							Airport selectedAirport = airportAdapter2.getItem(position);
							JSONObject obj = new JSONObject();
							obj.put("code", selectedAirport.getCode());
							obj.put("name", selectedAirport.getName());
							obj.put("cityCode", selectedAirport.getCityCode());
							obj.put("cityName", selectedAirport.getCityName());
							obj.put("countryCode", selectedAirport.getCountryCode());
							obj.put("countryName", selectedAirport.getCountryName());
							
							scheduleJson.put("destination",obj);
							json.put("schedule",scheduleJson);
						}
					}
					
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }

		});
		
		Button btnMobileCheckin = (Button) view
				.findViewById(R.id.btnCheckIn);
		btnMobileCheckin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The only input handed to InAppBrowserActivity is the integer extra "code", set
				// to 1 here.
				Bundle extras = new Bundle();
				extras.putInt("code", 1);

				Intent intent = new Intent(getActivity(),
						InAppBrowserActivity.class);
				intent.putExtras(extras);

				getActivity().startActivity(intent);
			}
		});
		
		Button btnBookingStatus = (Button) view.findViewById(R.id.btnBookStatus);
		btnBookingStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Fetched once into a local because the same activity is needed both to build the
				// intent and to start it.
				Activity activity = getActivity();

				Intent intent = new Intent(activity, BookingStatusActivity.class);
				activity.startActivity(intent);
			}
		});
		
		// Both master lists must be cached to skip the network. If only one exists, the whole set
		// is fetched again.
		if(cache.isCacheExists(Cache.MASTER_AIRPORT_CODE) && cache.isCacheExists(Cache.MASTER_AIRPORTS_CODE)){
			
			try {
				
				JSONArray airports = new JSONArray(cache.getCache(Cache.MASTER_AIRPORT_CODE));
				JSONArray airportsDest = new JSONArray(cache.getCache(Cache.MASTER_AIRPORTS_CODE));
				
				// slot 0 of each list holds the "select" prompt entry
				final Airport[] originAirports = new Airport[airports.length() + 1] ;
				// One extra slot for the prompt entry: 25 cached destinations give an array of 26,
				// with real airports at indexes 1 through 25.
				final Airport[] destinationAirports = new Airport[airportsDest.length() + 1] ;
				
				Airport originAirport = new Airport();
				originAirport.setCode("");
				originAirport.setName("");
				originAirport.setCityCode("");
				originAirport.setCityName("Select your origin");
				originAirport.setCountryCode("");
				originAirport.setCountryName("");
				
				originAirports[0] = originAirport;
				
				Airport destinationAirport = new Airport();
				destinationAirport.setCode("");
				destinationAirport.setName("");
				destinationAirport.setCityCode("");
				destinationAirport.setCityName("Select your destination");
				destinationAirport.setCountryCode("");
				destinationAirport.setCountryName("");
				
				destinationAirports[0] = destinationAirport;
				
				// x advances in step with i, so JSON entry i lands in slot i+1. For example, entry
				// 0 goes to originAirports[1].
				for(int i=0,x=0;i<airports.length();i++,x++){
					
					JSONObject airportJson = airports.getJSONObject(x);
					Airport airport = new Airport();
					// getString throws JSONException when a field is absent, which sends the whole
					// cached path to the catch block and the network fallback.
					airport.setCode(airportJson.getString("code"));
					airport.setName(airportJson.getString("name"));
					airport.setCityCode(airportJson.getString("cityCode"));
					airport.setCityName(airportJson.getString("cityName"));
					airport.setCountryCode(airportJson.getString("countryCode"));
					airport.setCountryName(airportJson.getString("countryName"));
					
					originAirports[i+1] = airport;
				}
				
				for(int i=0,x=0;i<airportsDest.length();i++,x++){
					
					JSONObject airportJson = airportsDest.getJSONObject(x);
					Airport airport = new Airport();
					airport.setCode(airportJson.getString("code"));
					airport.setName(airportJson.getString("name"));
					airport.setCityCode(airportJson.getString("cityCode"));
					airport.setCityName(airportJson.getString("cityName"));
					airport.setCountryCode(airportJson.getString("countryCode"));
					airport.setCountryName(airportJson.getString("countryName"));
					
					destinationAirports[i+1] = airport;
				}
				
				// Adapters are built from fixed-size arrays. New data therefore means a new
				// adapter, not a mutation of the old one.
				airportAdapter = new AirportAdapter(getActivity(), R.layout.item_spinner, originAirports);
				airportAdapter.notifyDataSetChanged();
				airportAdapter2 = new AirportAdapter(getActivity(), R.layout.item_spinner, destinationAirports);
				airportAdapter2.notifyDataSetChanged();
				
				if(origin!=null && dest!=null) {
					origin.setAdapter(airportAdapter);
					dest.setAdapter(airportAdapter2);
					origin.invalidate();
					dest.invalidate();
				}
				
			} catch (Exception e){
				e.printStackTrace();
				// A corrupt or unparsable cache is not fatal: the lists are fetched from the
				// network instead.
				getAirport();
			}
			
		} else {
			getAirport();
		}
		
		return view;
	}
	
	private void getAirport(){
		
		try {
			// GET request on the master-airport endpoint. The headers come from
			// CommonCons.getHeader, and the response is handled asynchronously in the callback
			// below.
			ConnectionEntity ce = new ConnectionEntity("GET","https://proxy.example:8443/ags-proxy/1.0.0/MasterAirport");
			
			ce.setHeaders(CommonCons.getHeader());
			
			ce.setCallback(new ConnectionQueueCallback() {
				
				@Override
				public void processResponse(int resultCode,byte[] responseBody) {
					
					if (resultCode != -1) {
						String res = new String(responseBody);
						
						try {
							
								JSONObject json = new JSONObject(res);
								
								// Responses without "Pss_Master_Airports" leave the spinners
								// unchanged and write nothing to the cache.
								if(json.has("Pss_Master_Airports")){
								
									JSONObject masterAirport = json.getJSONObject("Pss_Master_Airports");
									JSONArray airports = masterAirport.getJSONArray("airports");
									JSONArray airportsDest = masterAirport.getJSONArray("airportsDest");
									
									// Built exactly like the cached path: the prompt goes in slot
									// 0 and server entries are shifted up by one.
									final Airport[] originAirports = new Airport[airports.length() + 1] ;
									
									Airport originAirport = new Airport();
									originAirport.setCode("");
									originAirport.setName("");
									originAirport.setCityCode("");
									originAirport.setCityName("Select your origin");
									originAirport.setCountryCode("");
									originAirport.setCountryName("");
									
									originAirports[0] = originAirport;
									
									for(int i=0;i<airports.length();i++){
										
										JSONObject airportJson = airports.getJSONObject(i);
										Airport airport = new Airport();
										airport.setCode(airportJson.getString("code"));
										airport.setName(airportJson.getString("name"));
										airport.setCityCode(airportJson.getString("cityCode"));
										airport.setCityName(airportJson.getString("cityName"));
										airport.setCountryCode(airportJson.getString("countryCode"));
										airport.setCountryName(airportJson.getString("countryName"));
										
										originAirports[i+1] = airport;
									}
									
									final Airport[] destinationAirports = new Airport[airportsDest.length() + 1] ;
									
									Airport destinationAirport = new Airport();
									destinationAirport.setCode("");
									destinationAirport.setName("");
									destinationAirport.setCityCode("");
									destinationAirport.setCityName("Select your destination");
									destinationAirport.setCountryCode("");
									destinationAirport.setCountryName("");
									
									destinationAirports[0] = destinationAirport;
									
									for(int i=0;i<airportsDest.length();i++){
										
										JSONObject airportJson = airportsDest.getJSONObject(i);
										Airport airport = new Airport();
										airport.setCode(airportJson.getString("code"));
										airport.setName(airportJson.getString("name"));
										airport.setCityCode(airportJson.getString("cityCode"));
										airport.setCityName(airportJson.getString("cityName"));
										airport.setCountryCode(airportJson.getString("countryCode"));
										airport.setCountryName(airportJson.getString("countryName"));
										
										destinationAirports[i+1] = airport;
									}
									
									// Cache writes come only after both lists parsed fully, so a
									// bad entry aborts before any write and the previous cache
									// survives.
									cache.writeCache(Cache.MASTER_AIRPORT_CODE, airports.toString());
									cache.writeCache(Cache.MASTER_AIRPORTS_CODE, airportsDest.toString());
									
									// If "airportsArrivalDeparture" is missing, getJSONArray
									// throws after the two list caches are written. The spinners
									// are then not updated until the next load reads the cache.
									JSONArray airportsArrivalDeparture = masterAirport.getJSONArray("airportsArrivalDeparture");
									cache.writeCache(Cache.MASTER_AIRPORT_ARR_DEP_CODE, airportsArrivalDeparture.toString());
									
									// The fragment may be detached by the time the response
									// arrives. In that case the data is cached but not shown.
									if(getActivity()!=null) {
										
										// Adapter and spinner changes must run on the UI thread,
										// so they are posted regardless of which thread delivered
										// the response.
										getActivity().runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												
												airportAdapter = new AirportAdapter(getActivity(), R.layout.item_spinner, originAirports);
												airportAdapter2 = new AirportAdapter(getActivity(), R.layout.item_spinner, destinationAirports);
												airportAdapter.notifyDataSetChanged();
												
												
												if (origin != null && dest != null) {
													origin.setAdapter(airportAdapter);
													dest.setAdapter(airportAdapter2);
													origin.invalidate();
													dest.invalidate();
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
			
			// The queue is shared and obtained through getInstance. This fragment registers itself
			// as its progress callback before enqueueing the request.
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback(this);
			cq.addConnection(ce);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including a return from FragmentFlightSchedule2 through the back
		// stack, and each time stores "isFirst" as true.
		session.createSessionBoolean("isFirst", true);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Sends a screen view on every start. The cast requires the host to be a ContentActivity,
		// otherwise a ClassCastException is thrown here.
		String screenName = getActivity().getResources().getString(R.string.flightschedule1);
		final EasyTracker easyTracker = com.google.analytics.tracking.android.EasyTracker.getInstance((ContentActivity) getActivity());
		easyTracker.set(Fields.SCREEN_NAME, screenName);
		easyTracker.send(MapBuilder.createAppView().build());

	}
	
	@Override
	public void startProgressBar() {
		
		try {
			
			// The callback can arrive after detachment, when getActivity returns null. The inner
			// try covers pb1 and pb2 being unset if the view was never created.
			if (getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							pb1.setVisibility(View.VISIBLE);
							pb2.setVisibility(View.VISIBLE);
						} catch (Exception e) {}
					}
				});
			}
		} catch (Exception e) {}
		
	}
	
	@Override
	public void stopProgressBar() {
		
		try {
			
			if (getActivity() != null){
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// GONE removes the bars from layout entirely, so surrounding views
							// reclaim their space once loading ends.
							pb1.setVisibility(View.GONE);
							pb2.setVisibility(View.GONE);
						} catch (Exception e){ }
						
					}
				});
			} 
		} catch (Exception e){ }
	}

}
