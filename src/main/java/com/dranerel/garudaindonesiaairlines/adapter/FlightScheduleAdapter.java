/*
 * Renders one list row per flight availability and, when a fare is tapped, saves the chosen flight
 * into the "booking" session JSON and moves the booking flow to the next fragment. getView picks a
 * layout by platform level and by whether the flight has connecting legs. It fills flight times
 * and the two fare groups, and records the matched fare code in each model's fare map. The row's
 * click listeners read that map and call action. action first calls saveDepFlight to write the
 * flight and fare, then reads the same session entry back to store the net fare and choose the
 * next screen from trip type, code and source.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.fragment.sub.BookFligth4;
import com.dranerel.garudaindonesiaairlines.fragment.sub.BookFligth5;
import com.dranerel.garudaindonesiaairlines.fragment.sub.BookFligth9;
import com.dranerel.garudaindonesiaairlines.model.AvailabilityFareModel;
import com.dranerel.garudaindonesiaairlines.model.AvailabilityModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.architania.archlib.tools.Assets;
import me.architania.archlib.utils.DateUtils;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values from setReturnAvailability, setReturnBestFare and setSource must be set before a fare is
 * tapped, because action reads them only at click time.
 */
public class FlightScheduleAdapter extends BaseAdapter{

	private Context context;
	private List<AvailabilityModel> list;
	/**
	 * A fare joins the lowest group when its upper-cased code is found in this text by contains(),
	 * so a code of "b" becomes "B" and matches.
	 */
	private String bestFare = "L,B,R,M"; // Lowest Fare
	/**
	 * Checked only when the lowest-group test fails, so a code that both texts contain would count
	 * as lowest.
	 */
	private String normalFare = "F,E,T"; // Flexible Fare
	/**
	 * Used as the fragment target: action casts it to FrameLayout and replaces its content by id,
	 * so it must be a FrameLayout.
	 */
	private ViewGroup container;
	/**
	 * A code of 1 selects the departing keys ("dep", "departing_flight", "dep_net_fare"), and any
	 * other value selects the return keys. When source equals 2, the next step is BookFligth5; any
	 * other value leads to BookFligth9.
	 */
	private int code,source = 2;
	private FragmentManager fm;
	/**
	 * These arrays are passed on to BookFligth4 only when a round trip's departing flight (code 1)
	 * is chosen.
	 */
	private JSONArray returnAvailability, returnBestFare;

	public FlightScheduleAdapter(Context context, List<AvailabilityModel> list, ViewGroup container, int code, FragmentManager fm) {
		this.context = context;
		this.list = list;
		this.container = container;
		this.code = code;
		this.fm = fm;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so each row gets its
		// own listeners bound to its position.
		View row = null;
		// From Honeycomb on, fares sit in separate text views inside tappable layouts; older
		// devices use the _v10 layouts, where each fare is one Button whose text carries label,
		// currency and amount.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// A non-empty indirect array marks a connecting flight, which is drawn as one sub-view
			// per leg.
			if(list.get(position).getIndirectAvailability().length > 0) {
				row = LayoutInflater.from(context).inflate(R.layout.item_connecting_flight_schedule, null, false);
				LinearLayout lLowest 				= (LinearLayout)row.findViewById(R.id.l_lower);
				LinearLayout lFlexible 				= (LinearLayout)row.findViewById(R.id.l_flexible);
				LinearLayout lFlight 				= (LinearLayout)row.findViewById(R.id.layoutIndirect);
				
				// Each leg gets its own inflated item_indirect view, appended in array order to
				// layoutIndirect.
				for(int i=0; i<list.get(position).getIndirectAvailability().length; i++){
					View v	= LayoutInflater.from(context).inflate(R.layout.item_indirect, null, false);
					
					TypefaceTextView textFlight			= (TypefaceTextView)v.findViewById(R.id.text_flight_number);
					TypefaceTextView textOrigin			= (TypefaceTextView)v.findViewById(R.id.text_origin);
					TypefaceTextView textDest	 		= (TypefaceTextView)v.findViewById(R.id.text_destination);
					TypefaceTextView textDep 			= (TypefaceTextView)v.findViewById(R.id.text_departure_time);
					TypefaceTextView textArr 			= (TypefaceTextView)v.findViewById(R.id.text_arrival_time);
					TypefaceTextView textLeftLeg 		= (TypefaceTextView)v.findViewById(R.id.textLeftLeg);
					TypefaceTextView textRightLeg 		= (TypefaceTextView)v.findViewById(R.id.textRightLeg);
					TypefaceTextView textPlus 			= (TypefaceTextView)v.findViewById(R.id.text_plus);
					
					// The leg labels in item_indirect stay hidden in this list.
					textRightLeg.setVisibility(View.GONE);
					textLeftLeg.setVisibility(View.GONE);
					
					// The shown flight number is the model's number prefixed with "GA".
					textFlight.setText("Flight : GA"+list.get(position).getIndirectAvailability()[i].getFlightNumber());
					textOrigin.setText(list.get(position).getIndirectAvailability()[i].getOrigin());
					textDest.setText(list.get(position).getIndirectAvailability()[i].getDestination());
					textDep.setText(list.get(position).getIndirectAvailability()[i].getOutTime());
					textArr.setText(list.get(position).getIndirectAvailability()[i].getRetTime());
					
					
					// Dates are "yyyyMMdd" strings. A parse failure is swallowed, leaving the +N
					// badge in its layout default state while the rest of the row still fills.
					try{
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						Date d1 = sdf.parse(list.get(position).getIndirectAvailability()[i].getRetDate());
						Date d2 = sdf.parse(list.get(position).getIndirectAvailability()[i].getOutDate());
						// The badge shows the number of days between the departure and arrival
						// dates. Equal dates or an earlier arrival hide it.
						int diff = (int)Math.round((d1.getTime() - d2.getTime()) / 86400000.0);
						if(diff > 0){
							textPlus.setText("+"+diff);
							textPlus.setVisibility(View.VISIBLE);
						}else{
							textPlus.setVisibility(View.GONE);
						}
						
					}catch(Exception e){}
					
					lFlight.addView(v);
				}
				
				TypefaceTextView textLowest 				= (TypefaceTextView)row.findViewById(R.id.text_lowest_fare);
				TypefaceTextView textFlexible 				= (TypefaceTextView)row.findViewById(R.id.text_flexible_fare);
				TypefaceTextView textCurrencyLowest 		= (TypefaceTextView)row.findViewById(R.id.text_currency_lowest);
				TypefaceTextView textCurrencyFlexible 		= (TypefaceTextView)row.findViewById(R.id.text_currency_flexible);
				
				// isExe and isFirstClass are never set in this method, so the flexible SOLD check
				// depends only on hasFlexible.
				boolean isExe = false, hasLowest = false, hasFlexible = false, isFirstClass = false;
				final AvailabilityModel dam = list.get(position);
				AvailabilityFareModel[] afms = dam.getAvailabilityFare();
				for(int i=0; i<afms.length; i++){
					String currency = afms[i].getCurrencyType();
					String fareType = afms[i].getFareType();
					int basicFare = afms[i].getNetFareAdult();
					
					// When several fares fall in one group, each overwrites the text and the map
					// entry, so the last one in the array wins. The map entry is what a tap later
					// sends to action.
					if(bestFare.contains(fareType.toUpperCase())){
						textLowest.setText(NumberFormat.getInstance().format(basicFare));
						textCurrencyLowest.setText(currency);
						hasLowest = true;
						dam.getFare().put("lowestFare", fareType.toUpperCase());
					}else if(normalFare.contains(fareType.toUpperCase())){
						textFlexible.setText(NumberFormat.getInstance().format(basicFare));
						textCurrencyFlexible.setText(currency);
						hasFlexible = true;
						dam.getFare().put("normalFare", fareType.toUpperCase());
					}
				}
				
				// With no lowest-group fare, the amount is cleared and the currency slot shows
				// "SOLD". The map key may then hold nothing, and a tap does nothing because action
				// returns on null.
				if(!hasLowest){
					textLowest.setText("");
					textCurrencyLowest.setText("SOLD");
				}
				
				if(!isExe && !isFirstClass && !hasFlexible){
					textFlexible.setText("");
					textCurrencyFlexible.setText("SOLD");
				}
				
				
				// The fare code is read from the model's map at tap time, not captured now, so a
				// later getView for the same model can change what a tap sends.
				lLowest.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						action(position, dam.getFare().get("lowestFare"));
					}
				});
				
				lFlexible.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						action(position, dam.getFare().get("normalFare"));
					}
				});
				
			}else{
				// Direct flight: one row with a single flight number, route and times taken from
				// the model itself.
				row = LayoutInflater.from(context).inflate(R.layout.item_flight_schedule, null, false);
				
				LinearLayout lLowest 				= (LinearLayout)row.findViewById(R.id.l_lower);
				LinearLayout lFlexible 				= (LinearLayout)row.findViewById(R.id.l_flexible);
				
				TypefaceTextView textFlight			= (TypefaceTextView)row.findViewById(R.id.text_flight_number);
				TypefaceTextView textOrigin			= (TypefaceTextView)row.findViewById(R.id.text_origin);
				TypefaceTextView textDest	 		= (TypefaceTextView)row.findViewById(R.id.text_destination);
				TypefaceTextView textDep 			= (TypefaceTextView)row.findViewById(R.id.text_departure_time);
				TypefaceTextView textArr 			= (TypefaceTextView)row.findViewById(R.id.text_arrival_time);
				TypefaceTextView textLowest 		= (TypefaceTextView)row.findViewById(R.id.text_lowest_fare);
				TypefaceTextView textFlexible 		= (TypefaceTextView)row.findViewById(R.id.text_flexible_fare);
				TypefaceTextView textCurrencyLowest = (TypefaceTextView)row.findViewById(R.id.text_currency_lowest);
				TypefaceTextView textCurrencyFlexible= (TypefaceTextView)row.findViewById(R.id.text_currency_flexible);
				TypefaceTextView textPlus = (TypefaceTextView)row.findViewById(R.id.text_plus);
				
				textFlight.setText("Flight : GA"+list.get(position).getFlightNumber());
				textOrigin.setText(list.get(position).getOrigin());
				textDest.setText(list.get(position).getDestination());
				textDep.setText(list.get(position).getOutTime());
				textArr.setText(list.get(position).getRetTime());
				
				// The same day-difference badge as for each leg. For example, an arrival date one
				// calendar day after departure gives about 86,400,000 ms, which rounds to +1.
				try{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					Date d1 = sdf.parse(list.get(position).getRetDate());
					Date d2 = sdf.parse(list.get(position).getOutDate());
					int diff = (int)Math.round((d1.getTime() - d2.getTime()) / 86400000.0);
					if(diff > 0){
						textPlus.setText("+"+diff);
						textPlus.setVisibility(View.VISIBLE);
					}else{
						textPlus.setVisibility(View.GONE);
					}
					
				}catch(Exception e){}
				
				
				// The same fare grouping, SOLD handling and map recording as in the connecting
				// row.
				boolean isExe = false, hasLowest = false, hasFlexible = false, isFirstClass = false;
				final AvailabilityModel dam = list.get(position);
				AvailabilityFareModel[] afms = dam.getAvailabilityFare();
				for(int i=0; i<afms.length; i++){
					String currency = afms[i].getCurrencyType();
					String fareType = afms[i].getFareType();
					int basicFare = afms[i].getNetFareAdult();
					
					if(bestFare.contains(fareType.toUpperCase())){
						textLowest.setText(NumberFormat.getInstance().format(basicFare));
						textCurrencyLowest.setText(currency);
						hasLowest = true;
						dam.getFare().put("lowestFare", fareType.toUpperCase());
					}else if(normalFare.contains(fareType.toUpperCase())){
						textFlexible.setText(NumberFormat.getInstance().format(basicFare));
						textCurrencyFlexible.setText(currency);
						hasFlexible = true;
						dam.getFare().put("normalFare", fareType.toUpperCase());
					}
				}
				
				if(!hasLowest){
					textLowest.setText("");
					textCurrencyLowest.setText("SOLD");
				}
				
				if(!isExe && !isFirstClass && !hasFlexible){
					textFlexible.setText("");
					textCurrencyFlexible.setText("SOLD");
				}
				
				
				lLowest.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						action(position, dam.getFare().get("lowestFare"));
					}
				});
				
				lFlexible.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						action(position, dam.getFare().get("normalFare"));
					}
				});
			}
		}else{
			// Pre-Honeycomb path: the _v10 layouts show route and times as "A - B" strings and
			// show no day-difference badge.
			if(list.get(position).getIndirectAvailability().length > 0) {
				row = LayoutInflater.from(context).inflate(R.layout.item_connecting_flight_schedule_v10, null, false);
				Button buttonLowest = (Button)row.findViewById(R.id.buttonLowest);
				Button buttonFlexible = (Button)row.findViewById(R.id.buttonFlexible);
				LinearLayout lFlight = (LinearLayout)row.findViewById(R.id.layoutIndirect);
				
				for(int i=0; i<list.get(position).getIndirectAvailability().length; i++){
					View v = LayoutInflater.from(context).inflate(R.layout.item_indirect_v10, null, false);
					TypefaceTextView textFlight = (TypefaceTextView)v.findViewById(R.id.text_flight_number);
					TypefaceTextView textOrigin = (TypefaceTextView)v.findViewById(R.id.text_origin);
					TypefaceTextView textDep = (TypefaceTextView)v.findViewById(R.id.text_departure_time);
					
					textFlight.setText("Flight : GA"+list.get(position).getIndirectAvailability()[i].getFlightNumber());
					// Origin and destination are joined into one text view, and the times likewise
					// on the next line.
					textOrigin.setText(list.get(position).getIndirectAvailability()[i].getOrigin()+" - "+list.get(position).getIndirectAvailability()[i].getDestination());
					textDep.setText(list.get(position).getIndirectAvailability()[i].getOutTime()+" - "+list.get(position).getIndirectAvailability()[i].getRetTime());
					
					lFlight.addView(v);
				}
				
				boolean isExe = false, hasLowest = false, hasFlexible = false, isFirstClass = false;
				final AvailabilityModel dam = list.get(position);
				AvailabilityFareModel[] afms = dam.getAvailabilityFare();
				for(int i=0; i<afms.length; i++){
					String currency = afms[i].getCurrencyType();
					String fareType = afms[i].getFareType();
					int basicFare = afms[i].getNetFareAdult();
					
					if(bestFare.contains(fareType.toUpperCase())){
						// The button text has three lines: label, currency and formatted amount.
						// NumberFormat.getInstance() uses the device locale's grouping.
						buttonLowest.setText("Lowest Fare\n"+currency+"\n"+NumberFormat.getInstance().format(basicFare));
						hasLowest = true;
						dam.getFare().put("lowestFare", fareType.toUpperCase());
					}else if(normalFare.contains(fareType.toUpperCase())){
						buttonFlexible.setText("Flexible Fare\n"+currency+"\n"+NumberFormat.getInstance().format(basicFare));
						hasFlexible = true;
						dam.getFare().put("normalFare", fareType.toUpperCase());
					}
				}
				
				// When no lowest-group fare is found, the button text becomes "Lowest Fare\nSOLD",
				// replacing whatever text the layout gave it.
				if(!hasLowest){
					buttonLowest.setText("Lowest Fare\nSOLD");
				}
				
				if(!isExe && !isFirstClass && !hasFlexible){
					buttonFlexible.setText("Flexible Fare\nSOLD");
				}
				
				buttonLowest.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						action(position, dam.getFare().get("lowestFare"));
					}
				});
				
				buttonFlexible.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						action(position, dam.getFare().get("normalFare"));
					}
				});
			}else{
				// Direct flight on older devices: one row with buttons in place of tappable
				// layouts.
				row = LayoutInflater.from(context).inflate(R.layout.item_flight_schedule_v10, null, false);
				Button buttonLowest = (Button)row.findViewById(R.id.buttonLowest);
				Button buttonFlexible = (Button)row.findViewById(R.id.buttonFlexible);
				
				// These starting values are only ever replaced, never shown on their own; an
				// unmatched group is overwritten with the SOLD text below.
				String lowestText = "Lowest Fare\n";
				String flexibleText = "Flexible Fare\n";
				
				TypefaceTextView textFlight			= (TypefaceTextView)row.findViewById(R.id.text_flight_number);
				TypefaceTextView textOrigin			= (TypefaceTextView)row.findViewById(R.id.text_origin);
				TypefaceTextView textDep 			= (TypefaceTextView)row.findViewById(R.id.text_departure_time);
				
				textFlight.setText("Flight : GA"+list.get(position).getFlightNumber());
				textOrigin.setText(list.get(position).getOrigin()+" - "+list.get(position).getDestination());
				textDep.setText(list.get(position).getOutTime()+" - "+list.get(position).getRetTime());
				
				boolean isExe = false, hasLowest = false, hasFlexible = false, isFirstClass = false;
				final AvailabilityModel dam = list.get(position);
				AvailabilityFareModel[] afms = dam.getAvailabilityFare();
				for(int i=0; i<afms.length; i++){
					String currency = afms[i].getCurrencyType();
					String fareType = afms[i].getFareType();
					int basicFare = afms[i].getNetFareAdult();
					
					if(bestFare.contains(fareType.toUpperCase())){
						// lowestText is rebuilt for each lowest-group fare, so the last one in the
						// array is shown, as in the other layouts.
						lowestText = "Lowest Fare\n" + currency + "\n" + NumberFormat.getInstance().format(basicFare);
						
						buttonLowest.setText(lowestText);
						hasLowest = true;
						dam.getFare().put("lowestFare", fareType.toUpperCase());
					}else if(normalFare.contains(fareType.toUpperCase())){
						flexibleText = "Flexible Fare\n" + currency + "\n" + NumberFormat.getInstance().format(basicFare);
						buttonFlexible.setText(flexibleText);
						hasFlexible = true;
						dam.getFare().put("normalFare", fareType.toUpperCase());
					}
				}
				
				if(!hasLowest){
					buttonLowest.setText("Lowest Fare\nSOLD");
				}
				
				if(!isExe && !isFirstClass && !hasFlexible){
					buttonFlexible.setText("Flexible Fare\nSOLD");
				}
				
				buttonLowest.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						action(position, dam.getFare().get("lowestFare"));
					}
				});
				
				buttonFlexible.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						action(position, dam.getFare().get("normalFare"));
					}
				});
			}
		}
		// The row is always non-null here, because every branch inflates a layout.
		return row;
	}
	
	// Stores the chosen flight and fare, then moves on to the next booking step
	@SuppressLint("NewApi")
	@TargetApi(11)
	private void action(int position, String fareClass) {
		// A null code means no fare of that group was found for this row, so the tap is ignored.
		if(fareClass == null)
			return;
		
		String fareType = fareClass.toUpperCase();
		// saveDepFlight must run first: it writes the "booking" entry that is read back just
		// below, and on the first selection it creates that entry from the assets default.
		saveDepFlight(list.get(position), fareType);
		
		Session session = new Session(context);
		try {
			// If saveDepFlight could not save, this reads a stale or missing entry. A missing
			// entry or key throws JSONException, which skips the whole navigation.
			JSONObject json = new JSONObject(session.getSessionString("booking"));
			JSONObject flight_booking = json.getJSONObject("flight_booking");
			
			AvailabilityFareModel[] afms = list.get(position).getAvailabilityFare();
			// Only the first fare whose code matches case-insensitively is stored. If none
			// matches, no net fare is written.
			for(int i=0; i<afms.length; i++){
				String fType = afms[i].getFareType();
				int basicFare = afms[i].getNetFareAdult();
				
				if(fareType.equalsIgnoreCase(fType)){
					Logger.log("Fare Type="+fType+",subclass="+afms[i].getSubClass());
					if(code == 1){
						session.createSessionInt("dep_net_fare", basicFare);
					}else{
						session.createSessionInt("ret_net_fare", basicFare);
					}
					break;
				}
			}
			
			// The four animations are for enter, exit, pop-enter and pop-exit, so going back
			// slides the other way.
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
			
				Logger.log("GYAAA flightsche "+source);
				// A trip_type of "o" ends fare selection after this single list; any other value
				// goes on to a second list when code is 1.
				if(flight_booking.getString("trip_type").equalsIgnoreCase("o")){
					// BookFligth5 is pushed under back-stack name "bookStep3", so Back returns to
					// this list.
					if(source == 2){
						BookFligth5 bookflight5 = new BookFligth5(container, context);
						transaction.replace(((FrameLayout)container).getId(), bookflight5);
						transaction.addToBackStack("bookStep3");
					}
					else{
						// BookFligth9 is not added to the back stack, so Back does not bring this
						// list back through this transaction.
						BookFligth9 bookflight9 = new BookFligth9(context, container);
						transaction.replace(((FrameLayout)container).getId(), bookflight9);
					}
					
				}else{
					// With code 1 on a non-"o" trip, the departing flight was just chosen, and
					// BookFligth4 comes next with the stored return data.
					if(code == 1){
						BookFligth4 book4 = new BookFligth4(context, container);
						Bundle extras = new Bundle();
						// A null or empty array is sent as an empty string, so BookFligth4 always
						// gets both keys.
						if(returnAvailability != null ){
							if(returnAvailability.length() > 0){
								extras.putString("returnAvailability", returnAvailability.toString());
							}else{
								extras.putString("returnAvailability", "");
							}
						}else{
							extras.putString("returnAvailability", "");
						}
						
						if(returnBestFare != null ){
							if(returnBestFare.length() > 0){
								extras.putString("returnBestFare", returnBestFare.toString());
							}else{
								extras.putString("returnBestFare", "");
							}
						}else{
							extras.putString("returnBestFare", "");
						}
						book4.setArguments(extras);
						// The source value is handed on so that the next screen can make the same
						// BookFligth5 or BookFligth9 choice.
						book4.setSource(source);	
						transaction.replace(((FrameLayout)container).getId(), book4);
						transaction.addToBackStack("bookStep3");
					}else{
						// Reached when code is not 1 on a non-"o" trip, after the return flight is
						// chosen. It uses the same source split but the back-stack name
						// "bookStep4".
						Logger.log("shiaaaat "+source);
						if(source == 2){
							transaction.replace(((FrameLayout)container).getId(), new BookFligth5(container, context));
							transaction.addToBackStack("bookStep4");
						}
						else{
							BookFligth9 bookflight9 = new BookFligth9(context, container);
							transaction.replace(((FrameLayout)container).getId(), bookflight9);
						}
					}
				}
			// commit() runs only if no JSONException was thrown. Session values written earlier in
			// this method stay in place either way.
			transaction.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes the chosen flight into the booking JSON. It sets check_fare.dep or check_fare.ret to
	 * an id, fareType and type record, and replaces departing_flight or return_flight with one
	 * object per leg. It also sets the matching date, then saves the entire document back under
	 * "booking".
	 */
	private void saveDepFlight(AvailabilityModel dam, String fareType){
		try{
			Session session = new Session(context);
			JSONObject json = new JSONObject();
			// "-1" is the fallback that marks a missing entry, and the default JSON bundled in
			// assets is used in its place.
			String sess = session.getSessionString("booking","-1");
			if(sess.equals("-1")){
				sess = Assets.readFromAssets(context, "json/default_garuda.json");
			}
			// If parsing fails, json stays an empty object, and getJSONObject below throws; that
			// exception is caught, so nothing is saved.
			try {
				json = new JSONObject(sess);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			JSONObject flight_booking = json.getJSONObject("flight_booking");
			
			JSONObject check_fare = flight_booking.getJSONObject("check_fare");
			// This record replaces any earlier "dep" or "ret" entry, so choosing again overwrites
			// the previous choice.
			JSONObject flightId = new JSONObject();
			
			flightId.put("id", dam.getId());
			flightId.put("fareType", fareType.toUpperCase());
			
			if(code == 1){
				flightId.put("type", "dep");
				check_fare.put("dep", flightId);
			}else{
				flightId.put("type", "ret");
				check_fare.put("ret", flightId);
			}
			flight_booking.put("check_fare", check_fare);
			
			
			
			// The array is built fresh each time and replaces the stored one, so earlier legs are
			// not kept.
			JSONArray dep = new JSONArray();
			
			// Each leg becomes its own object. All legs share the one fare code and subclass
			// chosen for the whole connection.
			if(dam.getIndirectAvailability().length > 0 ){
				for(int i=0; i<dam.getIndirectAvailability().length; i++){
					JSONObject departing_flight = new JSONObject();
					departing_flight.put("id", dam.getIndirectAvailability()[i].getId());
					departing_flight.put("availabilityNumber", dam.getIndirectAvailability()[i].getAvailabilityNumber());
					departing_flight.put("origin", dam.getIndirectAvailability()[i].getOrigin());
					departing_flight.put("destination", dam.getIndirectAvailability()[i].getDestination());
					departing_flight.put("outDate", dam.getIndirectAvailability()[i].getOutDate());
					departing_flight.put("outTime", dam.getIndirectAvailability()[i].getOutTime());
					departing_flight.put("retDate", dam.getIndirectAvailability()[i].getRetDate());
					departing_flight.put("retTime", dam.getIndirectAvailability()[i].getRetTime());
					departing_flight.put("serviceClass", dam.getIndirectAvailability()[i].getServiceClass());
					departing_flight.put("flighNumber", dam.getIndirectAvailability()[i].getFlightNumber());
					departing_flight.put("validUntil", dam.getIndirectAvailability()[i].getValidUntil());
					departing_flight.put("tripType", dam.getIndirectAvailability()[i].getTripType());
					departing_flight.put("directType", dam.getIndirectAvailability()[i].getDirectType());
					departing_flight.put("fareType", fareType);
					
					// The subclass comes from the first fare whose code matches
					// case-insensitively; "N" is kept when none matches.
					String subClass = "N";
					AvailabilityFareModel[] afm = dam.getAvailabilityFare();
					for(AvailabilityFareModel afm1 : afm){
						if(afm1.getFareType().equalsIgnoreCase(fareType)){
							subClass = afm1.getSubClass();
							break;
						}
					}
					
					departing_flight.put("subClass", subClass);
					
					dep.put(departing_flight);
				}
			}else{
				// A direct flight is stored as a one-element array built from the model's own
				// fields.
				JSONObject departing_flight = new JSONObject();
				departing_flight.put("id", dam.getId());
				departing_flight.put("availabilityNumber", dam.getAvailabilityNumber());
				departing_flight.put("origin", dam.getOrigin());
				departing_flight.put("destination", dam.getDestination());
				departing_flight.put("outDate", dam.getOutDate());
				departing_flight.put("outTime", dam.getOutTime());
				departing_flight.put("retDate", dam.getRetDate());
				departing_flight.put("retTime", dam.getRetTime());
				departing_flight.put("serviceClass", dam.getServiceClass());
				departing_flight.put("flighNumber", dam.getFlightNumber());
				departing_flight.put("validUntil", dam.getValidUntil());
				departing_flight.put("tripType", dam.getTripType());
				departing_flight.put("directType", dam.getDirectType());
				departing_flight.put("fareType", fareType);
				
				String subClass = "N";
				AvailabilityFareModel[] afm = dam.getAvailabilityFare();
				for(AvailabilityFareModel afm1 : afm){
					if(afm1.getFareType().equalsIgnoreCase(fareType)){
						subClass = afm1.getSubClass();
						break;
					}
				}
				
				departing_flight.put("subClass", subClass);
				dep.put(departing_flight);
			}
			
			
			// The model's "yyyyMMdd" date is reparsed and written as "dd-MM-yyyy" under
			// departure_date or return_date.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			if(code == 1){
				flight_booking.put("departing_flight", dep);
				flight_booking.put("departure_date", sdf.format(DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(dam.getOutDate())).getTime()));
			}else{
				flight_booking.put("return_flight", dep);
				flight_booking.put("return_date", sdf.format(DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(dam.getRetDate())).getTime()));
			}
			json.put("flight_booking", flight_booking);
			
			// This is the only write, so any exception thrown above leaves the stored booking
			// unchanged.
			session.createSessionString("booking", json.toString());
			
			
		}catch(JSONException e){
			e.printStackTrace();
		} catch (ParseException e) {
			
			e.printStackTrace();
		}
	}

	public JSONArray getReturnAvailability() {
		return returnAvailability;
	}

	/**
	 * The array is read only when a fare is tapped, so it can be set at any time after
	 * construction.
	 */
	public void setReturnAvailability(JSONArray returnAvailability) {
		this.returnAvailability = returnAvailability;
	}

	public JSONArray getReturnBestFare() {
		return returnBestFare;
	}

	public void setReturnBestFare(JSONArray returnBestFare) {
		this.returnBestFare = returnBestFare;
	}
	
	public int getSource() {
		return source;
	}

	/**
	 * Defaults to 2. It is read only inside action, so a change affects later taps on rows already
	 * on screen.
	 */
	public void setSource(int source) {
		this.source = source;
	}


}
