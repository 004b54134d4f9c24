/*
 * Shows the return flights for a booking kept in the session as JSON. Each availability entry goes
 * into one of two lists: direct flights, or flights with connecting legs. Above them sits a strip
 * of three dates with the lowest fare for each. Results come from a cached response in the
 * session, from fragment arguments, or from a POST made by getSchedule. onCreateView draws the
 * fares, onResume fills the lists once, and tapping a date slot calls getSchedule again. That call
 * stores the new return date, shows a loading overlay, and swaps fresh results into the lists on
 * the UI thread.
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
 * The two model lists are fields of the instance, not of the view. A view rebuilt for the same
 * instance finds them already filled and shows them through the new adapters.
 */
public class BookFligth4 extends BaseFragment {
  /**
   * Lists entries whose indirectAvailability array is empty. It is backed by
   * listDepartureAvailabilityModels, so that list must be changed on the UI thread and followed by
   * notifyDataSetChanged.
   */
  private FlightScheduleAdapter singleFlightScheduleAdapter;
  /**
   * Lists entries that carry at least one connecting leg, backed by
   * listIndirectAvailabilityModels.
   */
  private FlightScheduleAdapter indirectFlightScheduleAdapter;
  /**
   * Handed to both adapters. It comes from the two-argument constructor or, when that was not
   * used, from the container given to onCreateView.
   */
  private ViewGroup container;
  private ImageView ivPlane;
  /**
   * Covers the lists while a request is pending. getSchedule makes it visible and starts the
   * rotation on ivPlane, and every response branch hides it and stops the rotation.
   */
  private RelativeLayout layoutLoading;
  private Animation rotate;
  /**
   * Filled by onResume from cached or argument data and replaced wholesale by a successful
   * getSchedule response. getSchedule also empties it just before each request.
   */
  private List<AvailabilityModel> listDepartureAvailabilityModels;
  private List<AvailabilityModel> listIndirectAvailabilityModels;
  /**
   * Number of extra polls allowed when the server answers PROCESSING. With 2, a single getSchedule
   * call can send up to three requests before the user is asked what to do.
   */
  private final int MAX_ATTEMPT = 2;
  /**
   * Counts PROCESSING retries of the current search. It is reset to 0 on SUCCESS, on FAILED and
   * when the retry limit is reached.
   */
  private int counter = 0;
  private Context context;
  /**
   * Parsed booking, read by loadNew, drawBestFare, onResume and getSchedule. getSchedule
   * overwrites its return_date and writes it back to the session under "booking", so later reads
   * see the last requested return date.
   */
  private JSONObject json;
  private Session session;
  /**
   * Day-name, date and fare labels for the three date slots. Slot 2 holds the first best-fare
   * date, slot 3 the day after the last best-fare date, and slot 1 the day before that last date.
   */
  private TypefaceTextView textDay1st, textDay2nd, textDay3nd;
  private TypefaceTextView textDate1st, textDate2nd, textDate3rd;
  private TypefaceTextView text_lowest_fare_1st, text_lowest_fare_2nd, text_lowest_fare_3rd;
  private LinearLayout dateDep1st, dateDep2nd, dateDep3rd;
  /**
   * Shows the first best-fare entry's date in the form "E, dd MMM yyyy".
   */
  private TypefaceTextView textSelectedDate;
  private View view;
  /**
   * Heading above the connecting-flight list. It is hidden whenever listIndirectAvailabilityModels
   * is empty.
   */
  private LinearLayout textConnecting;
  private int source = 0;
  private int count;
  
  /**
   * Both start true in onCreate and are set false the first time onResume uses them. isTikomah
   * guards rebuilding from the cached response, and isGundul guards the argument or network path
   * taken when no cache exists.
   */
  private boolean isTikomah, isGundul;

  /**
   * The framework uses this constructor when it re-creates the fragment. context and container
   * stay null until onCreate and onCreateView fill them.
   */
  public BookFligth4() {
    listDepartureAvailabilityModels = new ArrayList<AvailabilityModel>();
    listIndirectAvailabilityModels = new ArrayList<AvailabilityModel>();
  }

  /**
   * Supplies context and container up front, so onCreateView does not rebuild the adapters.
   */
  public BookFligth4(Context context, ViewGroup container) {
    this.context = context;
    this.container = container;
    listDepartureAvailabilityModels = new ArrayList<AvailabilityModel>();
    listIndirectAvailabilityModels = new ArrayList<AvailabilityModel>();
  }

  /**
   * Builds both adapters over the instance lists before any view exists. onCreateView swaps them
   * for new ones only if the container was still unknown.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Falls back to the hosting activity when the no-argument constructor was used.
    if (context == null) {
      context = getActivity();
    }
    singleFlightScheduleAdapter = new FlightScheduleAdapter(context, listDepartureAvailabilityModels, container, 2, getFragmentManager());
    indirectFlightScheduleAdapter = new FlightScheduleAdapter(context, listIndirectAvailabilityModels, container, 2, getFragmentManager());
    isTikomah = true;
    isGundul = true;
  }

  /**
   * Builds the view, wires both lists to their adapters and loads the booking. It then draws the
   * fare strip from either the cached response or the fragment arguments. onResume fills the
   * flight lists afterwards.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setTabIndex(1);
    // A re-created fragment has no container before this point, so its adapters are rebuilt with
    // the one supplied by inflation.
    if (this.container == null) {
      this.container = container;
      singleFlightScheduleAdapter = new FlightScheduleAdapter(context, listDepartureAvailabilityModels, container, 2, getFragmentManager());
      indirectFlightScheduleAdapter = new FlightScheduleAdapter(context, listIndirectAvailabilityModels, container, 2, getFragmentManager());
    }
    
    // The action bar is reached through a cast to ContentActivity, so the host must be that
    // activity type.
    if (getActivity() != null)
    {
    	((ContentActivity)getActivity()).getSupportActionBar().setTitle("Return Flights");
    }
    
    View view = inflater.inflate(R.layout.fragment_flight_4_return_flight, container, false);
    ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
    // The plane keeps rotating even while the overlay is hidden. getSchedule restarts it and the
    // response handlers clear it.
    rotate = AnimationUtils.loadAnimation(getActivity() , R.anim.rotate);
    ivPlane.startAnimation(rotate);
    layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
    layoutLoading.setVisibility(View.GONE);
    textConnecting = (LinearLayout)view.findViewById(R.id.textConnecting);
    
    // On a rebuilt view the lists may already hold connecting flights. The heading is hidden only
    // when there are none.
    if(listIndirectAvailabilityModels.size() == 0) {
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

    // "-1" marks a missing booking. In that case a default booking bundled in the app assets is
    // parsed instead.
    String sess = session.getSessionString("booking", "-1");
    if (sess.equals("-1")) {
      sess = Assets.readFromAssets(getActivity(), "json/default_garuda.json");
    }

    try {
      json = new JSONObject(sess);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    try {
      JSONObject flight_booking = json.getJSONObject("flight_booking");

      JSONObject origin = flight_booking.getJSONObject("origin");
      JSONObject destination = flight_booking.getJSONObject("destination");

      // This screen is for the return leg, so the origin field shows the booking's destination
      // city and the destination field shows its origin city.
      etOrigin.setText(destination.getString("cityName"));
      etDest.setText(origin.getString("cityName"));

    } catch (JSONException e1) {
      e1.printStackTrace();
    }
    
    // A non-empty cached response means an earlier search already succeeded. Its best fares are
    // used; otherwise the best fares passed as arguments are drawn.
    String res = session.getSessionString("last_ret_flight_availability", "");
    Logger.log("return =>" + res.length());
    if(res.length() > 0){
    	try {
    		 JSONObject jsons = new JSONObject(res);
    		 if (jsons.getString("status").equalsIgnoreCase("SUCCESS")) {            
    	          JSONArray returnBestFare = jsons.getJSONArray("returnBestFare");
    	          JSONArray returnAvailability = jsons.getJSONArray("returnAvailability");
    	          Logger.log("returnAvailability's size on onResume(), codeSucess: " + returnAvailability.length()); 
    	          // On a recreated view, an empty availability array shows the "no return" dialog;
    	          // on the first display onResume shows it. The best fares are still drawn.
    	          if(!isTikomah && returnAvailability.length() <= 0) {
    	        	  new ArchDialogFragment(getActivity(), getString(R.string.no_return_msg)).show(getFragmentManager(), "ArchDialog");
    	          }
    	          drawBestFare(returnBestFare);    	          
    		 }
    		 
    	}catch(Exception e) {
    		 e.printStackTrace();
    	}
    }else{
    	try {
    		// Arguments are expected to hold both "returnBestFare" and "returnAvailability" as
    		// JSON array strings. Any failure in this block is only logged.
    		Bundle extras = this.getArguments();
    		
    		if(extras != null){
    			String bestFare = extras.getString("returnBestFare");
    			// An empty availability string here gets its dialog from this method. onResume's
    			// argument path then skips the list for that case without showing a second dialog.
    			if(extras.getString("returnAvailability").length() <= 0) {
  	        	  	new ArchDialogFragment(getActivity(), getString(R.string.no_return_msg)).show(getFragmentManager(), "ArchDialog");
    			}
        		if(bestFare != null){
        			if(bestFare.length() > 0){ 
        				drawBestFare(new JSONArray(bestFare));
        			}	
        		}
    		}
    		
    	}catch(Exception e) {
    		 e.printStackTrace();
    	}
    }
    
    // Passes the current source value to both adapters each time the view is built.
    if(singleFlightScheduleAdapter != null) {
        setSource(source);
        singleFlightScheduleAdapter.setSource(source);
        indirectFlightScheduleAdapter.setSource(source);
        Logger.log("UWOOO" + source);
    }

    return view;
  }
  
  /**
   * Rebuilds a full search from the stored booking and calls getSchedule with it. getSchedule
   * saved the last requested return date into json, so the OK button of the "being processed"
   * dialog repeats that same search.
   */
  private void loadNew() {
	  try {
	      JSONObject flight_booking = json.getJSONObject("flight_booking");
	      JSONObject origin = flight_booking.getJSONObject("origin");
	      JSONObject destination = flight_booking.getJSONObject("destination");
	      String dep = flight_booking.getString("departure_date");
	      String ret = flight_booking.getString("return_date");

	      // The session dates are day-month-year joined by dashes, and the three parts are
	      // reversed into yearMonthDay. For example "05-03-Y" becomes "Y0305".
	      String[] spl = dep.split("-");
	      String dateDep = spl[2] + spl[1] + spl[0];


	      // A booking without a return date searches the return on the departure date.
	      if (ret.length() == 0) {
	        ret = dep;
	      }

	      spl = ret.split("-");
	      String dateRet = spl[2] + spl[1] + spl[0];

	      getSchedule(
	          origin.getString("code"), destination.getString("code"),
	          flight_booking.getString("trip_type"),
	          dateDep, dateRet,
	          String.valueOf(flight_booking.getInt("adult")),
	          String.valueOf(flight_booking.getInt("child")),
	          flight_booking.getString("class"), flight_booking.getString("promo_code"), dep, ret);

	    } catch (JSONException e1) {
	      e1.printStackTrace();
	    }
  }

  /**
   * Can be called from the network callback thread, so all view work is posted to the UI thread.
   * If the fragment has no activity, nothing is drawn. Every slot is first reset to N/A and
   * disabled, so a slot with no usable date stays disabled.
   */
  private void drawBestFare(final JSONArray bestFare) throws JSONException {
	  if(getActivity() != null) {
		  getActivity().runOnUiThread(new Runnable() {
		      @Override
		      public void run() {
		        try {            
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
		          JSONObject flight_booking = json.getJSONObject("flight_booking");
		          JSONObject origin = flight_booking.getJSONObject("origin");
		          JSONObject destination = flight_booking.getJSONObject("destination");
		          // Starts at the current moment and is replaced by each parsed best-fare date.
		          // After the loop it holds the last entry's date, and it still holds now if the
		          // array is empty or every entry failed.
		          Calendar selectedDay = Calendar.getInstance();
		          Calendar today = Calendar.getInstance();
		          // A bad entry throws inside the inner try and is skipped. Later entries are
		          // still read, and selectedDay keeps the last date that parsed.
		          for (int i = 0; i < bestFare.length(); i++) {
		            try {
		              JSONObject obj = bestFare.getJSONObject(i);
		              String date = obj.getString("dateFare");
		              int fare = obj.getInt("fare");
		              String currency = obj.getString("currency");
		              // dateFare is expected as yyyyMMdd. A parse failure lands in the per-entry
		              // catch below.
		              Calendar c = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(date));
		              selectedDay = c;
		              int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		              int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		              int month = c.get(Calendar.MONTH);
		              int year = c.get(Calendar.YEAR);
		              String dateStr = "";
		              dateStr += year;

		              // Calendar months are 0-based, hence the +1. Both month and day are
		              // zero-padded, so month index 2 and day 5 of year Y give "Y0305", the format
		              // the request body uses.
		              if (month + 1 < 10) {
		                dateStr += "0" + (month + 1);
		              } else {
		                dateStr += (month + 1);
		              }

		              if (dayOfMonth < 10) {
		                dateStr += "0" + dayOfMonth;
		              } else {
		                dateStr += dayOfMonth;
		              }

		              String dateS = dateStr;
		              String sesRetDate = "";
		              // Builds the same day as dd-MM-yyyy, for example "05-03-Y". getSchedule
		              // stores this string as the booking's return_date.
		              if (dayOfMonth < 10) {
		                sesRetDate += "0" + dayOfMonth;
		              } else {
		                sesRetDate += dayOfMonth;
		              }

		              if (month + 1 < 10) {
		                sesRetDate += "-0" + (month + 1);
		              } else {
		                sesRetDate += "-" + (month + 1);
		              }

		              sesRetDate += "-" + year;

		              // Departure in yearMonthDay form. Slot clicks send it as the outbound date
		              // of the new search, unchanged.
		              String dep = flight_booking.getString("departure_date");

		              String[] spl = dep.split("-");
		              String dateDep = spl[2] + spl[1] + spl[0];

		              // Only the first best-fare entry drives the middle slot and the
		              // selected-date label. The first and third slots look up their own fare
		              // below.
		              if (i == 0) {
		                // Both calendars are set to midnight of their day so the comparison below
		                // is by date alone. The departure month is read 1-based from the string,
		                // so 1 is subtracted.
		                Calendar temp = Calendar.getInstance();
		                Calendar dateDepTemp = Calendar.getInstance();
		                temp.set(year, month, dayOfMonth, 0, 0, 0); // set
		                // date
		                // to
		                // check
		                String[] splits = dep.split("-");
		                dateDepTemp.set(Integer.parseInt(splits[2]), Integer.parseInt(splits[1]) - 1, Integer.parseInt(splits[0]), 0, 0, 0); // set
		                // departure
		                // date
		                // to
		                // check

		                SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy");
		                textSelectedDate.setText(sdf.format(temp.getTime()));

		                temp.compareTo(dateDepTemp);
		                temp.clear(Calendar.MILLISECOND);
		                dateDepTemp.clear(Calendar.MILLISECOND);

		                // A return date before the departure date keeps slot 2 disabled with its
		                // N/A labels.
		                if (temp.before(dateDepTemp)) {
		                  dateDep2nd.setEnabled(false);
		                } else {
		                  textDay2nd.setText(DateUtils.getDayOfWeek(dayOfWeek));
		                  textDate2nd.setText(dayOfMonth + " " + DateUtils.getMonthOfYear(month).substring(0, 3));
		                  text_lowest_fare_2nd.setText(currency + " " + NumberFormat.getInstance().format(fare));

		                  dateDep2nd.setEnabled(true);

		                  final String sesRetDateNext = sesRetDate;
		                  // The listener captures this entry's yyyyMMdd date and dd-MM-yyyy date.
		                  // Tapping the slot searches the return on that day and stores it as the
		                  // booking's return date.
		                  dateDep2nd.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                      try {
		                        getSchedule(
		                            origin.getString("code"), destination.getString("code"),
		                            flight_booking.getString("trip_type"),
		                            dateDep, dateS,
		                            String.valueOf(flight_booking.getInt("adult")),
		                            String.valueOf(flight_booking.getInt("child")),
		                            flight_booking.getString("class"), flight_booking.getString("promo_code"),
		                            flight_booking.getString("departure_date"),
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
		          // Clearing the milliseconds keeps stray milliseconds out of the today comparison
		          // further down.
		          today.clear(Calendar.MILLISECOND);
		          selectedDay.clear(Calendar.MILLISECOND);
		          // Moves to the day after the last best-fare date for slot 3. If that date was
		          // day D, slot 3 shows D+1 and its fare comes from whichever entry has D+1 as its
		          // dateFare, or N/A.
		          selectedDay.add(Calendar.DATE, 1);		          
		          int dayOfWeek = selectedDay.get(Calendar.DAY_OF_WEEK);
	              int dayOfMonth = selectedDay.get(Calendar.DAY_OF_MONTH);
	              int month = selectedDay.get(Calendar.MONTH);
	              int year = selectedDay.get(Calendar.YEAR);
	              String dateStr = "";
	              dateStr += year;

	              if (month + 1 < 10) {
	                dateStr += "0" + (month + 1);
	              } else {
	                dateStr += (month + 1);
	              }

	              if (dayOfMonth < 10) {
	                dateStr += "0" + dayOfMonth;
	              } else {
	                dateStr += dayOfMonth;
	              }

	              String dateS = dateStr;
	              String sesRetDate = "";
	              if (dayOfMonth < 10) {
	                sesRetDate += "0" + dayOfMonth;
	              } else {
	                sesRetDate += dayOfMonth;
	              }

	              if (month + 1 < 10) {
	                sesRetDate += "-0" + (month + 1);
	              } else {
	                sesRetDate += "-" + (month + 1);
	              }

	              sesRetDate += "-" + year;

	              String dep = flight_booking.getString("departure_date");

	              String[] spl = dep.split("-");
	              String dateDep = spl[2] + spl[1] + spl[0];

	              Calendar temp = Calendar.getInstance();
	              Calendar dateDepTemp = Calendar.getInstance();
	              temp.set(year, month, dayOfMonth, 0, 0, 0); // set date to check
	              String[] splits = dep.split("-");
	              dateDepTemp.set(Integer.parseInt(splits[2]), Integer.parseInt(splits[1]) - 1, Integer.parseInt(splits[0]), 0, 0, 0); // set departure date to check
	              
	              temp.clear(Calendar.MILLISECOND);
	              dateDepTemp.clear(Calendar.MILLISECOND);
	              
	              // Slot 3 follows the same departure-date rule as slot 2: before departure it
	              // stays disabled.
	              if (temp.before(dateDepTemp)) {
	                  dateDep3rd.setEnabled(false);
	              } else {
	                  textDay3nd.setText(DateUtils.getDayOfWeek(dayOfWeek));
	                  textDate3rd.setText(dayOfMonth + " " + DateUtils.getMonthOfYear(month).substring(0, 3));
	                  text_lowest_fare_3rd.setText(getFareText(bestFare, dateS));
	              		  dateDep3rd.setEnabled(true);
		              final String sesRetDateNext = sesRetDate;
		              dateDep3rd.setOnClickListener(new View.OnClickListener() {
		                 @Override
		                 public void onClick(View v) {
		                   try {
		                     getSchedule(
		                         origin.getString("code"), destination.getString("code"),
		                         flight_booking.getString("trip_type"),
		                         dateDep, dateS,
		                         String.valueOf(flight_booking.getInt("adult")),
		                         String.valueOf(flight_booking.getInt("child")),
		                         flight_booking.getString("class"), flight_booking.getString("promo_code"),
		                         flight_booking.getString("departure_date"),
		                         sesRetDateNext);
		                   } catch (JSONException e) {
		                     e.printStackTrace();
		                   }
		                 }
		               });
	              	}
	              
	              // Steps back to the last best-fare date. Slot 1, the day before it, is filled
	              // only when that date is later than the current moment; otherwise slot 1 stays
	              // N/A and disabled.
	              selectedDay.add(Calendar.DATE, -1);
	              if(selectedDay.after(today)) {
	            	  selectedDay.add(Calendar.DATE, -1);	            	  
	            	  dayOfWeek = selectedDay.get(Calendar.DAY_OF_WEEK);
		              dayOfMonth = selectedDay.get(Calendar.DAY_OF_MONTH);
		              month = selectedDay.get(Calendar.MONTH);
		              year = selectedDay.get(Calendar.YEAR);
		              dateStr = "";
		              dateStr += year;

		              if (month + 1 < 10) {
		                dateStr += "0" + (month + 1);
		              } else {
		                dateStr += (month + 1);
		              }

		              if (dayOfMonth < 10) {
		                dateStr += "0" + dayOfMonth;
		              } else {
		                dateStr += dayOfMonth;
		              }

		              String dateS2 = dateStr;
		              String sesRetDate2 = "";
		              if (dayOfMonth < 10) {
		                sesRetDate2 += "0" + dayOfMonth;
		              } else {
		                sesRetDate2 += dayOfMonth;
		              }

		              if (month + 1 < 10) {
		                sesRetDate2 += "-0" + (month + 1);
		              } else {
		                sesRetDate2 += "-" + (month + 1);
		              }

		              sesRetDate2 += "-" + year;
		              
		              temp = Calendar.getInstance();
		              dateDepTemp = Calendar.getInstance();
		              temp.set(year, month, dayOfMonth, 0, 0, 0); // set date to check
		              splits = dep.split("-");
		              dateDepTemp.set(Integer.parseInt(splits[2]), Integer.parseInt(splits[1]) - 1, Integer.parseInt(splits[0]), 0, 0, 0); // set departure date to check
		              
		              temp.clear(Calendar.MILLISECOND);
		              dateDepTemp.clear(Calendar.MILLISECOND);
		              
		              // Slot 1 is also disabled when its day falls before departure. For example,
		              // a departure on day D and a best-fare date of D leave slot 1 (D-1)
		              // disabled.
		              if (temp.before(dateDepTemp)) {
		                  dateDep1st.setEnabled(false);
		              } else {
			              textDay1st.setText(DateUtils.getDayOfWeek(dayOfWeek));
			              textDate1st.setText(dayOfMonth + " " + DateUtils.getMonthOfYear(month).substring(0, 3));
			              text_lowest_fare_1st.setText(getFareText(bestFare, dateS2));
			              dateDep1st.setEnabled(true);
			              // This captures sesRetDate2, the first slot's date as dd-MM-yyyy, so
			              // tapping the first slot searches on dateS2 and stores the same day.
			              final String sesRetDateNext = sesRetDate2;
			              dateDep1st.setOnClickListener(new View.OnClickListener() {
			                 @Override
			                 public void onClick(View v) {
			                   try {
			                     getSchedule(
			                         origin.getString("code"), destination.getString("code"),
			                         flight_booking.getString("trip_type"),
			                         dateDep, dateS2,
			                         String.valueOf(flight_booking.getInt("adult")),
			                         String.valueOf(flight_booking.getInt("child")),
			                         flight_booking.getString("class"), flight_booking.getString("promo_code"),
			                         flight_booking.getString("departure_date"),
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
		    });
	  }
  }

  /**
   * Linear search for the entry whose dateFare string equals the yyyyMMdd date. It returns
   * currency, a space and the fare grouped in the default locale, or "N/A" when no entry matches.
   * Entries that are not JSON objects are skipped.
   */
  private String getFareText(JSONArray bestFare, String date) {
    for (int i = 0; i < bestFare.length(); i++) {
      JSONObject obj = bestFare.optJSONObject(i);
      if (obj != null && date.equals(obj.optString("dateFare"))) {
        return obj.optString("currency") + " " + NumberFormat.getInstance().format(obj.optInt("fare"));
      }
    }
    return "N/A";
  }

  /**
   * Runs after onCreateView. The list contents are filled here rather than there, and the two
   * flags make each of the two loading paths run at most once per instance.
   */
  @Override
  public void onResume() {
    super.onResume();

    // Every resume sets "isFirst" to false and drops "check_fare" from the session, whichever path
    // follows.
    session.createSessionBoolean("isFirst", false);
    session.removeSession("check_fare");
    
    // The flag is cleared before parsing, so later resumes, and onCreateView on a rebuilt view,
    // treat the cached data as already shown.
    if(isTikomah) {
    	isTikomah = false;
    	
	    String res = session.getSessionString("last_ret_flight_availability", "");
	    if(res.length() > 0){
	    	try {
	    		 JSONObject jsons = new JSONObject(res);
	    		 if (jsons.getString("status").equalsIgnoreCase("SUCCESS")) {            
	    	          JSONArray returnBestFare = jsons.getJSONArray("returnBestFare");
	    	          drawBestFare(returnBestFare);
	    	          
	    	          JSONArray returnAvailability = jsons.getJSONArray("returnAvailability");
	    	          Logger.log("returnAvailability's size on onResume(), codeSucess: " + returnAvailability.length());
	
	    	          // Entries are appended without clearing first. This runs only once per
	    	          // instance, on lists that at that point hold only what earlier code put
	    	          // there.
	    	          if(returnAvailability.length() > 0) {
	    	        	  for (int i = 0; i < returnAvailability.length(); i++) {
	    	        		  JSONObject flight = returnAvailability.getJSONObject(i); 
		    		  			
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

	    	        		  // Basic fares use getInt and getString, which throw when a key is
	    	        		  // absent. One bad field ends the whole parse, and the catch below
	    	        		  // only logs it.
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
	    	        		  
	    	        		  // The split rule: any entry with at least one connecting leg goes to
	    	        		  // the connecting list, all others to the direct list.
	    	        		  if(indirectAvailability.length() > 0) {
	    	        			  listIndirectAvailabilityModels.add(dam);
	    	        		  } else {
	    	        			  listDepartureAvailabilityModels.add(dam);
	    	        		  }
	    	        	  }
	    	        	  
	    	        	// The lists are changed on the calling thread and only the adapter refresh
	    	        	// is posted. The loading overlay and connecting heading are updated with
	    	        	// it.
	    	        	if(getActivity() != null){
			    	        getActivity().runOnUiThread(new Runnable() {
				    		     @Override
				    		     public void run() {
				    		    	try{
				    		    		singleFlightScheduleAdapter.notifyDataSetChanged();
					    		    	indirectFlightScheduleAdapter.notifyDataSetChanged();
				    		    		ivPlane.clearAnimation();
					    		    	layoutLoading.setVisibility(View.GONE);	
					    		    	
					    		    	if(listIndirectAvailabilityModels.size() == 0) {
				    		    			textConnecting.setVisibility(View.GONE);
				    		    	  	} else {
				    		    	  		textConnecting.setVisibility(View.VISIBLE);
				    		    	  	}
				    		    	}catch(Exception e){}
				    		     }
			    		    });
	    	        	}
	    	          } else {
	    	        	  // A successful cached response with no return flights shows the
	    	        	  // no-return message here. onCreateView shows it for the same case only
	    	        	  // after this first resume.
	    	        	  new ArchDialogFragment(getActivity(), getString(R.string.no_return_msg)).show(getFragmentManager(), "ArchDialog");
	    	          }
	    		 }
	    		 
	    	}catch(Exception e) {
	    		 e.printStackTrace();
	    	}
	    }else{
	    	// Taken only when no cached response exists. isGundul stops the arguments or a new
	    	// search from being used twice.
	    	if(isGundul) {
	    		isGundul = false;
	    		
	    		try{
	    			JSONObject flight_booking = json.getJSONObject("flight_booking");
	    		      JSONObject origin = flight_booking.getJSONObject("origin");
	    		      JSONObject destination = flight_booking.getJSONObject("destination");
	    		      String dep = flight_booking.getString("departure_date");
	    		      String ret = flight_booking.getString("return_date");
	    		      
	    		      if(dep.length() > 0){
		      		    	try {
		      		    		// Pads day and month to two digits, so "5-3-Y" becomes "05-03-Y".
		      		    		// The reversed form below is then always yyyyMMdd.
		      		    		String splits[] = dep.split("-");
		      		    		if(splits[0].length() == 1){
		  		    				dep = "0" + splits[0];
		  		    			}else{
		  		    				dep = splits[0];
		  		    			}
		  		    			
		  		    			if(splits[1].length() == 1){
		  		    				dep = dep + "-0" + splits[1];
		  		    			}else{
		  		    				dep += "-" + splits[1];
		  		    			}
		  		    			
		  		    			dep += "-" + splits[2];
		      		    	}catch (Exception e1) {
			      		          e1.printStackTrace();
			      		    }
	    		      }
	    		      
	    		      if(ret.length() > 0){
		      		    	try {
		      		    		String splits[] = ret.split("-");
		      		    		if(splits[0].length() == 1){
		  		    				ret = "0" + splits[0];
		  		    			}else{
		  		    				ret = splits[0];
		  		    			}
		  		    			
		  		    			if(splits[1].length() == 1){
		  		    				ret = ret + "-0" + splits[1];
		  		    			}else{
		  		    				ret += "-" + splits[1];
		  		    			}
		  		    			
		  		    			ret += "-" + splits[2];
		      		    	}catch (Exception e1) {
			      		          e1.printStackTrace();
			      		    }
	    		      }

	    		      String[] spl = dep.split("-");
	    		      String dateDep = spl[2] + spl[1] + spl[0];


	    		      // With no return date the departure date is used, as in loadNew.
	    		      if (ret.length() == 0) {
	    		        ret = dep;
	    		        }

	    		      spl = ret.split("-");
	    		      String dateRet = spl[2] + spl[1] + spl[0];
	    		      
	    		      // Arguments hold results already fetched for this screen, so no request is
	    		      // sent. Without arguments a fresh search is made.
	    		      Bundle extras = this.getArguments();
	    		      if(extras != null){
	    		    		String bestFare = extras.getString("returnBestFare");
	    		    		// getString returns null when the key is absent, and this line then
	    		    		// throws. The exception is caught at the end of the block, which shows
	    		    		// an error.
	    		    		if(bestFare.length() > 0){
	    		    			drawBestFare(new JSONArray(bestFare));
	    		    		}
	    		    		
	    		    		// An empty availability string is skipped here. onCreateView has
	    		    		// already shown the no-return dialog for it.
	    		    		String returnAva = extras.getString("returnAvailability");
	    		    		if(returnAva.length() > 0) {
		    		    		JSONArray returnAvailability = new JSONArray(returnAva);
		    		    		Logger.log("returnAvailability's size on onResume(): " + returnAvailability.length());
	
		    		    		if(returnAvailability.length() > 0) {
		    		    			for (int i = 0; i < returnAvailability.length(); i++) {
		    		    				JSONObject flight = returnAvailability.getJSONObject(i); 
			    		    			  			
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
					    	                afm.setNetFareAdult(JSONHelper.getInt(obj, "netFareAdult"));
					    	                afm.setNetFareChild(JSONHelper.getInt(obj, "netFareChild"));
					    	                afm.setBasicFareChild(obj.getInt("basicFareChild"));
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
				    		    		  
				    		    		  if(indirectAvailability.length() > 0) {
				    		    			  listIndirectAvailabilityModels.add(dam);
				    		    		  } else {
				    		    			  listDepartureAvailabilityModels.add(dam);
				    		    		  }
			    		    		}
		    		    			
		    		    			if(getActivity() != null) {
				    		    		    getActivity().runOnUiThread(new Runnable() {
								    		     @Override
								    		     public void run() {
								    		    	try{
								    		    		singleFlightScheduleAdapter.notifyDataSetChanged();
									    		    	indirectFlightScheduleAdapter.notifyDataSetChanged();
								    		    		layoutLoading.setVisibility(View.GONE);
								    		    		
								    		    		if(listIndirectAvailabilityModels.size() == 0) {
							    		    	  			textConnecting.setVisibility(View.GONE);
							    		    	  		} else {
							    		    	  			textConnecting.setVisibility(View.VISIBLE);
							    		    	  		}
								    		    	}catch(Exception e){}
								    		     }
							    		    });
		    		    			}
		    		    		} else {
		    		    			new ArchDialogFragment(getActivity(), getString(R.string.no_return_msg)).show(getFragmentManager(), "ArchDialog");
		 				  		}
	    		    		}
	    		    }else{
	    		    	getSchedule(
				          origin.getString("code"), destination.getString("code"),
				          flight_booking.getString("trip_type"),
				          dateDep, dateRet,
				          String.valueOf(flight_booking.getInt("adult")),
				          String.valueOf(flight_booking.getInt("child")),
				          flight_booking.getString("class"), flight_booking.getString("promo_code"), dep, ret);
	    		    }

	    		    } catch (Exception e1) {
	    		      e1.printStackTrace();
	    		      new ArchDialogFragment(getActivity(), "There is something wrong, Please contact system admin").show(getFragmentManager(), "ArchDialog");
		    		      
	    		    }
	    	}
	    }
    }
  }

  /**
   * Starts one return-flight search. It stores sesRetDate as the booking's return date, clears the
   * lists and shows the overlay, then queues a POST. The response is handled in the callback off
   * the UI thread. sesDepDate is only passed on to a retry task.
   */
  private void getSchedule(
      String origin, String dest, String tripType, String outDate, String retDate, String adults, String childs,
      String serviceClass, String promoCode, String sesDepDate, String sesRetDate) {
    try {
      // The return date is saved before the request is sent, so it stays changed even if the
      // search fails.
      JSONObject flight_booking = json.getJSONObject("flight_booking");
      flight_booking.put("return_date", sesRetDate);
      json.put("flight_booking", flight_booking);
      session.createSessionString("booking", json.toString());

      // Cleared on the UI thread before the request so the old flights are not shown while the
      // overlay is up. The success path clears them again before filling them.
      
      if(getActivity() != null){
    	  // Posted rather than run directly because getSchedule is also called from a Timer thread
    	  // during retries.
    	  getActivity().runOnUiThread(new Runnable() {
    		     @Override
    		     public void run() {
    		    	try{
    		    		listDepartureAvailabilityModels.clear();
    		    		listIndirectAvailabilityModels.clear();
    		    		singleFlightScheduleAdapter.notifyDataSetChanged();
	    		    	indirectFlightScheduleAdapter.notifyDataSetChanged();
					    	  
					     if(listIndirectAvailabilityModels.size() == 0) {
		    		    	 textConnecting.setVisibility(View.GONE);
		    		     } else {
		    		    	 textConnecting.setVisibility(View.GONE);
		    		     }
    		    				    		    	
    		    		 ivPlane.startAnimation(rotate);
    		    		 layoutLoading.setVisibility(View.VISIBLE);
				    }catch(Exception e){}
    		     }
    		});
      }      

      // Dates here are yyyyMMdd and passenger counts are strings, as built by the callers.
      JSONObject data = new JSONObject();
      data.put("outDate", outDate);
      data.put("retDate", retDate);
      data.put("adultPax", adults);
      data.put("childPax", childs);
      data.put("origin", origin);
      data.put("destination", dest);
      data.put("serviceClass", serviceClass);
      data.put("promoCode", promoCode);
      data.put("tripType", tripType);
      data.put("bestFareOffset", 0);

      // Built as a POST of the JSON body with the headers from CommonCons.getJSONHeader().
      ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://api.example:8443/ags-proxy/1.0.0/AvailabilityFare", data.toString());
      ce.setHeaders(CommonCons.getJSONHeader());
      ce.setCallback(new ConnectionQueueCallback() {
        @Override
        public void processResponse(int returnCode, final byte[] response) {
          // A return code of -1 counts as a failed connection. The overlay is hidden and the
          // response bytes are shown as the dialog text.
          if (returnCode == -1) {
        	  if(getActivity() != null) {
	        	  getActivity().runOnUiThread(new Runnable() {
				     @Override
				     public void run() {
					    ivPlane.clearAnimation();
					    layoutLoading.setVisibility(View.GONE);
					    
					     if(listIndirectAvailabilityModels.size() == 0) {
		    		    	 textConnecting.setVisibility(View.GONE);
		    		     } else {
		    		    	 textConnecting.setVisibility(View.VISIBLE);
		    		     }
					     
			  			 new ArchDialogFragment(getActivity(), new String(response)).show(getFragmentManager(), "ArchDialog");
			  		 }
				 });
        	  }
          } else {
        	 
            // Bytes are decoded with the platform's default charset before JSON parsing. A body
            // that does not parse goes to the JSONException branch at the end.
            String res = new String(response);
            
            try{
            	JSONObject jsons = new JSONObject(res);
            	if (jsons.getString("status").equalsIgnoreCase("SUCCESS")) {  
           			// The raw successful response is cached, so a first resume or a rebuilt view
           			// can redraw from it without a new request.
           			session.createSessionString("last_ret_flight_availability", res);
            		
		            counter = 0;
		            // The new results are collected in local lists off the UI thread. The
		            // adapters' lists are replaced in one step on the UI thread, so the adapters
		            // never see a half-filled list.
		            final List<AvailabilityModel> newDepartureModels = new ArrayList<AvailabilityModel>();
		            final List<AvailabilityModel> newIndirectModels = new ArrayList<AvailabilityModel>();
		            
		            JSONArray returnBestFare = jsons.getJSONArray("returnBestFare");
		            drawBestFare(returnBestFare);
		
		            JSONArray returnAvailability = jsons.getJSONArray("returnAvailability");
		            Logger.log("returnAvailability's size on getSchedule(): " + returnAvailability.length());
		            // With no flights, the lists stay as they were cleared before the request, and
		            // only the overlay and the dialog change.
		            if(returnAvailability.length() > 0) {
		            	for (int i = 0; i < returnAvailability.length(); i++) {
		            		JSONObject flight = returnAvailability.getJSONObject(i); 
		              			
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
		              		
		              		if(indirectAvailability.length() > 0) {
		              			newIndirectModels.add(dam);
		              		} else {
		              			newDepartureModels.add(dam);
		              		}
		            	}
		            	
		            	if(getActivity() != null) {
		            		getActivity().runOnUiThread(new Runnable() {
			    		     @Override
			    		     public void run() 
			    		     {
			    		    	// Clearing and refilling in the same runnable as
			    		    	// notifyDataSetChanged keeps the adapters in step with their data.
			    		    	listDepartureAvailabilityModels.clear();
			    		    	listIndirectAvailabilityModels.clear();
			    		    	listDepartureAvailabilityModels.addAll(newDepartureModels);
			    		    	listIndirectAvailabilityModels.addAll(newIndirectModels);
			    		    	try{	
			    		    		singleFlightScheduleAdapter.notifyDataSetChanged();
				    		    	indirectFlightScheduleAdapter.notifyDataSetChanged();
			    		    		ivPlane.clearAnimation();
				    		    	layoutLoading.setVisibility(View.GONE);	
				    		    	
				    		    	if(listIndirectAvailabilityModels.size() == 0) {
			    		    			textConnecting.setVisibility(View.GONE);
			    		    	  	} else {
			    		    	  		textConnecting.setVisibility(View.VISIBLE);
			    		    		}
			    		    	}catch(Exception e){}
			    		     }
		    		    });
		            	} 
		            } else {
		            	if(getActivity() != null) {
			            	getActivity().runOnUiThread(new Runnable() {
							     @Override
							     public void run() {
							    	 ivPlane.clearAnimation();
						    		 layoutLoading.setVisibility(View.GONE);
						    		 
						    		 if(listIndirectAvailabilityModels.size() == 0) {
						    			 textConnecting.setVisibility(View.GONE);
			    		    	  	} else {
			    		    	  		textConnecting.setVisibility(View.VISIBLE);
			    		    	  	}
			    		    	  	
							    	new ArchDialogFragment(getActivity(),getString(R.string.no_return_msg)).show(getFragmentManager(), "ArchDialog");
							     }
						    });
		            	}
		            }
            	} else if (jsons.getString("status").equalsIgnoreCase("PROCESSING")) {
            		// counter counts polls for the current search. With MAX_ATTEMPT 2, the first
            		// and second PROCESSING answers schedule retries as counter goes 0→1→2, and
            		// the third goes to the dialog.
            		if(counter < MAX_ATTEMPT) {
				      counter++;
				      // A fresh Timer runs the retry once after 1000 ms on its own thread. The
				      // task cancels that timer before calling getSchedule again, so the timer's
				      // thread does not linger.
				      final Timer timer = new Timer();
				      timer.schedule(
				          new GetScheduleTask(origin, dest, tripType, outDate, retDate, adults, childs, serviceClass, promoCode, sesDepDate, sesRetDate) {
				            @Override
				            public void run() {
				              timer.cancel();
				              super.run();
				            }
				          },
				          1000);
            		} else {
				      // Resetting here gives the OK button's loadNew search a full set of retries.
				      counter = 0;
				      
				      if(getActivity() != null) {
				    	  getActivity().runOnUiThread(new Runnable() {
						      @Override
						      public void run() {
						        try {
						          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						          alertDialogBuilder.setMessage("Your request is being processed. Press OK to continue.");
						          alertDialogBuilder.setPositiveButton("OK",
						                                               new DialogInterface.OnClickListener() {
						                                                 @Override
						                                                 public void onClick(DialogInterface arg0, int arg1) {
						                                                   // loadNew rebuilds the search from the stored
						                                                   // booking, whose return date getSchedule already
						                                                   // updated.
						                                                   loadNew();
						                                                 }
						                                               }
						                                              );
						
						          alertDialogBuilder.setNegativeButton("No, Thanks",
						                                               new DialogInterface.OnClickListener() {
						                                                 @Override
						                                                 public void onClick(DialogInterface arg0, int arg1) {
						                                                   try{
						                                                   // Declining leaves this screen by popping the
						                                                   // fragment back stack.
						                                                   getFragmentManager().popBackStack();}catch (Exception e){}
						                                                 }
						                                               });
						
						          Dialog dialog = alertDialogBuilder.create();
						          dialog.show();
						          
						          ivPlane.clearAnimation();
						          layoutLoading.setVisibility(View.GONE);
						          
						          if(listIndirectAvailabilityModels.size() == 0) {
				    		    	  textConnecting.setVisibility(View.GONE);
				    		      } else {
				    		    	  textConnecting.setVisibility(View.VISIBLE);
				    		      }
						        }catch(Exception e){}
						      }
						    });
                  }
            	}
            	} else if (jsons.getString("status").equalsIgnoreCase("FAILED")) {
            		// A FAILED status only hides the overlay and shows a message. The lists stay
            		// empty from the clear done before the request.
            		counter = 0;
            		if(getActivity() != null) {
		            	getActivity().runOnUiThread(new Runnable() {
						     @Override
						     public void run() {
						    	try{
						    		new ArchDialogFragment(getActivity(), "The service is not available at the moment. Please try again later").show(getFragmentManager(), "ArchDialog");
					    		    ivPlane.clearAnimation();
					    		    layoutLoading.setVisibility(View.GONE);
					    		    
					    		    if(listIndirectAvailabilityModels.size() == 0) {
						            	 textConnecting.setVisibility(View.GONE);
						             } else {
						            	 textConnecting.setVisibility(View.VISIBLE);
						             }
						    	}catch(Exception e){}
						     }
					    });
		            } 
            	}
            } catch(JSONException e){
            	// Any missing key or bad JSON in a response ends up here, including a failure
            	// partway through parsing a SUCCESS response. After the message, the user is sent
            	// back as if Back were pressed.
            	if(getActivity() != null) {
	            	getActivity().runOnUiThread(new Runnable() {
					     @Override
					     public void run() {
					    	try{
					    		new ArchDialogFragment(getActivity(), "There is something wrong, Please contact system admin").show(getFragmentManager(), "ArchDialog");
					    		ivPlane.clearAnimation();
					    		layoutLoading.setVisibility(View.GONE);
					    		
					    		if(listIndirectAvailabilityModels.size() == 0) {
					            	textConnecting.setVisibility(View.GONE);
					           	} else {
					              	textConnecting.setVisibility(View.VISIBLE);
					           	}
					    		
					    		getActivity().onBackPressed();
					    	}catch(Exception e){}
					     }
				    });
	            }
            } 
          }
        }
      });

      // The queue is a single shared instance from getInstance. Its progress callback is set to
      // null before this request is added.
      ConnectionQueue cq = ConnectionQueue.getInstance();
      cq.setProgressBarCallback(null);
      cq.addConnection(ce);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Holds one search's arguments so a PROCESSING retry repeats exactly the same request, including
   * the session return date it stores.
   */
  private class GetScheduleTask extends TimerTask {
    String origin;
    String dest;
    String adults;
    String childs;
    String outDate;
    String retDate;
    String serviceClass;
    String tripType;
    String promoCode;
    String sesDepDate;
    String sesRetDate;

    public GetScheduleTask(String origin, String dest, String tripType, String outDate, String retDate, String adults, String childs,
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
      this.sesDepDate = sesDepDate;
      this.sesRetDate = sesRetDate;
    }

    /**
     * Runs on the Timer's thread. getSchedule posts its own UI work, so calling it from here is
     * fine.
     */
    @Override
    public void run() {
      getSchedule(origin, dest, tripType, outDate, retDate, adults, childs, serviceClass, promoCode, sesDepDate, sesRetDate);
    }
  }

  /**
   * Reports a screen view to analytics, naming the screen with the bookflight4 string resource in
   * the "&cd" field. It assumes an attached ContentActivity.
   */
  @Override
  public void onStart() {
    super.onStart();
    String screenName = getActivity().getResources().getString(R.string.bookflight4);
	EasyTracker easyTracker = EasyTracker.getInstance(((ContentActivity)getActivity()));
	easyTracker.set("&cd", screenName);
	easyTracker.send(MapBuilder.createAppView().build());
  }
  
  /**
   * source is passed to both adapters each time onCreateView runs. A change made through setSource
   * after that reaches them only on the next view build.
   */
  public int getSource() {
	  return source;
  }
	  
  
  public void setSource(int s) {
	  source = s;
  }
  
  /**
   * count starts at 0 and changes only through addCount.
   */
  public int getCount() {
	  return count;
  }
  
  public void addCount() {
	  count++;
  }
}
