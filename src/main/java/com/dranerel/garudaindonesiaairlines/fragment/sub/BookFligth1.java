/*
 * Runs the first step of flight booking. Two spinners pick origin and destination airports from a
 * master airport list, and each pick is written into a JSON booking document under
 * "flight_booking". Search stores that document in the session under "booking" and replaces the
 * container with BookFligth2. The airport list is read from two cache entries when both exist;
 * otherwise getAirport fetches it through ConnectionQueue, fills the spinners and writes the
 * cache. getAirportForCache runs when the cached list is at least a day old and only rewrites the
 * cache. ConnectionQueue drives the progress bars through the ProgressBarCallback methods.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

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
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.BookingStatusActivity;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.AirportAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.fragment.schedule.FragmentFlightSchedule;
import com.dranerel.garudaindonesiaairlines.fragment.status.FlightStatusFragment;
import com.dranerel.garudaindonesiaairlines.model.Airport;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ProgressBarCallback so ConnectionQueue can show and hide pb1 and pb2 around each
 * airport request; both request methods register this fragment before queueing.
 */
public class BookFligth1 extends BaseFragment implements ProgressBarCallback {
	/**
	 * Single shared object handed out by newInstance, so every call after the first returns the
	 * same fragment and its fields.
	 */
	private static BookFligth1 instance;
	/**
	 * Both spinners hold a placeholder at position 0, and real airports start at position 1.
	 */
	private Spinner origin, dest;
	/**
	 * The origin spinner uses airportAdapter and the destination spinner uses airportAdapter2; the
	 * selection listeners look up items by position in these fields, so each must be the adapter
	 * its spinner shows.
	 */
	private AirportAdapter airportAdapter, airportAdapter2;
	/**
	 * Booking document: the selection listeners replace its flight_booking origin and destination
	 * objects, and search serializes it into the session.
	 */
	private JSONObject json;
	private Session session;
	private Cache cache;
	private ProgressBar pb1, pb2;

	public static BookFligth1 newInstance() {
		if (instance == null) {
			instance = new BookFligth1();
		}
		return instance;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		setTabIndex(1);
		
		// Created first because the cache check near the end of this method and both network
		// callbacks read and write through it.
		cache = new Cache(getActivity());
		
		View view = inflater.inflate(R.layout.fragment_flight, container, false);
		
		LinearLayout tabFlight2 = (LinearLayout) view.findViewById(R.id.tabFlight2);
		LinearLayout tabFlight3 = (LinearLayout) view.findViewById(R.id.tabFlight3);
		
		pb1 = (ProgressBar) view.findViewById(R.id.progressBar1);
		pb2 = (ProgressBar) view.findViewById(R.id.progressBar2);
		
		// Clears every back stack entry before showing the schedule fragment, so switching tabs
		// does not stack earlier screens; the new transaction then adds a single entry.
		tabFlight2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				// Uses the id of the container passed to onCreateView as the replace target, so
				// that container must be a FrameLayout or the cast throws.
				transaction.replace(((FrameLayout)container).getId(), new FragmentFlightSchedule());
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		
		tabFlight3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.replace(((FrameLayout)container).getId(), new FlightStatusFragment());
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		Button buttonSearchFlight = (Button) view
				.findViewById(R.id.buttonSearchFlight);
		origin = (Spinner) view.findViewById(R.id.s_origin);
		dest = (Spinner) view.findViewById(R.id.s_dest);
		
		Button btnMobileCheckin = (Button) view.findViewById(R.id.btnCheckIn);
		// Opens InAppBrowserActivity with the extra "code" set to 1.
		btnMobileCheckin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Bundle extras = new Bundle();
				extras.putInt("code", 1);
				Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
				intent.putExtras(extras);
				
				getActivity().startActivity(intent);
			}
		});
		
		buttonSearchFlight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// A position of 0 or less covers both the placeholder at 0 and -1, which a
					// spinner reports when nothing is selected.
					if (origin.getSelectedItemPosition() <= 0) {
						new ArchDialogFragment(getActivity(), "Please select origin city").show(getFragmentManager(), "ArchDialog");
					} else if (dest.getSelectedItemPosition() <= 0) {
						new ArchDialogFragment(getActivity(), "Please select destination city").show(getFragmentManager(), "ArchDialog");
					} else {
						// Codes come from the booking JSON that the listeners filled, not from the
						// spinners directly; a missing key throws JSONException, which is caught
						// below, so the click then does nothing.
						String ori = json.getJSONObject("flight_booking").getJSONObject("origin").getString("code");
						String des = json.getJSONObject("flight_booking").getJSONObject("destination").getString("code");
						// Compared without case, so "CGK" and "cgk" count as the same airport and
						// are rejected.
						if (ori.equalsIgnoreCase(des)) {
							new ArchDialogFragment(getActivity(), "Origin and destination may not be the same").show(getFragmentManager(), "ArchDialog");
						} else {
							// Serialized booking handed to the next step under the session key
							// "booking".
							session.createSessionString("booking", json.toString());
							FragmentTransaction transaction = getFragmentManager()
									.beginTransaction();
							// The first two animations play on this transaction and the last two
							// when it is popped with Back.
							transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
							transaction.replace(((FrameLayout)container).getId(), new BookFligth2());
							transaction.addToBackStack("bookStep1");
							transaction.commit();
						}
					}
				} catch (JSONException ex) { ex.printStackTrace(); }
			}
		});
		
		Button btnBookingStatus = (Button) view.findViewById(R.id.btnBookStatus);
		btnBookingStatus.setOnClickListener(new  View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), BookingStatusActivity.class));
			}
		});
		
		// Session is created here; the search click and onResume use it, and both run only after
		// onCreateView returns.
		session = new Session(getActivity());
		// Clears any stored booking and reads it back with "-1" as the sentinel; when that
		// sentinel comes back, the bundled default JSON asset is parsed instead.
		session.removeSession("booking");
		String sess = session.getSessionString("booking", "-1");
		if (sess.equals("-1")) {
			sess = Assets.readFromAssets(getActivity(), "json/default_garuda.json");
		}
		try {
			// If parsing fails, the field keeps whatever it held before, which on first creation
			// is null.
			json = new JSONObject(sess);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// Runs on every selection, including position 0, whose placeholder writes empty code and
		// name fields; the whole origin object is replaced each time rather than merged.
		origin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject flight_booking;
					if ((origin.getAdapter().getCount() > 0) && (origin.getAdapter() != null)) {
						flight_booking = json.getJSONObject("flight_booking");
						// Position maps one to one onto the array behind airportAdapter, so index
						// 0 is the "Select your origin" placeholder.
						Airport a = airportAdapter.getItem(position);
						JSONObject obj = new JSONObject();
						obj.put("code", a.getCode());
						obj.put("name", a.getName());
						obj.put("cityCode", a.getCityCode());
						obj.put("cityName", a.getCityName());
						obj.put("countryCode", a.getCountryCode());
						obj.put("countryName", a.getCountryName());
						flight_booking.put("origin", obj);
						json.put("flight_booking", flight_booking);
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		// Mirrors the origin listener but writes the "destination" object, using airportAdapter2.
		dest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject flight_booking;
					if ((dest.getAdapter().getCount() > 0) && (dest.getAdapter() != null)) {
						flight_booking = json.getJSONObject("flight_booking");
						Airport a = airportAdapter2.getItem(position);
						JSONObject obj = new JSONObject();
						obj.put("code", a.getCode());
						obj.put("name", a.getName());
						obj.put("cityCode", a.getCityCode());
						obj.put("cityName", a.getCityName());
						obj.put("countryCode", a.getCountryCode());
						obj.put("countryName", a.getCountryName());
						flight_booking.put("destination", obj);
						json.put("flight_booking", flight_booking);
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		}); 
		
		// Both the origin and destination lists must be cached to build the spinners offline; if
		// either is missing the list is fetched. Any exception while reading the cache, such as
		// bad JSON or a missing field, also falls back to getAirport.
		if (cache.isCacheExists(Cache.MASTER_AIRPORT_CODE) && cache.isCacheExists(Cache.MASTER_AIRPORTS_CODE)) {
            try {
                JSONArray airports = new JSONArray(cache.getCache(Cache.MASTER_AIRPORT_CODE));
                JSONArray airportsDest = new JSONArray(cache.getCache(Cache.MASTER_AIRPORTS_CODE));
                // Each array is one longer than its JSON list so the placeholder fits at index 0;
                // x walks the JSON while i fills slots, so i is always x + 1. For example, 3
                // airports give an array of length 4, with JSON indexes 0 to 2 filling slots 1 to
                // 3.
                final Airport[] ob = new Airport[airports.length()+1], ob2 = new Airport[airportsDest.length()+1];

                int x = 0, i = 1;
                Airport ap = new Airport();
                ap.setCode("");
                ap.setName("");
                ap.setCityCode("");
                ap.setCityName("Select your origin");
                ap.setCountryCode("");
                ap.setCountryName("");
                ob[0] = ap;

                for (i = 1; i <= airports.length(); i++) {
                    JSONObject a = airports.getJSONObject(x);
                    Airport airport = new Airport();
                    airport.setCode(a.getString("code"));
                    airport.setName(a.getString("name"));
                    airport.setCityCode(a.getString("cityCode"));
                    airport.setCityName(a.getString("cityName"));
                    airport.setCountryCode(a.getString("countryCode"));
                    airport.setCountryName(a.getString("countryName"));
                    ob[i] = airport;
                    x++;
                }


                x = 0;
                Airport ap2 = new Airport();
                ap2.setCode("");
                ap2.setName("");
                ap2.setCityCode("");
                ap2.setCityName("Select your destination");
                ap2.setCountryCode("");
                ap2.setCountryName("");
                ob2[0] = ap2;

                for (i = 1; i <= airportsDest.length(); i++) {
                    JSONObject a = airportsDest.getJSONObject(x);
                    Airport airport = new Airport();
                    airport.setCode(a.getString("code"));
                    airport.setName(a.getString("name"));
                    airport.setCityCode(a.getString("cityCode"));
                    airport.setCityName(a.getString("cityName"));
                    airport.setCountryCode(a.getString("countryCode"));
                    airport.setCountryName(a.getString("countryName"));
                    ob2[i] = airport;
                    x++;
                }

                // Adapters are built only after both arrays are complete, so a JSON error part way
                // leaves the spinners untouched.
                airportAdapter = new AirportAdapter(getActivity(), R.layout.item_spinner, ob);
                airportAdapter.notifyDataSetChanged();
                airportAdapter2 = new AirportAdapter(getActivity(), R.layout.item_spinner, ob2);
                airportAdapter2.notifyDataSetChanged();

                if ((origin != null) && (dest != null)) {
                    origin.setAdapter(airportAdapter);
                    dest.setAdapter(airportAdapter2);
                    origin.invalidate();
                    dest.invalidate();
                }

                // A zero timestamp is treated as never refreshed: it is set to now and saved, so
                // the age below starts at 0 and no refresh is triggered on that first run.
                if(GAMobileSettings.getInstance().lastRefreshMasterAirport==0){
                    GAMobileSettings.getInstance().lastRefreshMasterAirport=System.currentTimeMillis();
                    if(getActivity()!=null){
                        GAMobileSettings.save(getActivity());
                    }
                }
                // age of the cached airport list in days (8.64E07 ms per day)
                Double lastHourUpdateMasterAirport= 1d *Long.valueOf(System.currentTimeMillis()-GAMobileSettings.getInstance().lastRefreshMasterAirport) / 8.64E07;
                Logger.log("lastRefreshMasterAirport=>" + lastHourUpdateMasterAirport);
                // Refreshes once the age reaches a full day: 36 hours gives 1.5 and triggers a
                // refresh, while 20 hours gives about 0.83 and does not.
                if(lastHourUpdateMasterAirport>=1){
                    getAirportForCache();
                }
            } catch(Exception ex) { ex.printStackTrace(); getAirport(); }
        } else {
            // No usable cache, so the list is fetched and the spinners are filled from the
            // response.
            getAirport();
        }
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Sends one app-view hit per start, with the screen name set in the "&cd" field; the cast
		// requires the host activity to be a ContentActivity.
		String screenName = getActivity().getResources().getString(R.string.bookflight1);
		EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity)getActivity());
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Background refresh: requests the same master airport data but only rewrites the three cache
	 * entries and the refresh timestamp. It never rebuilds the adapters, so the new list appears
	 * the next time the view is created.
	 */
	private void getAirportForCache() {
		try {
			ConnectionEntity ce = new ConnectionEntity("GET", "https://proxy.airline-app.example:8443/ags-proxy/1.0.0/MasterAirport");
			ce.setHeaders(CommonCons.getHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				@Override
				public void processResponse(int returnCode, byte[] response) {
					stopProgressBar();
					// A -1 return code is ignored; cache and timestamp stay unchanged, so the next
					// view creation with a stale list tries again.
					if (returnCode == -1);
					else {
						// Decodes the bytes with the platform default charset.
						String res = new String(response);
						try {
							JSONObject json = new JSONObject(res);
							// A response without "Pss_Master_Airports" writes nothing.
							if (json.has("Pss_Master_Airports")) {
								JSONObject masterAirport = json
										.getJSONObject("Pss_Master_Airports");
								JSONArray airports = masterAirport
										.getJSONArray("airports");
								JSONArray airportsDest = masterAirport
										.getJSONArray("airportsDest");

								// All three arrays are read before any cache write, so if one is
								// missing getJSONArray throws and no cache entry is replaced.
								JSONArray airportsArrivalDeparture =masterAirport.getJSONArray("airportsArrivalDeparture");
								cache.writeCache(Cache.MASTER_AIRPORT_CODE, airports.toString());
								cache.writeCache(Cache.MASTER_AIRPORTS_CODE, airportsDest.toString());
								cache.writeCache(Cache.MASTER_AIRPORT_ARR_DEP_CODE, airportsArrivalDeparture.toString());

								// Restarts the one-day age count used in onCreateView; it is saved
								// only while attached to an activity.
								GAMobileSettings.getInstance().lastRefreshMasterAirport=System.currentTimeMillis();
								if(getActivity()!=null){
									Logger.log("lastRefreshMasterAirport saving");
									GAMobileSettings.save(getActivity());
								}

							}
						} catch (Exception ex) {
							ex.printStackTrace();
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
	
	/**
	 * Fetch path used when the cache is missing or unreadable. On success it builds both
	 * placeholder-led arrays, writes the cache, saves the timestamp and attaches new adapters to
	 * the spinners on the UI thread.
	 */
	private void getAirport() {
		try {
			ConnectionEntity ce = new ConnectionEntity("GET", "https://proxy.airline-app.example:8443/ags-proxy/1.0.0/MasterAirport");
			ce.setHeaders(CommonCons.getHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				@Override
				public void processResponse(int returnCode, byte[] response) {
					// A -1 return code shows a retry dialog instead of filling the spinners.
					if (returnCode == -1) {
						showAirportError();
					}
					else {
						String res = new String(response);
						try {
							JSONObject json = new JSONObject(res);
							if (json.has("Pss_Master_Airports")) {
								JSONObject masterAirport = json
										.getJSONObject("Pss_Master_Airports");
								JSONArray airports = masterAirport
										.getJSONArray("airports");
								JSONArray airportsDest = masterAirport
										.getJSONArray("airportsDest");

								int x = 0;
								// Same layout as the cache path: slot 0 holds the placeholder and
								// JSON index x goes to slot x + 1.
								final Airport[] ob = new Airport[airports.length()+1], ob2 = new Airport[airportsDest.length()+1];
								Airport ap = new Airport();
								ap.setCode("");
								ap.setName("");
								ap.setCityCode("");
								ap.setCityName("Select your origin");
								ap.setCountryCode("");
								ap.setCountryName("");
								ob[0] = ap;
								
								int i = 1;
								for (i = 1; i <= airports.length(); i++) {
									JSONObject a = airports.getJSONObject(x);
									Airport airport = new Airport();
									airport.setCode(a.getString("code"));
									airport.setName(a.getString("name"));
									airport.setCityCode(a
											.getString("cityCode"));
									airport.setCityName(a
											.getString("cityName"));
									airport.setCountryCode(a
											.getString("countryCode"));
									airport.setCountryName(a
											.getString("countryName"));
									ob[i] = airport;
									x++;
								}
								
								
								x = 0;
								Airport ap2 = new Airport();
								ap2.setCode("");
								ap2.setName("");
								ap2.setCityCode("");
								ap2.setCityName("Select your destination");
								ap2.setCountryCode("");
								ap2.setCountryName("");
								ob2[0] = ap2;

								for (i = 1; i <= airportsDest.length(); i++) {
									JSONObject a = airportsDest
											.getJSONObject(x);
									Airport airport = new Airport();
									airport.setCode(a.getString("code"));
									airport.setName(a.getString("name"));
									airport.setCityCode(a
											.getString("cityCode"));
									airport.setCityName(a
											.getString("cityName"));
									airport.setCountryCode(a
											.getString("countryCode"));
									airport.setCountryName(a
											.getString("countryName"));
									ob2[i] = airport;
									x++;
								}

								// These two entries are written before "airportsArrivalDeparture"
								// is read, so if that array is missing they are kept, but the
								// third entry, the timestamp and the spinners are not updated.
								cache.writeCache(Cache.MASTER_AIRPORT_CODE, airports.toString());
								cache.writeCache(Cache.MASTER_AIRPORTS_CODE, airportsDest.toString());
								
								JSONArray airportsArrivalDeparture =masterAirport.getJSONArray("airportsArrivalDeparture");
								cache.writeCache(Cache.MASTER_AIRPORT_ARR_DEP_CODE, airportsArrivalDeparture.toString());

								// When the fragment is detached, the cache is written but the
								// timestamp is not saved and no UI work is posted.
								if(getActivity()!=null){
									GAMobileSettings.getInstance().lastRefreshMasterAirport=System.currentTimeMillis();
									GAMobileSettings.save(getActivity());
									// Adapter and view changes are posted to the UI thread through
									// runOnUiThread, and the progress bars are hidden there as
									// well.
									getActivity().runOnUiThread(new Runnable(){

										@Override
										public void run() {
											try {

												airportAdapter = new AirportAdapter(
														getActivity(),
														R.layout.item_spinner, ob);
												airportAdapter
														.notifyDataSetChanged();
												airportAdapter2 = new AirportAdapter(
														getActivity(),
														R.layout.item_spinner, ob2);
												airportAdapter2
														.notifyDataSetChanged();
												
												pb1.setVisibility(View.GONE);
												pb2.setVisibility(View.GONE);
												
												if ((origin != null) && (dest != null)) {
													origin.setAdapter(airportAdapter);
													dest.setAdapter(airportAdapter2);
													origin.invalidate();
													dest.invalidate();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

									});
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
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
	
	/**
	 * Posts the dialog to the UI thread and does nothing if the fragment is detached; failures
	 * while showing it are only printed.
	 */
	private void showAirportError() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						new ArchDialogFragment(getActivity(), "Unable to load airport list, please try again").show(getFragmentManager(), "ArchDialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Each time this step becomes visible, sets "isFirst" to true and removes
	 * "last_flight_availability" from the session.
	 */
	@Override
	public void onResume() {
		super.onResume();
		session.createSessionBoolean("isFirst", true);
		session.removeSession("last_flight_availability");
	}

	/**
	 * Called by ConnectionQueue once this fragment is registered as its callback. It posts the
	 * change to the UI thread and drops any exception, for example when the bars are not yet
	 * inflated.
	 */
	@Override
	public void startProgressBar() {
		try {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							pb1.setVisibility(View.VISIBLE);
							pb2.setVisibility(View.VISIBLE);
						} catch (Exception e) {
						}
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Counterpart of startProgressBar, with the same UI-thread posting and dropped exceptions;
	 * getAirportForCache also calls it directly when its response arrives.
	 */
	@Override
	public void stopProgressBar() {
		try {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							pb1.setVisibility(View.GONE);
							pb2.setVisibility(View.GONE);
						} catch (Exception e) {
						}
					}
				});
			}
		} catch (Exception e) {
		}
	}
}
