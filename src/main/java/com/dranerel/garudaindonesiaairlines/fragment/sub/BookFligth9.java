/*
 * Shows the booking confirmation step. The booking JSON is read from the session, or from a
 * bundled default asset when none is stored. The screen renders each departing and return leg,
 * then posts a check-fare request and fills the adult and child tax rows and totals from its
 * reply. The booking classes returned per flight number are kept in two maps, which booking()
 * later hands to the payload builder together with the chosen payment method. The booking reply
 * decides the next screen, either an in-app browser or a follow-on fragment. When a browser is
 * opened, isOpenInApp makes onResume route on the session flag isPaymentSuccess.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.elnetec.apm.uem.mobile.android.ElnetecUEM;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.TaxsDetail;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.utils.DateUtils;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step fragment placed into a FrameLayout container. It can be built by the two-argument
 * constructor, or by the framework through the no-argument one, in which case onCreateView repeats
 * the setup.
 */
public class BookFligth9 extends BaseFragment {

	/**
	 * Taken from the constructor argument, or from getActivity() when the fragment was re-created.
	 * It is used for inflation, resources, the cache and the browser intents.
	 */
	private Context context;
	private ViewGroup container;
	/**
	 * Parsed booking document. The constructor or onCreateView loads it first, and booking()
	 * reloads it from the session right before building the payload. It stays null if parsing
	 * fails, and the later getJSONObject calls then throw inside their surrounding catch blocks.
	 */
	private JSONObject json;
	
	/**
	 * Set to true only after an in-app browser activity is started. onResume reads it to decide
	 * whether to route on the payment result, and onCreateView resets it to false.
	 */
	private boolean isOpenInApp;
	/**
	 * The container given to onCreateView. Every fragment replacement casts it to FrameLayout to
	 * get the id of the view being replaced.
	 */
	private ViewGroup containerFrame;
	private RelativeLayout content,layoutLoading;
	private ImageView ivPlane;
	private Animation rotate;
	
	private LinearLayout layoutTax,layoutTaxChild,layoutDeparting,layoutReturn,layoutAdultFare,layoutChildFare;
    private TypefaceTextView textBasicFare,textTotalNet,textTotalTax,textBasicAdultFare,textBasicChildFare,textClassService,textAdultPax,textChildPax,textTotalAdultFare,textTotalChildFare,textTotalFare,textTotalNetChild,textTotalTaxChild,textTripType;
    private Spinner sPayment;
    /**
     * Entries from the payment_method_vtw array. An entry with pipes is split into channel (index
     * 0), method (index 1) and label (index 2). Only the label is shown in the spinner.
     */
    private String arrPaymentMethods[];
    
    private Connection conn;
    /**
     * Adult tax entries built from the check-fare reply. The list is cleared and refilled on each
     * successful reply, then rendered on the UI thread.
     */
    private List<TaxsDetail> list;
    /**
     * Child tax entries, filled the same way as the adult list but from priceChilds.taxsDetail.
     */
    private List<TaxsDetail> listChild;
    private String departureDate ="";
    private Session session;
    /**
     * Maps each departing flight number to the bookingClass returned by check-fare. It is cleared
     * before each refill, and booking() passes it to Payload.getBookingPayload.
     */
    private Map<String, String> depNewSubClassByFlight = new HashMap<String, String>();
    /**
     * Return-leg counterpart of depNewSubClassByFlight. It stays empty when the reply has no
     * "return" entry or that entry is null.
     */
    private Map<String, String> retNewSubClassByFlight = new HashMap<String, String>();
    /**
     * Used when the framework re-creates the fragment. context stays null, which makes
     * onCreateView run the full setup itself.
     */
    public BookFligth9() {
    }

    /**
     * Loads the payment labels, the connection helper and the session, then parses the stored
     * booking. A parse failure is only printed, so json stays null.
     */
    public BookFligth9(Context mContext,ViewGroup container) {
		this.context=mContext;
		this.container = container;
		
		this.arrPaymentMethods = mContext.getResources().getStringArray(R.array.payment_method_vtw);
		conn = new Connection(mContext);
		
		session = new Session(mContext);
		
		// "-1" is the default passed to getSessionString, so getting it back means nothing is
		// stored under "booking" and the bundled default JSON is used instead.
		String sess = session.getSessionString("booking", "-1");
		if(sess.equals("-1")) {
			sess = Assets.readFromAssets(mContext, "json/default_garuda.json");
		}
		try {
			json = new JSONObject(sess);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the view in a fixed order: bind widgets, fill the spinner, render the legs from json,
	 * hide the unused sections, wire the Next button, and finally call checkFare(). checkFare()
	 * must come last because its reply writes into the views bound here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// When the framework re-creates the fragment, the constructor's setup is done here.
		if(context == null) {
			context = getActivity();
			arrPaymentMethods = context.getResources().getStringArray(R.array.payment_method_vtw);
			conn = new Connection(context);
			session = new Session(context);
			String sess = session.getSessionString("booking", "-1");
			if(sess.equals("-1")) {
				sess = Assets.readFromAssets(context, "json/default_garuda.json");
			}
			try {
				json = new JSONObject(sess);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		this.setTabIndex(1);
		
		// Cleared on every view creation, so onResume only routes on the payment result after
		// booking() has opened a browser in this view's lifetime.
		this.isOpenInApp = false;
		this.containerFrame = container;
		
		((ContentActivity)getActivity()).getSupportActionBar().setTitle("Booking Details");
		
		
		View view = inflater.inflate(R.layout.fragment_flight_9_confirm_flight_payment_method, container, false);
		
		this.content = (RelativeLayout)view.findViewById(R.id.content);
		
		//loading
		this.ivPlane = (ImageView)view.findViewById(R.id.iv_plane);
		// The plane spinner starts immediately and keeps running until checkFare's reply clears
		// it, or until an error path hides the loading layout.
		this.rotate  = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		this.ivPlane.startAnimation(rotate); 
		this.layoutLoading = (RelativeLayout)view.findViewById(R.id.layoutLoading);
		
		this.layoutDeparting = (LinearLayout)view.findViewById(R.id.departing_flight_layout);
		this.layoutReturn = (LinearLayout)view.findViewById(R.id.return_flight_layout);
		this.layoutTax = (LinearLayout)view.findViewById(R.id.layoutTax);
		this.layoutTaxChild = (LinearLayout)view.findViewById(R.id.layoutTaxChild);
		this.textClassService = (TypefaceTextView)view.findViewById(R.id.textClassService);
		this.layoutAdultFare = (LinearLayout)view.findViewById(R.id.layoutAdultFare);
		this.layoutChildFare = (LinearLayout)view.findViewById(R.id.layoutChildFare);
		this.textBasicAdultFare =(TypefaceTextView)view.findViewById(R.id.textBasicAdultFare);
		this.list = new ArrayList<TaxsDetail>();
		this.textTotalTax = (TypefaceTextView)view.findViewById(R.id.textTotalTax);
		this.textTotalNet = (TypefaceTextView)view.findViewById(R.id.textTotalNet);
		this.textAdultPax = (TypefaceTextView)view.findViewById(R.id.textAdultPax);
		this.textTotalAdultFare = (TypefaceTextView)view.findViewById(R.id.textTotalAdultFare);
		
		this.textBasicChildFare = (TypefaceTextView)view.findViewById(R.id.textBasicChildFare);
		this.listChild = new ArrayList<TaxsDetail>();
		this.textTotalTaxChild = (TypefaceTextView)view.findViewById(R.id.textTotalTaxChild);
		this.textTotalNetChild = (TypefaceTextView)view.findViewById(R.id.textTotalNetChild);
		this.textChildPax = (TypefaceTextView)view.findViewById(R.id.textChildPax);
		this.textTotalChildFare = (TypefaceTextView)view.findViewById(R.id.textTotalChildFare);
		
		this.textTotalFare = (TypefaceTextView)view.findViewById(R.id.textTotalFare);
		this.textBasicFare = (TypefaceTextView)view.findViewById(R.id.textBasicFare);
		this.sPayment = (Spinner)view.findViewById(R.id.spinPayment);
		this.textTripType = (TypefaceTextView)view.findViewById(R.id.textTripType);
		
		// Builds the visible spinner labels. For example, an entry "00|cbs|Label" is shown as
		// "Label", and an entry with no pipe is shown unchanged. A piped entry with fewer than
		// three parts would throw ArrayIndexOutOfBoundsException here.
		String[] pay = new String[arrPaymentMethods.length];
 		for (int i = 0; i < arrPaymentMethods.length; i++) {
 			String string = arrPaymentMethods[i];
 			if (string.contains("|")) {
 				String[] split = string.split("\\|");
 				string = split[2];
 			}
 			pay[i] = string;
 		}
 		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, pay);
	    adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	    sPayment.setAdapter(adapter);
		
		EditText etOrigin = (EditText) view.findViewById(R.id.et_origin);
		EditText etDest = (EditText) view.findViewById(R.id.et_dest);
		
		// These defaults apply if the JSON block below fails before reading them. Zero counts hide
		// both fare sections, and "o" hides the return section.
		int adultCount = 0,childCount = 0;
		String trip_type = "o";
		try {
			JSONObject flight_booking = json.getJSONObject("flight_booking");

			JSONObject origin = flight_booking.getJSONObject("origin");
			JSONObject destination = flight_booking.getJSONObject("destination");
			
			etOrigin.setText(origin.getString("cityName"));
			etDest.setText(destination.getString("cityName"));
			
			adultCount = flight_booking.getInt("adult");
			childCount = flight_booking.getInt("child");
			// Any trip_type other than "o" (case-insensitive) is labelled Round Trip. checkFare,
			// however, only adds the ret request when the value is "r".
			trip_type = flight_booking.getString("trip_type");

			if(trip_type.equalsIgnoreCase("o")){
				textTripType.setText("One Way");
			}else{
				textTripType.setText("Round Trip");
			}
			JSONArray departing_flight = flight_booking.getJSONArray("departing_flight");
			
			// A ParseException or JSONException in any leg jumps to the outer catch. Legs already
			// added stay on screen, and the remaining legs, including all return legs, are
			// skipped.
			for(int i = 0; i < departing_flight.length(); i++) {
				// loop departing flight
				View itemView;
				// HONEYCOMB and later inflate item_indirect_fare, which has separate origin,
				// destination and time fields. Older versions use the v10 layout and join
				// origin/destination and outTime/retTime with " - ".
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					itemView = inflater.inflate(R.layout.item_indirect_fare, container, false);
					TypefaceTextView textDepRet = (TypefaceTextView)itemView.findViewById(R.id.textDepRet);
					String depRet = getActivity().getResources().getString(R.string.departing_flight);
					textDepRet.setText(depRet);
					TypefaceTextView textDepOrigin = (TypefaceTextView)itemView.findViewById(R.id.text_dep_origin);
					TypefaceTextView textDepDepTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_departure_time);
					TypefaceTextView textDepDest = (TypefaceTextView)itemView.findViewById(R.id.text_dep_destination);
					TypefaceTextView textDepArrTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_arrival_time);
					TypefaceTextView textDepartDate = (TypefaceTextView)itemView.findViewById(R.id.textDepartDate);
					TypefaceTextView textDepartServClass = (TypefaceTextView)itemView.findViewById(R.id.textDepartServClass);
					
					TypefaceTextView textDepartFlightNumber = (TypefaceTextView)itemView.findViewById(R.id.textDepartFlightNumber);
					
					JSONObject df = departing_flight.getJSONObject(i);
					textDepOrigin.setText(df.getString("origin"));
					textDepDepTime.setText(df.getString("outTime"));
					textDepDest.setText(df.getString("destination"));
					textDepArrTime.setText(df.getString("retTime"));
					// outDate must be in yyyyMMdd form. Calendar.MONTH is zero-based and is passed
					// as is to DateUtils.getMonthOfYear, and DAY_OF_WEEK goes to
					// DateUtils.getDayOfWeek.
					Calendar c = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(df.getString("outDate")));
					int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
					int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);
					textDepartDate.setText(DateUtils.getDayOfWeek(dayOfWeek) + ", " + dayOfMonth + " " + DateUtils.getMonthOfYear(month) + " " + year);
					textDepartFlightNumber.setText("GA"+df.getString("flighNumber"));
					
					// "1st" maps to First Class, "exe" to Business, and anything else to Economy,
					// all case-insensitive. textClassService is overwritten by every leg, so the
					// summary shows the class of the last leg processed.
					String servCls = df.getString("serviceClass");
					if(servCls.equalsIgnoreCase("1st")){
						textDepartServClass.setText("First Class");
						textClassService.setText("First Class");
					}else if(servCls.equalsIgnoreCase("exe")){
						textDepartServClass.setText("Business Class");
						textClassService.setText("Business");
					}else{
						textDepartServClass.setText("Economy Class");
						textClassService.setText("Economy");
					}
					
					layoutDeparting.addView(itemView);
				}else{
					//single layout V10
					itemView = inflater.inflate(R.layout.item_indirect_fare_v10, container, false);
					TypefaceTextView textDepRet = (TypefaceTextView)itemView.findViewById(R.id.textDepRet);
					String depRet = getActivity().getResources().getString(R.string.departing_flight);
					textDepRet.setText(depRet);
					TypefaceTextView textDepOrigin = (TypefaceTextView)itemView.findViewById(R.id.text_dep_origin);
					TypefaceTextView textDepDepTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_departure_time);
					TypefaceTextView textDepartDate = (TypefaceTextView)itemView.findViewById(R.id.textDepartDate);
					
					TypefaceTextView textDepartServClass = (TypefaceTextView)itemView.findViewById(R.id.textDepartServClass);
				
					TypefaceTextView textDepartFlightNumber = (TypefaceTextView)itemView.findViewById(R.id.textDepartFlightNumber);
					
					JSONObject df = departing_flight.getJSONObject(i);
					textDepOrigin.setText(df.getString("origin")+" - "+df.getString("destination"));
					textDepDepTime.setText(df.getString("outTime")+" - "+df.getString("retTime"));
					
					Calendar c = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(df.getString("outDate")));
					int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
					int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);
					textDepartDate.setText(DateUtils.getDayOfWeek(dayOfWeek) + ", " + dayOfMonth + " " + DateUtils.getMonthOfYear(month) + " " + year);
					textDepartFlightNumber.setText("GA"+df.getString("flighNumber"));
					
					String servCls = df.getString("serviceClass");
					
					if(servCls.equalsIgnoreCase("1st")){
						textDepartServClass.setText("First Class");
						textClassService.setText("First Class");
					}else if(servCls.equalsIgnoreCase("exe")){
						textDepartServClass.setText("Business Class");
						textClassService.setText("Business");
					}else{
						textDepartServClass.setText("Economy Class");
						textClassService.setText("Economy");
					}
					
					layoutDeparting.addView(itemView);
				}
				
			}
			
			// getJSONArray throws if "return_flight" is missing, which lands in the outer catch
			// after the departing legs are drawn. An empty array adds no rows.
			JSONArray return_flight = flight_booking.getJSONArray("return_flight");

			for(int i = 0; i < return_flight.length(); i++) {
				// loop return flight
				View itemView;
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					itemView = inflater.inflate(R.layout.item_indirect_fare, container, false);
					TypefaceTextView textDepRet = (TypefaceTextView)itemView.findViewById(R.id.textDepRet);
					String depRet = getActivity().getResources().getString(R.string.return_flight);
					textDepRet.setText(depRet);
					TypefaceTextView textDepOrigin = (TypefaceTextView)itemView.findViewById(R.id.text_dep_origin);
					TypefaceTextView textDepDepTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_departure_time);
					TypefaceTextView textDepDest = (TypefaceTextView)itemView.findViewById(R.id.text_dep_destination);
					TypefaceTextView textDepArrTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_arrival_time);
					TypefaceTextView textDepartDate = (TypefaceTextView)itemView.findViewById(R.id.textDepartDate);
					TypefaceTextView textDepartServClass = (TypefaceTextView)itemView.findViewById(R.id.textDepartServClass);
				
					TypefaceTextView textDepartFlightNumber = (TypefaceTextView)itemView.findViewById(R.id.textDepartFlightNumber);
					
					JSONObject df = return_flight.getJSONObject(i);
					textDepOrigin.setText(df.getString("origin"));
					textDepDepTime.setText(df.getString("outTime"));
					textDepDest.setText(df.getString("destination"));
					textDepArrTime.setText(df.getString("retTime"));
					Calendar c = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(df.getString("outDate")));
					int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
					int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);
					textDepartDate.setText(DateUtils.getDayOfWeek(dayOfWeek) + ", " + dayOfMonth + " " + DateUtils.getMonthOfYear(month) + " " + year);
					textDepartFlightNumber.setText("GA"+df.getString("flighNumber"));
					
					String servCls = df.getString("serviceClass");
					if(servCls.equalsIgnoreCase("1st")){
						textDepartServClass.setText("First Class");
						textClassService.setText("First Class");
					}else if(servCls.equalsIgnoreCase("exe")){
						textDepartServClass.setText("Business Class");
						textClassService.setText("Business");
					}else{
						textDepartServClass.setText("Economy Class");
						textClassService.setText("Economy");
					}
					
					layoutReturn.addView(itemView);
				}else{
					//single layout V10
					itemView = inflater.inflate(R.layout.item_indirect_fare_v10, container, false);
					TypefaceTextView textDepRet = (TypefaceTextView)itemView.findViewById(R.id.textDepRet);
					String depRet = getActivity().getResources().getString(R.string.return_flight);
					textDepRet.setText(depRet);
					TypefaceTextView textDepOrigin = (TypefaceTextView)itemView.findViewById(R.id.text_dep_origin);
					TypefaceTextView textDepDepTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_departure_time);
					TypefaceTextView textDepartDate = (TypefaceTextView)itemView.findViewById(R.id.textDepartDate);
					
					TypefaceTextView textDepartServClass = (TypefaceTextView)itemView.findViewById(R.id.textDepartServClass);
				
					TypefaceTextView textDepartFlightNumber = (TypefaceTextView)itemView.findViewById(R.id.textDepartFlightNumber);
					
					JSONObject df = return_flight.getJSONObject(i);
					textDepOrigin.setText(df.getString("origin")+" - "+df.getString("destination"));
					textDepDepTime.setText(df.getString("outTime")+" - "+df.getString("retTime"));
					
					Calendar c = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(df.getString("outDate")));
					int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
					int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);
					textDepartDate.setText(DateUtils.getDayOfWeek(dayOfWeek) + ", " + dayOfMonth + " " + DateUtils.getMonthOfYear(month) + " " + year);
					textDepartFlightNumber.setText("GA"+df.getString("flighNumber"));
					
					String servCls = df.getString("serviceClass");
					if(servCls.equalsIgnoreCase("1st")){
						textDepartServClass.setText("First Class");
						textClassService.setText("First Class");
					}else if(servCls.equalsIgnoreCase("exe")){
						textDepartServClass.setText("Business Class");
						textClassService.setText("Business");
					}else{
						textDepartServClass.setText("Economy Class");
						textClassService.setText("Economy");
					}
					
					layoutReturn.addView(itemView);
				}
			}
			
			//end of loop
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Sections for a passenger type with a count of zero are hidden. Their text fields are
		// also left unset by checkFare.
		if(adultCount==0)layoutAdultFare.setVisibility(View.GONE);
		if(childCount==0)layoutChildFare.setVisibility(View.GONE);
		
		if(trip_type.equalsIgnoreCase("o")){
			layoutReturn.setVisibility(View.GONE);
		}
		
		Button btnNext = (Button) view.findViewById(R.id.buttonNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position 0 is treated as "no choice" and triggers the prompt. For other
				// positions, the entry's method (index 1) and channel (index 0) go to booking(),
				// and an entry without a pipe does nothing.
				int paymentIdx = sPayment.getSelectedItemPosition();
				if (paymentIdx > 0) {
					String string = arrPaymentMethods[paymentIdx];
					if (string.contains("|")) {
						String[] split = string.split("\\|");
						booking(split[1], split[0]);
					}
				} else {
					new ArchDialogFragment(getActivity(), "Choose payment method please").show(getFragmentManager(),"ArchDialog");
				}
			}
		});
		
		// Called after all views exist, because the reply handler writes into textTotalFare,
		// layoutTax and the other fields bound above.
		checkFare();
		
		return view;
	}
	
	/**
	 * Posts the dep fare request, plus the ret request for round trips, as a JSON array. It parses
	 * the reply into tax lists and the two sub-class maps, then computes and shows the
	 * per-passenger and total fares on the UI thread. Every failure branch hides the content and
	 * the loader and shows a dialog.
	 */
	private void checkFare() {
		
		try {
	
			JSONObject flight_booking = this.json.getJSONObject("flight_booking");
			JSONObject checkFare = flight_booking.getJSONObject("check_fare");
			JSONObject dep = checkFare.getJSONObject("dep");
			// check_fare must contain both "dep" and "ret" even for one-way trips. Otherwise
			// getJSONObject throws here and the outer catch hides the content before any request
			// is sent.
			JSONObject ret = checkFare.getJSONObject("ret");
			
			final JSONArray data = new JSONArray();
			data.put(dep);
			if(flight_booking.getString("trip_type").equalsIgnoreCase("r")){
				data.put(ret);
			}
			
			final int adultCount = flight_booking.getInt("adult");
			final int childCount = flight_booking.getInt("child");
			
			// The counts are written only into dep. dep is the same object held inside json, so
			// they also stay in this.json until booking() reloads it.
			dep.put("adultPax", adultCount);
			dep.put("childPax", childCount);
			
			ConnectionEntity ce = new ConnectionEntity("POST", "https://proxy.booking.example:8443/ags-proxy/1.0.0/CheckFare", data.toString());
			ce.setUemAction(ElnetecUEM.enterAction("Confirm Flight - Check Fare"));
			ce.setHeaders(CommonCons.getJSONHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				@Override
				public void processResponse(int returnCode, byte[] response) {
					
					// A return code of -1 is handled as a failed request, and the response bytes
					// are not read.
					if(returnCode==-1) {
						if(getActivity()!=null){
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									content.setVisibility(View.GONE);
									ivPlane.clearAnimation();
									layoutLoading.setVisibility(View.GONE);
									try{
										new ArchDialogFragment(getActivity(),getString(R.string.something_wrong)).show(getFragmentManager(),"ArchDialog");
									} catch (Exception e) {}
								}
							});
						}
						
					} else {
						String res = new String(response);
						try {
							
							// The tax catalog comes from an asset and is read for every reply. It
							// gives the label that each TaxsDetail carries for its tax key.
							String taxs = Assets.readFromAssets(context, "json/taxCatalog.json");
							JSONObject catalog = new JSONObject(taxs);
							
							final JSONObject data = new JSONObject(res);
			
							// Only code "00" counts as success. Any other code shows the server's
							// description, and a missing priceAdults or priceChilds throws into
							// the catch below.
							if (data.getString("code").equalsIgnoreCase("00")) {
								final JSONObject availabilityFare = data.getJSONObject("availabilityFare");
								final String currency = availabilityFare.getString("currencyType");
								JSONObject priceAdults = availabilityFare.getJSONObject("priceAdults");
								JSONObject taxsDetail = priceAdults.getJSONObject("taxsDetail");
								
								JSONObject priceChilds = availabilityFare.getJSONObject("priceChilds");
								JSONObject taxsDetailChild = priceChilds.getJSONObject("taxsDetail");
								
								//new sub class
								depNewSubClassByFlight.clear();
								JSONArray departures = data.getJSONArray("departure");
								for (int i=0;i<departures.length();i++) {
									JSONObject departure = departures.getJSONObject(i);
									String flightNumber = departure.getString("flightNumber");
									String newSubClass = departure.getString("bookingClass");
									depNewSubClassByFlight.put(flightNumber,newSubClass);
									Logger.log("new dep subclass=>"+newSubClass);
								}
								retNewSubClassByFlight.clear();
								// isNull is true both when "return" is absent and when it is JSON
								// null, so one-way replies leave retNewSubClassByFlight empty.
								if(!data.isNull("return")){
									JSONArray returns = data.getJSONArray("return");
									for (int i=0;i<returns.length();i++) {
										JSONObject ret = returns.getJSONObject(i);
										String flightNumber = ret.getString("flightNumber");
										String newSubClass = ret.getString("bookingClass");
										retNewSubClassByFlight.put(flightNumber,newSubClass);
										Logger.log("new ret subclass=>"+newSubClass);
									}
								}
								// Empty keys are skipped. Each value must be an int, since getInt
								// throws on non-numeric values and sends control to the catch
								// below. Row order follows the keys() iteration order of the reply
								// object.
								@SuppressWarnings("unchecked")
								Iterator<String> keys = taxsDetail.keys();
								list.clear();
								while(keys.hasNext()){
									final String key = keys.next();
									if (key.length() > 0) {
										final int value = taxsDetail.getInt(key);
										TaxsDetail td = new TaxsDetail(JSONHelper
												.getStringDefaultKey(catalog, key),
												value,currency);
										list.add(td);
									}
								}
								@SuppressWarnings("unchecked")
								Iterator<String> keysChild = taxsDetailChild.keys();
								listChild.clear();
								while(keysChild.hasNext()){
									final String key = keysChild.next();
									if (key.length() > 0) {
										final int value = taxsDetailChild.getInt(key);
										TaxsDetail td = new TaxsDetail(JSONHelper
												.getStringDefaultKey(catalog, key),
												value,currency);
										listChild.add(td);
									}
								}
								
								// The lists are filled on the callback's thread, but the views are
								// only touched inside this runnable. It is skipped if the fragment
								// has lost its activity.
								if(getActivity()!=null){
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												
												final int basicFare = availabilityFare.getInt("basicFareAdult");
												int totalTax = 0;
												int loopTax = 0;
												// loopTax is the row index for addToTaxView's
												// alternating background, and totalTax sums the raw
												// values. For example, taxes of 150000 and 50000
												// give totalTax 200000.
												for(TaxsDetail td : list) {
													addToTaxView(loopTax,td,true);
													loopTax++;
													totalTax+=td.getTaxsValue();
												}
												
												int totalNet = 0;
												int totalAdultFare = 0;
												// Per-adult net is the basic fare plus the summed
												// taxes, multiplied by the adult count. For example,
												// a basicFare of 1000000 with totalTax 200000 gives
												// totalNet 1200000, and 2 adults give totalAdultFare
												// 2400000.
												if (adultCount > 0) {
													totalNet = basicFare + totalTax;
													totalAdultFare = adultCount * (totalNet);
													textBasicAdultFare.setText(currency+" "+NumberFormat.getInstance().format(basicFare));
													textTotalTax.setText(currency+" "+NumberFormat.getInstance().format(totalTax));
													textTotalNet.setText(currency+" "+NumberFormat.getInstance().format(totalNet));
													textAdultPax.setText(adultCount+" px");
													textTotalAdultFare.setText(currency+" "+NumberFormat.getInstance().format(totalAdultFare));
												}
												
												
												// Compares the new per-adult net with the sum of the
												// dep_net_fare and ret_net_fare values kept in the
												// session. When that stored sum is positive and
												// differs from totalNet, a price-change warning is
												// shown. A stored sum of 0 skips the check.
												int dep_net_fare = session.getSessionInt("dep_net_fare", 0);
												int ret_net_fare = session.getSessionInt("ret_net_fare", 0);
												int totalBefore = dep_net_fare+ret_net_fare;
												if(totalBefore>0) {
													if(totalNet!=totalBefore) {
														new ArchDialogFragment(getActivity(),"Price may change without any notification. Please complete the booking as soon as possible and make sure you have a good internet connection.").show(getFragmentManager(),"ArchDialog");
													
													}
												}
												
												// basicFareChild is read even when childCount is 0,
												// so the reply must still carry it, otherwise a
												// JSONException is raised.
												final int basicFareChild = availabilityFare.getInt("basicFareChild");
												int totalTaxChild = 0;
												int loopTaxChild = 0;
												for(TaxsDetail td : listChild) {
													addToTaxView(loopTaxChild,td,false);
													loopTaxChild++;
													totalTaxChild+=td.getTaxsValue();
												}
												
												int totalNetChild = 0;
												int totalChildFare = 0;
												
												if (childCount > 0) {
													// Child net and total use the same formula as the
													// adult ones. For example, a basicFareChild of
													// 750000 with 150000 in taxes and 1 child gives
													// 900000.
													totalNetChild = basicFareChild + totalTaxChild;
													totalChildFare = childCount
															* (totalNetChild);
													textBasicChildFare.setText(currency+" "+NumberFormat.getInstance().format(basicFareChild));
													textTotalTaxChild.setText(currency+" "+NumberFormat.getInstance().format(totalTaxChild));
													textTotalNetChild.setText(currency+" "+NumberFormat.getInstance().format(totalNetChild));
													textChildPax.setText(childCount+" px");
													textTotalChildFare.setText(currency+" "+NumberFormat.getInstance().format(totalChildFare));
												}
												// The grand total is the sum of the adult and child
												// totals. For example, 2400000 + 900000 = 3300000,
												// and the same value goes into both textTotalFare
												// and textBasicFare.
												int lastTotal = totalAdultFare + totalChildFare;
												textTotalFare.setText(currency+" "+NumberFormat.getInstance().format(lastTotal));
												textBasicFare.setText(currency+" "+NumberFormat.getInstance().format(lastTotal));
												
												// On success only the loader is hidden, and content
												// stays visible for the payment choice.
												ivPlane.clearAnimation();
												layoutLoading.setVisibility(View.GONE);
				
											} catch(JSONException e) {
												e.printStackTrace();
												content.setVisibility(View.GONE);
												ivPlane.clearAnimation();
												layoutLoading.setVisibility(View.GONE);
												new ArchDialogFragment(getActivity(),getString(R.string.something_wrong)).show(getFragmentManager(),"ArchDialog");
											}
										}
									});
								}
								
								
							} else {
								if(getActivity()!=null){
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											content.setVisibility(View.GONE);
											ivPlane.clearAnimation();
											layoutLoading.setVisibility(View.GONE);
											// An empty description falls back to the generic
											// something_wrong text, so the dialog never shows a
											// blank message.
											String description = JSONHelper.getString(data,"description");
											if(description.length()==0) {
												description = getString(R.string.something_wrong);
											} 
											new ArchDialogFragment(getActivity(),description).show(getFragmentManager(),"ArchDialog");
										}
									});
								}
								
							}
			
						} catch (Exception e) {
							e.printStackTrace();
							Logger.log("exeption=>"+e.getMessage());
							if(getActivity()!=null){
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										content.setVisibility(View.GONE);
										ivPlane.clearAnimation();
										layoutLoading.setVisibility(View.GONE);
										new ArchDialogFragment(getActivity(),getString(R.string.something_wrong)).show(getFragmentManager(),"ArchDialog");
									}
								});
							}
						}
					}
				}
			});
				
			// The request is queued on the shared ConnectionQueue instance, and the result comes
			// back through processResponse above.
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.addConnection(ce);
		
		} catch (Exception e) {
			e.printStackTrace();
			if(getActivity()!=null){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						try {
							content.setVisibility(View.GONE);
							layoutLoading.setVisibility(View.GONE);
							new ArchDialogFragment(getActivity(),getString(R.string.something_wrong)).show(getFragmentManager(),"ArchDialog");
						} catch (Exception e) {}
					}
				});
			}
		}
		
	}
	
	/**
	 * Inflates one tax row with no parent and appends it to the adult or child tax container. Even
	 * positions get the white background and odd positions get blue_sky, so positions 0, 1 and 2
	 * show as white, blue sky and white.
	 */
	private void addToTaxView(int position,TaxsDetail td,boolean isAdult) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_tax, null,
				false);

		TypefaceTextView textTax = (TypefaceTextView) view
				.findViewById(R.id.textTax);
		TypefaceTextView textTaxValue = (TypefaceTextView) view
				.findViewById(R.id.textTaxValue);
		
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.layoutItemTax);
		
		textTax.setText(td.getTaxsCode());
		// The amount is formatted with the default locale's grouping, for example 150000 becomes
		// "150,000" in an English locale, and is prefixed with the currency and a space.
		textTaxValue.setText(td.getCurrency()+" "+NumberFormat.getInstance().format(td.getTaxsValue()));
		
		if(position%2 == 0){
			ll.setBackgroundColor(context.getResources().getColor(R.color.white));
		}else{
			ll.setBackgroundColor(context.getResources().getColor(R.color.blue_sky));
		}
		
		if (isAdult) {
			layoutTax.addView(view);
		} else {
			layoutTaxChild.addView(view);
		}
	}
	
	/**
	 * Restarts the spinner and shows the overlay on the UI thread. It does nothing once the
	 * fragment has no activity.
	 */
	private void loading(){
		if(getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivPlane.startAnimation(rotate);
					layoutLoading.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Counterpart of loading(). booking()'s callback calls it first for every reply, whatever the
	 * return code.
	 */
	private void done(){
		if(getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivPlane.clearAnimation();
					layoutLoading.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Sends the booking form and routes on the reply. method and channel come from the chosen
	 * spinner entry, for example "cbs" and "00" from "00|cbs|Label". Offline devices get a dialog
	 * and no request is sent.
	 */
	private void booking(final String method,final String channel) {
		if(conn.isOnline()) {
			
			try {
				loading();
				// The booking is reloaded from the session so the payload uses the latest stored
				// booking rather than the copy read at view creation.
				String sess = session.getSessionString("booking", "-1");
				if(sess.equals("-1")) {
					sess = Assets.readFromAssets(getActivity(), "json/default_garuda.json");
				}
				json = new JSONObject(sess);
				
				
				// The current time in milliseconds serves as the transaction id. It goes into the
				// payload and is shown in the failure message, which ties a failed attempt to this
				// request.
				final String trxId = System.currentTimeMillis()+"";
				String content = Payload.getBookingPayload(context, json, method, channel, trxId,depNewSubClassByFlight,retNewSubClassByFlight);
				// Removes every '+', encodes '[' and ']' as %5B and %5D, and then turns each
				// whitespace run into a single '+'. For example, "a[b] c  d+e" becomes
				// "a%5Bb%5D+c+de". The '+' removal must come first, or the '+' signs that stand
				// for spaces would be stripped as well.
				content = content.replaceAll("\\+", "").replaceAll("\\[","%5B").replaceAll("\\]","%5D").replaceAll("\\s+", "+");
				
				final ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://proxy.booking.example:8443/ags-proxy/1.0.0/Booking", content.toString());
				
				Logger.log("DODODOD "+content.toString());
				
				ce.setUemAction(ElnetecUEM.enterAction("Booking"));
				// The body is form-encoded text, so the form header set is used here instead of
				// the JSON headers sent by checkFare.
				ce.setHeaders(CommonCons.getHeaderForm());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						done();
						if (returnCode == -1) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											new ArchDialogFragment(getActivity(),
													getString(R.string.something_wrong)).show(
													getFragmentManager(), "ArchDialog");
										} catch (Exception e) {
										}
									}
								});
							}

						} else {
							String res = new String(response);
							
							try {
								final JSONObject data = new JSONObject(res);
								// On success, the PNR, invoice number, departure date, "currency
								// paxpay" total and timelimit are written to the session before
								// any navigation. The screens reached next can then read them.
								if (data.getBoolean("success")) {
										
										JSONObject Pss_Mweb_Book = data.getJSONObject("Pss_Mweb_Book");
										String pnr = Pss_Mweb_Book.getString("pnr");
										String invoiceno = Pss_Mweb_Book.getString("invoiceno");
										session.createSessionString("booking_code", pnr);
										session.createSessionString("invoice_number", invoiceno);
										departureDate = json.getJSONObject("flight_booking").getString("departure_date");
										session.createSessionString("departureDate", departureDate);
										String currency = Pss_Mweb_Book.getString("loc");
										int paxpay = Pss_Mweb_Book.getInt("paxpay");
										session.createSessionString("total_fare", currency+" "+paxpay);
										
										JSONObject result = Pss_Mweb_Book.getJSONObject("result");
										session.createSessionString("timelimit", JSONHelper.getString(result, "timelimit"));
										

										// Only method "cbs" (case-insensitive) combined with
										// channel exactly "00" enters this branch. A paymentHTML
										// reply opens the browser with type 2. A paymentURL reply
										// switches to BookFligth10 and opens the browser with type
										// 1 and form data. Any other reply just shows
										// BookFligth10.
										if (method.equalsIgnoreCase("cbs")
												&& channel.equals("00")) {
											if (result.has("paymentHTML")) {
												String paymentHTML = result.getString("paymentHTML");
												if (getActivity() != null) {
													
													Bundle extras = new Bundle();
													extras.putInt("type",2);
													extras.putString("html", paymentHTML);
													
													Intent intent = new Intent(context, InAppBrowserActivity.class);
													intent.putExtras(extras);
													context.startActivity(intent);
													
													// Tells onResume, when the browser closes, to route
													// by isPaymentSuccess.
													isOpenInApp = true;
												}

											} else if (result.has("paymentURL")) {
												String paymentUrl = result.getString("paymentURL");
												
												JSONObject paymentParameter = result.getJSONObject("paymentParameter");
												@SuppressWarnings("unchecked")
												Iterator<String> keys = paymentParameter.keys();
												
												// Joins the parameters as key=value pairs separated
												// by '&', with no URL encoding. For example, {a:"1",
												// b:"2"} gives "a=1&b=2", in the order keys() yields
												// them.
												String postData = "";
												while(keys.hasNext()) {
													String key = keys.next();
													String value = paymentParameter.getString(key);
													
													if(value==null) {
														if(postData.length()>0) {
															postData += "&"+key+"=";
														} else {
															postData += key+"=";
														}
													} else {
														if(postData.length()>0) {
															postData += "&"+key+"="+value;
														} else {
															postData += key+"="+value;
														}
													}
													
												}
												
												
												if(getActivity()!=null) {
													// Clears the whole back stack before showing
													// BookFligth10, so Back cannot return to the earlier
													// booking steps.
													getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
													FragmentTransaction transaction = getFragmentManager().beginTransaction();
													transaction.replace(((FrameLayout)containerFrame).getId(), new BookFligth10(context,containerFrame));
													transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
													transaction.addToBackStack(null);
													transaction.commit();
													
													
													Bundle extras = new Bundle();
													extras.putString("url", paymentUrl);
													extras.putString("postData", postData);
													extras.putInt("type",1);
													Intent intent = new Intent(context, InAppBrowserActivity.class);
													intent.putExtras(extras);
													context.startActivity(intent);
													
													isOpenInApp = true;
												}
												
											} else {
												getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
												FragmentTransaction transaction = getFragmentManager().beginTransaction();
												transaction.replace(((FrameLayout)containerFrame).getId(), new BookFligth10(context,containerFrame));
												transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
												// This branch names its back-stack entry
												// "bookStep9", while the other BookFligth10
												// transitions add an unnamed entry.
												transaction.addToBackStack("bookStep9");
												transaction.commit();
											}
	
										} else if (method.equalsIgnoreCase("olp")|method.equalsIgnoreCase("ba")) {
											getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
											
											BookFligth10 b10 = new BookFligth10(context,containerFrame);
											Bundle extras = new Bundle();
											extras.putString("method", method);
											extras.putString("payment_code",JSONHelper.getString(result,"paymentCode"));
											extras.putString("bank_code",JSONHelper.getString(result, "bankCode"));
											extras.putString("tlttime",JSONHelper.getString(result, "tlttime"));
											extras.putString("timelimit",JSONHelper.getString(result, "timelimit"));
											b10.setArguments(extras);
											
											FragmentTransaction transaction = getFragmentManager().beginTransaction();
											transaction.replace(((FrameLayout)containerFrame).getId(), b10);
											transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
											transaction.addToBackStack(null);
											transaction.commit();
											
										} else {
											// Any other method opens the browser with type 0 only
											// when a paymentURL is present. Without one, the
											// loader is already hidden and the user stays on this
											// screen.
											if (result.has("paymentURL")) {
												String paymentUrl = result.getString("paymentURL");
												
												
												if(getActivity()!=null) {
													Bundle extras = new Bundle();
													extras.putString("url", paymentUrl);
													extras.putInt("type",0);
													Intent intent = new Intent(context, InAppBrowserActivity.class);
													intent.putExtras(extras);
													context.startActivity(intent);
													
													isOpenInApp = true;
												}
												
											}
										} 
										

									
								} else {
									if(getActivity()!=null) {
										getActivity().runOnUiThread(new Runnable(){
											@Override
											public void run() {
												try {
													
													// isRBD becomes true when errorException is missing,
													// blank, or equal to "booking failed."
													// (case-insensitive). In that case the generic
													// book_failed text is shown with Cancel and OK
													// choices. Any other message is shown together with
													// the transaction id and only has an OK button.
													boolean isRBD = false;
													String errMessage = data.optString("errorException", null);
													Logger.log("failed "+data.toString());
													if(errMessage==null) {
														isRBD = true;
													} else {
														if(errMessage.trim().length()>0) {
															if(errMessage.equalsIgnoreCase("booking failed.")) {
																isRBD = true;
															}
														} else {
															isRBD = true;
														}
													}
													
													
													if(isRBD) {
														errMessage = getString(R.string.book_failed);
													} else {
														errMessage = "[Booking Failed] TransactionID : "+trxId+". Message : "+errMessage;
													}
														
													
													
														AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
														// Setting Dialog Title
														alertDialog.setTitle("Information");
														// Setting Dialog Message
														alertDialog.setMessage(errMessage);
														
														if(isRBD) {
															alertDialog.setNegativeButton("Cancel",	new DialogInterface.OnClickListener() {
	
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	// Cancel restarts the flow from a new BookFligth1,
																	// sliding in from the right.
																	FragmentTransaction transaction = getFragmentManager().beginTransaction();
																	transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
																		R.animator.slide_in_left, R.animator.slide_out_right);
																	transaction.replace(((FrameLayout)containerFrame).getId(), new BookFligth1());
																	transaction.addToBackStack("bookStep1");
																	transaction.commit();
																}
															});
					
					
															alertDialog.setPositiveButton("OK",	new DialogInterface.OnClickListener() {
	
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	// OK acts only if a fragment tagged "bookflight3"
																	// exists. When its count already equals 3, the
																	// fragment tagged "bookStep1" is shown. Otherwise
																	// the count is increased, the source is set to 9,
																	// and the same BookFligth3 instance is shown again.
																	Fragment frag = getFragmentManager().findFragmentByTag("bookflight3");
																	if(frag!=null) {
																		BookFligth3 bookflight3 = (BookFligth3)getFragmentManager().findFragmentByTag("bookflight3");
																		Logger.log("Bookflight 3 count: "+bookflight3.getCount()+" "+bookflight3.getSource());
																		if(bookflight3.getCount()==3) {
																			FragmentTransaction transaction = getFragmentManager().beginTransaction();
																			transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
																				R.animator.slide_in_left, R.animator.slide_out_right);
																			transaction.replace(((FrameLayout)containerFrame).getId(), (BookFligth1)getFragmentManager().findFragmentByTag("bookStep1"));
																			transaction.addToBackStack(null);
																			transaction.commit();
																		} else {
																			bookflight3.addCount();
																			bookflight3.setSource(9);
																			FragmentTransaction transaction = getFragmentManager().beginTransaction();
																			transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
																				R.animator.slide_in_left, R.animator.slide_out_right);
																			transaction.replace(((FrameLayout)containerFrame).getId(), bookflight3);
																			transaction.addToBackStack(null);
																			transaction.commit();
																		}
																			
																	}
																}
															});
														} else {
															alertDialog.setPositiveButton("OK", null);
														}
					
					
														// Showing Alert Message
														alertDialog.show();
													} catch (Exception e) {
														// Do Nothing
													}
												}
											});
										}

									}

								} catch (Exception e) {
									// This catches reply parsing failures and missing fields such
									// as pnr, invoiceno, paxpay or result. The loader was already
									// hidden by done() at the start of the callback.
									Logger.log("Exception=>" + e.getMessage());
									e.printStackTrace();
									if (getActivity() != null) {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													new ArchDialogFragment(getActivity(),
															getString(R.string.something_wrong)).show(
															getFragmentManager(), "ArchDialog");
												} catch (Exception e) {
												}
											}
										});
									}
								}
							}
						}
					});
			
					ConnectionQueue cq = ConnectionQueue.getInstance();
					cq.addConnection(ce);
				
			} catch (Exception e) {
				// Payload building or queueing failed before any request was sent. done() hides
				// the loader, and the dialog is shown directly from the calling thread.
				e.printStackTrace();
				done();
				new ArchDialogFragment(getActivity(),
						getString(R.string.something_wrong)).show(
						getFragmentManager(), "ArchDialog");
			}

		} else {
			new ArchDialogFragment(getActivity(),
					"This device is not connect to the internet. Please check your internet connectivity").show(
					getFragmentManager(), "ArchDialog");
		}
		
	}
	
	/**
	 * Fetches the booking record for a PNR and adds it to the cached my-flight array. An existing
	 * entry with the same invoice_no (case-insensitive) prevents the add, and the array is created
	 * if the cache does not exist. Offline calls, failed requests and bad replies are ignored
	 * without any message.
	 */
	private void getPNRRetrieve(String bookingCode) {
		if(conn.isOnline()) {
			try {
				
				// The body is built by plain concatenation, for example
				// "Pss_Mweb_Pnr_Retrieve[controlNumber]=ABC123&Pss_Mweb_Pnr_Retrieve[mobosrv]=FC"
				// for code ABC123. The booking code is not encoded.
				String content = "Pss_Mweb_Pnr_Retrieve[controlNumber]="+bookingCode+"&Pss_Mweb_Pnr_Retrieve[mobosrv]=FC";
				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://proxy.booking.example:8443/ags-proxy/1.0.0/PNRRetrieve", content);
				ce.setHeaders(CommonCons.getHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if (returnCode != -1) {
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								if(data.getBoolean("success")){
									JSONObject Pss_Mweb_Pnr_Retrieve = data.getJSONObject("Pss_Mweb_Pnr_Retrieve");
									
									Cache cache = new Cache(context);
									
									// cache slot 9 holds the saved "my flight" list
									if(cache.isCacheExists(Cache.MY_FLIGHT_CODE)) {
										String c = cache.getCache(Cache.MY_FLIGHT_CODE);
										JSONArray myFlight = new JSONArray(c);
										boolean isMatch = false;
										for(int i = 0; i < myFlight.length(); i++) {
											if(myFlight.getJSONObject(i).getString("invoice_no")
												.equalsIgnoreCase(Pss_Mweb_Pnr_Retrieve.getString("invoice_no"))) {
												isMatch = true;
												break;
											}
										}
										
										if(!isMatch){
											myFlight.put(Pss_Mweb_Pnr_Retrieve);
											cache.writeCache(Cache.MY_FLIGHT_CODE, myFlight.toString());
										}
	
									} else {
										JSONArray myFlight = new JSONArray();
										myFlight.put(Pss_Mweb_Pnr_Retrieve);
										cache.writeCache(Cache.MY_FLIGHT_CODE, myFlight.toString());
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
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Sets isFirst to false on every resume. After a browser launch, a successful payment clears
	 * the back stack and shows BookFligth10, and any other result shows BookFlight11.
	 * isPaymentSuccess defaults to false when it was never set.
	 */
	@Override
	public void onResume() {
		super.onResume();
		session.createSessionBoolean("isFirst", false);
		if(isOpenInApp) {
			boolean isPaymentSuccess = session.getSessionBoolean("isPaymentSuccess", false);
			
			if(isPaymentSuccess) {
				// Only logged-in users whose stored garudaMilesNumber equals some passenger's
				// garuda_miles_number trigger the PNR fetch. The loop stops at the first match, so
				// the fetch runs at most once.
				if(session.is_login()) {
					try {
						String gffnumber = session.getSessionString("garudaMilesNumber", "");
						JSONArray passenger = json.getJSONObject("flight_booking").getJSONArray("passenger");
						for(int i = 0;i<passenger.length();i++) {
							if(JSONHelper.getString(passenger.getJSONObject(i),"garuda_miles_number").equals(gffnumber)) {
								getPNRRetrieve(session.getSessionString("booking_code", ""));
								break;
							}
						}
					} catch (Exception e){}
				}
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(((FrameLayout)containerFrame).getId(), new BookFligth10(context, containerFrame));
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.addToBackStack(null);
				transaction.commit();
			} else {
				
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
						R.animator.slide_in_left, R.animator.slide_out_right);
				transaction.replace(((FrameLayout)containerFrame).getId(), new BookFlight11());
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
	}
	
	/**
	 * Sends a screen view to the analytics tracker, using the bookflight9 string resource as the
	 * "&cd" screen name.
	 */
	@Override
	public void onStart() {
		super.onStart();
		String screenName = getActivity().getResources().getString(R.string.bookflight9);
		EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity)getActivity());
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
}
