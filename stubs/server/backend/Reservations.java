/*
 * Part of the stand-in for the airline's back-end services, written from the app's calls: the
 * reservation proxy under /ags-proxy/1.0.0/ (airports, availability and fares, fare check, booking,
 * booking retrieval, tickets, timetables, flight status). Everything is computed from the timetable
 * in data/flights.json and the airports in data/airports.json; searches, seats sold, bookings and
 * tickets are kept in memory.
 */
package backend;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

class Reservations {
	static final String CARRIER = "GA";
	static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
	/** Per class: fare types (lowest, flexible), their sub-classes, price factors and seats. */
	static final Map<String, String[]> FARE_TYPES = Map.of("eco", new String[] { "L", "F" }, "exe", new String[] { "B", "E" }, "1st",
			new String[] { "R", "T" });
	static final Map<String, String[]> SUB_CLASSES = Map.of("eco", new String[] { "Q", "Y" }, "exe", new String[] { "I", "C" }, "1st",
			new String[] { "A", "F" });
	static final Map<String, double[]> FACTORS = Map.of("eco", new double[] { 1, 1.6 }, "exe", new double[] { 3, 4 }, "1st",
			new double[] { 6, 8 });
	static final Map<String, Integer> SEATS = Map.of("eco", 30, "exe", 8, "1st", 4);
	static final Map<String, String> CLASS_NAMES = Map.of("eco", "Economy", "exe", "Executive", "1st", "First");

	static class Journey {
		int id;
		LocalDate date;
		String cls, tripType;
		List<JSONObject> legs = new ArrayList<>();
	}

	static class Booking {
		String pnr, invoice, cls, email, gff;
		int adults, childs;
		long total;
		boolean paid;
		List<String> adultNames = new ArrayList<>(), childNames = new ArrayList<>(), subClasses = new ArrayList<>();
		List<String[]> legs = new ArrayList<>(); // flight number, date yyyy-MM-dd, dep or ret
		List<String> tickets = new ArrayList<>();
		LocalDateTime timelimit;
	}

	final List<JSONObject> airports;
	final List<JSONObject> flights;
	final Map<Integer, Journey> journeys = new HashMap<>();
	final Map<String, Integer> sold = new HashMap<>();
	final Map<String, Booking> bookings = new LinkedHashMap<>();
	final Set<String> searches = new HashSet<>();
	final SecureRandom random = new SecureRandom();
	int counter = 100;

	Reservations(JSONArray airports, JSONArray flights) {
		this.airports = Loyalty.list(airports);
		this.flights = Loyalty.list(flights);
	}

	JSONObject airport(String code) {
		for (JSONObject a : airports) {
			if (a.optString("code").equalsIgnoreCase(code)) {
				return a;
			}
		}
		return null;
	}

	JSONObject masterAirports() {
		List<Object> list = new ArrayList<>();
		for (JSONObject a : airports) {
			list.add(Json.object("code", a.optString("code"), "name", a.optString("name"), "cityCode", a.optString("cityCode"), "cityName",
					a.optString("cityName"), "countryCode", a.optString("countryCode"), "countryName", a.optString("countryName")));
		}
		return Json.object("Pss_Master_Airports", Json.object("airports", Json.array(list), "airportsDest", Json.array(list), "airportsArrivalDeparture", Json.array(list)));
	}

	JSONObject flight(String number, String from, String to) {
		for (JSONObject f : flights) {
			if (f.optString("number").equals(number) && (from == null || f.optString("from").equalsIgnoreCase(from))
					&& (to == null || f.optString("to").equalsIgnoreCase(to))) {
				return f;
			}
		}
		return null;
	}

	boolean operates(JSONObject f, LocalDate d) {
		return f.optString("days").indexOf((char) ('0' + d.getDayOfWeek().getValue())) >= 0;
	}

	static LocalTime time(JSONObject f, String k) {
		return LocalTime.parse(f.optString(k));
	}

	static int overnight(JSONObject f) {
		return time(f, "arr").isBefore(time(f, "dep")) ? 1 : 0;
	}

	/** Direct flights and one-stop connections (same day, 45 minutes or more to change). */
	List<List<JSONObject>> routes(String from, String to) {
		List<List<JSONObject>> out = new ArrayList<>();
		for (JSONObject f : flights) {
			if (!f.optString("from").equals(from)) {
				continue;
			}
			if (f.optString("to").equals(to)) {
				out.add(List.of(f));
				continue;
			}
			for (JSONObject g : flights) {
				if (g.optString("from").equals(f.optString("to")) && g.optString("to").equals(to) && overnight(f) == 0
						&& !time(f, "arr").plusMinutes(45).isAfter(time(g, "dep")) && overnight(g) == 0) {
					out.add(List.of(f, g));
				}
			}
		}
		return out;
	}

	String seatKey(JSONObject f, LocalDate d, String cls) {
		return f.optString("number") + "|" + d + "|" + cls;
	}

	int seatsLeft(Journey j) {
		int left = Integer.MAX_VALUE;
		for (JSONObject f : j.legs) {
			left = Math.min(left, SEATS.get(j.cls) - sold.getOrDefault(seatKey(f, j.date, j.cls), 0));
		}
		return left;
	}

	long basic(Journey j, int fare) {
		double sum = 0;
		for (JSONObject f : j.legs) {
			sum += f.optLong("fare") * FACTORS.get(j.cls)[fare];
		}
		return Math.round(sum / 1000) * 1000;
	}

	/** Taxes: ID value-added tax 10% of the basic fare, YR fuel surcharge per leg, D5 airport charge. */
	Map<String, Long> taxes(Journey j, long basic) {
		Map<String, Long> t = new TreeMap<>();
		t.put("ID", basic / 10);
		t.put("YR", 150000L * j.legs.size());
		long d5 = 0;
		for (JSONObject f : j.legs) {
			d5 += airport(f.optString("from")).optLong("charge");
		}
		t.put("D5", d5);
		return t;
	}

	static long sum(Map<String, Long> m) {
		long s = 0;
		for (long v : m.values()) {
			s += v;
		}
		return s;
	}

	long net(Journey j, int fare, boolean child) {
		long b = basic(j, fare) * (child ? 3 : 4) / 4;
		return b + sum(taxes(j, b));
	}

	List<Journey> search(String from, String to, LocalDate d, String cls, String tripType, int pax) {
		List<Journey> out = new ArrayList<>();
		if (d == null || !FARE_TYPES.containsKey(cls)) {
			return out;
		}
		LocalDateTime now = LocalDateTime.now();
		for (List<JSONObject> r : routes(from, to)) {
			boolean ok = !LocalDateTime.of(d, time(r.get(0), "dep")).isBefore(now);
			for (JSONObject f : r) {
				ok &= operates(f, d);
			}
			Journey j = new Journey();
			j.date = d;
			j.cls = cls;
			j.tripType = tripType;
			j.legs.addAll(r);
			if (ok && seatsLeft(j) >= pax) {
				j.id = ++counter;
				journeys.put(j.id, j);
				out.add(j);
			}
		}
		out.sort((a, b) -> time(a.legs.get(0), "dep").compareTo(time(b.legs.get(0), "dep")));
		return out;
	}

	JSONObject leg(Journey j, JSONObject f, int id) {
		LocalDate arr = j.date.plusDays(overnight(f));
		return Json.object("id", id, "availabilityNumber", String.valueOf(j.id), "origin", f.optString("from"), "destination", f.optString("to"),
				"outDate", j.date.format(YMD), "outTime", f.optString("dep"), "retDate", arr.format(YMD), "retTime", f.optString("arr"),
				"serviceClass", j.cls, "flighNumber", f.optString("number"), "tripType", j.tripType);
	}

	JSONObject availability(Journey j) {
		JSONObject first = j.legs.get(0), last = j.legs.get(j.legs.size() - 1);
		JSONObject r = leg(j, first, j.id);
		Json.put(r, "destination", last.optString("to"));
		Json.put(r, "retDate", j.date.plusDays(overnight(last)).format(YMD));
		Json.put(r, "retTime", last.optString("arr"));
		List<Object> fares = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			long b = basic(j, i);
			fares.add(Json.object("id", j.id * 10 + i, "basicFareAdult", b, "basicFareChild", b * 3 / 4, "netFareAdult", net(j, i, false),
					"netFareChild", net(j, i, true), "subClass", SUB_CLASSES.get(j.cls)[i], "currencyType", "IDR", "fareType",
					FARE_TYPES.get(j.cls)[i]));
		}
		Json.put(r, "availabilityFare", Json.array(fares));
		List<Object> legs = new ArrayList<>();
		for (int i = 0; j.legs.size() > 1 && i < j.legs.size(); i++) {
			legs.add(leg(j, j.legs.get(i), j.id * 10 + i));
		}
		Json.put(r, "indirectAvailability", Json.array(legs));
		return r;
	}

	/** The lowest adult fare of the day searched, which the app's date strip shows. */
	List<Object> bestFares(String from, String to, LocalDate d, String cls, int pax) {
		List<Object> out = new ArrayList<>();
		long best = 0;
		for (Journey j : search(from, to, d, cls, "o", pax)) {
			journeys.remove(j.id);
			best = best == 0 ? net(j, 0, false) : Math.min(best, net(j, 0, false));
		}
		out.add(Json.object("dateFare", d.format(YMD), "fare", best, "currency", "IDR"));
		return out;
	}

	static LocalDate ymd(String s) {
		try {
			return LocalDate.parse(s, YMD);
		} catch (RuntimeException e) {
			return null;
		}
	}

	JSONObject availabilityFare(JSONObject q) {
		String from = q.optString("origin"), to = q.optString("destination"), cls = q.optString("serviceClass");
		int pax = Json.num(q.optString("adultPax"), 1) + Json.num(q.optString("childPax"), 0);
		LocalDate out = ymd(q.optString("outDate")), ret = ymd(q.optString("retDate"));
		boolean round = q.optString("tripType").equals("r");
		if (airport(from) == null || airport(to) == null || from.equals(to) || out == null || !FARE_TYPES.containsKey(cls) || pax < 1
				|| round && (ret == null || ret.isBefore(out))) {
			return Json.object("status", "FAILED", "message", "Invalid search");
		}
		int offset = q.optInt("bestFareOffset");
		// Searches run in the background at the inventory: a query not asked before is started
		// and answered PROCESSING; asked again, it gets the result.
		if (searches.add(from + to + out + ret + cls + pax + round + offset)) {
			return Json.object("status", "PROCESSING");
		}
		List<Object> dep = new ArrayList<>(), back = new ArrayList<>();
		for (Journey j : search(from, to, out, cls, q.optString("tripType"), pax)) {
			dep.add(availability(j));
		}
		if (round) {
			for (Journey j : search(to, from, ret, cls, "r", pax)) {
				back.add(availability(j));
			}
		}
		return Json.object("status", "SUCCESS", "departureBestFare", Json.array(bestFares(from, to, out.plusDays(offset), cls, pax)), "returnBestFare",
				Json.array(round ? bestFares(to, from, ret.plusDays(offset), cls, pax) : new ArrayList<>()), "departureAvailability", Json.array(dep),
				"returnAvailability", Json.array(back));
	}

	int fareIndex(Journey j, String fareTypeOrSub) {
		for (int i = 0; i < 2; i++) {
			if (FARE_TYPES.get(j.cls)[i].equalsIgnoreCase(fareTypeOrSub) || SUB_CLASSES.get(j.cls)[i].equalsIgnoreCase(fareTypeOrSub)) {
				return i;
			}
		}
		return -1;
	}

	JSONObject checkFare(JSONArray req) {
		int adults = 0, childs = 0;
		long basicA = 0, basicC = 0;
		Map<String, Long> taxA = new TreeMap<>(), taxC = new TreeMap<>();
		List<Object> dep = new ArrayList<>(), ret = new ArrayList<>();
		StringBuilder rules = new StringBuilder();
		for (JSONObject item : Loyalty.list(req)) {
			Journey j = journeys.get(item.optInt("id", -1));
			int fare = j == null ? -1 : fareIndex(j, item.optString("fareType"));
			if (fare < 0) {
				return Json.object("code", "01", "description", "The selected fare is no longer offered. Please search again.");
			}
			if (item.has("adultPax")) {
				adults = item.optInt("adultPax");
				childs = item.optInt("childPax");
			}
			if (seatsLeft(j) < Math.max(1, adults + childs)) {
				return Json.object("code", "02", "description", "Not enough seats left on this flight. Please choose another flight.");
			}
			long a = basic(j, fare), c = a * 3 / 4;
			basicA += a;
			basicC += c;
			taxes(j, a).forEach((k, v) -> taxA.merge(k, v, Long::sum));
			taxes(j, c).forEach((k, v) -> taxC.merge(k, v, Long::sum));
			for (JSONObject f : j.legs) {
				(item.optString("type").equals("ret") ? ret : dep).add(Json.object("flightNumber", f.optString("number"), "bookingClass",
						SUB_CLASSES.get(j.cls)[fare]));
			}
			rules.append(item.optString("type").equals("ret") ? "Return" : "Departure").append(": ").append(CLASS_NAMES.get(j.cls))
					.append(fare == 0 ? " lowest fare, non-refundable, changes not permitted. " : " flexible fare, refundable, free changes. ");
		}
		JSONObject fare = Json.object("currencyType", "IDR", "basicFareAdult", basicA, "basicFareChild", basicC, "priceAdults",
				Json.object("taxsDetail", new JSONObject(taxA)), "priceChilds", Json.object("taxsDetail", new JSONObject(taxC)));
		return Json.object("code", "00", "description", "", "fareRules", rules.toString().trim(), "availabilityFare", fare, "departure", Json.array(dep),
				"return", ret.isEmpty() ? JSONObject.NULL : Json.array(ret));
	}

	String code(int n, String alphabet) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return s.toString();
	}

	static JSONObject failed(String text) {
		return Json.object("success", false, "errorException", text);
	}

	JSONObject booking(Map<String, String> f, String base) {
		String p = "Pss_Mweb_Book";
		Booking b = new Booking();
		b.adults = Json.num(f.getOrDefault(p + "[nopaxa]", f.getOrDefault(p + "[adults]", "")), 0);
		b.childs = Json.num(f.getOrDefault(p + "[nopaxc]", f.getOrDefault(p + "[childs]", "0")), 0);
		b.email = f.getOrDefault(p + "[email]", "");
		b.gff = f.getOrDefault(p + "[gffNumber]", "");
		for (int i = 0; f.containsKey(p + "[paxDetail][adt][" + i + "][firstname]"); i++) {
			b.adultNames.add(name(f, p + "[paxDetail][adt][" + i + "]"));
		}
		for (int i = 0; f.containsKey(p + "[paxDetail][chd][" + i + "][firstname]"); i++) {
			b.childNames.add(name(f, p + "[paxDetail][chd][" + i + "]"));
		}
		if (b.adults < 1 || b.adultNames.size() != b.adults || b.childNames.size() != b.childs || !b.email.contains("@")) {
			return failed("Passenger or contact details are incomplete");
		}
		Map<Journey, Integer> chosen = new LinkedHashMap<>();
		for (String dir : new String[] { "dep", "ret" }) {
			for (int i = 0; f.containsKey(p + "[Selection][" + dir + "][" + i + "][0]"); i++) {
				String s = p + "[Selection][" + dir + "][" + i + "]";
				Journey j = journeys.get(Json.num(f.get(s + "[0]"), -1));
				int fare = j == null ? -1 : fareIndex(j, f.getOrDefault(s + "[4]", ""));
				if (fare < 0) {
					return failed("booking failed.");
				}
				chosen.put(j, fare);
				b.cls = j.cls;
				b.legs.add(new String[] { f.getOrDefault(s + "[3]", ""), j.date.toString(), dir });
				b.subClasses.add(SUB_CLASSES.get(j.cls)[fare]);
			}
		}
		if (chosen.isEmpty()) {
			return failed("No flight selected");
		}
		for (Map.Entry<Journey, Integer> e : chosen.entrySet()) {
			Journey j = e.getKey();
			if (seatsLeft(j) < b.adults + b.childs) {
				return failed("Seats on flight " + CARRIER + j.legs.get(0).optString("number") + " are sold out");
			}
			b.total += b.adults * net(j, e.getValue(), false) + b.childs * net(j, e.getValue(), true);
		}
		for (Journey j : chosen.keySet()) {
			for (JSONObject leg : j.legs) {
				sold.merge(seatKey(leg, j.date, j.cls), b.adults + b.childs, Integer::sum);
			}
		}
		do {
			b.pnr = code(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
		} while (bookings.containsKey(b.pnr));
		b.invoice = b.pnr + code(8, "0123456789");
		b.timelimit = LocalDateTime.now().plusHours(3).withSecond(0).withNano(0);
		bookings.put(b.pnr, b);
		String limit = b.timelimit.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
		String method = f.getOrDefault(p + "[paym]", "");
		JSONObject result = Json.object("timelimit", limit);
		String payUrl = base + "/pay/" + b.invoice;
		if (method.equals("olp") || method.equals("ba")) {
			Json.put(result, "paymentCode", "8808" + b.invoice.substring(6));
			Json.put(result, "bankCode", method.equals("ba") ? "009" : "014");
			Json.put(result, "tlttime", limit);
		} else if (method.equals("cbs") && f.getOrDefault(p + "[payment_channel]", "").equals("00")) {
			Json.put(result, "paymentURL", payUrl);
			Json.put(result, "paymentParameter", Json.object("invoice", b.invoice, "amount", String.valueOf(b.total)));
		} else {
			Json.put(result, "paymentURL", payUrl);
		}
		return Json.object("success", true, "Pss_Mweb_Book", Json.object("pnr", b.pnr, "invoiceno", b.invoice, "loc", "IDR", "paxpay", b.total, "result", result));
	}

	static String name(Map<String, String> f, String k) {
		return (f.getOrDefault(k + "[nameprefix]", "") + " " + f.getOrDefault(k + "[firstname]", "") + " "
				+ f.getOrDefault(k + "[lastname]", "")).trim().replaceAll("\\s+", " ").toUpperCase();
	}

	Booking byInvoice(String invoice) {
		for (Booking b : bookings.values()) {
			if (b.invoice.equals(invoice)) {
				return b;
			}
		}
		return null;
	}

	/** Payment of a booking: issues one ticket per passenger; false when unknown or too late. */
	boolean pay(String invoice) {
		Booking b = byInvoice(invoice);
		if (b == null || !b.paid && LocalDateTime.now().isAfter(b.timelimit)) {
			return false;
		}
		if (!b.paid) {
			b.paid = true;
			for (int i = 0; i < b.adults + b.childs; i++) {
				b.tickets.add("126" + code(10, "0123456789"));
			}
		}
		return true;
	}

	JSONObject point(JSONObject f, LocalDate d, boolean dep, String base) {
		JSONObject a = airport(f.optString(dep ? "from" : "to"));
		LocalDate day = dep ? d : d.plusDays(overnight(f));
		LocalTime t = time(f, dep ? "dep" : "arr");
		long epoch = LocalDateTime.of(day, t).atZone(ZoneId.systemDefault()).toEpochSecond();
		return Json.object("date", day.format(DateTimeFormatter.ofPattern("dd-MMM-yy", Locale.ENGLISH)), "time", f.optString(dep ? "dep" : "arr"),
				"flight", CARRIER + " " + f.optString("number"), "city", a.optString("code"), "city_name", a.optString("cityName"),
				"airport_name", a.optString("name"), "day", day.format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)), "timestamp",
				String.valueOf(epoch), "latitude", a.optString("latitude"), "longitude", a.optString("longitude"));
	}

	List<Object> passengers(Booking b, boolean child, String base, String nameKey, String pdfKey, String numberKey) {
		List<Object> out = new ArrayList<>();
		List<String> names = child ? b.childNames : b.adultNames;
		for (int i = 0; i < names.size(); i++) {
			String t = b.paid ? b.tickets.get((child ? b.adults : 0) + i) : "";
			JSONObject p = Json.object(nameKey, names.get(i), pdfKey, t.isEmpty() ? "" : base + "/files/ticket/" + t + ".pdf", numberKey, t);
			if (nameKey.equals("full_name")) {
				Json.put(p, "ticket_image", "");
			}
			out.add(p);
		}
		return out;
	}

	JSONObject pnrRetrieve(Map<String, String> f, String base) {
		Booking b = bookings.get(f.getOrDefault("Pss_Mweb_Pnr_Retrieve[controlNumber]", "").trim().toUpperCase());
		if (b == null) {
			return failed("NO MATCH FOR RECORD LOCATOR");
		}
		// Mode BC looks the booking up by code and departure date (dd-MM-yyyy or yyyy-MM-dd).
		String date = f.getOrDefault("Pss_Mweb_Pnr_Retrieve[departureDate]", "").trim();
		if ("BC".equals(f.get("Pss_Mweb_Pnr_Retrieve[mobosrv]")) && !b.legs.get(0)[1].equals(date)
				&& !LocalDate.parse(b.legs.get(0)[1]).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")).equals(date)) {
			return failed("No booking with this code departs on " + date);
		}
		List<Object> segments = new ArrayList<>(), participants = new ArrayList<>(), status = new ArrayList<>();
		JSONObject itinerary = new JSONObject();
		for (int i = 0; i < b.legs.size(); i++) {
			String[] l = b.legs.get(i);
			JSONObject fl = flight(l[0], null, null);
			LocalDate d = LocalDate.parse(l[1]);
			segments.add(Json.object("departure", point(fl, d, true, base), "arrival", point(fl, d, false, base)));
			status.add(b.paid ? "TKT" : "HK");
			Json.put(itinerary, String.valueOf(i + 1), Json.object("depTime", fl.optString("dep").replace(":", ""), "depDate",
					d.format(DateTimeFormatter.ofPattern("ddMMyy"))));
		}
		participants.addAll(b.adultNames);
		participants.addAll(b.childNames);
		JSONObject bookstatus = Json.object("reference", b.pnr, "service_class", CLASS_NAMES.get(b.cls), "participant", Json.array(participants), "status",
				Json.array(status), "class", Json.array(b.subClasses), "flightsegmen", Json.array(segments), "adults",
				Json.array(passengers(b, false, base, "full_name", "ticket_pdf", "ticket_number")), "childs",
				Json.array(passengers(b, true, base, "full_name", "ticket_pdf", "ticket_number")));
		return Json.object("success", true, "Pss_Mweb_Pnr_Retrieve", Json.object("invoice_no", b.invoice, "listTicket", b.paid ? Json.array(b.tickets) : "",
				"itineraryInfo", itinerary, "bookstatus", bookstatus));
	}

	JSONObject retrieveTicket(Map<String, String> f, String base) {
		String p = "Pss_Ticket_Retrieve";
		Booking b = bookings.get(f.getOrDefault(p + "[controlNumber]", "").trim().toUpperCase());
		if (b == null || !b.legs.get(0)[1].equals(f.getOrDefault(p + "[departureDate]", "").trim())) {
			// No "success" key: the app shows "msg" as it is.
			return Json.object(p, Json.object("msg", "No booking with this code departs on this date"));
		}
		// An unpaid booking lists its passengers with no ticket yet (empty ticketPdf).
		List<Object> dep = new ArrayList<>(), ret = new ArrayList<>();
		for (String[] l : b.legs) {
			JSONObject fl = flight(l[0], null, null);
			LocalDate d = LocalDate.parse(l[1]);
			(l[2].equals("ret") ? ret : dep).add(Json.object("flightNumber", CARRIER + " " + l[0], "origin", fl.optString("from"), "dest",
					fl.optString("to"), "departureDate", d + " " + fl.optString("dep"), "arrivalDate",
					d.plusDays(overnight(fl)) + " " + fl.optString("arr")));
		}
		return Json.object(p, Json.object("success", true, "passenger", Json.object("adt", Json.array(passengers(b, false, base, "fullname", "ticketPdf", "ticketNumber")),
				"chd", Json.array(passengers(b, true, base, "fullname", "ticketPdf", "ticketNumber"))), "departure", Json.array(dep), "return", Json.array(ret)));
	}

	byte[] ticketPdf(String number) {
		for (Booking b : bookings.values()) {
			int i = b.tickets.indexOf(number);
			if (i < 0) {
				continue;
			}
			List<String> lines = new ArrayList<>();
			lines.add("ELECTRONIC TICKET " + number);
			lines.add("Passenger: " + (i < b.adults ? b.adultNames.get(i) : b.childNames.get(i - b.adults)));
			lines.add("Booking code: " + b.pnr + "   Class: " + CLASS_NAMES.get(b.cls));
			lines.add("");
			for (int k = 0; k < b.legs.size(); k++) {
				String[] l = b.legs.get(k);
				JSONObject fl = flight(l[0], null, null);
				lines.add(CARRIER + " " + l[0] + "  " + l[1] + "  " + fl.optString("from") + " " + fl.optString("dep") + " - "
						+ fl.optString("to") + " " + fl.optString("arr") + "  sub-class " + b.subClasses.get(k));
			}
			return Json.pdf(lines);
		}
		return null;
	}

	/** Timetable rows: one row per leg, a connection's second leg with an empty "from". */
	JSONObject schedule(Map<String, String> f, String p, boolean byDate) {
		String from = f.getOrDefault(p + "[origin]", ""), to = f.getOrDefault(p + "[dest]", "");
		LocalDate dep = iso(f.get(p + "[depDate]")), ret = iso(f.get(p + "[retDate]"));
		if (airport(from) == null || airport(to) == null || byDate && dep == null) {
			return Json.object("success", false, "msg", "Invalid route or date");
		}
		boolean round = f.getOrDefault(p + "[tripType]", "o").equals("r");
		return Json.object("success", true, p, Json.object("departure", Json.array(rows(from, to, byDate ? dep : null)), "return",
				Json.array(round ? rows(to, from, byDate ? ret : null) : new ArrayList<>())));
	}

	static LocalDate iso(String s) {
		try {
			return LocalDate.parse(s == null ? "" : s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	List<Object> rows(String from, String to, LocalDate date) {
		List<Object> out = new ArrayList<>();
		int n = 0;
		for (List<JSONObject> r : routes(from, to)) {
			StringBuilder days = new StringBuilder();
			for (char c = '1'; c <= '7'; c++) {
				boolean all = true;
				for (JSONObject leg : r) {
					all &= leg.optString("days").indexOf(c) >= 0;
				}
				days.append(all ? String.valueOf(c) : "");
			}
			if (days.length() == 0 || date != null && days.indexOf(String.valueOf(date.getDayOfWeek().getValue())) < 0) {
				continue;
			}
			n++;
			for (int i = 0; i < r.size(); i++) {
				JSONObject leg = r.get(i);
				JSONObject row = Json.object("number", n, "from", i == 0 ? leg.optString("from") : "", "to", leg.optString("to"), "departure_time",
						leg.optString("dep"), "arrival_time", leg.optString("arr"), "flight_number", CARRIER + " " + leg.optString("number"),
						"number_of_stop", String.valueOf(r.size() - 1), "type_of_aircraft", leg.optString("aircraft"));
				if (date == null) {
					Json.put(row, "day_of_operation", days.toString());
				}
				out.add(row);
			}
		}
		return out;
	}

	/** Today's board at an airport; each flight's state follows from the clock. */
	JSONObject flightInfo(Map<String, String> f, boolean arrivals) {
		String p = arrivals ? "Dcs_FlightInfo_Arrival" : "Dcs_FlightInfo_Departure";
		String city = f.getOrDefault(p + "[city]", "").trim();
		if (airport(city) == null) {
			return Json.object("success", false, p, Json.object("msg", "Unknown airport " + city));
		}
		LocalDate today = LocalDate.now();
		LocalTime now = LocalTime.now();
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject fl : flights) {
			LocalDate day = arrivals ? today.minusDays(overnight(fl)) : today;
			if (!fl.optString(arrivals ? "to" : "from").equals(city) || !operates(fl, day)) {
				continue;
			}
			LocalTime dep = time(fl, "dep"), arr = time(fl, "arr");
			String state;
			if (arrivals) {
				boolean departed = overnight(fl) == 1 || !now.isBefore(dep);
				state = !now.isBefore(arr) ? "LANDED" : departed ? "ON TIME - AIRBORNE" : "SCHEDULED";
			} else {
				state = !now.isBefore(dep) ? "DEPARTED" : !now.isBefore(dep.minusMinutes(10)) ? "GATE CLOSED"
						: !now.isBefore(dep.minusMinutes(40)) ? "BOARDING" : "SCHEDULED";
			}
			list.add(arrivals ? Json.object("flight_number", CARRIER + " " + fl.optString("number"), "org", fl.optString("from"), "sta",
					fl.optString("arr"), "arr_info", state)
					: Json.object("flight_number", CARRIER + " " + fl.optString("number"), "des", fl.optString("to"), "std", fl.optString("dep"),
							"dep_info", state));
		}
		list.sort((a, b) -> (a.optString("sta") + a.optString("std")).compareTo(b.optString("sta") + b.optString("std")));
		return Json.object("success", true, p, Json.object("list", Json.array(list)));
	}

	/** Lowest one-way fares from the timetable, a week ahead, for the best-fare offers. */
	JSONArray bestFareOffers(String dep, String arr, String base) {
		List<Object> out = new ArrayList<>();
		LocalDate start = LocalDate.now().plusDays(1);
		DateTimeFormatter dmy = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		for (JSONObject o : airports) {
			for (JSONObject d : airports) {
				String from = o.optString("code"), to = d.optString("code");
				if (from.equals(to) || !dep.isEmpty() && !dep.equals(from) || !arr.isEmpty() && !arr.equals(to)) {
					continue;
				}
				for (String cls : new String[] { "eco", "exe" }) {
					long best = 0;
					for (int i = 0; i < 7; i++) {
						for (Journey j : search(from, to, start.plusDays(i), cls, "o", 1)) {
							journeys.remove(j.id);
							best = best == 0 ? net(j, 0, false) : Math.min(best, net(j, 0, false));
						}
					}
					if (best > 0) {
						out.add(Json.object("class", cls.equals("eco") ? "e" : "b", "currency", "IDR", "price", String.valueOf(best), "departure", from,
								"arrival", to, "arrival_img_url", base + "/files/img/city_" + to + ".png", "trip_type", "o",
								"start_date_of_issue", LocalDate.now().format(dmy), "end_date_of_issue", start.plusDays(6).format(dmy),
								"start_date_of_travel", start.format(dmy), "end_date_of_travel", start.plusDays(6).format(dmy)));
					}
				}
			}
		}
		return Json.array(out);
	}
}
