/*
 * Shows the arrival and departure flight lists for one airport, starting from the airport passed
 * in the fragment arguments and letting the user pick another airport from a dialog. Each
 * direction has its own title list, model map and adapter, and isDep decides which adapter the
 * expandable list shows. Both flight requests and the airport master request go through the shared
 * ConnectionQueue, and their callbacks build new collections before copying them into the
 * adapter-backed ones on the UI thread. The airport picker list comes from the cache when it
 * parses, otherwise from the network, which also refreshes three cache entries.
 */
package com.dranerel.garudaindonesiaairlines.fragment.status;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elnetec.apm.uem.mobile.android.ElnetecUEM;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.FlightStatusAdapter;
import com.dranerel.garudaindonesiaairlines.adapter.ListAirportAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.Airport;
import com.dranerel.garudaindonesiaairlines.model.AirportTerminal;
import com.dranerel.garudaindonesiaairlines.model.FlightStatusModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ProgressBarCallback so the flight requests can show and hide the loading overlay
 * through startProgressBar and stopProgressBar.
 */
public class FlightStatus2Fragment extends BaseFragment implements ProgressBarCallback{
	
	private ImageView switcher,ivPlane;
	private Animation rotate;
	/**
	 * false means the arrival pair (titles, dataMap, adapter) is on screen; true means the
	 * departure pair. Both pairs are always loaded, so switching never needs a request.
	 */
	private boolean isDep = false;
	private ExpandableListView elv;
	/**
	 * Titles are the row keys into the matching map, in display order. The callbacks clear and
	 * refill these same objects instead of reassigning the fields, because the adapters were built
	 * with these instances.
	 */
	private List<String> titles,titlesDep;
	private Map<String, FlightStatusModel> dataMap,dataMapDep;
	private FlightStatusAdapter adapter,adapterDep;
	private ImageView refreshBtn;
	private TypefaceTextView textOriDest,textAirport,textDepArr,textCity;
	private Connection conn;
	/**
	 * Airport code sent in both flight requests; the refresh button reuses it, so it must follow
	 * every airport change.
	 */
	private String city = "";
	private EditText etCity;
	private List<Airport> airportList;
	private Session session;
	private ListAirportAdapter airportAdapter;
	/**
	 * Kept from onCreateView so airportDialog can inflate its layout later.
	 */
	private LayoutInflater inflatera;
	private Cache cache;
	private RelativeLayout layoutLoading;
	
	public FlightStatus2Fragment() {		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		setTabIndex(1);
		inflatera = inflater;
		session = new Session(getActivity());
		cache = new Cache(getActivity());
		titles = new ArrayList<String>();
		titlesDep = new ArrayList<String>();
		dataMap = new HashMap<String, FlightStatusModel>();
		dataMapDep = new HashMap<String, FlightStatusModel>();
		adapter = new FlightStatusAdapter(getActivity(), titles, dataMap);
		adapterDep = new FlightStatusAdapter(getActivity(), titlesDep, dataMapDep);
		// The arguments must carry code, name, cityName and cityCode; without a bundle the reads
		// below would fail.
		Bundle data = getArguments();
		conn = new Connection(getActivity());
		((ContentActivity)getActivity()).getSupportActionBar().setTitle("Flights Status");
		View view = inflater.inflate(R.layout.fragment_flight_status_2,container, false);
		ivPlane  = (ImageView)view.findViewById(R.id.iv_plane);
		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		ivPlane.startAnimation(rotate);
		layoutLoading = (RelativeLayout)view.findViewById(R.id.layoutLoading);
		switcher = (ImageView) view.findViewById(R.id.switcher);
		etCity = (EditText) view.findViewById(R.id.et_city);
		textAirport = (TypefaceTextView) view.findViewById(R.id.textAirport);
		textDepArr = (TypefaceTextView) view.findViewById(R.id.textDepArr);
		textCity = (TypefaceTextView) view.findViewById(R.id.textCity);
		refreshBtn = (ImageView) view.findViewById(R.id.btnRefresh);
		textOriDest = (TypefaceTextView) view.findViewById(R.id.OriDestText);
		elv = (ExpandableListView) view.findViewById(R.id.elvStatus);
		elv.setAdapter(adapter);
		// Reloads both directions for the current city, then re-attaches whichever adapter matches
		// isDep.
		refreshBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dcsFlightInfoDep(city);
				dcsFlightInfoArr(city);
				if(isDep){
					elv.setAdapter(adapterDep);
				}else{
					elv.setAdapter(adapter);
				}
			}
		});
		// Sets the header labels and switcher icon to match isDep; the same two states are
		// produced by the switcher click handler below.
		if(isDep){
			elv.setAdapter(adapterDep);
			textDepArr.setText("Depart from");
			textOriDest.setText("DESTINATION");
			switcher.setImageResource(R.drawable.switcher_1);
		}else {
			elv.setAdapter(adapter);
			textOriDest.setText("ORIGIN");
			textDepArr.setText("Arrived at");
			switcher.setImageResource(R.drawable.switcher_2);
		}		
		// Only flips isDep and swaps adapter, labels and icon, since both lists were already
		// fetched.
		switcher.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(isDep){
					isDep = false;
					elv.setAdapter(adapter);
					textDepArr.setText("Arrived at");
					textOriDest.setText("ORIGIN");
					switcher.setImageResource(R.drawable.switcher_2);
				}else{
					
					isDep = true;
					elv.setAdapter(adapterDep);
					textDepArr.setText("Depart from");
					textOriDest.setText("DESTINATION");
					switcher.setImageResource(R.drawable.switcher_1);
				}
			}
		});
		// city is set before the requests so a later refresh or selection starts from the argument
		// airport.
		city = data.getString("code");
		// Arrival and departure are requested independently; each callback writes only its own
		// pair, so their completion order does not matter.
		dcsFlightInfoArr(data.getString("code"));
		dcsFlightInfoDep(data.getString("code"));
		etCity.setText(data.getString("cityName") + " ("
				+ data.getString("cityCode") + ")");
		textCity.setText(data.getString("cityName") + " ("
				+ data.getString("cityCode") + ")");
		textAirport.setText(data.getString("name") + " ("+ data.getString("code") + ")");

		// The picker list is filled from the cached arrival/departure airport array. If any entry
		// lacks a field, parsing stops with the entries read so far still in the list and
		// getAirport is called, whose success replaces them.
		airportList = new ArrayList<Airport>();
		airportAdapter = new ListAirportAdapter(getActivity(), airportList);
		if (cache.isCacheExists(Cache.MASTER_AIRPORT_ARR_DEP_CODE)) {
			try {
				JSONArray airports = new JSONArray(cache.getCache(Cache.MASTER_AIRPORT_ARR_DEP_CODE));
				for (int i = 0; i < airports.length(); i++) {
					JSONObject a = airports.getJSONObject(i);
					Airport airport = new Airport();
					airport.setCode(a.getString("code"));
					airport.setName(a.getString("name"));
					airport.setCityCode(a.getString("cityCode"));
					airport.setCityName(a.getString("cityName"));
					airport.setCountryCode(a.getString("countryCode"));
					airport.setCountryName(a.getString("countryName"));
					airportList.add(airport);
				}
				// onCreateView already runs on the UI thread, and runOnUiThread then executes the
				// runnable immediately.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						airportAdapter.notifyDataSetChanged();						
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				getAirport();
			}
		} else {
			getAirport();
		}
		etCity.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				airportDialog();
			}
		});
		return view;
	}
	/**
	 * Fetches the airport master data with a GET; failures are only logged and the picker keeps
	 * its current contents.
	 */
	private void getAirport(){
		try {
			ConnectionEntity ce = new ConnectionEntity("GET",
					"https://api.example:8443/ags-proxy/1.0.0/MasterAirport");
			ce.setHeaders(CommonCons.getHeader());
			ce.setCallback(new ConnectionQueueCallback() {

				@Override
				public void processResponse(int returnCode, byte[] response) {
					// A return code of -1 is treated as a failed request and ignored here; any
					// other code is parsed as JSON.
					if (returnCode != -1) {
						String res = new String(response);
						try {
							JSONObject json = new JSONObject(res);
							if (json.has("Pss_Master_Airports")) {
								JSONObject master_airport = json
										.getJSONObject("Pss_Master_Airports");
								JSONArray airports_arr_dep = master_airport
										.getJSONArray("airportsArrivalDeparture");
								// The list is replaced only after the master object and its array
								// are found, so a response without Pss_Master_Airports keeps
								// whatever the cache supplied.
								final List<Airport> fetched = new ArrayList<Airport>();
								for (int i = 0; i < airports_arr_dep.length(); i++) {
									JSONObject a = airports_arr_dep
											.getJSONObject(i);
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
									fetched.add(airport);
								}
								// The three arrays are read in turn, and a missing one throws into
								// the catch below: for example, with airports present but
								// airportsDest absent, MASTER_AIRPORT_CODE is already written
								// while the other two keys and the picker list stay unchanged.
								JSONArray airports = master_airport
										.getJSONArray("airports");
								cache.writeCache(Cache.MASTER_AIRPORT_CODE, airports.toString());
								JSONArray airports_dest = master_airport
										.getJSONArray("airportsDest");
								cache.writeCache(Cache.MASTER_AIRPORTS_CODE, airports_dest.toString());
								cache.writeCache(Cache.MASTER_AIRPORT_ARR_DEP_CODE,
										airports_arr_dep.toString());
								// The fragment may have been detached before the response arrives;
								// then the caches are still written but no UI update is posted.
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {

										@Override
										public void run() {
											airportList.clear();
											airportList.addAll(fetched);
											airportAdapter
													.notifyDataSetChanged();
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
			// Passes null instead of this fragment, unlike the flight requests, before adding the
			// airport request to the shared queue.
			cq.setProgressBarCallback(null);
			cq.addConnection(ce);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows the airport list in a dialog; a tap closes it, shows the chosen airport in the three
	 * labels, stores its code in city and reloads both directions.
	 */
	private void airportDialog() {
		View v = inflatera.inflate(R.layout.list_airport, null, false);
		ListView lv = (ListView) v.findViewById(R.id.listAirport);
		lv.setAdapter(airportAdapter);
		final AlertDialog ad = new AlertDialog.Builder(getActivity())
				.setView(v).show();
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ad.dismiss();
				// The tapped position indexes airportList directly, which relies on the adapter
				// rows following airportList order.
				etCity.setText(airportList.get(arg2).getCityName() + " ("
						+ airportList.get(arg2).getCityCode() + ")");
				city = airportList.get(arg2).getCode();
				textAirport.setText(airportList.get(arg2).getName() + " ("
						+ airportList.get(arg2).getCode() + ")");
				textCity.setText(airportList.get(arg2).getCityName() + " ("
						+ airportList.get(arg2).getCityCode() + ")");
				dcsFlightInfoDep(city);
				dcsFlightInfoArr(city);
				if(isDep){
					elv.setAdapter(adapterDep);
				}else{
					elv.setAdapter(adapter);
				}
				
			}
		});
	}
	/**
	 * Requests arrivals for the given airport code. When offline no request is made and a dialog
	 * is shown, so the arrival list keeps its previous rows.
	 */
	private void dcsFlightInfoArr(String city) {
		if (conn.isOnline()) {
			try {
				String content = Payload.getFlightInfo(city);
				ConnectionEntity ce;	
				ce = new ConnectionEntity(Connection.POST,
						"https://api.example:8443/ags-proxy/1.0.0/DCSFlightInfoArrival", content);
				ce.setUemAction(ElnetecUEM.enterAction("Flight Status - Arrival"));
				ce.setHeaders(CommonCons.getHeaderForm());
				ce.setCallback(new ConnectionQueueCallback() {

					@Override
					public void processResponse(int returnCode, byte[] response) {
						// Both lists are emptied on the UI thread whatever the return code, so a failed or
						// rejected request leaves the arrival list blank rather than showing
						// results from the previous airport.
						// Callbacks arrive off the UI thread, so every adapter or view change is
						// posted through runOnUiThread.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									titles.clear();
									dataMap.clear();
									adapter.notifyDataSetChanged();
								}
							});
						}
						if (returnCode == -1) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										new ArchDialogFragment(getActivity(),
												new String(response)).show(
												getFragmentManager(),
												"ArchDialog");
									}
								});
							}
						} else {
							String res = new String(response);
							try {
								final JSONObject data = new JSONObject(res);

								// When success is true, each entry of Dcs_FlightInfo_Arrival.list
								// becomes one row; any entry missing arr_info, sta, flight_number
								// or org aborts the whole parse, leaving the list empty from the
								// earlier clear.
								if (data.getBoolean("success")) {
									JSONArray list = data.getJSONObject(
											"Dcs_FlightInfo_Arrival")
											.getJSONArray("list");
									final List<String> newTitles = new ArrayList<String>();
									final Map<String, FlightStatusModel> newData = new HashMap<String, FlightStatusModel>();

									for (int i = 0; i < list.length(); i++) {
										JSONObject jobj = list.getJSONObject(i);
										FlightStatusModel fsm = new FlightStatusModel();
										fsm.setArrivalInfo(jobj
												.getString("arr_info"));
										fsm.setArrivalTime(jobj
												.getString("sta"));
										fsm.setFlightNumb(jobj
												.getString("flight_number"));
										fsm.setOrigin(jobj.getString("org"));
										// Every row gets an empty terminal array rather than none.
										fsm.setAirportTerminal(new AirportTerminal[0]);

										// Keys are the entry indexes as strings, so a list of
										// three entries gives titles "0","1","2" and map keys "0"
										// to "2", in response order and without duplicates.
										newTitles.add("" + i);
										newData.put("" + i, fsm);
									}
									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {
														// Clearing again just before adding keeps two
														// overlapping responses, such as after a quick
														// double refresh, from concatenating their rows.
														titles.clear();
														dataMap.clear();
														titles.addAll(newTitles);
														dataMap.putAll(newData);
														adapter.notifyDataSetChanged();
													}
												});

									}
								} else {
									// For success false the server message from
									// Dcs_FlightInfo_Arrival.msg is shown; if that object or msg
									// is missing, no dialog appears.
									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {
														try{															
														JSONObject Dcs_FlightInfo_Arrival = data
																.getJSONObject("Dcs_FlightInfo_Arrival");
														new ArchDialogFragment(
																getActivity(),
																Dcs_FlightInfo_Arrival
																		.getString("msg"))
																.show(getFragmentManager(),
																		"ArchDialog");
														}catch(Exception e){
															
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
				// Registers this fragment for the loading overlay on the shared queue before
				// adding the request.
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Same offline message as the departure request; with both requests made together, an
			// offline device gets two dialogs.
			new ArchDialogFragment(getActivity(),"This device is not connect to the internet. Please check your internet connectivity")
					.show(getFragmentManager(), "ArchDialog");
		}
	}
	/**
	 * Requests departures for the given airport code; the flow mirrors dcsFlightInfoArr but fills
	 * titlesDep, dataMapDep and adapterDep.
	 */
	private void dcsFlightInfoDep(String city) {
		if (conn.isOnline()) {
			try {
				String content = Payload.getFlightInfoDep(city);
				ConnectionEntity ce;
				ce = new ConnectionEntity(Connection.POST,
						"https://api.example:8443/ags-proxy/1.0.0/DCSFlightInfoDeparture", content);
				ce.setUemAction(ElnetecUEM.enterAction("Flight Status - Departure"));
				ce.setHeaders(CommonCons.getHeaderForm());
				ce.setCallback(new ConnectionQueueCallback() {

					@Override
					public void processResponse(int returnCode, byte[] response) {
						// The departure rows are emptied on the UI thread before the return code
						// is checked, so a failed request leaves a blank departure list.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									titlesDep.clear();
									dataMapDep.clear();
									adapterDep.notifyDataSetChanged();
								}
							});
						}
						// A return code of -1 shows the raw response bytes as text in a dialog;
						// errors while showing it are swallowed.
						if (returnCode == -1) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try{
										new ArchDialogFragment(getActivity(),
												new String(response)).show(
												getFragmentManager(),
												"ArchDialog");
										}catch(Exception e){
											
										}
									}
								});
							}
						} else {
							String res = new String(response);
							try {
								final JSONObject data = new JSONObject(res);
								// The response must contain Dcs_FlightInfo_Departure.list when
								// success is true, otherwise the parse lands in the outer catch
								// with the list already emptied.
								if (data.getBoolean("success")) {
									JSONArray list = data.getJSONObject(
											"Dcs_FlightInfo_Departure")
											.getJSONArray("list");
									final List<String> newTitlesDep = new ArrayList<String>();
									final Map<String, FlightStatusModel> newDataDep = new HashMap<String, FlightStatusModel>();

									for (int i = 0; i < list.length(); i++) {
										JSONObject jobj = list.getJSONObject(i);
										FlightStatusModel fsm = new FlightStatusModel();
										// Departure fields reuse the arrival setters: dep_info and
										// std go into arrival info and time, and the destination
										// des goes into origin, so one adapter class can render
										// both directions.
										fsm.setArrivalInfo(jobj.getString("dep_info"));
										fsm.setArrivalTime(jobj.getString("std"));
										fsm.setFlightNumb(jobj.getString("flight_number"));
										fsm.setOrigin(jobj.getString("des"));
										fsm.setAirportTerminal(new AirportTerminal[0]);

										// Same index-string keying as arrivals, so row order
										// follows the response.
										newTitlesDep.add("" + i);
										newDataDep.put("" + i, fsm);
									}
									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {
														// Clears before adding for the same reason as the
														// arrival callback.
														titlesDep.clear();
														dataMapDep.clear();
														titlesDep.addAll(newTitlesDep);
														dataMapDep.putAll(newDataDep);
														adapterDep.notifyDataSetChanged();
													}
												});

									}
								} else {
									// For success false, the msg of Dcs_FlightInfo_Departure is
									// shown; a missing object or msg means no dialog.
									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {
														try{
														JSONObject Dcs_FlightInfo_Arrival = data
																.getJSONObject("Dcs_FlightInfo_Departure");
														new ArchDialogFragment(
																getActivity(),
																Dcs_FlightInfo_Arrival
																		.getString("msg"))
																.show(getFragmentManager(),
																		"ArchDialog");
														}catch(Exception e){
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
				// Registers this fragment for the loading overlay on the shared queue before
				// adding the request.
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			new ArchDialogFragment(getActivity(),"This device is not connect to the internet. Please check your internet connectivity").show(getFragmentManager(), "ArchDialog");
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Stores isFirst as false in the session on every resume.
		session.createSessionBoolean("isFirst", false);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Sends one screen view per start, using the flightstatus2 string resource as the screen
		// name in the &cd field.
		String screenName = getActivity().getResources().getString(R.string.flightstatus2);
		EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity)getActivity());
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	/**
	 * May be called off the UI thread, so the visibility change is posted; nothing is posted once
	 * the fragment has no activity, and exceptions from the view are swallowed.
	 */
	@Override
	public void startProgressBar() {
		if (getActivity() != null) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					layoutLoading.setVisibility(View.VISIBLE);
				
				} catch (Exception e) {
				}
			}
		});
		}
	}

	@Override
	public void stopProgressBar() {
		if (getActivity() != null) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
				layoutLoading.setVisibility(View.GONE);

				} catch (Exception e) {
				}
			}
		});
		}
	}
}
