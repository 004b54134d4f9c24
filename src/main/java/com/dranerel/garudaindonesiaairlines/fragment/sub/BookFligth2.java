/*
 * Shows the flight search form, saves the user's choices into a stored booking and then opens
 * BookFligth3. On creation it reads the booking JSON from the session, or from a bundled asset if
 * none is saved, and fills the form from its "flight_booking" object. Both date fields open picker
 * dialogs bounded from today, or from the departure date for the return, to one year ahead. On
 * Next the input is checked, then next() writes the values back into the shared json field, saves
 * it under "booking" and replaces the container. onCreateView must run first, because it sets the
 * inflater, session and json fields that the other methods read.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.architania.archlib.tools.Assets;
import me.architania.archlib.utils.DateUtils;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class BookFligth2 extends BaseFragment {

	/**
	 * Kept from onCreateView so the date dialogs can inflate the picker layout later, from their
	 * listeners.
	 */
	private LayoutInflater inflater;
	
	/**
	 * Fields rather than locals because both dialogs read etDepart, and the departure dialog's
	 * pick handler can rewrite etReturn.
	 */
	private EditText etDepart, etReturn;
	
	/**
	 * Created in onCreateView and used later by next() and onResume().
	 */
	private Session session;
	/**
	 * Whole booking document parsed in onCreateView; next() changes its "flight_booking" object
	 * and saves the full document back to the session.
	 */
	private JSONObject json;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setTabIndex(1);
		((ContentActivity) getActivity()).getSupportActionBar().setTitle("Search Flights");
		

		this.inflater = inflater;

		View view = inflater.inflate(R.layout.fragment_flight_2_search_flights, container, false);

		final Button btnNext = (Button) view.findViewById(R.id.buttonNext);
		final Button btnClearForm = (Button) view.findViewById(R.id.buttonClearForm);

		final ImageView btnPlusAdult = (ImageView) view.findViewById(R.id.buttonIncreaseAdult);
		final ImageView btnMinAdult = (ImageView) view.findViewById(R.id.buttonDecreaseAdult);

		final ImageView btnPlusChild = (ImageView) view.findViewById(R.id.buttonIncreaseChild);
		final ImageView btnMinChild = (ImageView) view.findViewById(R.id.buttonDecreaseChild);

		final TypefaceTextView textAdult = (TypefaceTextView) view.findViewById(R.id.textCountAdult);
		final TypefaceTextView textChild = (TypefaceTextView) view.findViewById(R.id.textCountChild);

		etDepart = (EditText) view.findViewById(R.id.et_departdate);
		etReturn = (EditText) view.findViewById(R.id.et_returndate);

		
		final EditText etOrigin = (EditText) view.findViewById(R.id.et_origin);
		final EditText etDest = (EditText) view.findViewById(R.id.et_dest);
		
		final Spinner spinTrip = (Spinner) view.findViewById(R.id.spin_trip);
		String[] trips = getActivity().getResources().getStringArray( R.array.trip_array);
		ArrayAdapter<String> adapterT = new ArrayAdapter<String>(getActivity() , R.layout.simple_spinner_item, trips);
		adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinTrip.setAdapter(adapterT);

		final Spinner spinClass = (Spinner) view.findViewById(R.id.spin_class);
		String[] classes = getActivity().getResources().getStringArray( R.array.class_array);
		ArrayAdapter<String> adapterC = new ArrayAdapter<String>(getActivity() , R.layout.simple_spinner_item, classes);
		adapterC.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinClass.setAdapter(adapterC);
		
		final EditText etPromo = (EditText) view.findViewById(R.id.etPromoCode);
		
		final RelativeLayout layoutReturn = (RelativeLayout) view.findViewById(R.id.layout_return);

		// Every time this view is created, these three session values are overwritten with an
		// empty string and zeros.
		session = new Session(getActivity());
		session.createSessionString("last_flight_availability", "");
		session.createSessionInt("dep_net_fare", 0);
		session.createSessionInt("ret_net_fare", 0);
		// "-1" is the marker for "no booking saved yet", in which case the bundled default JSON is
		// used instead.
		String sess = session.getSessionString("booking", "-1");
		if (sess.equals("-1")) {
			sess = Assets.readFromAssets(getActivity(), "json/default_garuda.json");
		}
		
		try {
			json = new JSONObject(sess);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String originAirport = "";
		String destinationAirport = "";
		 
		// One try covers every read, so the first missing key stops the rest. If "return_date" is
		// absent, for example, the departure date is filled but the counts, trip type, cities and
		// class keep their layout defaults.
		try {
			JSONObject flight_booking = json.getJSONObject("flight_booking");
			
			JSONObject origin = flight_booking.getJSONObject("origin");
			JSONObject destination = flight_booking.getJSONObject("destination");
			originAirport = origin.getString("code");
			destinationAirport = destination.getString("code");
			
			etDepart.setText(flight_booking.getString("departure_date"));
			etReturn.setText(flight_booking.getString("return_date"));
			
			textAdult.setText(String.valueOf(flight_booking.getInt("adult")));
			textChild.setText(String.valueOf(flight_booking.getInt("child")));
			
			String trip_type = flight_booking.getString("trip_type");
			// "o" maps to spinner position 1 and anything else to position 0; next() maps them
			// back, 0 to "r" and any other position to "o".
			if (trip_type.equalsIgnoreCase("o")) {
				spinTrip.setSelection(1);
			} else {
				spinTrip.setSelection(0);
			}
			
			etOrigin.setText(origin.getString("cityName"));
			etDest.setText(destination.getString("cityName"));
			// classInt is the spinner position itself, and next() stores it again beside the class
			// code.
			spinClass.setSelection(flight_booking.getInt("classInt"));
			
		} catch (JSONException e) {

		}
		// Final copies so the Next listener can capture them. The codes are read once here, and
		// the origin and destination text fields are not read again on Next.
		final String airOrig = originAirport;
		final String airDest = destinationAirport;
		
		spinTrip.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, 	int pos, long arg3) {
				// Position 1 hides the return row; any other position shows it.
				if(pos == 1) {
					layoutReturn.setVisibility(ViewGroup.GONE);
				} else {
					layoutReturn.setVisibility(ViewGroup.VISIBLE);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		
		// Focus and click listeners both open the dialog: the first tap moves focus into the
		// field, and later taps on a field that already has focus arrive only as clicks.
		etDepart.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dateDialog(etDepart);
				}
			}
		});
		
		etDepart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dateDialog(etDepart);
			}
			
		});
		
		etReturn.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dateDialog2(etReturn);
				}
			}
		});
		
		etReturn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dateDialog2(etReturn);
			}
			
		});
		
		btnPlusAdult.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				String str = textAdult.getText().toString();
				String str2 = textChild.getText().toString();
				try {
					int count = Integer.parseInt(str);
					int count2 = Integer.parseInt(str2);
					// Adults plus children are capped at 9. With 5 adults and 4 children the sum
					// is 9, so the count stays at 5 and is written back unchanged. Text that does
					// not parse resets the count to 0.
					if((count+count2) < 9) {
						count++;
					}
					
					textAdult.setText(String.valueOf(count));
				}catch(Exception e) {
					textAdult.setText(String.valueOf(0));
				}

			}

		});
		
		btnPlusChild.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String str = textChild.getText().toString();
				String str2 = textAdult.getText().toString();
				try {
					int count = Integer.parseInt(str);
					int count2 = Integer.parseInt(str2);
					// Same cap of 9 as the adult button, checked on the sum before incrementing.
					if((count+count2) < 9) {
						count++;
					}
					textChild.setText(String.valueOf(count));
				}catch(Exception e) {
					textChild.setText(String.valueOf(0));
				}
			}
		});

		btnMinAdult.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String str = textAdult.getText().toString();
				try {
					int count = Integer.parseInt(str);
					// The minus button never takes adults below 1. Only the parse-failure path can
					// leave 0, which the Next check then rejects.
					if (count > 1) {
						count--;
					}
					textAdult.setText(String.valueOf(count));
				}catch(Exception e) {
					textAdult.setText(String.valueOf(0));
				}
			}
		});

		btnMinChild.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String str = textChild.getText().toString();
				try {
					int count = Integer.parseInt(str);
					// Children can go down to 0.
					if (count > 0) {
						count--;
					}
					textChild.setText(String.valueOf(count));	
				}catch(Exception e) {
					textChild.setText(String.valueOf(0));
				}
			}
		});

		btnClearForm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Resets trip type, class, dates and counts, and shows the return row again.
				// Origin, destination and promo code are left as they are.
				spinTrip.setSelection(0);
				spinClass.setSelection(0);
				
				etDepart.setText("");
				etReturn.setText("");
				textAdult.setText("1");
				textChild.setText("0");
				layoutReturn.setVisibility(ViewGroup.VISIBLE);
			}
		});
		btnNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String dep = etDepart.getText().toString().trim();
				String ret = etReturn.getText().toString().trim();
				String adult = textAdult.getText().toString().trim();
				String child = textChild.getText().toString().trim();
				// The counts are parsed from the two text views that the plus and minus buttons
				// keep filled with numbers.
				int adultCount = Integer.parseInt(adult);
				int childCount = Integer.parseInt(child);
				int servClass = spinClass.getSelectedItemPosition();
				int trip = spinTrip.getSelectedItemPosition();
				String promoCode = etPromo.getText().toString().trim();
				
				if(dep.length() > 0) {
					try {
						// Zero-pads day and month of the day-month-year text, so "5-3-Y" becomes
						// "05-03-Y". This matches the dd-MM-yyyy form the pickers write and the
						// dialogs parse.
						String [] splits = dep.split("-");
						if( splits[0].length() == 1 ) {
							dep = "0"+splits[0];
						}else{
							dep = splits[0];
						}
						if( splits[1].length() == 1 ) {
							dep += "-0" + splits[1];
						}else{
							dep += "-"  + splits[1];
						}
						dep += "-" + splits[2];
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				// Same padding for the return date.
				if(ret.length() > 0 ) {
					try {
						String [] splits = ret.split("-");
						if( splits[0].length() == 1 ) {
							ret = "0"+splits[0];
						}else{
							ret = splits[0];
						}
						if( splits[1].length() == 1 ) {
							ret += "-0" + splits[1];
						}else{
							ret += "-"  + splits[1];
						}
						ret += "-" + splits[2];
					}catch(Exception e) {
						e.printStackTrace();
					}					
				}
				
				// A round trip needs a departure date, a return date and at least one adult,
				// checked in that order. Only the first missing item is shown in a dialog.
				if(trip == 0) { //round
					if(dep.length() > 0 )  {
						
						if(ret.length() > 0 ) {
							if(adultCount > 0 ) {
								next(container,airOrig, airDest, dep, ret,trip,servClass,adultCount,childCount,promoCode);
							}else {
								new ArchDialogFragment(getActivity(), "Add number of adult passenger").show(getFragmentManager(), "ArchDialog");
							}
						}else {
							new ArchDialogFragment(getActivity(), "Pick a return date").show(getFragmentManager(), "ArchDialog");
						}
								
					}else{
						new ArchDialogFragment(getActivity(), "Pick a departure date").show(getFragmentManager(), "ArchDialog");
					}
					
				}else {
					if(dep.length() > 0 )  {
						if(adultCount > 0 ) {
							next(container,airOrig, airDest, dep, ret,trip,servClass,adultCount,childCount,promoCode);
						}else {
							new ArchDialogFragment(getActivity(), "Add number of passenger").show(getFragmentManager(), "ArchDialog");
						}						
					}else {
						new ArchDialogFragment(getActivity(), "Pick a departure date").show(getFragmentManager(), "ArchDialog");
					}
				}
			}

		});
		return view;
	}


	/**
	 * Writes the search into the stored booking and moves to the next step. The saved "booking"
	 * string is what onCreateView reads the next time this form is built.
	 */
	private void next(ViewGroup container, String airOrig,String airDest, String dep, String ret, int trip, int servClass, int adultCount, int childCount, String promoCode){
		
		// An empty return (one way) takes the departure date, so the stored return_date is never
		// empty once a departure was picked.
		if (ret.length() == 0) {
			ret = dep;
		}
		
		String trip_type = "";
		if (trip == 0) {
			trip_type = "r";
		} else {
			trip_type = "o";
		}
		
		String servClassCode = "";
		// Spinner positions 0, 1 and 2 map to "eco", "exe" and "1st". Any other position leaves
		// the code as an empty string.
		switch (servClass) {
		case 0:
			servClassCode = "eco";
			break;
		case 1:
			servClassCode = "exe";
			break;
		case 2 :
			servClassCode = "1st";
			break;
		}
		
		
		try {
			JSONObject flight_booking = json.getJSONObject("flight_booking");
			flight_booking.put("trip_type", trip_type);
			flight_booking.put("adult", adultCount);
			flight_booking.put("child", childCount);
			flight_booking.put("class", servClassCode);
			flight_booking.put("classInt", servClass);
			flight_booking.put("departure_date", dep);
			flight_booking.put("return_date", ret);
			flight_booking.put("promo_code", promoCode);
			
			json.put("flight_booking", flight_booking);
			
			// Saving the whole document keeps the origin and destination objects that were loaded
			// in onCreateView.
			session.createSessionString("booking", json.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		// BookFligth3 receives the same container, and setSource(2) is set before the transaction.
		BookFligth3 bookflight3 = new BookFligth3(getActivity(), container);
		bookflight3.setSource(2);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.animator.slide_in_right , R.animator.slide_out_left , R.animator.slide_in_left , R.animator.slide_out_right);
		// The container is cast to FrameLayout to get the id of the view whose fragment is
		// replaced. The back-stack entry lets Back return to this form.
		transaction.replace(((FrameLayout) container).getId(), bookflight3,"bookflight3");
		transaction.addToBackStack("chooseFlightDate");
		transaction.commit();
	}

	/**
	 * Opens the departure-date picker. On Honeycomb and later, the range from today to one year
	 * ahead is set with setMinDate and setMaxDate. Earlier versions rely on the change listener
	 * below to push the date back into that range. The pick button writes the result as
	 * dd-MM-yyyy.
	 */
	private void dateDialog(EditText editext) {
		
		try {
			((ContentActivity)getActivity()).hideSoftKeyboard();
		}catch (Exception e) {
			
		}
		
		View view = inflater.inflate(R.layout.date_picker, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		// Blocks focus on the picker's child views, so its inner fields do not take input focus.
		datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		final Button pick = (Button) view.findViewById(R.id.pick_date_button);

		Calendar c = Calendar.getInstance();
		String exist = editext.getText().toString().trim();

		try {

			// Clamps every change. A date before now is reset to today, and a date after today
			// plus one year is reset to that limit. Otherwise the same date is set again so the
			// listener stays attached.
			OnDateChangedListener dateChangedListener = new OnDateChangedListener() {

				@Override
				public void onDateChanged(DatePicker view, int year, int month,
						int day) {

					Calendar newDate = Calendar.getInstance();
					newDate.set(year, month, day);

					Calendar c = Calendar.getInstance();

					// newDate keeps the current time of day and is made just before c, so picking
					// today puts c a few milliseconds after it. The reset then lands on today,
					// which gives the same result.
					if (c.after(newDate)) {
						view.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);
					} else {
						Calendar current = Calendar.getInstance();
						current.add(Calendar.YEAR, 1);
						if(newDate.after(current)) {
							view.init(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH), this);
						}else{
							view.init(year, month, day, this);
						} 
					}

				}
			};

			// Calendar.MONTH is zero-based, hence +1. For day 5 in month index 2 the text is
			// "05-03-year". Parsing it back gives midnight of today, which is used as the minimum.
			String d2_year = Integer.toString(c.get(Calendar.YEAR));
			String d2_month = Integer.toString((c.get(Calendar.MONTH) + 1));
			String d2_day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
			if (d2_day.length() == 1) {
				d2_day = "0" + d2_day;
			}
			if (d2_month.length() == 1) {
				d2_month = "0" + d2_month;
			}
			String d = d2_day + "-" + d2_month + "-" + d2_year;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				datePicker.setMinDate(new SimpleDateFormat("dd-MM-yyyy")
						.parse(d).getTime());
			} else {
				datePicker.init(c.get(Calendar.YEAR),
						c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH), dateChangedListener);
			}

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				// c is moved forward one year, so the maximum is midnight of the same day next
				// year.
				c.add(Calendar.YEAR, 1);
				d2_year = Integer.toString(c.get(Calendar.YEAR));
				d2_month = Integer.toString((c.get(Calendar.MONTH) + 1));
				d2_day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
				if (d2_day.length() == 1) {
					d2_day = "0" + d2_day;
				}
				if (d2_month.length() == 1) {
					d2_month = "0" + d2_month;
				}
				d =  d2_day + "-" + d2_month + "-" + d2_year;
				datePicker.setMaxDate(new SimpleDateFormat("dd-MM-yyyy").parse(d).getTime());
			}

			// With no existing text the picker opens on today. On Honeycomb and later c was moved
			// a year ahead, so it is moved back first. On older versions c was never moved.
			if (exist.equals("")) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					c.add(Calendar.YEAR,-1);
				} 
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				datePicker.init(year, month, day, dateChangedListener);
			} else {
				// Existing text is read as day-month-year, and the month is reduced by 1 for the
				// zero-based picker. Only ParseException is caught in this block.
				String[] split = exist.split("-");
				int year = Integer.parseInt(split[2]);
				int month = Integer.parseInt(split[1]) - 1;
				int day = Integer.parseInt(split[0]);
				datePicker.init(year, month, day, dateChangedListener);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The dialog is created before the pick listener because the listener dismisses it through
		// ad.
		final AlertDialog ad = new AlertDialog.Builder(getActivity())
				.setView(view).setInverseBackgroundForced(true).show();

		pick.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				ad.dismiss();

				// Picker values are zero-padded the same way, giving dd-MM-yyyy text that both
				// dialogs and the Next handler can split.
				String day = Integer.toString(datePicker.getDayOfMonth());
				String month = Integer.toString(datePicker.getMonth() + 1);
				String year = Integer.toString(datePicker.getYear());
				if (day.length() == 1) {
					day = "0" + day;
				}
				if (month.length() == 1) {
					month = "0" + month;
				}
				String d = day + "-"+month+"-" + year;

				editext.setText(d);
				
				// If a return date is set and falls before the new departure, it is moved to the
				// departure date. With a return on day 3 and a new departure on day 10 of the same
				// month, the return becomes day 10. Parse errors are ignored here.
				String ret = etReturn.getText().toString().trim();
				
				if (ret.length() > 0 ) {
					try {
						Date retDate = new SimpleDateFormat("dd-MM-yyyy").parse(ret);
						Date depDate = new SimpleDateFormat("dd-MM-yyyy").parse(d);
						if (DateUtils.getDatePart(retDate).before(DateUtils.getDatePart(depDate))) {
							etReturn.setText(d);
						}
					} catch (Exception e) {}
					
				}
				
			}
		});

	}
	
	/**
	 * Opens the return-date picker. The minimum is the departure date if one is set and today
	 * otherwise, and the maximum is always today plus one year. Picking only writes the field,
	 * with no check against the departure date.
	 */
	private void dateDialog2(EditText editext) {
		
		try {
			((ContentActivity)getActivity()).hideSoftKeyboard();
		}catch (Exception e) {
			
		}
		
		View view = inflater.inflate(R.layout.date_picker, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		final Button pick = (Button) view.findViewById(R.id.pick_date_button);

		Calendar c = Calendar.getInstance();
		String exist = editext.getText().toString().trim();

		try {

			OnDateChangedListener dateChangedListener = new OnDateChangedListener() {

				@Override
				public void onDateChanged(DatePicker view, int year, int month, int day) {

					Calendar newDate = Calendar.getInstance();
					newDate.set(year, month, day);

					Calendar c = Calendar.getInstance();

					if (c.after(newDate)) {
						view.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);
					} else {
						Calendar current = Calendar.getInstance();
						current.add(Calendar.YEAR, 1);
						if(newDate.after(current)) {
							view.init(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH), this);
						}else{
							view.init(year, month, day, this);
						} 
					}
				}
			};

			// On Honeycomb and later the departure text becomes the minimum. Earlier versions init
			// to today with the clamping listener, which bounds the date by today and not by the
			// departure date.
			String depDate = etDepart.getText().toString().trim(); 
			if (depDate.length() > 0 ) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					datePicker.setMinDate(new SimpleDateFormat("dd-MM-yyyy").parse(depDate).getTime());
				} else {
					datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH), dateChangedListener);
				}
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					c.add(Calendar.YEAR, 1);
					String d2_year = Integer.toString(c.get(Calendar.YEAR));
					String d2_month = Integer.toString((c.get(Calendar.MONTH) + 1));
					String d2_day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
					if (d2_day.length() == 1) {
						d2_day = "0" + d2_day;
					}
					if (d2_month.length() == 1) {
						d2_month = "0" + d2_month;
					}
					String d = d2_day + "-" + d2_month + "-" + d2_year;
					datePicker.setMaxDate(new SimpleDateFormat("dd-MM-yyyy").parse(d).getTime());
				}
			} else {
				// Without a departure date the bounds are built exactly as in dateDialog: midnight
				// today up to the same day next year.
				String d2_year = Integer.toString(c.get(Calendar.YEAR));
				String d2_month = Integer.toString((c.get(Calendar.MONTH) + 1));
				String d2_day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
				if (d2_day.length() == 1) {
					d2_day = "0" + d2_day;
				}
				if (d2_month.length() == 1) {
					d2_month = "0" + d2_month;
				}
				String d = d2_day + "-" + d2_month + "-" + d2_year;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					datePicker.setMinDate(new SimpleDateFormat("dd-MM-yyyy").parse(d).getTime());
				} else {
					datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH), dateChangedListener);
				}

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					c.add(Calendar.YEAR, 1);
					d2_year = Integer.toString(c.get(Calendar.YEAR));
					d2_month = Integer.toString((c.get(Calendar.MONTH) + 1));
					d2_day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
					if (d2_day.length() == 1) {
						d2_day = "0" + d2_day;
					}
					if (d2_month.length() == 1) {
						d2_month = "0" + d2_month;
					}
					d =  d2_day + "-" + d2_month + "-" + d2_year;
					datePicker.setMaxDate(new SimpleDateFormat("dd-MM-yyyy").parse(d).getTime());
				}
			}

			// c was advanced a year only on Honeycomb and later, so only there is it moved back to
			// give today as the opening date.
			if (exist.equals("")) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					c.add(Calendar.YEAR,-1);
				} 
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				datePicker.init(year, month, day, dateChangedListener);
			} else {
				String[] split = exist.split("-");
				int year = Integer.parseInt(split[2]);
				int month = Integer.parseInt(split[1]) - 1;
				int day = Integer.parseInt(split[0]);
				datePicker.init(year, month, day, dateChangedListener);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	
		final AlertDialog ad = new AlertDialog.Builder(getActivity())
		.setView(view).setInverseBackgroundForced(true).show();
		
		pick.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Writes the picked date as zero-padded dd-MM-yyyy, the form that dateDialog's
				// comparison and the Next handler expect.
				ad.dismiss();
				String day = Integer.toString(datePicker.getDayOfMonth());
				String month = Integer.toString(datePicker.getMonth() + 1);
				String year = Integer.toString(datePicker.getYear());
				if (day.length() == 1) {
					day = "0" + day;
				}
				if (month.length() == 1) {
					month = "0" + month;
				}
				
				String d = day + "-"+month+"-" + year;
							
				editext.setText(d);
			}
		});		
	}
	
@Override
public void onResume() {
	super.onResume();
	// Sets the "isFirst" session flag to false each time this fragment resumes. It depends on
	// session having been created in onCreateView.
	session.createSessionBoolean("isFirst", false);
}

@Override
public void onStart() {
	super.onStart();
	// Sends one Google Analytics app-view hit per start, using the screen name from the
	// bookflight2 string resource. The name is set on the tracker before the hit is built and
	// sent.
	String screenName = this.getActivity().getResources().getString(R.string.bookflight2);
	EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity) this.getActivity());
	easyTracker.set(Fields.SCREEN_NAME, screenName);
	easyTracker.send(MapBuilder.createAppView().build());
}
	
}
