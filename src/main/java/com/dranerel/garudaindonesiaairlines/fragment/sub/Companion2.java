/*
 * Shows the flight details of one booking and links to sibling fragments. The booking arrives as a
 * JSON string under "param" in the fragment arguments. onCreateView picks one flight segment from
 * it, fills the departure, arrival, class and boarding-time views, and wires the buttons. The same
 * arguments Bundle is changed and passed on to each fragment that replaces this one in the
 * container. The add button appends the booking JSON to a cached JSON array; it is hidden when
 * logged out or when the cache already holds the same booking reference. onStart reports an
 * analytics screen view and onResume clears a session flag.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Companion2 extends BaseFragment {
	/**
	 * The fragment's arguments Bundle, set in onCreateView and later reused by every click
	 * handler, which overwrites "type", "source" and "date" before handing it on.
	 */
	private Bundle extras;
	private Cache cache;
	private Session session;
	public Companion2(){

	}
	/**
	 * Ignores both arguments; all state comes from getArguments() in onCreateView.
	 */
	public Companion2(Context cont, ViewGroup container){

	}
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		this.setTabIndex(3);
		cache = new Cache(getActivity());
		session = new Session(getActivity());
		View v = inflater.inflate(R.layout.fragment_companion_2_flight_info, container, false);
		
		final RelativeLayout companion1   = (RelativeLayout)v.findViewById(R.id.companion_1);
		final RelativeLayout companion3   = (RelativeLayout)v.findViewById(R.id.companion_3);
		final RelativeLayout companion4   = (RelativeLayout)v.findViewById(R.id.companion_4);
		final RelativeLayout layoutDep   = (RelativeLayout)v.findViewById(R.id.layoutDep);
		final RelativeLayout layoutRet   = (RelativeLayout)v.findViewById(R.id.layoutRet);
		final TypefaceTextView textFlightNumb = (TypefaceTextView) v.findViewById(R.id.textFlightNumb);
		final TypefaceTextView textClass = (TypefaceTextView) v.findViewById(R.id.textClass);
		final TypefaceTextView textDepAir = (TypefaceTextView) v.findViewById(R.id.textDepAir);
		final TypefaceTextView textDepDate = (TypefaceTextView) v.findViewById(R.id.textDepDate);
		final TypefaceTextView textRetAir = (TypefaceTextView) v.findViewById(R.id.textRetAir);
		final TypefaceTextView textRetDate = (TypefaceTextView) v.findViewById(R.id.textRetDate);
		final TypefaceTextView textBoardingTime = (TypefaceTextView) v.findViewById(R.id.textBoardingTime);
		final LinearLayout btnAddMyFlight = (LinearLayout) v.findViewById(R.id.btnAddMyFlight);
		Button btnMobileCheckin = (Button) v.findViewById(R.id.btnCheckIn);
		btnMobileCheckin.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Bundle b = new Bundle();
				b.putInt("code", 1);
				Intent i = new Intent(getActivity(),InAppBrowserActivity.class);
				i.putExtras(b);
				getActivity().startActivity(i);
			}
		});
		final Button btnAlarm = (Button) v.findViewById(R.id.btnAlarm);
		// Saving a flight is offered only to a logged-in session.
		if(!session.is_login()){
			btnAddMyFlight.setVisibility(View.GONE);
		}
		btnAddMyFlight.setOnClickListener(new OnClickListener() {
			public void onClick(View id) {
				try{
					// Reads extras when clicked rather than now, because extras is assigned
					// further down in this method.
					JSONObject json = new JSONObject(extras.getString("param"));
					Logger.log("JSON on Comp2" + json.toString(2));
					JSONArray jsonArray;
					// cache slot 9 holds the saved "my flight" list
					if(cache.isCacheExists(Cache.MY_FLIGHT_CODE)){
						jsonArray = new JSONArray(cache.getCache(Cache.MY_FLIGHT_CODE));		
					}else{
						jsonArray = new JSONArray();
					}
					// Appends without checking for duplicates; repeats are avoided by hiding the
					// button right after a save and by the reference check at the end of the
					// arguments block.
					jsonArray.put(json);
					cache.writeCache(Cache.MY_FLIGHT_CODE, jsonArray.toString());
					ArchDialogFragment d = new ArchDialogFragment(getActivity(),getString(R.string.flight_added));
					d.show(getFragmentManager(), "ArchDialog");
					btnAddMyFlight.setVisibility(View.GONE);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		extras = this.getArguments();
		if(extras!=null){
			try {
				// Resets "type" to 0 (departure), the value the departure and companion3 handlers
				// also use; the return handler sets 1.
				extras.putInt("type",0);
				JSONObject json = new JSONObject(extras.getString("param"));
				Logger.log("JSON on Comp2" + json.toString(2));
				Logger.log("Moorning! "+json.getString("itineraryInfo"));
				JSONObject bookstatus  = json.getJSONObject("bookstatus");
				JSONArray flightsegmen = bookstatus.getJSONArray("flightsegmen");
				SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yy");
				// Parses a time glued to a date: time "14:30" followed by a dd-MMM-yy date, the
				// same concatenation built from each segment's "time" and "date".
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mmdd-MMM-yy", Locale.ENGLISH);
				Date mostClose = null;
				Date today = new Date();
				boolean closeToToday = false;
				// A "source" of "start" means choose the nearest upcoming segment; any other
				// source must supply "date" in "dd MMM yyyy HH:mm" form, and the segment departing
				// at exactly that minute is chosen.
				if(extras.getString("source").equalsIgnoreCase("start")){
					closeToToday = true;
					today = new Date();
				}else{
					SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm");
					today = df.parse(extras.getString("date"));
				}
				// pick the nearest upcoming segment, or the one matching the given date
				int y = 0;
				for(int i=0;i<flightsegmen.length();i++){
					JSONObject object = flightsegmen.getJSONObject(i);
					JSONObject temp_departure = object.getJSONObject("departure");
					Logger.log("time=>"+temp_departure.getString("time"));
					Date temp = null;
					try{
						String tempString = temp_departure.getString("time")+temp_departure.getString("date");
						SimpleDateFormat mFormat = new SimpleDateFormat("HH:mmdd-MMM-yy", Locale.ENGLISH);
						temp = mFormat.parse(tempString);
						// Tracks the earliest future departure. With now 10:00 and segments at
						// 08:00, 14:00 and 12:00: 08:00 seeds mostClose but is past; 14:00
						// replaces it (y=1) because mostClose is not after now; 12:00 is earlier
						// than 14:00, so y=2.
						if(closeToToday){
							if(i == 0){
								mostClose = temp;
							}
							if(temp.compareTo(today)>0 ){
								if(mostClose.compareTo(today)<1){
									mostClose = temp;
									y = i;
								}else{
									if(temp.compareTo(mostClose)<1){
										mostClose = temp;
										y = i;	
									}	
								}	
							}	
						}else{
							// Both values carry minute precision, so equality means the same
							// departure minute.
							if(temp.compareTo(today)==0){
								y = i;	
								break;		
							}
						}
					}catch (Exception e) {	
					}	
				}
				JSONObject flight 			= flightsegmen.getJSONObject(y);
				final JSONObject departure 	= flight.getJSONObject("departure");
				final JSONObject arrival 	= flight.getJSONObject("arrival");
				textDepAir.setText(departure.getString("airport_name"));
				textRetAir.setText(arrival.getString("airport_name"));
				textFlightNumb.setText(departure.getString("flight"));
				textClass.setText(bookstatus.getString("service_class")+" Class");
				String departureTemp = departure.getString("time")+departure.getString("date");
				SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm");
				textDepDate.setText(departure.getString("day")+", "+df.format(timeFormat.parse(departureTemp)));	
				String arrivalTemp = arrival.getString("time")+arrival.getString("date");
				textRetDate.setText(arrival.getString("day")+", "+df.format(timeFormat.parse(arrivalTemp)));
				
				final Date departureDate = timeFormat.parse(departureTemp);
				Calendar flightDate = Calendar.getInstance();
				// The "timestamp" is in seconds, so it is multiplied by 1000 to get milliseconds.
				flightDate.setTimeInMillis(Long.parseLong(JSONHelper.getString(departure,"timestamp"))*1000);
				
				// Boarding is shown 15 minutes before departure, e.g. a 14:30 departure shows
				// 14:15.
				flightDate.add(Calendar.MINUTE, -15);
				final Date boardingTime = flightDate.getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				String dateString = sdf.format(boardingTime);
				textBoardingTime.setText(dateString);
				btnAlarm.setOnClickListener(new OnClickListener(){
					public void onClick(View v)
				    {
						try{			
							final Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(boardingTime.getTime());
						    // Opens a calendar event editor rather than setting a system alarm.
						    // Start and end are both 3,600,000 ms (one hour) before boarding, so
						    // boarding at 14:15 gives a zero-length event at 13:15.
						    Intent intent = new Intent(Intent.ACTION_EDIT);
						    intent.setType("vnd.android.cursor.item/event");
						    intent.putExtra("beginTime", cal.getTimeInMillis()-3600000);
						    intent.putExtra("allDay", false);
						    intent.putExtra("endTime", cal.getTimeInMillis()-3600000);
						    intent.putExtra("title", "Flight "+departure.getString("flight"));
						    intent.putExtra("description", "Flight from "+departure.getString("city_name")+" ("+departure.getString("airport_name")+") to "+arrival.getString("city_name")+" ("+arrival.getString("airport_name")+").");
						    getActivity().startActivity(intent);
						}catch(Exception e){
							
						}
				    }
				});
				
				// Each navigation handler replaces the whole container by id, so container must be
				// a FrameLayout or the cast throws. Each adds the transaction under "companion2"
				// so back returns here.
				layoutDep.setOnClickListener(new OnClickListener() {
					public void onClick(View id) {
						Companion3 frag = new Companion3(getActivity(),container);
						extras.putInt("type",0);
						extras.putString("source","companion2");
						// The chosen departure minute is passed on as "date" so the next screen
						// can match the same segment the way the non-start path above does.
						extras.putString("date",new SimpleDateFormat("dd MMM yyyy HH:mm").format(departureDate));
						frag.setArguments(extras);
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(((FrameLayout) container).getId(),frag);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.addToBackStack("companion2");
						ft.commit();
					}
				});
				
				layoutRet.setOnClickListener(new OnClickListener() {
					public void onClick(View id) {
						Companion3 frag = new Companion3(getActivity(),container);
						// Type 1 marks the return or arrival side.
						extras.putInt("type",1);
						extras.putString("source","companion2");
						extras.putString("date",new SimpleDateFormat("dd MMM yyyy HH:mm").format(departureDate));
						frag.setArguments(extras);
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(((FrameLayout) container).getId(),frag);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.addToBackStack("companion2");
						ft.commit();
					}
				});
				
				companion1.setOnClickListener(new OnClickListener() {
					public void onClick(View id) {		
						// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry,
						// so this fragment becomes the only entry on the new stack.
						getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
				
						// Login state decides which first-step fragment to open; both get the same
						// arguments.
						if(session.is_login()){
							Companion1i frag = new Companion1i(getActivity(),container);
							extras.putString("date",new SimpleDateFormat("dd MMM yyyy HH:mm").format(departureDate));
							frag.setArguments(extras);
							ft.replace(((FrameLayout) container).getId(),frag);
						}else{
							Companion1 frag = new Companion1(getActivity(),container);
							extras.putString("date",new SimpleDateFormat("dd MMM yyyy HH:mm").format(departureDate));
							frag.setArguments(extras);	
							ft.replace(((FrameLayout) container).getId(),frag);
						}
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.addToBackStack("companion2");
						ft.commit();	
					}
				});
				
				companion3.setOnClickListener(new OnClickListener() {
					public void onClick(View id) {
						Companion3 frag = new Companion3(getActivity(),container);
						extras.putInt("type",0);
						extras.putString("date",new SimpleDateFormat("dd MMM yyyy HH:mm").format(departureDate));
						extras.putString("source", "companion2");
						frag.setArguments(extras);
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(((FrameLayout) container).getId(),frag);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.addToBackStack("companion2");
						ft.commit();				
					}
				});
				companion4.setOnClickListener(new OnClickListener() {
					public void onClick(View id) {
						Companion4 frag = new Companion4(getActivity(),container);
						extras.putString("date",new SimpleDateFormat("dd MMM yyyy HH:mm").format(departureDate));
						extras.putString("source", "companion2");
						frag.setArguments(extras);
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(((FrameLayout) container).getId(),frag);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.addToBackStack("companion2");
						ft.commit();				
					}
				});
				// Hides the add button if any cached flight has the same bookstatus "reference",
				// compared case-insensitively.
				if(cache.isCacheExists(Cache.MY_FLIGHT_CODE)){
					String string = cache.getCache(Cache.MY_FLIGHT_CODE);
					JSONArray jsonArray = new JSONArray(string);
					boolean isAlreadyExists = false;
					for(int i=0;i<jsonArray.length();i++){
						JSONObject object = jsonArray.getJSONObject(i);
						JSONObject bookstatusM  = object.getJSONObject("bookstatus");
						if(bookstatusM.getString("reference").equalsIgnoreCase(bookstatus.getString("reference"))){
							isAlreadyExists = true;
							break;
						}	
					}
					if(isAlreadyExists){
						btnAddMyFlight.setVisibility(View.GONE);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		ViewTreeObserver observer = layoutRet.getViewTreeObserver();
		// Runs after layout, when heights are known. It sets both panels' minimum height to the
		// taller one: departure 120 px and return 90 px make both at least 120 px.
		observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		  @Override
		  public void onGlobalLayout() {
			int max = 0;
			if(layoutDep.getHeight()>=layoutRet.getHeight()){
				max = layoutDep.getHeight();			
			}else{
				max = layoutRet.getHeight();
			}		
			int minSize = max;
			layoutDep.setMinimumHeight(minSize);
			layoutRet.setMinimumHeight(minSize);
			  // removeOnGlobalLayoutListener exists only above API 15; older versions need the
			  // deprecated name. Removing the listener keeps the minimum-height change from
			  // triggering another pass for good.
			  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				  layoutRet.getViewTreeObserver().removeOnGlobalLayoutListener(this);	
			  } else {
			    @SuppressWarnings("deprecation")
				ViewTreeObserver obs = layoutRet.getViewTreeObserver();
			    obs.removeGlobalOnLayoutListener(this);
			  }
		  }
		});
		return v;
	}
	public void onResume(){
		super.onResume();
        // Runs on every resume, so "isFirst" is false whenever this screen has been shown.
        session.createSessionBoolean("isFirst", false);
	}
	public void onStart() {
		super.onStart();	
		String CD_COMP2 = getActivity().getResources().getString(R.string.my_flight_companion_flight_info);
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
	    // "&cd" is the screen-name field, so the following app-view hit is recorded under this
	    // screen's title string.
	    easyTracker.set("&cd", CD_COMP2);
	    easyTracker.send(MapBuilder.createAppView().build());									
	}
}
