/*
 * Builds a round-trip booking for one adult and one child in the JSON shape the app stores and
 * passes it to Payload.getBookingPayload. The call uses payment cbs, channel 00, transaction 42
 * and a class override for GA400. It then splits the form body into key and value pairs and
 * compares selected fields. The Pss_Mweb_Book prefix is removed from the stored keys so the
 * expectations read as bracket paths.
 */
package com.dranerel.garudaindonesiaairlines.mobilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The booking form body that Payload builds from the stored booking. */
@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

	private static JSONObject flight(String from, String to, String number, String sub) throws Exception {
		// Dates are yyyyMMdd and times carry seconds; the expectations below show both
		// reformatted.
		return new JSONObject().put("availabilityNumber", "3").put("origin", from).put("destination", to)
				.put("outTime", "07:30:00").put("retTime", "09:15:00").put("flighNumber", number).put("subClass", sub)
				.put("outDate", "20240305").put("retDate", "20240305");
	}

	private static JSONObject person(String first, String last, int title) throws Exception {
		return new JSONObject().put("first_name", first).put("last_name", last).put("title", title);
	}

	@Test
	public void bookingBody() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The member number saved in the session must come back as gffNumber.
		new Session(context).createSessionString("garudaMilesNumber", "123456782");
		Calendar dob = Calendar.getInstance();
		// Birth date is 5 years and 10 days ago, so the child's age is 5 on any day the test runs.
		dob.add(Calendar.YEAR, -5);
		dob.add(Calendar.DATE, -10);
		// Written as d-M-yyyy without padding; the month needs +1 because Calendar months start at
		// 0.
		String dobText = dob.get(Calendar.DATE) + "-" + (dob.get(Calendar.MONTH) + 1) + "-" + dob.get(Calendar.YEAR);
		JSONObject contact = person("BUDI", "SANTOSO", 1).put("email", "budi@mail.example").put("phone_country_code", "62")
				.put("phone_number", "215551234").put("mobile_country_code", "62").put("mobile_number", "8121234567");
		JSONObject fb = new JSONObject().put("origin", new JSONObject().put("code", "CGK"))
				.put("destination", new JSONObject().put("code", "DPS")).put("trip_type", "R")
				.put("departure_date", "5-3-2024").put("return_date", "12-10-2024").put("adult", 1).put("child", 1)
				.put("class", "Y").put("contact", contact)
				.put("departing_flight", new JSONArray().put(flight("CGK", "DPS", "GA400", "Y")))
				.put("return_flight", new JSONArray().put(flight("DPS", "CGK", "GA401", "M")))
				.put("passenger", new JSONArray().put(person("BUDI", "SANTOSO", 1)).put(person("ADI", "SANTOSO", 1).put("date_of_birth", dobText)));
		// GA400's class B must replace the flight's own subClass Y in dep slot 4, while the return
		// flight keeps M.
		Map<String, String> depClass = Collections.singletonMap("GA400", "B");

		String body = Payload.getBookingPayload(context, new JSONObject().put("flight_booking", fb), "cbs", "00", "42", depClass, null);

		Map<String, String> f = new HashMap<>();
		for (String pair : body.split("&")) {
			// A limit of 2 keeps any further '=' inside the value.
			String[] kv = pair.split("=", 2);
			assertFalse("key twice: " + kv[0], f.containsKey(kv[0]));
			f.put(kv[0].replace("Pss_Mweb_Book", ""), kv[1]);
		}
		// Worked formats: departure 5-3-2024 gives outDate 2024-03-05, ddate 2024-3-5 and 05Mar24.
		// ctcf joins country code 62 with 215551234. Title 1 gives BUDIMR for the adult and
		// ADIMSTR for the child.
		String[][] expected = { { "[outDate]", "2024-03-05" }, { "[retDate]", "2024-10-12" }, { "[ddate]", "2024-3-5" },
				{ "[rdate]", "2024-10-12" }, { "[nopaxa]", "1" }, { "[nopaxc]", "1" },
				{ "[Selection][dep][0][1]", "CGK DPS" }, { "[Selection][dep][0][2]", "07:30 09:15" },
				{ "[Selection][dep][0][4]", "B" }, { "[Selection][dep][0][5]", "05Mar24" },
				{ "[Selection][dep][0][7]", "2024-03-05" }, { "[Selection][dep][0][8]", "07:30:00" },
				{ "[Selection][ret][0][2]", "07:30:00 09:15:00" }, { "[Selection][ret][0][4]", "M" },
				{ "[paym]", "cbs" }, { "[payment_channel]", "00" }, { "[ctcf]", "62215551234" },
				{ "[ctcpax]", "SANTOSO/BUDIMR" }, { "[pax][1]", "SANTOSO/ADIMSTR" },
				{ "[paxDetail][adt][0][firstname]", "BUDI" }, { "[paxDetail][chd][0][nameprefix]", "MSTR" },
				{ "[paxDetail][chd][0][birthDD]", String.valueOf(dob.get(Calendar.DATE)) },
				{ "[paxDetail][chd][0][age]", "5" }, { "[paxDetail][contact_mobileph]", "628121234567" },
				{ "[gffNumber]", "123456782" }, { "[transactionID]", "42" } };
		for (String[] e : expected) {
			assertEquals(e[0], e[1], f.get(e[0]));
		}
		// Only one adult entry may exist, since adult is 1.
		assertFalse("one adult only", f.containsKey("[paxDetail][adt][1][firstname]"));
	}
}
