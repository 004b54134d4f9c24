/*
 * Shows the flight timetable for the route saved in the session under "schedule". onCreateView
 * reads the origin, destination, trip type and dates from that JSON, fills the outbound route
 * fields and the reversed return route fields, then calls getSchedule. getSchedule posts a form
 * request through the shared ConnectionQueue. Its callback parses the "departure" and "return"
 * arrays into ScheduleModel rows, then appends them on the UI thread to the lists behind the two
 * adapters. The lists and adapters are set up before getSchedule is called because the callback
 * writes into them; onStart sends an analytics screen view.
 */
package com.dranerel.garudaindonesiaairlines.fragment.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.ScheduleRevAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.model.ScheduleModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.view.ExpandableHeightListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFlightSchedule3 extends BaseFragment {
	
	private ImageView ivPlane;
	private Session session;
	private Connection conn;
	/**
	 * Parsed copy of the session "schedule" string; if parsing fails it keeps its previous value,
	 * which is null on first creation.
	 */
	private JSONObject json;
	private RelativeLayout layoutLoading;
	
	// list
	private List<ScheduleModel> list;
	/**
	 * Adapter over list; the callback fills list in place and then notifies this adapter rather
	 * than setting a new one.
	 */
	private ScheduleRevAdapter adapter;
	
	/**
	 * Backing list for the return-leg adapter, filled from the response's "return" array in the
	 * same way as list.
	 */
	private List<ScheduleModel> listRet;
	private ScheduleRevAdapter adapterRet;

	public FragmentFlightSchedule3() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTabIndex(1);
		conn = new Connection(getActivity());
		
		// inflate view 
		View V = inflater.inflate(R.layout.fragment_flight_schedule_3, container, false);
		
		ivPlane = (ImageView) V.findViewById(R.id.iv_plane);
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		// The rotating plane acts as the loading indicator; it is cleared on the offline path and
		// when the callback gets returnCode -1.
		ivPlane.startAnimation(anim);
		
		layoutLoading = (RelativeLayout) V.findViewById(R.id.layoutLoading);
		
		// layout return
		LinearLayout layoutReturn = (LinearLayout) V.findViewById(R.id.layoutReturn);
		
		// text view
		EditText etOrigin 	= (EditText) V.findViewById(R.id.et_origin);
		EditText etDest		= (EditText) V.findViewById(R.id.et_dest);
		
		// expandable list view
		ExpandableHeightListView elvDep 	= (ExpandableHeightListView) V.findViewById(R.id.listDepart);
		
		// di SETUP adapter nya
		list	= new ArrayList<ScheduleModel>();
		// The adapter holds this same list object, so a later addAll followed by
		// notifyDataSetChanged updates the view.
		adapter	= new ScheduleRevAdapter(getActivity(), list);
		elvDep.setAdapter(adapter);
		elvDep.setExpanded(true);
		
		// expandable list view
		ExpandableHeightListView elvRet 	= (ExpandableHeightListView) V.findViewById(R.id.listReturn);
		
		// di SETUP adapter nya
		listRet		= new ArrayList<ScheduleModel>();
		adapterRet	= new ScheduleRevAdapter(getActivity(), listRet);
		elvRet.setAdapter(adapterRet);
		elvRet.setExpanded(true);
		
		// layout return
		EditText etOriginRet 	= (EditText) V.findViewById(R.id.et_origin_return);
		EditText etDestRet		= (EditText) V.findViewById(R.id.et_dest_return);

		
		// ============
		// PART AWAL //
		// ============
		
		// JSON
		session = new Session(getActivity());
		
		// ambil session
		String sess = session.getSessionString("schedule", "");
		
		// String ke JSON
		try {
			// A parse failure is only printed; the code below still reads from json.
			json = new JSONObject(sess);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			// ambil data
			JSONObject schedule		= json.getJSONObject("schedule");
			JSONObject origin 		= schedule.getJSONObject("origin");
			JSONObject destination 	= schedule.getJSONObject("destination");
			
			etOrigin.setText(origin.getString("cityName"));
			etDest	.setText(destination.getString("cityName"));
			
			// The return leg shows the same route reversed, with the destination city as its
			// origin.
			etOriginRet.setText(destination.getString("cityName"));
			etDestRet	.setText(origin.getString("cityName"));
			
			// tripType is sent as "r" when isRoundTrip is true and "o" otherwise, and the one-way
			// case also hides the return section.
			String trip = "o";
			// trip
			if(schedule.getBoolean("isRoundTrip")){
				trip = "r";
			}else{
				// layout return
				layoutReturn.setVisibility(View.GONE);
			}
			
			String dateDep = "";
			String dateRet = "";
			
			// date dep
			String splits[] 	= schedule.getString("dateDep").split("-");
			// Reverses the order of the three dash-separated parts, so "A-B-C" becomes "C-B-A";
			// the input needs at least three parts.
			dateDep += splits[2] + "-"+ splits[1] + "-"+ splits[0] ;
			
			// date ret
			splits 	= schedule.getString("dateRet").split("-");
			dateRet += splits[2] + "-"+ splits[1] + "-"+ splits[0] ;
			
			// GET SCHEDULE
			getSchedule(origin.getString("code"), destination.getString("code"), 
					trip, dateDep, dateRet);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return V;
	}
	
	/**
	 * Builds a form body from the route and dates and queues a POST; when offline it shows a
	 * dialog at once and sends nothing.
	 */
	private void getSchedule(String origin, String dest, String tripType, String depDate, String retDate) {
		if(conn.isOnline()){
		try {
			String content = "";
			// The body is key=value pairs joined with "&", and every key uses the
			// Pss_Mweb_Timetables[...] bracket form.
			content += "Pss_Mweb_Timetables[action]=Pss_Mweb_Timetables";
			content += "&Pss_Mweb_Timetables[origin]=" + origin;
			content += "&Pss_Mweb_Timetables[dest]=" + dest;
			content += "&Pss_Mweb_Timetables[tripType]=" + tripType;
			content += "&Pss_Mweb_Timetables[depDate]=" + depDate;
			content += "&Pss_Mweb_Timetables[retDate]=" + retDate;
			
			ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://schedule-api.example:8443/ags-proxy/1.0.0/ScheduleTimetable", content);
			ce.setHeaders(CommonCons.getHeaderForm());		
			ce.setCallback(new ConnectionQueueCallback() {
				
				@Override
				public void processResponse(int returnCode, byte[] response) {
					// A returnCode of -1 is treated as failure, and the raw response bytes become
					// the dialog text.
					if(returnCode==-1){
						// The callback can arrive after the fragment is detached; getActivity() is
						// then null and nothing is shown.
						if(getActivity()!=null){
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ivPlane.clearAnimation();
								layoutLoading.setVisibility(View.GONE);
								new ArchDialogFragment(getActivity(), new String(response)).show(getFragmentManager(), "ArchDialog");
							}
						});}
					}else{
						String res = new String(response);

						try {
							JSONObject data = new JSONObject(res);
							
							if(data.getBoolean("success")){
								// A row with a non-empty "from" starts a new flight group and
								// flips the colour, while a row with an empty "from" keeps the
								// previous colour. For example, "from" values X, "", Y give
								// blue_sky, blue_sky, white.
								int lastColor = R.color.white;
								
								// jika response dalam bentuk JSONARRAY
								JSONObject Pss_Mweb_Timetables	= data.getJSONObject("Pss_Mweb_Timetables");
								
								JSONArray departure	= Pss_Mweb_Timetables.getJSONArray("departure");
								final List<ScheduleModel> dep = new ArrayList<ScheduleModel>();
								final List<ScheduleModel> retList = new ArrayList<ScheduleModel>();
								
								for(int i=0;i<departure.length();i++){
									JSONObject obj = departure.getJSONObject(i);
									
									ScheduleModel sm = new ScheduleModel();
									
									sm.setNumber(obj.getInt("number"));
							
									if(obj.getString("from").equalsIgnoreCase("")){
										sm.setColor(lastColor);
									}else{
										if(lastColor==R.color.white){
											lastColor=R.color.blue_sky;
										}else{
											lastColor=R.color.white;
										}
										
										sm.setColor(lastColor);
									}
									
									sm.setFrom(obj.getString("from"));
									sm.setTo(obj.getString("to"));
									sm.setDepartureTime(obj.getString("departure_time"));
									sm.setArrivalTime(obj.getString("arrival_time"));
									sm.setDayOfOperation(obj.getString("day_of_operation"));
									sm.setFlightNumber(obj.getString("flight_number"));
									sm.setNumberOfStop(obj.getString("number_of_stop"));
									sm.setTypeOfAirCraft(obj.getString("type_of_aircraft"));
									
									// Rows are collected on the connection callback thread and
									// handed to the adapter list on the UI thread below.
									dep.add(sm);
								}
								
								// Reset so the first return group also starts on blue_sky,
								// matching the departure list.
								lastColor = R.color.white;
								
								// A missing "return" array throws JSONException before any row
								// reaches the adapter lists, so the catch below only hides the
								// loading layout.
								JSONArray ret = Pss_Mweb_Timetables.getJSONArray("return");	
								for(int i=0;i<ret.length();i++){
									JSONObject obj = ret.getJSONObject(i);
									
									ScheduleModel sm = new ScheduleModel();
									
									sm.setNumber(obj.getInt("number"));
										
									if(obj.getString("from").equalsIgnoreCase("")){
										sm.setColor(lastColor);
									}else{
										if(lastColor==R.color.white){
											lastColor=R.color.blue_sky;
										}else{
											lastColor=R.color.white;
										}
										
										sm.setColor(lastColor);
									}
									
									sm.setFrom(obj.getString("from"));
									sm.setTo(obj.getString("to"));
									sm.setDepartureTime(obj.getString("departure_time"));
									sm.setArrivalTime(obj.getString("arrival_time"));
									sm.setDayOfOperation(obj.getString("day_of_operation"));
									sm.setFlightNumber(obj.getString("flight_number"));
									sm.setNumberOfStop(obj.getString("number_of_stop"));
									sm.setTypeOfAirCraft(obj.getString("type_of_aircraft"));
									
									retList.add(sm);
								}
								
								// If the activity is gone by this point, the parsed rows are
								// dropped.
								if(getActivity()!=null){
									getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// The rows are appended to, not swapped for, whatever
											// the lists already hold.
											list.addAll(dep);
											listRet.addAll(retList);
											adapter		.notifyDataSetChanged();
											adapterRet	.notifyDataSetChanged();
											
											layoutLoading.setVisibility(View.GONE);
										}
									});
								}
							}else{
								// A response with success false shows a generic dialog and hides
								// the loading layout, but leaves the plane animation running.
								if(getActivity()!=null){
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										layoutLoading.setVisibility(View.GONE);
										new ArchDialogFragment(getActivity(), "Connection Problem").show(getFragmentManager(), "ArchDialog");
									}
								});}
							}
							
						} catch (Exception e) {
							// This catches JSON errors and any runtime error thrown during
							// parsing; the user sees only the loading layout disappear.
							e.printStackTrace();
							
							if(getActivity()!=null){
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									layoutLoading.setVisibility(View.GONE);
								}
							});						
							}
						}
					}
				}
			});
			
			// The queue is obtained through getInstance, so the null progress callback set here
			// applies to the shared queue.
			ConnectionQueue cq = ConnectionQueue.getInstance();		
			cq.setProgressBarCallback(null);
			cq.addConnection(ce);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		}else{
			// This branch runs on the calling thread, which is the UI thread when called from
			// onCreateView, so it touches views directly.
			ivPlane.clearAnimation();
			layoutLoading.setVisibility(View.GONE);
			new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity").show(getFragmentManager(), "ArchDialog");	
		}
	}
	
	/**
	 * An empty override, so no hidden-state handling from BaseFragment runs for this fragment.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {}
	
	// ==================
	// GOOGLE ANALYTICS //
	// ==================
	
	@Override
	public void onStart() {
		super.onStart();
		
		// get nama screen
		String screenName = getActivity().getResources().getString(R.string.flightschedule3);
		
		// start tracker
		EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity)getActivity());
		
        // Setting "&cd" on the tracker before sending makes this app-view hit, and later hits from
        // the same tracker, carry this screen name.
        easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onResume() {
		// This only logs, and it logs under the "onHiddenChanged" tag even though it runs in
		// onResume.
		Logger.log("onHiddenChanged", "on resuse " );
		super.onResume();
		
	}
}
