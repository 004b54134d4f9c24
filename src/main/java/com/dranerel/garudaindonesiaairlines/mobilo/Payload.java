/*
 * Builds URL-style form request bodies whose keys are bracketed names under a fixed prefix, such
 * as prefix[field]=value, joined with "&". Three small builders cover PNR retrieval and arrival or
 * departure flight info by city. The booking builder walks a nested booking JSON and appends, in
 * order, the trip summary, one key group per departing and returning segment, payment settings,
 * contact details, per-passenger details, and device and session values. It also reads title
 * labels from Android string-array resources and stored session strings. getStringMonth turns
 * segment months into short names for one booking field, and createJSON is a separate one-pair
 * JSON helper.
 */
package com.dranerel.garudaindonesiaairlines.mobilo;

import android.content.Context;
import android.os.Build;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import me.architania.archlib.utils.AboutPhone;
import me.architania.archlib.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payload {
	/**
	 * Each constant is the key prefix for one request type; the PNR request also uses its prefix
	 * as the action and method values.
	 */
	private static final String PMPR = "Pss_Mweb_Pnr_Retrieve";
	private static final String DFIA = "Dcs_FlightInfo_Arrival";
	private static final String DFID = "Dcs_FlightInfo_Departure";
	private static final String PMB = "Pss_Mweb_Book";
	
	/**
	 * Example: booking code "ABC123" gives
	 * "Pss_Mweb_Pnr_Retrieve[action]=Pss_Mweb_Pnr_Retrieve&Pss_Mweb_Pnr_Retrieve[controlNumber]=ABC123&asArguments=1&method=Pss_Mweb_Pnr_Retrieve";
	 * the code is inserted verbatim with no encoding.
	 */
	public static String getPnrRetrieve(String bookingCode){
		String response = "";
		
		response += PMPR + "[action]="+ PMPR;
		response += "&" + PMPR + "[controlNumber]="+ bookingCode;
		response += "&asArguments=1&method="+ PMPR;
		
		return response;
	}
	
	/**
	 * Returns a single arrival-city pair, for example "Dcs_FlightInfo_Arrival[city]=CGK", with the
	 * city inserted verbatim.
	 */
	public static String getFlightInfo(String city){
		String response = "";
		
		response += DFIA + "[city]="+ city;
		return response;
	}
	
	/**
	 * Same shape as getFlightInfo but under the departure prefix.
	 */
	public static String getFlightInfoDep(String city){
		String response = "";
		
		response += DFID + "[city]="+ city;
		
		return response;
	}

	/**
	 * Passes null override maps, so each segment's subclass comes from its own "subClass" field.
	 */
	public static String getBookingPayload(Context context, JSONObject booking, String method, String channel, String trxId) throws JSONException, ParseException{
		
		return getBookingPayload(context, booking, method, channel, trxId, null, null);
	}
	
	/**
	 * Any missing JSON key throws JSONException, and a child birth date that does not parse throws
	 * ParseException; neither is caught except inside the late contact block. The optional maps,
	 * keyed by the segment's "flighNumber", replace that segment's subclass.
	 */
	public static String getBookingPayload(Context context, JSONObject booking, String method, String channel, String trxId, Map<String, String> depBookingClassByFlight, Map<String, String> retBookingClassByFlight) throws JSONException, ParseException{
		
		Session session = new Session(context);
		
		String response = "";
		// Both variables read the same "flight_booking" object, so fb and flightDetails refer to
		// the same data.
		JSONObject fb = booking.getJSONObject("flight_booking");
		JSONObject flightDetails = booking.getJSONObject("flight_booking");
		JSONObject origin = flightDetails.getJSONObject("origin");
		String origin_code = origin.getString("code");
		JSONObject des = flightDetails.getJSONObject("destination");
		String des_code = des.getString("code");
		response += PMB +"[origin]"+
				"="+ origin_code;
		
		response +=  "&"+ PMB+"[dest]"+
				"="+des_code;
		response +=  "&"+ PMB+"[tripType]"+
				"="+flightDetails.getString("trip_type");
		
		// reverse the date parts and zero-pad day and month
		String date = flightDetails.getString("departure_date");
		// Example: "5-3-2024" splits to ["5","3","2024"] and becomes "2024-03-05"; the last part
		// is copied unpadded, and fewer than three parts throws ArrayIndexOutOfBoundsException.
		String[] s_date = date.split("-");
		String outDate = s_date[2];
		if(s_date[1].length()>1){
			outDate += "-" + s_date[1];
		}else{
			outDate += "-0" + s_date[1];
		}
		
		if(s_date[0].length()>1){
			outDate += "-" + s_date[0];
		}else{
			outDate += "-0" + s_date[0];
		}
		response +=  "&"+ PMB+"[outDate]"+
				"="+outDate;
	
		// The return date is read and reshaped the same way whatever the trip type, so
		// "return_date" must exist and hold three dash-separated parts.
		date = flightDetails.getString("return_date");
		String[] r_date = date.split("-");
		String retDate = r_date[2];
		if(r_date[1].length()>1){
			retDate += "-" + r_date[1];
		}else{
			retDate += "-0" + r_date[1];
		}
		
		if(r_date[0].length()>1){
			retDate += "-" + r_date[0];
		}else{
			retDate += "-0" + r_date[0];
		}
		
		response +=  "&"+ PMB+"[retDate]"+
				"="+retDate;
		
		response +=  "&"+ PMB+"[adults]"+
				"="+flightDetails.getInt("adult");
		response +=  "&"+ PMB+"[childs]"+
				"="+flightDetails.getInt("child");
		response +=  "&"+ PMB+"[serviceClass]"+
				"="+flightDetails.getString("class");
		
		
		// Each departing segment i emits keys [Selection][dep][i][0] through [10]; the order of
		// the JSON array sets the indices.
		JSONArray departing_flight = flightDetails.getJSONArray("departing_flight");
		for (int i = 0; i < departing_flight.length(); i++) {
			JSONObject df = departing_flight.getJSONObject(i);
			
			response +=  "&"+ PMB+"[Selection][dep]["+i+"][0]"+
					"="+df.getString("availabilityNumber");
			response +=  "&"+ PMB+"[Selection][dep]["+i+"][1]"+
					"="+df.getString("origin")+" "+df.getString("destination");
			// Only the hour and minute parts are kept for the time-range field, for example
			// "07:30:00" becomes "07:30". Each time needs at least one colon, and field [8] later
			// sends the full outTime.
			String ot = df.getString("outTime");
			String[] wots = ot.split(":");
			ot = wots[0] + ":" + wots[1];
			String rt = df.getString("retTime");
			String[] wrts = rt.split(":");
			rt = wrts[0] + ":" + wrts[1];
			response +=  "&"+ PMB+"[Selection][dep]["+i+"][2]"+
					"="+ot+" "+rt;
			response +=  "&"+ PMB+"[Selection][dep]["+i+"][3]"+
					"="+df.getString("flighNumber");
			
			
			// A non-null override for this flight number wins; an absent key or a null map falls
			// back to the segment's own subclass.
			if(depBookingClassByFlight != null && depBookingClassByFlight.get(df.getString("flighNumber")) != null){
				String newSubClass = depBookingClassByFlight.get(df.getString("flighNumber"));
				response +=  "&"+ PMB+"[Selection][dep]["+i+"][4]"+
						"="+newSubClass;
			}else{
				response +=  "&"+ PMB+"[Selection][dep]["+i+"][4]"+
						"="+df.getString("subClass");
			}
			
			
			
			// Segment dates are read as yyyyMMdd. Example: "20240305" gives [5] "05Mar24" and [7]
			// "2024-03-05". A non-numeric month throws NumberFormatException, and a month outside
			// 1 to 12 leaves the month name empty.
			outDate = df.getString("outDate");
			String outDateDay = outDate.substring(6); 
			String outDateMonthStr = outDate.substring(4, 6);
			String outDateYear = outDate.substring(0, 4);
			response +=  "&"+ PMB+"[Selection][dep]["+i+"][5]"+
					"="+outDateDay + getStringMonth(Integer.parseInt(outDateMonthStr)) + outDate.substring(2, 4);
			response +=  "&"+ PMB+"[Selection][dep]["+i+"][6]"+
					"="+9;
			response +=  "&"+ PMB+"[Selection][dep]["+i+"][7]"+
					"="+outDateYear+"-"+outDateMonthStr+"-"+outDateDay;
			response +=  "&"+ PMB+"[Selection][dep]["+i+"][8]"+
					"="+df.getString("outTime");
			
			// The same outDate variables are reused to reshape the segment's "retDate", which
			// fills [9] beside the full "retTime" in [10].
			outDate = df.getString("retDate");
			outDateDay = outDate.substring(6); 
			outDateMonthStr = outDate.substring(4, 6);
			outDateYear = outDate.substring(0, 4);
			response +=  "&"+ PMB+"[Selection][dep]["+i+"][9]"+
					"="+outDateYear+"-"+outDateMonthStr+"-"+outDateDay;
			response +=  "&"+ PMB+"[Selection][dep]["+i+"][10]"+
					"="+df.getString("retTime");
			
			
		}
		
		
JSONArray return_flight = flightDetails.getJSONArray("return_flight");
		
		// Return segments use the same [0] through [10] layout under [ret]; their [2] field joins
		// the full outTime and retTime without trimming.
		for (int i = 0; i < return_flight.length(); i++) {
			JSONObject df = return_flight.getJSONObject(i);
			
			response +=  "&"+ PMB+"[Selection][ret]["+i+"][0]"+
					"="+df.getString("availabilityNumber");
			response +=  "&"+ PMB+"[Selection][ret]["+i+"][1]"+
					"="+df.getString("origin")+" "+df.getString("destination");
			response +=  "&"+ PMB+"[Selection][ret]["+i+"][2]"+
					"="+df.getString("outTime")+" "+df.getString("retTime");
			response +=  "&"+ PMB+"[Selection][ret]["+i+"][3]"+
					"="+df.getString("flighNumber");
			if(retBookingClassByFlight != null && retBookingClassByFlight.get(df.getString("flighNumber")) != null){
				String newSubClass = retBookingClassByFlight.get(df.getString("flighNumber"));
				response +=  "&"+ PMB+"[Selection][ret]["+i+"][4]"+
						"="+newSubClass;
			}else{
				response +=  "&"+ PMB+"[Selection][ret]["+i+"][4]"+
						"="+df.getString("subClass");
			}
			outDate = df.getString("outDate");
			String outDateDay = outDate.substring(6); 
			String outDateMonthStr = outDate.substring(4, 6);
			String outDateYear = outDate.substring(0, 4);
			response +=  "&"+ PMB+"[Selection][ret]["+i+"][5]"+
					"="+outDateDay + getStringMonth(Integer.parseInt(outDateMonthStr)) + outDate.substring(2, 4);
			response +=  "&"+ PMB+"[Selection][ret]["+i+"][6]"+
					"="+9;
			response +=  "&"+ PMB+"[Selection][ret]["+i+"][7]"+
					"="+outDateYear+"-"+outDateMonthStr+"-"+outDateDay;
			response +=  "&"+ PMB+"[Selection][ret]["+i+"][8]"+
					"="+df.getString("outTime");
			outDate = df.getString("retDate");
			outDateDay = outDate.substring(6); 
			outDateMonthStr = outDate.substring(4, 6);
			outDateYear = outDate.substring(0, 4);
			response +=  "&"+ PMB+"[Selection][ret]["+i+"][9]"+
					"="+outDateYear+"-"+outDateMonthStr+"-"+outDateDay;
			response +=  "&"+ PMB+"[Selection][ret]["+i+"][10]"+
					"="+df.getString("retTime");
		}
		
		// Payment method and channel are inserted as given. The following pairs repeat summary
		// values under other keys: passenger counts, class, both city codes, and origin as point
		// of sale.
		response +=  "&"+ PMB+"[paym]"+
				"="+method;
		response +=  "&"+ PMB+"[payment_channel]"+
				"="+channel;
		response +=  "&"+ PMB+"[int]"+
				"="+"1";
		
		response +=  "&"+ PMB+"[inttype]"+
				"="+"0";
		
		response +=  "&"+ PMB+"[pos]"+
				"="+origin_code;
		
		response +=  "&"+ PMB+"[nopaxa]"+
				"="+flightDetails.getInt("adult");
		
		response +=  "&"+ PMB+"[nopaxc]"+
				"="+flightDetails.getInt("child");
		
		response +=  "&"+ PMB+"[srvclss]"+
				"="+flightDetails.getString("class");
		
		response +=  "&"+ PMB+"[ctfr]"+
				"="+origin_code;
		
		response +=  "&"+ PMB+"[ctto]"+
				"="+des_code;
		
		// Unlike outDate, this order is not padded: "5-3-2024" gives "2024-3-5".
		response +=  "&"+ PMB+"[ddate]"+
				"="+s_date[2]+"-"+s_date[1]+"-"+s_date[0];
		
		response +=  "&"+ PMB+"[rdate]"+
				"="+r_date[2]+"-"+r_date[1]+"-"+r_date[0];
		
		response +=  "&"+ PMB+"[trip]"+
				"="+flightDetails.getString("trip_type");
		
		JSONObject contact= flightDetails.getJSONObject("contact");
		response +=  "&"+ PMB+"[email]"+
				"="+contact.getString("email");
		
		response +=  "&"+ PMB+"[userkb]"+
				"=";
		
		response +=  "&"+ PMB+"[ctcf]"+
				"="+contact.getString("phone_country_code")+contact.getString("phone_number");
		
		response +=  "&"+ PMB+"[ctcm]"+
				"="+contact.getString("mobile_country_code")+contact.getString("mobile_number");
		
		// Title integers stored in the JSON index these resource arrays directly, so a value
		// outside an array's length throws ArrayIndexOutOfBoundsException.
		String[] titleBooking = context.getResources().getStringArray(R.array.contact_title_booking);
		String[] titleChild = context.getResources().getStringArray(R.array.contact_title_child);
		response +=  "&"+ PMB+"[ctcpax]"+
				"="+contact.getString("last_name")+"/"+contact.getString("first_name")+titleBooking[contact.getInt("title")];
		
		// Passengers are split by position: the first "adult" entries are adults and the rest are
		// children. Example: adult=2 with three passengers gives pax[0..2], adt[0] and adt[1], and
		// chd[0], because childCounter restarts child numbering at zero.
		int adults = fb.getInt("adult");
		JSONArray passengers = fb.getJSONArray("passenger");
		int childCounter = 0;
		for (int j = 0; j < passengers.length(); j++) {
			JSONObject passenger= passengers.getJSONObject(j);
			response +=  "&"+ PMB+"[pax]"+
					"["+j+"]"+
					"="+passenger.getString("last_name")+"/"+passenger.getString("first_name")+(j<adults ? titleBooking : titleChild)[passenger.getInt("title")];
			if(j<adults){
				
					response +=  "&"+ PMB+"[paxDetail]"+
							"[adt]"+
							"["+j+"]"+
							"[nameprefix]"+
							"="+titleBooking[passenger.getInt("title")];
					response +=  "&"+ PMB+"[paxDetail]"+
							"[adt]"+
							"["+j+"]"+
							"[firstname]"+
							"="+passenger.getString("first_name");
					response +=  "&"+ PMB+"[paxDetail]"+
							"[adt]"+
							"["+j+"]"+
							"[middlename]"+
							"=";
					response +=  "&"+ PMB+"[paxDetail]"+
							"[adt]"+
							"["+j+"]"+
							"[lastname]"+
							"="+passenger.getString("last_name");
					response +=  "&"+ PMB+"[paxDetail]"+
							"[adt]"+
							"["+j+"]"+
							"[gff]"+
							"=";
				
			}else{
				response +=  "&"+ PMB+"[paxDetail]"+
						"[chd]"+
						"["+childCounter+"]"+
						"[nameprefix]"+
						"="+titleChild[passenger.getInt("title")];
				response +=  "&"+ PMB+"[paxDetail]"+
						"[chd]"+
						"["+childCounter+"]"+
						"[firstname]"+
						"="+passenger.getString("first_name");
				response +=  "&"+ PMB+"[paxDetail]"+
						"[chd]"+
						"["+childCounter+"]"+
						"[middlename]"+
						"=";
				response +=  "&"+ PMB+"[paxDetail]"+
						"[chd]"+
						"["+childCounter+"]"+
						"[lastname]"+
						"="+passenger.getString("last_name");
				response +=  "&"+ PMB+"[paxDetail]"+
						"[chd]"+
						"["+childCounter+"]"+
						"[gff]"+
						"=";
				
				// The birth date is split on "-" and its parts are sent in the order written as
				// day, month and year, so it needs at least three parts.
				String dob = passenger.getString("date_of_birth");
				String[] aDOB = dob.split("-");
				
					response +=  "&"+ PMB+"[paxDetail]"+
							"[chd]"+
							"["+childCounter+"]"+
							"[birthDD]"+
							"="+aDOB[0];
					response +=  "&"+ PMB+"[paxDetail]"+
							"[chd]"+
							"["+childCounter+"]"+
							"[birthMM]"+
							"="+aDOB[1];
					response +=  "&"+ PMB+"[paxDetail]"+
							"[chd]"+
							"["+childCounter+"]"+
							"[birthYY]"+
							"="+aDOB[2];
				
				// The "dd-M-yyyy" pattern must match the whole birth-date text here. The age is
				// the year difference that DateUtils gives between the birth date and the current
				// device time.
				SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy");
				Date dobDate = sdf.parse(dob);
				Date curDate = new Date(System.currentTimeMillis());
				
				response +=  "&"+ PMB+"[paxDetail]"+
							"[chd]"+
							"["+childCounter+"]"+
							"[age]"+
							"="+DateUtils.getDiffYears(dobDate, curDate);
					
				
				
				childCounter ++;
			}
			
			
		}
		// Contact fields are appended one by one, so if a key is missing, the pairs added before
		// it stay and the rest of this block is skipped with the exception discarded. A title
		// index out of range is not a JSONException and still propagates.
		try {
			contact = fb.getJSONObject("contact");
			response +=  "&"+ PMB+"[paxDetail]"+
					"[contact_phone]"+
					"="+contact.getString("phone_country_code")+contact.getString("phone_number");
			response +=  "&"+ PMB+"[paxDetail]"+
					"[contact_mobileph]"+
					"="+contact.getString("mobile_country_code")+contact.getString("mobile_number");
			response +=  "&"+ PMB+"[paxDetail]"+
					"[contact_nameprefix]"+
					"="+titleBooking[contact.getInt("title")];
			response +=  "&"+ PMB+"[paxDetail]"+
					"[contact_firstname]"+
					"="+contact.getString("first_name");
			response +=  "&"+ PMB+"[paxDetail]"+
					"[contact_middlename]"+
					"=";
			response +=  "&"+ PMB+"[paxDetail]"+
					"[contact_lastname]"+
					"="+contact.getString("last_name");
		} catch (JSONException e) {
			
		}
		
		
		
		// Session values default to empty strings, so an unset miles number or registration id
		// sends the key with an empty value.
		response +=  "&"+ PMB+"[gffNumber]"+
				"="+session.getSessionString("garudaMilesNumber", "");
		
		response +=  "&"+ PMB+"[deviceType]"+
				"=android";
		
		response +=  "&"+ PMB+"[osVersion]"+
				"="+Build.VERSION.RELEASE;
		
		response +=  "&"+ PMB+"[imei]"+
				"="+AboutPhone.getIMEI(context);
		response +=  "&"+ PMB+"[registrationId]"+
				"="+session.getSessionString("registration_id", "");
		response +=  "&"+ PMB+"[transactionID]"+
				"="+trxId;
		
		return response;
	}

	/**
	 * Wraps one key and string value in a new JSONObject; if put throws, the stack trace is
	 * printed and an object without that entry is returned.
	 */
	public static JSONObject createJSON(String key, String value){
		JSONObject response = new JSONObject();

		try {
			response.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}
	/**
	 * Maps 1 to 12 to three-letter English month names, for example 3 gives "Mar"; any other
	 * number gives "".
	 */
	public static String getStringMonth(int mounth){
		String response = "";
		switch (mounth) {
		case 1:
			response = "Jan";
			break;
		case 2:
			response = "Feb";
			break;
		case 3:
			response = "Mar";
			break;
		case 4:
			response = "Apr";
			break;
		case 5:
			response = "May";
			break;
		case 6:
			response = "Jun";
			break;
		case 7:
			response = "Jul";
			break;
		case 8:
			response = "Aug";
			break;
		case 9:
			response = "Sep";
			break;
		case 10:
			response = "Oct";
			break;
		case 11:
			response = "Nov";
			break;
		case 12:
			response = "Dec";
			break;

		default:
			break;
		}
		return response;
	}
	
}
