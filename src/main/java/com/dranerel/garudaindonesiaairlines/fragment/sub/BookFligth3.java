/*
 * Shows the departing-flight results for a booking kept as JSON in the session: a three-day strip
 * of lowest fares above two lists, one for direct flights and one for flights with connecting
 * legs. onCreateView parses the booking and redraws any cached best-fare array. The first onResume
 * after onCreate then calls loadNew, which turns the stored dd-MM-yyyy dates into yyyyMMdd and
 * calls getSchedule. getSchedule saves the booking, shows a loading overlay and queues a POST. Its
 * callback fills the lists and the date strip, retries on a timer while the server reports
 * PROCESSING, or shows a dialog. Tapping an enabled date slot runs getSchedule again for that day,
 * with the return date moved by the same number of days.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.elnetec.apm.uem.mobile.android.ElnetecUEM;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.FlightScheduleAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.AvailabilityFareModel;
import com.dranerel.garudaindonesiaairlines.model.AvailabilityModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.utils.DateUtils;
import me.architania.archlib.view.ExpandableHeightListView;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the booking JSON, the two result lists with their adapters and the three date slots that
 * loadNew, drawBestFare and getSchedule all read and write.
 */
public class BookFligth3 extends BaseFragment {

	/**
	 * Flights whose indirectAvailability array is empty; backs singleFlightScheduleAdapter. The
	 * adapter keeps this list instance, so every update clears and refills it rather than
	 * replacing it.
	 */
	private List<AvailabilityModel> listDepartureAvailabilityModels;
	private FlightScheduleAdapter singleFlightScheduleAdapter;
	/**
	 * Flights with at least one connecting leg; backs indirectFlightScheduleAdapter. Each view
	 * update uses its size to decide whether the textConnecting header is shown.
	 */
	private List<AvailabilityModel> listIndirectAvailabilityModels;
	private FlightScheduleAdapter indirectFlightScheduleAdapter;
	/**
	 * Filled by the two-argument constructor or, failing that, in onCreate; used for the adapters
	 * and for every AlertDialog builder.
	 */
	private Context context;
	private ViewGroup container;
	private Animation rotate;
	private ImageView ivPlane;
	/**
	 * Set in onCreate and cleared by the first onResume, so a search goes out once per creation of
	 * the fragment, not on every return to it.
	 */
	private boolean isExists;
	private Session session;
	/**
	 * Whole booking parsed in onCreateView. loadNew, drawBestFare and getSchedule read its
	 * flight_booking child, and getSchedule writes new dates back into it before saving it, so
	 * later reads see the dates of the latest search.
	 */
	private JSONObject json;
	private View view;
	private TypefaceTextView textDate1st;
	private TypefaceTextView textDate2nd;
	private TypefaceTextView textDate3rd;
	private LinearLayout textConnecting;
	private LinearLayout dateDep1st;
	private LinearLayout dateDep2nd;
	private LinearLayout dateDep3rd;
	private TypefaceTextView textDay1st;
	private TypefaceTextView textDay2nd;
	private TypefaceTextView textDay3nd;
	/**
	 * Separate from counter, which drives retries; it changes only through addCount.
	 */
	private int count;
	/**
	 * Number of automatic retries after a PROCESSING reply. With 2, one search sends at most three
	 * requests before the user is asked what to do.
	 */
	private final int MAX_ATTEMPT = 2;

	/**
	 * On every resume, isFirst is stored as false and check_fare is removed from the session. Only
	 * the first resume after onCreate also starts a search.
	 */
	@Override
	public void onResume() {
		super.onResume();

		session.createSessionBoolean("isFirst", false);
		session.removeSession("check_fare");

		if(isExists){
			isExists = false;
			loadNew();
		}
	}


	/**
	 * Retry count for the current search. Each PROCESSING reply raises it, and SUCCESS, FAILED and
	 * reaching MAX_ATTEMPT set it back to 0. It is a field because each retry re-enters
	 * getSchedule.
	 */
	private int counter;
	private TypefaceTextView textSelectedDate;


	/**
	 * Passed to both adapters in onCreateView and written to the log; it stays 0 unless setSource
	 * is called before the view is built.
	 */
	private int source;

	/**
	 * At construction the fragment is not attached and has no view, so getActivity and getView
	 * give null here; context and container are then filled in onCreate and onCreateView.
	 */
	public BookFligth3() {
		counter = 0;
		source = 0;

		context = getActivity();

		if(container == null && getView() != null){
			container = (ViewGroup) getView().getParent();
		}

		// The lists must exist before onCreate, which hands them to the adapters by reference.
		listDepartureAvailabilityModels = new ArrayList<AvailabilityModel>();
		listIndirectAvailabilityModels = new ArrayList<AvailabilityModel>();
	}

	/**
	 * Lets the caller supply the context and the container that the adapters receive, so onCreate
	 * and onCreateView keep these values.
	 */
	public BookFligth3(Context context, ViewGroup container){
		this.counter = 0;
		this.source = 0;

		this.context = context;
		this.container = container;

		listDepartureAvailabilityModels = new ArrayList<AvailabilityModel>();
		listIndirectAvailabilityModels = new ArrayList<AvailabilityModel>();
	}

	/**
	 * Builds both adapters over the two lists with the same container, the same constant 1 and the
	 * fragment manager. They are assigned only here, so later updates change the lists and call
	 * notifyDataSetChanged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(context == null){
			context = getActivity();
		}

		singleFlightScheduleAdapter = new FlightScheduleAdapter(context, listDepartureAvailabilityModels, container, 1, getFragmentManager());
		indirectFlightScheduleAdapter = new FlightScheduleAdapter(context, listIndirectAvailabilityModels, container, 1, getFragmentManager());

		isExists = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setTabIndex(1);

		// A container given to the constructor is kept; the inflater's parent is used only when
		// none was given.
		if(this.container == null){
			this.container = container;
		}

		isGundul = false;

		((ContentActivity)getActivity()).getSupportActionBar().setTitle("Departing Flights");
		view = inflater.inflate(R.layout.fragment_flight_3_departing_flight, container, false);


		ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		ivPlane.startAnimation(rotate);

		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
		// The overlay stays hidden until getSchedule posts its pre-request update.
		layoutLoading.setVisibility(View.GONE);

		textConnecting = (LinearLayout) view.findViewById(R.id.textConnecting);


		// On a fresh fragment the connecting list is empty, so the header starts hidden; every
		// later update recomputes it from the list size.
		if(listIndirectAvailabilityModels.size() == 0){
			textConnecting.setVisibility(View.GONE);
		}

		ExpandableHeightListView lv = (ExpandableHeightListView) view.findViewById(R.id.list_flight_schedule);
		lv.setAdapter(singleFlightScheduleAdapter);
		lv.setExpanded(true);

		ExpandableHeightListView lv2 = (ExpandableHeightListView) view.findViewById(R.id.list_connecting_flight_schedule);
		lv2.setAdapter(indirectFlightScheduleAdapter);
		lv2.setExpanded(true);

		EditText etOrigin = (EditText) view.findViewById(R.id.et_origin);
		EditText etDest = (EditText) view.findViewById(R.id.et_dest);

		// date dep
		dateDep1st = (LinearLayout) view.findViewById(R.id.layoutDateDep1st);
		dateDep2nd = (LinearLayout) view.findViewById(R.id.layoutDateDep2nd);
		dateDep3rd = (LinearLayout) view.findViewById(R.id.layoutDateDep3rd);

		textDay1st = (TypefaceTextView) view.findViewById(R.id.textDay1st);
		textDay2nd = (TypefaceTextView) view.findViewById(R.id.textDay2nd);
		textDay3nd = (TypefaceTextView) view.findViewById(R.id.textDay3rd);


		textDate1st = (TypefaceTextView) view.findViewById(R.id.textDate1st);
		textDate2nd = (TypefaceTextView) view.findViewById(R.id.textDate2nd);
		textDate3rd = (TypefaceTextView) view.findViewById(R.id.textDate3rd);

		text_lowest_fare_1st = (TypefaceTextView) view.findViewById(R.id.text_lowest_fare_1st);
		text_lowest_fare_2nd = (TypefaceTextView) view.findViewById(R.id.text_lowest_fare_2nd);
		text_lowest_fare_3rd = (TypefaceTextView) view.findViewById(R.id.text_lowest_fare_3rd);
		textSelectedDate = (TypefaceTextView) view.findViewById(R.id.textSelectedDate);


		session = new Session(getActivity());

		// The stored return-flight availability is dropped each time this view is built.
		session.removeSession("last_ret_flight_availability");

		// -1 marks a missing booking entry; the bundled default JSON asset is then parsed instead.
		String sess = session.getSessionString("booking", "-1");

		if (sess.equals("-1")) {
			sess = Assets.readFromAssets(getActivity(),"json/default_garuda.json");
		}


		try {

			// json must be set here, because onResume runs after onCreateView and loadNew reads
			// json directly. If the text fails to parse, the origin and destination fields stay
			// empty.
			json = new JSONObject(sess);

			JSONObject flight_booking = json.getJSONObject("flight_booking");
			JSONObject origin = flight_booking.getJSONObject("origin");
			JSONObject destination = flight_booking.getJSONObject("destination");

			etOrigin.setText(origin.getString("cityName"));
			etDest.setText(destination.getString("cityName"));
		} catch (JSONException e) {
		}

		try {

			// last_flight_availability holds the departureBestFare array of the latest successful
			// search. Drawing it now fills the date strip before a new reply arrives, and any
			// parse error leaves the slots with their layout text.
			String res = session.getSessionString("last_flight_availability", "");

			if (res.length() > 0) {
				JSONArray departureBestFare = new JSONArray(res);
				drawBestFare(departureBestFare);
			}

		} catch (Exception e) {
		}

		Logger.log("Flight 3 here comes from Flight " + source);

		// The adapters exist once onCreate has run; this pushes the current source to both each
		// time the view is rebuilt.
		if(singleFlightScheduleAdapter != null){
			setSource(source);
			singleFlightScheduleAdapter.setSource(source);
			indirectFlightScheduleAdapter.setSource(source);
		}

		return view;
	}

	/**
	 * Starts a search for the dates stored in the booking. The request wants yyyyMMdd, so the
	 * three dd-MM-yyyy parts are reversed and joined: day 07, month 03 of year Y gives Y0307. An
	 * empty return date is replaced by the departure date. The stored dd-MM-yyyy strings are
	 * passed on as the session dates.
	 */
	private void loadNew(){
		try {


			JSONObject flight_booking = json.getJSONObject("flight_booking");
			JSONObject origin = flight_booking.getJSONObject("origin");
			JSONObject destination = flight_booking.getJSONObject("destination");

			String dep = flight_booking.getString("departure_date");
			String ret = flight_booking.getString("return_date");

			String dateDep, dateRet;

			String[] spl = dep.split("-");
			dateDep = spl[2] + spl[1] + spl[0];

			if (ret.length() == 0) {
				ret = dep;
			}

			spl = ret.split("-");
			dateRet = spl[2] + spl[1] + spl[0];

			getSchedule(origin.getString("code"), destination.getString("code"),
					flight_booking.getString("trip_type"),
					dateDep,
					dateRet,
					String.valueOf(flight_booking.getInt("adult")),
					String.valueOf(flight_booking.getInt("child")),
					flight_booking.getString("class"),
					flight_booking.getString("promo_code"), dep, ret);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Fills the three date slots from entries holding dateFare (yyyyMMdd), fare and currency. The
	 * third slot is the day after the last entry and the first the day before it; with one entry
	 * dated the 12th, the slots read 11th, 12th and 13th. A slot whose day is before today stays
	 * disabled with N/A. The work runs in a posted UI runnable, so views change after the method
	 * returns, and nothing happens once the fragment has left its activity.
	 */
	private void drawBestFare(final JSONArray bestFare) throws JSONException{
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					try {
						// Every slot is reset first, so values from an earlier array never survive
						// a redraw; only the branches below enable a slot again.
						textDate1st.setText("N/A");
						textDay1st.setText("N/A");
						text_lowest_fare_1st.setText("N/A");
						dateDep1st.setEnabled(false);

						textDate2nd.setText("N/A");
						textDay2nd.setText("N/A");
						text_lowest_fare_2nd.setText("N/A");
						dateDep2nd.setEnabled(false);


						textDate3rd.setText("N/A");
						textDay3nd.setText("N/A");
						text_lowest_fare_3rd.setText("N/A");
						dateDep3rd.setEnabled(false);

						final JSONObject flight_booking = json.getJSONObject("flight_booking");
						final JSONObject origin = flight_booking.getJSONObject("origin");
						final JSONObject destination = flight_booking.getJSONObject("destination");

						// selectedDay ends as the date of the last entry that parsed. With an
						// empty array it keeps the current time, so the third slot shows tomorrow
						// with N/A.
						Calendar selectedDay = Calendar.getInstance();
						Calendar today = Calendar.getInstance();

						for (int i = 0; i < bestFare.length(); i++) {

							try {
								JSONObject obj = bestFare.getJSONObject(i);
								String date = obj.getString("dateFare");
								int fare = obj.getInt("fare");
								String currency = obj.getString("currency");

								// A dateFare that fails to parse throws. The inner catch logs it
								// and the loop continues, leaving selectedDay at the previous
								// entry.
								Date dateSelected = new SimpleDateFormat("yyyyMMdd").parse(date);
								Calendar c = DateUtils.getCalendar(dateSelected);
								selectedDay = c;

								final int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
								final int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
								final int month = c.get(Calendar.MONTH);
								final int year = c.get(Calendar.YEAR);


								// s is the yyyyMMdd day sent as outDate when the slot is tapped.
								// Calendar.MONTH is zero-based, hence month + 1, and one-digit
								// parts get a leading zero: month 3, day 5 of year Y gives Y0305.
								String s = "";
								s += year;

								if(month + 1 < 10){
									s += "0" + (month + 1);
								}else{
									s += (month + 1);
								}

								if(dayOfMonth < 10){
									s += "0" + dayOfMonth;
								}else{
									s += dayOfMonth;
								}

								final String dateS =s;

								// The same day as dd-MM-yyyy, the form kept in the session
								// booking: day 5, month 3 of year Y gives 05-03-Y.
								String sesDepDate = "";

								if(dayOfMonth < 10){
									sesDepDate += "0" + dayOfMonth;
								}else{
									sesDepDate+= dayOfMonth;
								}

								if(month + 1 < 10){
									sesDepDate += "-0" + (month + 1);
								}else{
									sesDepDate += "-" + (month + 1);
								}

								sesDepDate += "-" + year;

								String dep = flight_booking.getString("departure_date");
								String ret = flight_booking.getString("return_date");

								if (ret.length() == 0) {
									ret = dep;
								}

								// The return date is re-read and reversed into yyyyMMdd for each
								// entry; a value without three dash-separated parts throws and
								// skips the entry.
								String[] spl = ret.split("-");

								final String dateRet = spl[2] + spl[1] + spl[0];

								// Only the first entry drives the middle slot; later entries only
								// move selectedDay.
								if (i == 0) {

									Calendar temp = Calendar.getInstance();
									today = Calendar.getInstance();
									Calendar dateDepTemp = Calendar.getInstance();

									// Both days are set to local midnight, so the comparisons and
									// the day difference below work on whole days.
									temp.set(year,  month, dayOfMonth, 0,0,0);
									today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0,0,0);

									// departure date is stored as dd-MM-yyyy
									String[] splits = dep.split("-");

									int depDay = Integer.parseInt(splits[0]);
									int depMonth = Integer.parseInt(splits[1]);
									int depYear = Integer.parseInt(splits[2]);

									dateDepTemp.set(depYear, depMonth-1,  depDay, 0,0,0);

									Date tempDate = temp.getTime();
									Date dateDepTempDate = dateDepTemp.getTime();

									SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy");

									// The header shows the stored departure date, not the first
									// best-fare date.
									textSelectedDate.setText(sdf.format(dateDepTempDate));

									long tempTime = tempDate.getTime();
									long dateTempTime = dateDepTempDate.getTime();


									// Clearing the milliseconds left over from getInstance makes
									// compareTo, after and before exact on whole days. tempTime
									// and dateTempTime were read before this and keep those
									// sub-second parts, which the rounded division below absorbs.
									temp.clear(Calendar.MILLISECOND);
									today.clear(Calendar.MILLISECOND);
									dateDepTemp.clear(Calendar.MILLISECOND);


									// Same result as temp.before(today): a first entry dated today
									// is still shown and can be tapped.
									if(!(temp.compareTo(today) == 0) && !temp.after(today)){
										dateDep2nd.setEnabled(false);
									}else{


										textDay2nd.setText(DateUtils.getDayOfWeek(dayOfWeek));
										textDate2nd.setText(dayOfMonth + " " + DateUtils.getMonthOfYear(month).substring(0, 3));
										// The middle fare label takes the first entry's fare. The
										// first and third slots look up their own fare below.
										text_lowest_fare_2nd.setText(currency + " " + NumberFormat.getInstance().format(fare));

										dateDep2nd.setEnabled(true);

										// When the slot day equals the stored departure, neither
										// branch below runs, so returnDate stays the stored return
										// and sesRetDate stays empty.
										String returnDate = dateRet;
										String sesRetDate = "";

										// shift the return date by the same number of days as the departure
										if(temp.after(dateDepTemp)){

											// The day difference is the local-midnight milliseconds
											// divided by 86,400,000 and rounded, so a 23-hour gap
											// across a daylight-saving change still gives 1 day.
											long diffDays = Math.round((tempTime - dateTempTime) / (1000.0*60*60*24));

											// Example: stored departure on the 10th, slot on the
											// 12th and stored return on the 20th give diffDays 2
											// and a new return on the 22nd. Calendar.add rolls
											// over month and year ends.
											Calendar retTemp = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(returnDate));
											retTemp.add(Calendar.DATE, (int)diffDays);

											returnDate = retTemp.get(Calendar.YEAR) + "";
											int m = retTemp.get(Calendar.MONTH) + 1;

											if(m < 10){
												returnDate += "0" + m;
											}else{
												returnDate += m;
											}

											int d = retTemp.get(Calendar.DATE);

											if(d < 10){
												returnDate += "0" + d;
											}else{
												returnDate += d;
											}

											// sesRetDate holds the same shifted return in
											// dd-MM-yyyy order, for the session copy.
											if(d < 10){
												sesRetDate += "0" + d;
											}else{
												sesRetDate += d;
											}

											if(m < 10){
												sesRetDate += "-0" + m;
											}else{
												sesRetDate += "-" + m;
											}


											sesRetDate += "-" + retTemp.get(Calendar.YEAR);


										}else if(temp.before(dateDepTemp)){

											// The slot is earlier than the stored departure, so
											// the return moves back: departure 10th, slot 8th,
											// return 20th gives 18th.
											long diffDays = Math.round((dateTempTime - tempTime) / (1000.0*60*60*24));

											Calendar retTemp = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(returnDate));
											retTemp.add(Calendar.DATE, (int)diffDays * -1);

											returnDate = retTemp.get(Calendar.YEAR) + "";

											int m = retTemp.get(Calendar.MONTH) + 1;

											if(m < 10){
												returnDate += "0" + m;
											}else{
												returnDate += m;
											}

											int d = retTemp.get(Calendar.DATE);

											if(d < 10){
												returnDate += "0" + d;
											}else{
												returnDate += d;
											}

											if(d < 10){
												sesRetDate += "0" + d;
											}else{
												sesRetDate += d;
											}

											if(m < 10){
												sesRetDate += "-0" + m;
											}else{
												sesRetDate += "-" + m;
											}


											sesRetDate += "-" + retTemp.get(Calendar.YEAR);
										}

										// Final copies let the click listener capture the values
										// computed for this slot.
										final String returnDateNext = returnDate;
										final String sesRetDateNext = sesRetDate;
										final String sesDepDateNext = sesDepDate;

										// A new listener replaces any from an earlier draw, so the
										// slot always searches for the day it shows.
										dateDep2nd.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												try {
													getSchedule(origin.getString("code"), destination.getString("code"),
															flight_booking.getString("trip_type"),
															dateS,
															returnDateNext,
															String.valueOf(flight_booking.getInt("adult")),
															String.valueOf(flight_booking.getInt("child")),
															flight_booking.getString("class"),
															flight_booking.getString("promo_code"),
															sesDepDateNext,
															sesRetDateNext);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
									}
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}

						// third slot: the day after the last best-fare date
						today.clear(Calendar.MILLISECOND);
						// selectedDay is moved in place: +1 here for the third slot, then back by
						// one and by one more below for the first slot.
						selectedDay.clear(Calendar.MILLISECOND);
						selectedDay.add(Calendar.DATE, 1);

						dateDep3rd.setEnabled(true);
						textDay3nd.setText(DateUtils.getDayOfWeek(selectedDay.get(Calendar.DAY_OF_WEEK)));
						textDate3rd.setText(selectedDay.get(Calendar.DATE) + " " + DateUtils.getMonthOfYear(selectedDay.get(Calendar.MONTH)).substring(0, 3));

						int dayOfWeek = selectedDay.get(Calendar.DAY_OF_WEEK);
						int dayOfMonth = selectedDay.get(Calendar.DAY_OF_MONTH);
						int month = selectedDay.get(Calendar.MONTH);
						int year = selectedDay.get(Calendar.YEAR);


						String s = "";
						s += year;

						if(month + 1 < 10){
							s += "0" + (month + 1);
						}else{
							s += (month + 1);
						}

						if(dayOfMonth < 10){
							s += "0" + dayOfMonth;
						}else{
							s += dayOfMonth;
						}

						final String dateS = s;

						String sesDepDate = "";

						if(dayOfMonth < 10){
							sesDepDate += "0" + dayOfMonth;
						}else{
							sesDepDate+= dayOfMonth;
						}

						if(month + 1 < 10){
							sesDepDate += "-0" + (month + 1);
						}else{
							sesDepDate += "-" + (month + 1);
						}

						sesDepDate += "-" + year;

						String dep = flight_booking.getString("departure_date");
						String ret = flight_booking.getString("return_date");

						if (ret.length() == 0) {
							ret = dep;
						}

						String[] spl = ret.split("-");

						String dateRet = spl[2] + spl[1] + spl[0];

						// The midnight and day-difference steps of the middle slot are repeated
						// for the third slot's day.
						Calendar temp = Calendar.getInstance();
						Calendar dateDepTemp = Calendar.getInstance();

						temp.set(year,  month, dayOfMonth, 0,0,0);
						today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0,0,0);

						String[] splits = dep.split("-");

						int depDay = Integer.parseInt(splits[0]);
						int depMonth = Integer.parseInt(splits[1]);
						int depYear = Integer.parseInt(splits[2]);

						dateDepTemp.set(depYear, depMonth-1,  depDay, 0,0,0);

						Date tempDate = temp.getTime();
						Date dateDepTempDate = dateDepTemp.getTime();

						long tempTime = tempDate.getTime();
						long dateTempTime = dateDepTempDate.getTime();

						temp.clear(Calendar.MILLISECOND);
						today.clear(Calendar.MILLISECOND);
						dateDepTemp.clear(Calendar.MILLISECOND);

						// A plain before test, so a day equal to today passes.
						if(temp.before(today)){
							dateDep3rd.setEnabled(false);
						}else{

							textDay3nd.setText(DateUtils.getDayOfWeek(dayOfWeek));
							textDate3rd.setText(dayOfMonth + " " + DateUtils.getMonthOfYear(month).substring(0, 3));
							// The fare comes from a lookup by date, so the slot reads N/A when the
							// array has no entry for that day.
							text_lowest_fare_3rd.setText(getFareText(bestFare, dateS));
							dateDep3rd.setEnabled(true);

							String returnDate = dateRet;
							String sesRetDate = "";

							if(temp.after(dateDepTemp)){

								long diffDays = Math.round((tempTime - dateTempTime) / (1000.0*60*60*24));

								Calendar retTemp = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(returnDate));
								retTemp.add(Calendar.DATE, (int)diffDays);

								returnDate = retTemp.get(Calendar.YEAR) + "";

								int m = retTemp.get(Calendar.MONTH) + 1;

								if(m < 10){
									returnDate += "0" + m;
								}else{
									returnDate += m;
								}

								int d = retTemp.get(Calendar.DATE);

								if(d < 10){
									returnDate += "0" + d;
								}else{
									returnDate += d;
								}

								if(d < 10){
									sesRetDate += "0" + d;
								}else{
									sesRetDate += d;
								}

								if(m < 10){
									sesRetDate += "-0" + m;
								}else{
									sesRetDate += "-" + m;
								}

								sesRetDate += "-" + retTemp.get(Calendar.YEAR);


							}else if(temp.before(dateDepTemp)){

								long diffDays = Math.round((dateTempTime - tempTime) / (1000.0*60*60*24));

								Calendar retTemp = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(returnDate));
								retTemp.add(Calendar.DATE, (int)diffDays * -1);

								returnDate = retTemp.get(Calendar.YEAR) + "";

								int m = retTemp.get(Calendar.MONTH) + 1;

								if(m < 10){
									returnDate += "0" + m;
								}else{
									returnDate += m;
								}

								int d = retTemp.get(Calendar.DATE);

								if(d < 10){
									returnDate += "0" + d;
								}else{
									returnDate += d;
								}

								if(d < 10){
									sesRetDate += "0" + d;
								}else{
									sesRetDate += d;
								}

								if(m < 10){
									sesRetDate += "-0" + m;
								}else{
									sesRetDate += "-" + m;
								}


								sesRetDate += "-" + retTemp.get(Calendar.YEAR);
							}

							final String returnDateNext = returnDate;
							final String sesRetDateNext = sesRetDate;
							final String sesDepDateNext = sesDepDate;

							dateDep3rd.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									try {
										getSchedule(origin.getString("code"), destination.getString("code"),
												flight_booking.getString("trip_type"),
												dateS,
												returnDateNext,
												String.valueOf(flight_booking.getInt("adult")),
												String.valueOf(flight_booking.getInt("child")),
												flight_booking.getString("class"),
												flight_booking.getString("promo_code"),
												sesDepDateNext,
												sesRetDateNext);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}

						// first slot: the day before the last best-fare date, if not in the past
						selectedDay.add(Calendar.DATE, -1);

						// selectedDay is back on the last entry's date. The first slot is only
						// considered when that date compares after today's midnight; otherwise it
						// keeps its N/A reset.
						if(selectedDay.after(today)){
							selectedDay.add(Calendar.DATE, -1);

							dayOfWeek = selectedDay.get(Calendar.DAY_OF_WEEK);
							dayOfMonth = selectedDay.get(Calendar.DAY_OF_MONTH);
							month = selectedDay.get(Calendar.MONTH);
							year = selectedDay.get(Calendar.YEAR);


							String s2 = "";
							s2 += year;

							if(month + 1 < 10){
								s2 += "0" + (month + 1);
							}else{
								s2 += (month + 1);
							}

							if(dayOfMonth < 10){
								s2 += "0" + dayOfMonth;
							}else{
								s2 += dayOfMonth;
							}

							final String dateS2 = s2;

							sesDepDate = "";

							if(dayOfMonth < 10){
								sesDepDate += "0" + dayOfMonth;
							}else{
								sesDepDate+= dayOfMonth;
							}

							if(month + 1 < 10){
								sesDepDate += "-0" + (month + 1);
							}else{
								sesDepDate += "-" + (month + 1);
							}

							sesDepDate += "-" + year;

							dep = flight_booking.getString("departure_date");
							ret = flight_booking.getString("return_date");

							if (ret.length() == 0) {
								ret = dep;
							}

							spl = ret.split("-");

							final String dateRet2 = spl[2] + spl[1] + spl[0];


							// Fresh calendars are built for the first slot, so none of the third
							// slot's values carry over.
							temp = Calendar.getInstance();
							today = Calendar.getInstance();
							dateDepTemp = Calendar.getInstance();

							temp.set(year,  month, dayOfMonth, 0,0,0);
							today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0,0,0);

							splits = dep.split("-");

							depDay = Integer.parseInt(splits[0]);
							depMonth = Integer.parseInt(splits[1]);
							depYear = Integer.parseInt(splits[2]);

							dateDepTemp.set(depYear, depMonth-1,  depDay, 0,0,0);

							tempDate = temp.getTime();
							dateDepTempDate = dateDepTemp.getTime();

							tempTime = tempDate.getTime();
							dateTempTime = dateDepTempDate.getTime();

							temp.clear(Calendar.MILLISECOND);
							today.clear(Calendar.MILLISECOND);
							dateDepTemp.clear(Calendar.MILLISECOND);



							if(temp.before(today)){
								dateDep1st.setEnabled(false);
							}else{

								textDay1st.setText(DateUtils.getDayOfWeek(dayOfWeek));
								textDate1st.setText(dayOfMonth + " " + DateUtils.getMonthOfYear(month).substring(0, 3));
								// dateS2 is the first slot's yyyyMMdd, so a fare appears only when
								// the array has an entry for that exact day.
								text_lowest_fare_1st.setText(getFareText(bestFare, dateS2));

								dateDep1st.setEnabled(true);

								String returnDate = dateRet2;
								String sesRetDate = "";


								if(temp.after(dateDepTemp)){

									long diffDays = Math.round((tempTime - dateTempTime) / (1000.0*60*60*24));

									Calendar retTemp = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(returnDate));
									retTemp.add(Calendar.DATE, (int)diffDays);

									returnDate = retTemp.get(Calendar.YEAR) + "";
									int m = retTemp.get(Calendar.MONTH) + 1;

									if(m < 10){
										returnDate += "0" + m;
									}else{
										returnDate += m;
									}

									int d = retTemp.get(Calendar.DATE);

									if(d < 10){
										returnDate += "0" + d;
									}else{
										returnDate += d;
									}

									if(d < 10){
										sesRetDate += "0" + d;
									}else{
										sesRetDate += d;
									}

									if(m < 10){
										sesRetDate += "-0" + m;
									}else{
										sesRetDate += "-" + m;
									}

									sesRetDate += "-" + retTemp.get(Calendar.YEAR);


								}else if(temp.before(dateDepTemp)){

									long diffDays = Math.round((dateTempTime - tempTime) / (1000.0*60*60*24));

									Calendar retTemp = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(returnDate));
									retTemp.add(Calendar.DATE, (int)diffDays * -1);

									returnDate = retTemp.get(Calendar.YEAR) + "";

									int m = retTemp.get(Calendar.MONTH) + 1;

									if(m < 10){
										returnDate += "0" + m;
									}else{
										returnDate += m;
									}

									int d = retTemp.get(Calendar.DATE);

									if(d < 10){
										returnDate += "0" + d;
									}else{
										returnDate += d;
									}

									if(d < 10){
										sesRetDate += "0" + d;
									}else{
										sesRetDate += d;
									}

									if(m < 10){
										sesRetDate += "-0" + m;
									}else{
										sesRetDate += "-" + m;
									}


									sesRetDate += "-" + retTemp.get(Calendar.YEAR);
								}


								final String returnDateNext = returnDate;
								final String sesRetDateNext = sesRetDate;
								final String sesDepDateNext = sesDepDate;

								dateDep1st.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										try {
											getSchedule(origin.getString("code"), destination.getString("code"),
													flight_booking.getString("trip_type"),
													dateS2,
													returnDateNext,
													String.valueOf(flight_booking.getInt("adult")),
													String.valueOf(flight_booking.getInt("child")),
													flight_booking.getString("class"),
													flight_booking.getString("promo_code"),
													sesDepDateNext,
													sesRetDateNext);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}
						}


					} catch (Exception e) {
						// A failure outside the per-entry loop, such as a missing booking key,
						// stops the redraw with the slots filled as far as it got.
						e.printStackTrace();
					}

				}
			});
		}

	}

	/**
	 * Returns the first entry whose dateFare equals date as text, so both must be yyyyMMdd. The
	 * fare is grouped by the default locale's NumberFormat; in an English locale, currency X and
	 * fare 1250000 give X 1,250,000. Non-object entries are skipped, and no match gives N/A.
	 */
	private String getFareText(JSONArray bestFare, String date){
		for (int i = 0; i < bestFare.length(); i++) {
			JSONObject obj = bestFare.optJSONObject(i);
			if(obj != null && date.equals(obj.optString("dateFare"))){
				return obj.optString("currency") + " " + NumberFormat.getInstance().format(obj.optInt("fare"));
			}
		}
		return "N/A";
	}

	/**
	 * Loading overlay, shown by the pre-request update in getSchedule and hidden again on every
	 * reply path that updates the views.
	 */
	private RelativeLayout layoutLoading;
	private TypefaceTextView text_lowest_fare_1st;
	private TypefaceTextView text_lowest_fare_2nd;
	private TypefaceTextView text_lowest_fare_3rd;
	private boolean isGundul;


	/**
	 * Runs one availability search, with outDate and retDate as yyyyMMdd and sesDepDate and
	 * sesRetDate as dd-MM-yyyy. It is called from loadNew, from date-slot taps and from
	 * GetScheduleTask on a timer thread, so every view change is posted with runOnUiThread. An
	 * exception before queuing is only logged, and no request is sent.
	 */
	private void getSchedule(final String origin, final String destination, final String tripType,
			final String outDate, String retDate, final String adultPax, final String childPax,
			final String serviceClass, final String promoCode, final String sesDepDate, final String sesRetDate) {

		try {

			JSONObject flight_booking = json.getJSONObject("flight_booking");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date d1 = sdf.parse(outDate);

			SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");
			Date d2 = sdf2.parse(flight_booking.getString("return_date"));
			// The session copy of the booking is rewritten before the request is queued. A reload
			// after a failed search therefore uses the new departure and return dates, not the ones
			// the screen opened with.
			flight_booking.put("departure_date", sesDepDate);

			// When DateUtils.daysBetween gives exactly 1 between the stored return and the new
			// departure, the return becomes the stored return plus three days in place of retDate;
			// a stored return on the 9th gives the 12th.
			if(DateUtils.daysBetween(d2, d1) == 1){
				Calendar r = DateUtils.getDatePart(d2);
				r.add(Calendar.DATE, 3);

				retDate = sdf.format(r.getTime());
			}
			// The return date actually sent is stored, so a reload uses the same dates.
			flight_booking.put("return_date", sdf2.format(sdf.parse(retDate)));

			// getJSONObject handed back the object held inside json, so this put re-links that
			// same object before the whole booking is saved under booking.
			json.put("flight_booking", flight_booking);

			session.createSessionString("booking", json.toString());

			// Before the request the lists are emptied and the adapters notified, so the old
			// flights disappear; then the spinner and the overlay are shown.
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try{
							listDepartureAvailabilityModels.clear();
							listIndirectAvailabilityModels.clear();
							singleFlightScheduleAdapter.notifyDataSetChanged();
							indirectFlightScheduleAdapter.notifyDataSetChanged();

							if(listIndirectAvailabilityModels.size() == 0){
								textConnecting.setVisibility(View.GONE);
							}else{
								textConnecting.setVisibility(View.VISIBLE);
							}

							ivPlane.startAnimation(rotate);
							layoutLoading.setVisibility(View.VISIBLE);
						}catch(Exception e){

						}
					}
				});
			}

			// rdate is the return date after any three-day shift, and retries send it.
			final String rdate = retDate;


			// Request body; each value is a string except bestFareOffset, sent as the number 0.
			JSONObject data = new JSONObject();

			data.put("outDate", outDate);
			data.put("retDate", retDate);
			data.put("adultPax", adultPax);
			data.put("childPax", childPax);
			data.put("origin", origin);
			data.put("destination", destination);
			data.put("serviceClass", serviceClass);
			data.put("promoCode", promoCode);
			data.put("tripType", tripType);
			data.put("bestFareOffset", 0);	

			ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://booking.example:8443/ags-proxy/1.0.0/AvailabilityFare", data.toString());
			ce.setUemAction(ElnetecUEM.enterAction("flight search"));
			ce.setHeaders(CommonCons.getJSONHeader());
			ce.setCallback(new ConnectionQueueCallback() {

				@Override
				public void processResponse(int returnCode, final byte[] response) {

					// A return code of -1 is handled as a failed call: the raw response bytes
					// become the dialog text, and the lists stay empty from the pre-request
					// update.
					if(returnCode == -1){

						String res = new String(response);

						res += " ";

						if(getActivity() != null){
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										ivPlane.clearAnimation();

										layoutLoading.setVisibility(View.GONE);

										if(listIndirectAvailabilityModels.size() == 0){
											textConnecting.setVisibility(View.GONE);
										}else{
											textConnecting.setVisibility(View.VISIBLE);
										}

										new ArchDialogFragment(getActivity(), new String(response)).show(getFragmentManager(), "ArchDialog");

									} catch (Exception e2){
									}
								}
							});
						}

					}else{
						// Other codes are parsed as JSON with a status field. SUCCESS, PROCESSING
						// and FAILED each have a branch; invalid JSON or a missing key goes to the
						// JSONException handler.
						String res = new String(response);

						try {
							JSONObject jsons = new JSONObject(res);

							if(jsons.getString("status").equalsIgnoreCase("SUCCESS")){

								// Resetting here gives the next search its full set of retries.
								counter = 0;

								// The flights are collected in new lists and swapped in on the UI
								// thread, which stops two replies from merging into one list.
								final List<AvailabilityModel> newDepartureModels = new ArrayList<AvailabilityModel>();
								final List<AvailabilityModel> newIndirectModels = new ArrayList<AvailabilityModel>();

								Logger.log(jsons);

								JSONArray departureBestFare = jsons.getJSONArray("departureBestFare");

								// Saved before drawing, so onCreateView can redraw the same strip
								// when the view is rebuilt.
								session.createSessionString("last_flight_availability", departureBestFare.toString());

								drawBestFare(departureBestFare);
								JSONArray returnBestFare = jsons.getJSONArray("returnBestFare");
								JSONArray returnAvailability = jsons.getJSONArray("returnAvailability");

								// Both adapters receive the same return arrays from this reply,
								// replacing those of an earlier search.
								singleFlightScheduleAdapter.setReturnAvailability(returnAvailability);
								singleFlightScheduleAdapter.setReturnBestFare(returnBestFare);

								indirectFlightScheduleAdapter.setReturnAvailability(returnAvailability);
								indirectFlightScheduleAdapter.setReturnBestFare(returnBestFare);

								JSONArray departureAvailability = jsons.getJSONArray("departureAvailability");

								boolean availabilityExist=true;

								if(departureAvailability.length()==0){
									availabilityExist=false;
								}


								if(availabilityExist){
									// A flight with at least one indirectAvailability leg goes to
									// the connecting list and any other to the direct list. A
									// missing key in any flight throws, and the JSONException
									// handler then leaves the screen.
									for(int i=0; i<departureAvailability.length();i++){
										JSONObject flight = departureAvailability.getJSONObject(i);

										AvailabilityModel dam = new AvailabilityModel();
										dam.setId(flight.getInt("id"));
										dam.setAvailabilityNumber(flight.getString("availabilityNumber"));
										dam.setOrigin(flight.getString("origin"));
										dam.setDestination(flight.getString("destination"));
										dam.setOutDate(flight.getString("outDate"));
										dam.setOutTime(flight.getString("outTime"));
										dam.setRetDate(flight.getString("retDate"));
										dam.setRetTime(flight.getString("retTime"));
										dam.setServiceClass(flight.getString("serviceClass"));
										dam.setFlightNumber(flight.getString("flighNumber"));
										dam.setTripType(flight.getString("tripType"));

										JSONArray availabilityFare = flight.getJSONArray("availabilityFare");

										AvailabilityFareModel[] afms = new AvailabilityFareModel[availabilityFare.length()];

										for (int j = 0; j < availabilityFare.length(); j++) {

											JSONObject obj = availabilityFare.getJSONObject(j);
											AvailabilityFareModel afm = new AvailabilityFareModel();

											afm.setId(obj.getInt("id"));
											afm.setBasicFareAdult(obj.getInt("basicFareAdult"));
											afm.setBasicFareChild(obj.getInt("basicFareChild"));
											afm.setNetFareAdult(JSONHelper.getInt(obj, "netFareAdult"));
											afm.setNetFareChild(JSONHelper.getInt(obj, "netFareChild"));
											afm.setSubClass(obj.getString("subClass"));
											afm.setCurrencyType(obj.getString("currencyType"));
											afm.setFareType(obj.getString("fareType"));
											afms[j] = afm;
										}

										JSONArray indirectAvailability = flight.getJSONArray("indirectAvailability");

										AvailabilityModel[] am = new AvailabilityModel[indirectAvailability.length()];
										for (int j = 0; j < indirectAvailability.length(); j++) {

											JSONObject obj = indirectAvailability.getJSONObject(j);

											AvailabilityModel avaModel = new AvailabilityModel();

											avaModel.setId(obj.getInt("id"));
											avaModel.setAvailabilityNumber(obj.getString("availabilityNumber"));
											avaModel.setOrigin(obj.getString("origin"));
											avaModel.setDestination(obj.getString("destination"));
											avaModel.setOutDate(obj.getString("outDate"));
											avaModel.setOutTime(obj.getString("outTime"));
											avaModel.setRetDate(obj.getString("retDate"));
											avaModel.setRetTime(obj.getString("retTime"));
											avaModel.setServiceClass(obj.getString("serviceClass"));
											avaModel.setFlightNumber(obj.getString("flighNumber"));
											avaModel.setTripType(obj.getString("tripType"));

											am[j] = avaModel;
										}

										dam.setIndirectAvailability(am);
										dam.setAvailabilityFare(afms);

										if(indirectAvailability.length() > 0){
											newIndirectModels.add(dam);
										}else{
											newDepartureModels.add(dam);
										}

									}

									if(getActivity() != null){
										getActivity().runOnUiThread(new Runnable() {

											@Override
											public void run() {
												try {
													listDepartureAvailabilityModels.clear();
													listDepartureAvailabilityModels.addAll(newDepartureModels);
													listIndirectAvailabilityModels.clear();
													listIndirectAvailabilityModels.addAll(newIndirectModels);
													singleFlightScheduleAdapter.notifyDataSetChanged();
													indirectFlightScheduleAdapter.notifyDataSetChanged();

													if(listIndirectAvailabilityModels.size() == 0){
														textConnecting.setVisibility(View.GONE);
													}else{
														textConnecting.setVisibility(View.VISIBLE);
													}

													ivPlane.clearAnimation();
													layoutLoading.setVisibility(View.GONE);
												} catch (Exception e) {
												}
											}
										});
									}

								}else{

									// An empty departureAvailability clears both lists and shows a
									// message whose OK button pops the back stack.
									if(getActivity() != null){
										getActivity().runOnUiThread(new Runnable() {

											@Override
											public void run() {

												try{
													listDepartureAvailabilityModels.clear();
													listIndirectAvailabilityModels.clear();
													singleFlightScheduleAdapter.notifyDataSetChanged();
													indirectFlightScheduleAdapter.notifyDataSetChanged();

													AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

													alertDialogBuilder.setMessage(getString(R.string.no_departure_msg));

													alertDialogBuilder
													.setPositiveButton("OK",
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface arg0, int arg1) {
																	getFragmentManager().popBackStack();
																}
															});

													Dialog dialog = alertDialogBuilder.create();
													dialog.show();


													ivPlane.clearAnimation();
													layoutLoading.setVisibility(View.GONE);

													if(listIndirectAvailabilityModels.size() == 0){
														textConnecting.setVisibility(View.GONE);
													}else{
														textConnecting.setVisibility(View.VISIBLE);
													}
												}catch(Exception e){

												}


											}
										});
									}
								}
							}else if(jsons.getString("status").equalsIgnoreCase("PROCESSING")){
								// With MAX_ATTEMPT 2, the first and second PROCESSING replies
								// raise counter to 1 and 2 and each schedule a retry one second
								// later; the third finds 2, resets it and asks the user.
								if(counter < MAX_ATTEMPT){
									counter++;
									// A new Timer per retry. The task cancels it when it fires, so
									// the Timer's thread ends after this one run; getSchedule then
									// runs on that thread.
									final Timer timer = new Timer();
									timer.schedule(new GetScheduleTask(origin, destination, tripType,
											outDate, rdate, adultPax, childPax, serviceClass, promoCode, sesDepDate, sesRetDate) {
										@Override
										public void run() {
											timer.cancel();
											super.run();
										}
									}, 1000);
								}else{
									counter = 0;

									if(getActivity() != null){
										getActivity().runOnUiThread(new Runnable() {

											@Override
											public void run() {

												try{

													AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

													alertDialogBuilder.setMessage("Your request is being processed. Press OK to continue.");

													alertDialogBuilder
													.setPositiveButton("OK",
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface arg0, int arg1) {
																	// OK restarts from loadNew, which reads the booking
																	// as getSchedule last saved it, so the same dates
																	// are requested again.
																	loadNew();
																}
															});
													alertDialogBuilder
													.setNegativeButton("No, Thanks",
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface arg0, int arg1) {
																	try{
																		getFragmentManager().popBackStack();
																	}catch(Exception e){

																	}
																}
															});

													Dialog dialog = alertDialogBuilder.create();
													dialog.show();


													ivPlane.clearAnimation();
													layoutLoading.setVisibility(View.GONE);

													if(listIndirectAvailabilityModels.size() == 0){
														textConnecting.setVisibility(View.GONE);
													}else{
														textConnecting.setVisibility(View.VISIBLE);
													}
												}catch(Exception e){

												}


											}
										});
									}

								}
							}else if(jsons.getString("status").equalsIgnoreCase("FAILED")){
								// FAILED ends the search: the retry count is reset and a fixed
								// message is shown over the empty lists.
								counter = 0;

								if(getActivity() != null){
									getActivity().runOnUiThread(new Runnable() {

										@Override
										public void run() {
											try {

												new ArchDialogFragment(getActivity(), "The service is not available at the moment. Please try again later").show(getFragmentManager(), "ArchDialog");

												ivPlane.clearAnimation();

												layoutLoading.setVisibility(View.GONE);

												if(listIndirectAvailabilityModels.size() == 0){
													textConnecting.setVisibility(View.GONE);
												}else{
													textConnecting.setVisibility(View.VISIBLE);
												}
											} catch (Exception e2){
											}
										}
									});
								}
							}

						} catch (JSONException e) {

							// A JSON error in the reply shows a fixed message and then calls
							// onBackPressed on the activity, leaving this screen.
							if(getActivity() != null){
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {

											new ArchDialogFragment(getActivity(), "There is something wrong. Please contact system admin").show(getFragmentManager(), "ArchDialog");

											ivPlane.clearAnimation();

											layoutLoading.setVisibility(View.GONE);

											if(listIndirectAvailabilityModels.size() == 0){
												textConnecting.setVisibility(View.GONE);
											}else{
												textConnecting.setVisibility(View.VISIBLE);
											}
											getActivity().onBackPressed();
										} catch (Exception e2){
										}
									}
								});
							}
						}


					}


				}
			});

			// The queue comes from getInstance; its progress-bar callback is set to null before
			// queuing, and this fragment shows its own overlay instead.
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback(null);
			cq.addConnection(ce);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Reports a screen view to analytics under the bookflight3 string each time the fragment
	 * starts; the cast requires the host to be a ContentActivity.
	 */
	@Override
	public void onStart() {
		super.onStart();

		String screenName = getActivity().getResources().getString(R.string.bookflight3);

		EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity)getActivity());
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Holds every argument of one getSchedule call, so a PROCESSING retry can repeat it after the
	 * timer delay; run passes them back in the same order.
	 */
	private class GetScheduleTask extends TimerTask {
		String origin;
		String dest;
		String outDate;
		String retDate;
		String adults;
		String childs;
		String serviceClass;
		String tripType;
		String promoCode;
		String sesDepDate;
		String sesRetDate;

		public GetScheduleTask(String origin, String dest, String tripType,
				String outDate, String retDate, String adults, String childs,
				String serviceClass, String promoCode, String sesDepDate, String sesRetDate) {
			this.origin = origin;
			this.dest = dest;
			this.adults = adults;
			this.childs = childs;
			this.outDate = outDate;
			this.retDate = retDate;
			this.serviceClass = serviceClass;
			this.tripType = tripType;
			this.promoCode = promoCode;
			this.sesRetDate = sesRetDate;
			this.sesDepDate = sesDepDate;
		}

		@Override
		public void run() {
			getSchedule(origin, dest, tripType,
					outDate, retDate, adults, childs, serviceClass, promoCode, sesDepDate, sesRetDate);
		}

	}

	public int getSource() {
		return source;
	}

	/**
	 * The value reaches the adapters only in onCreateView, so it must be set before the view is
	 * built to affect them.
	 */
	public void setSource(int s) {
		this.source = s;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Raises the count read by getCount; it does not change the retry counter.
	 */
	public void addCount() {
		count++;
	}
}
