/*
 * Builds the screen where a user picks a destination airport before checking flight status, and
 * wires the flight tabs, check-in, booking-status and search buttons around it. The airport list
 * comes from the cached arrival/departure JSON when that parses, otherwise from a network request
 * whose callback fills three cache entries and swaps the list contents on the UI thread. Picking a
 * row in the airport dialog stores its position in idx and fills the text field; search then reads
 * that Airport and passes its six fields in a Bundle to FlightStatus2Fragment. The fragment is
 * also the connection queue's progress callback, showing or hiding pb while requests run.
 */
package com.dranerel.garudaindonesiaairlines.fragment.status;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.BookingStatusActivity;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.ListAirportAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.fragment.schedule.FragmentFlightSchedule;
import com.dranerel.garudaindonesiaairlines.fragment.sub.BookFligth1;
import com.dranerel.garudaindonesiaairlines.fragment.sub.InAppBrowserActivity;
import com.dranerel.garudaindonesiaairlines.model.Airport;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightStatusFragment extends BaseFragment implements ProgressBarCallback{
	private Cache cache;
	private LayoutInflater inflater;
	private ProgressBar pb;
	private Session session;
	
	//airport
	private EditText etAirport;
	/**
	 * Holds the airports shown by airportAdapter; every change to its contents is followed by
	 * notifyDataSetChanged on the adapter.
	 */
	private List<Airport> airportList;
	private ListAirportAdapter airportAdapter;
	/**
	 * Position in airportList of the chosen airport, or -1 while nothing has been picked; only the
	 * dialog's item click sets it.
	 */
	private int idx = -1;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
		setTabIndex(1);
		
		this.inflater = inflater;
		
		((ContentActivity)getActivity()).getSupportActionBar().setTitle("Flights");
		
		cache = new Cache(getActivity());
		final View view = inflater.inflate(R.layout.fragment_flight_status, container, false);
		etAirport = (EditText) view.findViewById(R.id.etDest);
		
		LinearLayout tabFlight1Holder = (LinearLayout) view.findViewById(R.id.tabFlight1);
		LinearLayout tabFlight2Holder = (LinearLayout) view.findViewById(R.id.tabFlight2);
		LinearLayout tabFlight3Holder = (LinearLayout) view.findViewById(R.id.tabFlight3);
		pb = (ProgressBar) view.findViewById(R.id.progressBar1);
		tabFlight1Holder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					// Clearing the whole back stack first, then adding one entry, keeps switching
					// between tabs from piling up entries, so Back leaves the tab section in one
					// step.
					getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					Fragment fragment = new BookFligth1();
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();
					// The container passed to onCreateView must be a FrameLayout; its id is the
					// slot where the new tab fragment replaces this one.
					ft.replace(((FrameLayout)container).getId(), fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.addToBackStack(null);
					ft.commit();
				}catch(Exception e){
					
				}
			}
		});
		tabFlight2Holder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				Fragment fragment = new FragmentFlightSchedule();
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(((FrameLayout)container).getId(), fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		tabFlight3Holder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		
		Button buttonSearchFlight = (Button) view.findViewById(R.id.buttonSearchFlight);
		Button btnMobileCheckin = (Button) view.findViewById(R.id.btnCheckIn);
		btnMobileCheckin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("code", 1);
				
				Intent i = new Intent(getActivity(), InAppBrowserActivity.class);
				i.putExtras(b);
				getActivity().startActivity(i);
			}
		});
		buttonSearchFlight.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Search needs both a picked position and non-blank text in the field; either one
				// missing shows the same "select your destination" dialog.
				if(idx == -1){
					ArchDialogFragment adf = new ArchDialogFragment(getActivity(), "You have to select your destination");
					adf.show(getFragmentManager(), "ArchDialog");
				}else{
					if(etAirport.getText().toString().trim().length() > 0){
						// idx is the adapter row position from airportDialog, so it indexes the
						// same list the dialog displayed.
						Airport a = airportList.get(idx);
						Bundle b = new Bundle();
						b.putString("code", a.getCode());
						b.putString("name", a.getName());
						b.putString("cityCode", a.getCityCode());
						b.putString("cityName", a.getCityName());
						b.putString("countryCode", a.getCountryCode());
						b.putString("countryName", a.getCountryName());
						
						Fragment fragment = new FlightStatus2Fragment();
						fragment.setArguments(b);
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction ft = fragmentManager.beginTransaction();
						// The four animations are enter, exit, pop enter and pop exit, so pressing
						// Back plays the slide in reverse.
						ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
						ft.replace(((FrameLayout)container).getId(), fragment);
						ft.addToBackStack(null);
						ft.commit();
					}else{
						ArchDialogFragment adf = new ArchDialogFragment(getActivity(), "You have to select your destination");
						adf.show(getFragmentManager(), "ArchDialog");
					}
				}
			}
		});
		session = new Session(getActivity());
		// The stored "booking" session is cleared each time this view is created.
		session.removeSession("booking");
		
		airportList = new ArrayList<Airport>();
		airportAdapter = new ListAirportAdapter(getActivity(), airportList);
		// The cached array is parsed on the calling thread; any exception, such as bad JSON or a
		// missing key, falls back to a network fetch. Airports parsed before the failure stay in
		// the list until a successful fetch clears and refills it.
		if(cache.isCacheExists(Cache.MASTER_AIRPORT_ARR_DEP_CODE)){
			try {
				JSONArray airportsArrivalDeparture = new JSONArray(cache.getCache(Cache.MASTER_AIRPORT_ARR_DEP_CODE));
				
				for(int i=0;i<airportsArrivalDeparture.length();i++){
					JSONObject a = airportsArrivalDeparture.getJSONObject(i);
					Airport airport = new Airport();
					airport.setCode(a.getString("code"));
					airport.setName(a.getString("name"));
					airport.setCityCode(a.getString("cityCode"));
					airport.setCityName(a.getString("cityName"));
					airport.setCountryCode(a.getString("countryCode"));
					airport.setCountryName(a.getString("countryName"));
					airportList.add(airport);
				}
				
				// onCreateView already runs on the UI thread, so runOnUiThread runs this
				// notification straight away rather than posting it.
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						airportAdapter.notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				getAirport();
			}
		}else{
			getAirport();
		}
		
		// A click and gaining focus both open the airport dialog, so the field acts as a picker
		// rather than a text input.
		etAirport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				airportDialog();
			}
		});
		etAirport.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus)
					airportDialog();
			}
		});
		etAirport.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// handle the touch with input disabled so the soft keyboard stays hidden
				int inType = etAirport.getInputType();
				etAirport.setInputType(InputType.TYPE_NULL);
				etAirport.onTouchEvent(event);
				etAirport.setInputType(inType);
			    // Returning true consumes the touch, so no other touch handling on the field runs
			    // after this listener.
			    return true;
			}
		});
		
		Button btnBookingStatus = (Button) view.findViewById(R.id.btnBookStatus);
		btnBookingStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().startActivity(new Intent(getActivity(), BookingStatusActivity.class));
			}
		});
		return view;
	}
	
	/**
	 * Queues a GET for the master airport data with the common headers; the response is handled in
	 * the callback below, not in this method.
	 */
	private void getAirport(){
		try{
			ConnectionEntity ce = new ConnectionEntity("GET", "https://api.example:8443/ags-proxy/1.0.0/MasterAirport");
			ce.setHeaders(CommonCons.getHeader());
			ce.setCallback(new ConnectionQueueCallback(){
				@Override
				public void processResponse(int returnCode, byte[] result) {
					// A return code of -1 is ignored entirely, leaving the list and the cache
					// untouched.
					if(returnCode != -1){
						String res = new String(result);
						try {
							JSONObject json = new JSONObject(res);
							// A response without Pss_Master_Airports is dropped silently; inside
							// it, a missing airportsArrivalDeparture, airports or airportsDest
							// array throws and is caught below.
							if(json.has("Pss_Master_Airports")){
								JSONObject masterAirport = json.getJSONObject("Pss_Master_Airports");
								JSONArray airportsArrivalDeparture = masterAirport.getJSONArray("airportsArrivalDeparture");
								// The list is replaced only after the response has parsed and contains
								// the master airport object, so a bad response leaves the old list
								// in place.
								final List<Airport> fetched = new ArrayList<Airport>();
								for(int i=0;i<airportsArrivalDeparture.length();i++){
									JSONObject a = airportsArrivalDeparture.getJSONObject(i);
									Airport airport = new Airport();
									airport.setCode(a.getString("code"));
									airport.setName(a.getString("name"));
									airport.setCityCode(a.getString("cityCode"));
									airport.setCityName(a.getString("cityName"));
									airport.setCountryCode(a.getString("countryCode"));
									airport.setCountryName(a.getString("countryName"));
									fetched.add(airport);
								}
								
								// Cache writes happen in order airports, airportsDest, then
								// arrival/departure; if airportsDest is missing, only airports has
								// been written when the exception stops the callback, and the list
								// is not swapped.
								JSONArray airports = masterAirport.getJSONArray("airports");
								cache.writeCache(Cache.MASTER_AIRPORT_CODE, airports.toString());
								
								JSONArray airportsDest = masterAirport.getJSONArray("airportsDest");
								cache.writeCache(Cache.MASTER_AIRPORTS_CODE, airportsDest.toString());
								
								// Writing this key last means the cache path in onCreateView only
								// finds arrival/departure data after the other two arrays were
								// also present in the same response.
								cache.writeCache(Cache.MASTER_AIRPORT_ARR_DEP_CODE, airportsArrivalDeparture.toString());
								
								// The response can arrive after the fragment is detached; then the
								// caches are still written but the list swap is skipped.
								if(getActivity() != null){
									getActivity().runOnUiThread(new Runnable(){
										@Override
										public void run() {
											// Clearing and refilling on the UI thread keeps the
											// adapter from seeing a half-built list while it
											// draws.
											airportList.clear();
											airportList.addAll(fetched);
											airportAdapter.notifyDataSetChanged();
										}
									});
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			});
			// The queue is a shared instance; registering this fragment as its progress callback
			// before adding the request lets the queue show and hide pb for it.
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback(this);
			cq.addConnection(ce);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call inflates a fresh list view and attaches the shared airportAdapter, so the dialog
	 * always shows the list's current contents.
	 */
	private void airportDialog(){
		View view = inflater.inflate(R.layout.list_airport, null,false);
		ListView lv = (ListView) view.findViewById(R.id.listAirport);
		lv.setAdapter(airportAdapter);
		final AlertDialog ad = new AlertDialog.Builder(getActivity())
		.setView(view)
		.show();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// The dialog is dismissed before the field is updated, and idx and the text are
				// set from the same position, keeping search in step with what the user sees.
				ad.dismiss();
				idx = arg2;
				// For a row whose city name is "City" and code is "XYZ", the field shows "City
				// (XYZ)".
				etAirport.setText(airportList.get(arg2).getCityName() + " (" + airportList.get(arg2).getCode() + ")");
			}
			
		});
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * Each time the fragment starts, a screen view is sent with the screen name set through the
	 * "&cd" field from the flightstatus2 string resource.
	 */
	@Override
	public void onStart(){
		super.onStart();
		String screenName = getActivity().getResources().getString(R.string.flightstatus2);
		EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity)getActivity());
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void startProgressBar() {
		try{
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try{
							// Exceptions here are swallowed, so a failure to show the bar never
							// reaches the queue's caller.
							pb.setVisibility(View.VISIBLE);
						}catch(Exception e){}
					}
				});
			}
		}catch(Exception e){}
	}

	@Override
	public void stopProgressBar() {
		try{
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try{
							// GONE, unlike INVISIBLE, also frees the bar's space in the layout.
							pb.setVisibility(View.GONE);
						}catch(Exception e){}
					}
				});
			}
		}catch(Exception e){}
	}
}
