/*
 * Part of the stand-in for the airline's back-end services, written from the app's calls: the
 * miles-programme services under /ffp-smile-default/1.0.0/ (login, enrolment, member profile,
 * catalogues, messages, account statements, redemptions, certificates, promotions, e-card). It keeps
 * members, sign-in tickets, transactions, certificates, claims and messages in memory, seeded from
 * data/members.json, data/messages.json and data/catalog.json, and computes every reply from them.
 */
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class Loyalty {
	static final int[] TIER_MILES = { 15000, 40000, 80000 };
	static final String[] TIERS = { "Blue", "Silver", "Gold", "Platinum" };

	static class Tx {
		String id, type, statement;
		LocalDate date;
		long award, tier;
		boolean flight;

		long signed() {
			return type.equals("SPENDING") || type.equals("EARNING_CORRECTION") || type.equals("EXPIRATION") ? -award : award;
		}
	}

	static class Member {
		JSONObject profile;
		String password;
		final List<Tx> tx = new ArrayList<>();
		final List<JSONObject> certs = new ArrayList<>();
		final List<JSONObject> claims = new ArrayList<>();

		String card() {
			return Json.text(profile, "customerInfo", "cardNumber");
		}
	}

	static class Message {
		String id, from, to, subject, text;
		LocalDateTime sent;
		boolean seen, deletedByFrom, deletedByTo;
	}

	final Map<String, Member> members = new LinkedHashMap<>();
	final Map<String, String> tickets = new HashMap<>();
	final List<Message> messages = new ArrayList<>();
	final JSONObject catalog;
	final Reservations reservations;
	final JSONArray promos;
	int counter = 1000;

	Loyalty(JSONArray seedMembers, JSONArray seedMessages, JSONObject catalog, Reservations reservations, JSONArray promos) {
		this.catalog = catalog;
		this.reservations = reservations;
		this.promos = promos;
		LocalDate today = LocalDate.now();
		for (int i = 0; i < seedMembers.length(); i++) {
			JSONObject s = seedMembers.optJSONObject(i);
			Member m = new Member();
			m.profile = s.optJSONObject("profile");
			m.password = s.optString("password");
			JSONArray tx = s.optJSONArray("transactions");
			for (int k = 0; tx != null && k < tx.length(); k++) {
				JSONObject t = tx.optJSONObject(k);
				addTx(m, today.minusDays(t.optInt("daysAgo")), t.optString("type"), t.optString("statement"),
						t.optLong("awardMiles"), t.optLong("tierMiles"), t.optBoolean("flight"));
			}
			members.put(m.card(), m);
		}
		for (int i = 0; i < seedMessages.length(); i++) {
			JSONObject s = seedMessages.optJSONObject(i);
			addMessage(s.optString("from"), s.optString("to"), s.optString("subject"), s.optString("message"),
					LocalDateTime.now().minusDays(s.optInt("daysAgo")).withNano(0)).seen = s.optBoolean("seen");
		}
	}

	String next() {
		return String.valueOf(++counter);
	}

	Tx addTx(Member m, LocalDate date, String type, String statement, long award, long tier, boolean flight) {
		Tx t = new Tx();
		t.id = "T" + next();
		t.date = date;
		t.type = type;
		t.statement = statement;
		t.award = award;
		t.tier = tier;
		t.flight = flight;
		m.tx.add(t);
		return t;
	}

	Message addMessage(String from, String to, String subject, String text, LocalDateTime when) {
		Message msg = new Message();
		msg.id = next();
		msg.from = from;
		msg.to = to;
		msg.subject = subject;
		msg.text = text;
		msg.sent = when;
		messages.add(msg);
		return msg;
	}

	static JSONObject fault(String text) {
		return Json.object("faultcode", "soapenv:Server", "faultstring", text);
	}

	/** Answers one SOAP-as-JSON call: the operation is the body's one key, its prefix dropped. */
	JSONObject soap(String service, JSONObject body, String base) {
		JSONObject env = Json.obj(body, "soapenv:Envelope");
		JSONObject b = Json.obj(env, "soapenv:Body");
		String op = null;
		JSONObject in = new JSONObject();
		for (Iterator<String> it = b.keys(); it.hasNext();) {
			String k = it.next();
			if (!k.startsWith("@")) {
				op = k.substring(k.indexOf(':') + 1);
				in = b.optJSONObject(k) == null ? new JSONObject() : b.optJSONObject(k);
				break;
			}
		}
		if (op == null) {
			return fault("No operation in the request");
		}
		String ticket = Json.text(env, "soapenv:Header", "wsse:Security", "wsse:UsernameToken", "wsse:Username");
		switch (service) {
		case "LoginService":
			if (op.equals("changePassword")) {
				return changePassword(members.get(tickets.get(ticket)), in);
			}
			return login(op, in);
		case "LogoutService":
			tickets.remove(ticket);
			return Json.object(op + "Response", Json.object("status", "00"));
		case "EnrollmentService":
			return enrollment(op, in);
		case "CatalogService":
			return catalog(op, in);
		default:
		}
		Member m = members.get(tickets.get(ticket));
		if (m == null) {
			return fault("Session expired or invalid ticket");
		}
		JSONObject r;
		switch (service) {
		case "MemberService":
			r = member(op, in, m);
			break;
		case "MessagingService":
			r = messaging(op, in, m);
			break;
		case "AccountService":
			r = account(op, in, m, base);
			break;
		case "RedemptionService":
			r = redemption(op, in, m);
			break;
		case "CertificateService":
			r = certificate(op, in, m);
			break;
		case "PromotionService":
			r = promotions(promos);
			break;
		default:
			r = null;
		}
		return r == null ? fault("Unknown operation " + service + "/" + op) : r;
	}

	// ---- LoginService -------------------------------------------------------------------------

	Member find(String name) {
		for (Member m : members.values()) {
			if (m.card().equals(name) || Json.text(m.profile, "userName").equalsIgnoreCase(name)) {
				return m;
			}
		}
		return null;
	}

	String issue(Member m) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tickets.put(t, m.card());
		return t;
	}

	JSONObject login(String op, JSONObject in) {
		if (op.equals("loginHelper")) {
			Member m = find(Json.text(in, "username"));
			JSONObject f = Json.obj(in, "fieldForgetPassword");
			if (m == null) {
				return Json.object("loginHelperResponse", Json.object("resultMessage", Json.object("resultStatus", "failed", "description", "Unknown user name or card number")));
			}
			if (!fullName(m).equalsIgnoreCase(Json.text(f, "nameOnCard")) && !nameOnCard(m).equalsIgnoreCase(Json.text(f, "nameOnCard"))
					|| !String.valueOf(Json.date(Json.obj(f, "dateOfBirth"))).equals(Json.text(m.profile, "dateOfBirth"))) {
				return Json.object("loginHelperResponse", Json.object("resultMessage", Json.object("resultStatus", "failed", "description", "Name on card or date of birth does not match")));
			}
			return Json.object("loginHelperResponse", Json.object("resultMessage", Json.object("resultStatus", "success", "description", issue(m))));
		}
		Member m = find(Json.text(in, "userName"));
		JSONObject ret;
		if (m == null || !m.password.equals(Json.text(in, "password"))) {
			ret = Json.object("status", "01", "message", "Invalid user name or password");
		} else {
			ret = Json.object("status", "00", "message", "Login success", "userId", m.card(), "ticketNumber", issue(m));
		}
		return Json.object(op + "Response", Json.object("return", ret));
	}

	JSONObject changePassword(Member m, JSONObject in) {
		if (m == null) {
			return fault("Session expired or invalid ticket");
		}
		String pw = Json.text(in, "password");
		if (pw.length() < 6 || !pw.equals(Json.text(in, "repeatPassword"))) {
			return Json.object("changePasswordResponse", Json.object("return", Json.object("status", "01", "message",
					pw.length() < 6 ? "The password needs at least 6 characters" : "Passwords do not match")));
		}
		m.password = pw;
		return Json.object("changePasswordResponse", Json.object("return", Json.object("status", "00", "message", "Password changed")));
	}

	// ---- EnrollmentService and CatalogService --------------------------------------------------

	JSONObject enrollment(String op, JSONObject in) {
		switch (op) {
		case "getEnrollmentCatalogData":
			List<Object> countries = new ArrayList<>(), nat = new ArrayList<>(), rel = new ArrayList<>(), pos = new ArrayList<>(),
					interests = new ArrayList<>(), airports = new ArrayList<>();
			for (JSONObject c : list(catalog.optJSONArray("countries"))) {
				countries.add(country(c));
			}
			List<String> n = strings(catalog.optJSONArray("nationalities"));
			for (int i = 0; i < n.size(); i++) {
				nat.add(Json.object("nationalityId", String.valueOf(i + 1), "name", n.get(i)));
			}
			named(rel, strings(catalog.optJSONArray("religions")));
			named(pos, strings(catalog.optJSONArray("positions")));
			named(interests, strings(catalog.optJSONArray("interests")));
			int i = 0;
			for (JSONObject a : reservations.airports) {
				airports.add(Json.object("id", String.valueOf(++i), "iataCode", a.optString("code"), "name", a.optString("name"), "city", a.optString("cityName")));
			}
			return Json.object("getEnrollmentCatalogDataResponse", Json.object("enrollmentCatalogData", Json.object("listCountry", Json.array(countries),
					"listInterest", Json.object("interestValues", Json.array(interests)), "listNationality", Json.array(nat), "listReligion", Json.array(rel),
					"listPosition", Json.array(pos), "listSecurityQuestion", catalog.optJSONArray("securityQuestions"), "listAirport", Json.array(airports))));
		case "usernameIsAvailable":
			String u = Json.text(in, "username");
			return Json.object("usernameIsAvailableResponse", Json.object("usernameAvailable", u.length() > 0 && find(u) == null));
		case "emailIsAvailable":
			return Json.object("emailIsAvailableResponse", Json.object("emailAvailable", emailFree(Json.text(in, "email"), null)));
		case "enrollMember":
			return enroll(Json.obj(in, "customerProfile"));
		default:
			return null;
		}
	}

	boolean emailFree(String email, Member self) {
		for (Member m : members.values()) {
			if (m != self && Json.text(m.profile, "email").equalsIgnoreCase(email)) {
				return false;
			}
		}
		return email.contains("@");
	}

	JSONObject enroll(JSONObject c) {
		List<Object> problems = new ArrayList<>();
		String status = "00";
		String userName = Json.text(c, "userName");
		if (Json.text(c, "firstName").isEmpty() || Json.text(c, "lastName").isEmpty() || Json.text(c, "email").isEmpty() || userName.isEmpty()
				|| Json.text(c, "password").isEmpty() || Json.date(Json.obj(c, "dateOfBirth")) == null) {
			status = "01";
			problems.add(Json.object("description", "Name, e-mail, date of birth, user name and password are required"));
		} else if (!Json.text(c, "password").equals(Json.text(c, "repeatPassword"))) {
			status = "01";
			problems.add(Json.object("description", "Passwords do not match"));
		} else if (find(userName) != null || !emailFree(Json.text(c, "email"), null)) {
			status = "11";
			problems.add(Json.object("description", find(userName) != null ? "User name already in use" : "E-mail already in use"));
		}
		if (!status.equals("00")) {
			return Json.object("enrollMemberResponse", Json.object("enrollmentResult", Json.object("status", status, "resultMessages", Json.array(problems))));
		}
		String card;
		do {
			String body = String.format("%08d", 20000000 + (++counter) * 7919 % 70000000);
			card = body + Long.parseLong(body) % 7;
		} while (members.containsKey(card));
		Member m = new Member();
		m.password = Json.text(c, "password");
		m.profile = new JSONObject();
		for (String k : new String[] { "firstName", "lastName", "middleName", "userName", "email", "salutation", "gender",
				"preferredLanguage", "nationality", "religion", "passportNo", "idCard", "position", "guardian", "lfc",
				"preferredAddress", "securityQuestion", "answerSecurityQuestion", "securityQuestion2", "answerSecurityQuestion2" }) {
			Json.put(m.profile, k, Json.text(c, k));
		}
		Json.put(m.profile, "memberTypeType", "REGULAR");
		if (c.optJSONObject("interests") != null) {
			Json.put(m.profile, "interests", Json.plain(c.opt("interests")));
		}
		Json.put(m.profile, "mobilePhone", Json.object("countryCode", Json.text(c, "mobilePhone", "countryCode"), "phoneNumber", Json.text(c, "mobilePhone", "phoneNumber")));
		Json.put(m.profile, "privateAddress", address(Json.obj(c, "privateAddress"), false));
		Json.put(m.profile, "businessAddress", address(Json.obj(c, "businessAddress"), true));
		Json.put(m.profile, "dateOfBirth", Json.date(Json.obj(c, "dateOfBirth")).toString());
		Json.put(m.profile, "registeredDate", LocalDate.now().toString());
		Json.put(m.profile, "customerInfo", Json.object("cardNumber", card));
		members.put(card, m);
		addMessage("", card, "WELCOME", "Welcome to the miles programme, " + fullName(m) + ". Your card number is " + card + ".",
				LocalDateTime.now().withNano(0));
		return Json.object("enrollMemberResponse", Json.object("enrollmentResult", Json.object("status", "00", "customerProfile",
				Json.object("customerInfo", Json.object("cardNumber", card)))));
	}

	static JSONObject address(JSONObject a, boolean business) {
		JSONObject r = Json.object("street1", Json.text(a, "street1"), "street2", Json.text(a, "street2"), "cityName", Json.text(a, "cityName"),
				"provinceName", Json.text(a, "provinceName"), "country", Json.text(a, "country"), "postalCode", Json.text(a, "postalCode"),
				"phone", Json.object("countryCode", Json.text(a, "phone", "countryCode"), "regionalCode", Json.text(a, "phone", "regionalCode"),
						"phoneNumber", Json.text(a, "phone", "phoneNumber"), "extension", Json.text(a, "phone", "extension")),
				"fax", Json.object("countryCode", "", "regionalCode", "", "phoneNumber", ""));
		if (business) {
			Json.put(r, "company", Json.text(a, "company"));
			Json.put(r, "department", Json.text(a, "department"));
		}
		return r;
	}

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.optJSONObject(i));
		}
		return l;
	}

	static List<String> strings(JSONArray a) {
		List<String> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.optString(i));
		}
		return l;
	}

	static void named(List<Object> out, List<String> names) {
		for (int i = 0; i < names.size(); i++) {
			out.add(Json.object("id", String.valueOf(i + 1), "name", names.get(i)));
		}
	}

	static JSONObject country(JSONObject c) {
		return Json.object("id", c.optString("id"), "name", c.optString("name"), "iataCode", c.optString("iataCode"), "phoneCode", c.optString("phoneCode"));
	}

	JSONObject catalog(String op, JSONObject in) {
		List<Object> out = new ArrayList<>();
		switch (op) {
		case "listCountry":
			for (JSONObject c : list(catalog.optJSONArray("countries"))) {
				out.add(country(c));
			}
			return Json.object("listCountryResponse", Json.object("listCountry", Json.array(out)));
		case "listProvincesByCountry":
		case "listProvincesByCountryId":
			String key = op.endsWith("Id") ? Json.text(in, "countryId") : Json.text(in, "countryName");
			for (JSONObject c : list(catalog.optJSONArray("countries"))) {
				if (key.equalsIgnoreCase(op.endsWith("Id") ? c.optString("id") : c.optString("name"))) {
					for (JSONObject p : list(c.optJSONArray("provinces"))) {
						out.add(Json.object("countryId", c.optString("id"), "id", p.optString("id"), "name", p.optString("name"), "status", "ACTIVE"));
					}
				}
			}
			return Json.object(op + "Response", Json.object(op, Json.array(out)));
		case "listCitiesByProvince":
		case "listCitiesByProvinceId":
			String pk = op.endsWith("Id") ? Json.text(in, "provinceId") : Json.text(in, "provinceName");
			for (JSONObject c : list(catalog.optJSONArray("countries"))) {
				for (JSONObject p : list(c.optJSONArray("provinces"))) {
					if (pk.equalsIgnoreCase(op.endsWith("Id") ? p.optString("id") : p.optString("name"))) {
						List<String> cities = strings(p.optJSONArray("cities"));
						for (int i = 0; i < cities.size(); i++) {
							out.add(Json.object("provinceId", p.optString("id"), "id", p.optString("id") + (i + 1), "name", cities.get(i), "status", "ACTIVE"));
						}
					}
				}
			}
			return Json.object(op + "Response", Json.object(op, Json.array(out)));
		case "listNonAirAward":
			for (JSONObject a : list(catalog.optJSONArray("nonAirAwards"))) {
				if (a.optString("awardType").equalsIgnoreCase(Json.text(in, "awardType"))) {
					out.add(Json.object("awardCode", a.optString("awardCode"), "shortName", a.optString("shortName"), "city", a.optString("city"),
							"country", a.optString("country"), "price", a.optString("price")));
				}
			}
			return Json.object("listNonAirAwardResponse", Json.object("listNonAirAward", Json.array(out)));
		case "listPostboxSubject":
			for (String s : strings(catalog.optJSONArray("postboxSubjects"))) {
				out.add(Json.object("name", s));
			}
			return Json.object("listPostboxSubjectResponse", Json.object("listPostboxSubject", Json.array(out)));
		case "calculateAccrualMileage":
		case "calculateAwardTicket":
			return mileage(op, in);
		default:
			return null;
		}
	}

	/** Booking classes and the share of the flown miles each earns, in percent. */
	static final String[][] EARNING = { { "J", "150" }, { "C", "125" }, { "Y", "100" }, { "M", "75" }, { "K", "50" } };

	/**
	 * The miles calculator, from the route's direct flights in the timetable and their miles:
	 * what each booking class earns on the given date, or what an award ticket costs (by distance
	 * zone); a round trip ("r") counts twice.
	 */
	JSONObject mileage(String op, JSONObject in) {
		String org = Json.text(in, "origin"), dst = Json.text(in, "destination");
		int legs = Json.text(in, "tripType").equals("r") ? 2 : 1;
		LocalDate day = null;
		try {
			day = LocalDate.parse(Json.text(in, "flightDate"), DateTimeFormatter.ofPattern("dd-MM-yyyy"));
		} catch (RuntimeException e) {
		}
		JSONObject f = null;
		for (JSONObject x : reservations.flights) {
			if (x.optString("from").equalsIgnoreCase(org) && x.optString("to").equalsIgnoreCase(dst)
					&& (f == null || op.equals("calculateAccrualMileage") && day != null && reservations.operates(x, day))) {
				f = x;
			}
		}
		List<Object> rows = new ArrayList<>();
		if (f == null) {
			return fault("No flight from " + org + " to " + dst);
		} else if (op.equals("calculateAwardTicket")) {
			long miles = f.optLong("miles"), economy = (miles <= 1000 ? 10000 : miles <= 2500 ? 20000 : 40000) * legs;
			rows.add(Json.object("awardTicket", "Economy", "mileage", String.valueOf(economy)));
			rows.add(Json.object("awardTicket", "Business", "mileage", String.valueOf(economy * 2)));
			return Json.object(op + "Response", Json.object("awardTicketMileage", Json.array(rows)));
		} else if (day == null || !reservations.operates(f, day)) {
			return fault("No flight from " + org + " to " + dst + " on " + Json.text(in, "flightDate"));
		}
		for (String[] c : EARNING) {
			String miles = String.valueOf(f.optLong("miles") * Integer.parseInt(c[1]) / 100 * legs);
			rows.add(Json.object("subClass", c[0], "awardMileage", miles, "tierMileage", miles, "frequecy", String.valueOf(legs)));
		}
		return Json.object(op + "Response", Json.object("accrualMileage", Json.array(rows)));
	}

	JSONObject award(String code) {
		for (JSONObject a : list(catalog.optJSONArray("nonAirAwards"))) {
			if (a.optString("awardCode").equals(code)) {
				return a;
			}
		}
		return null;
	}

	// ---- MemberService --------------------------------------------------------------------------

	static String fullName(Member m) {
		return (Json.text(m.profile, "firstName") + " " + Json.text(m.profile, "lastName")).trim();
	}

	static String nameOnCard(Member m) {
		String n = Json.text(m.profile, "nameOnCard");
		return n.isEmpty() ? fullName(m) : n;
	}

	long balance(Member m) {
		long b = 0;
		for (Tx t : m.tx) {
			b += t.signed();
		}
		return b;
	}

	/** Tier miles and flights of the last twelve months decide the tier. */
	JSONObject profile(Member m) {
		JSONObject p = copy(m.profile);
		LocalDate from = LocalDate.now().minusYears(1);
		long tierMiles = 0;
		int flights = 0;
		for (Tx t : m.tx) {
			if (!t.date.isBefore(from)) {
				tierMiles += t.tier;
				flights += t.flight ? 1 : 0;
			}
		}
		int tier = 0;
		while (tier < TIER_MILES.length && tierMiles >= TIER_MILES[tier]) {
			tier++;
		}
		LocalDate registered = LocalDate.parse(Json.text(m.profile, "registeredDate"));
		LocalDate effective = registered.withYear(LocalDate.now().getYear());
		if (effective.isAfter(LocalDate.now())) {
			effective = effective.minusYears(1);
		}
		String name = fullName(m);
		if (!p.has("interests")) {
			Json.put(p, "interests", Json.object("id", "1", "name", "Hobby", "interestValues", new JSONArray()));
		}
		if (!p.has("relatives")) {
			Json.put(p, "relatives", new JSONArray());
		}
		Json.put(p, "fullName", name);
		Json.put(p, "nameOnCard", nameOnCard(m));
		Json.put(p, "bookingName", Json.text(m.profile, "lastName") + "/" + Json.text(m.profile, "firstName") + " " + Json.text(m.profile, "salutation"));
		Json.put(p, "memberTierName", TIERS[tier]);
		Json.put(p, "dateOfBirth", Json.date(LocalDate.parse(Json.text(m.profile, "dateOfBirth"))));
		Json.put(p, "registeredDate", Json.date(registered));
		for (String a : new String[] { "privateAddress", "businessAddress" }) {
			Json.put(p.optJSONObject(a), "city", Json.text(m.profile, a, "cityName"));
		}
		JSONObject info = Json.object("cardNumber", m.card(), "fullName", name, "nameOnCard", nameOnCard(m), "accountBalance",
				String.valueOf(balance(m)), "tierMileage", String.valueOf(tierMiles), "tierFrequency", String.valueOf(flights),
				"memberTierName", TIERS[tier], "memberTypeType", Json.text(m.profile, "memberTypeType"), "efectiveDate", Json.date(effective),
				"expiryDate", Json.date(effective.plusYears(1).minusDays(1)), "registeredDate", Json.date(registered), "validThru",
				Json.date(effective.plusYears(1).minusDays(1)), "dateOfBirth", Json.date(LocalDate.parse(Json.text(m.profile, "dateOfBirth"))),
				"maintenanceTierMileage", String.valueOf(tier == 0 ? 0 : TIER_MILES[tier - 1]), "maintenanceTierFrequency", "0");
		if (tier < TIER_MILES.length) {
			Json.put(info, "nextTierMileage", String.valueOf(TIER_MILES[tier]));
		}
		Json.put(p, "customerInfo", info);
		return p;
	}

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject updated(String op) {
		return Json.object(op + "Response", Json.object("updateResult", Json.object("status", "00")));
	}

	JSONObject member(String op, JSONObject in, Member m) {
		JSONObject c = Json.obj(in, "customerProfile");
		switch (op) {
		case "viewMemberProfile":
			return Json.object("viewMemberProfileResponse", Json.object("customerProfile", profile(m)));
		case "updatePersonalInfo":
			String user = Json.text(c, "userName");
			Member other = find(user);
			if (user.isEmpty() || other != null && other != m) {
				return Json.object("updatePersonalInfoResponse", Json.object("updateResult", Json.object("status", "11", "message", "User name already in use")));
			}
			for (String k : new String[] { "firstName", "lastName", "gender", "userName", "nameOnCard", "preferredLanguage", "nationality",
					"salutation", "religion", "passportNo", "idCard", "position" }) {
				Json.put(m.profile, k, Json.text(c, k));
			}
			LocalDate dob = Json.date(Json.obj(c, "dateOfBirth"));
			if (dob != null) {
				Json.put(m.profile, "dateOfBirth", dob.toString());
			}
			return updated(op);
		case "updateAddress":
			Json.put(m.profile, "preferredAddress", Json.text(c, "preferredAddress"));
			for (String a : new String[] { "privateAddress", "businessAddress" }) {
				JSONObject to = m.profile.optJSONObject(a);
				for (String k : new String[] { "company", "department", "street1", "street2", "cityName", "provinceName", "country", "postalCode" }) {
					if (c.optJSONObject(a) != null && c.optJSONObject(a).has(k)) {
						Json.put(to, k, Json.text(c, a, k));
					}
				}
			}
			return updated(op);
		case "updateEmailTelephone":
			String email = Json.text(c, "email");
			if (!emailFree(email, m)) {
				return Json.object(op + "Response", Json.object("updateResult", Json.object("status", "11", "message", "E-mail already in use")));
			}
			Json.put(m.profile, "email", email);
			Json.put(m.profile, "mobilePhone", Json.object("countryCode", Json.text(c, "mobilePhone", "countryCode").replace("+", ""), "phoneNumber",
					Json.text(c, "mobilePhone", "phoneNumber")));
			for (String a : new String[] { "privateAddress", "businessAddress" }) {
				for (String kind : new String[] { "phone", "fax" }) {
					JSONObject to = m.profile.optJSONObject(a).optJSONObject(kind);
					for (String k : new String[] { "countryCode", "regionalCode", "phoneNumber", "extension" }) {
						if (Json.obj(c, a, kind).has(k)) {
							Json.put(to, k, Json.text(c, a, kind, k).replace("+", ""));
						}
					}
				}
			}
			return updated(op);
		case "updateInterest":
			if (c.optJSONObject("interests") != null) {
				Json.put(m.profile, "interests", Json.plain(c.opt("interests")));
			}
			return updated(op);
		case "updateRelatives":
			Object rel = Json.plain(c.opt("relatives"));
			Json.put(m.profile, "relatives", rel instanceof JSONArray ? rel : rel instanceof JSONObject ? new JSONArray().put(rel) : new JSONArray());
			return updated(op);
		case "updateSecurityQuestion":
			for (String k : new String[] { "securityQuestion", "answerSecurityQuestion", "securityQuestion2", "answerSecurityQuestion2" }) {
				Json.put(m.profile, k, Json.text(c, k));
			}
			return updated(op);
		default:
			return null;
		}
	}

	// ---- MessagingService -----------------------------------------------------------------------

	JSONObject messaging(String op, JSONObject in, Member m) {
		String me = m.card();
		switch (op) {
		case "countUnseenMessage":
			int n = 0;
			for (Message x : messages) {
				n += x.to.equals(me) && !x.deletedByTo && !x.seen ? 1 : 0;
			}
			return Json.object("countUnseenMessageResponse", Json.object("unseenCount", String.valueOf(n)));
		case "listMessage":
		case "listSentMessage":
			boolean inbox = op.equals("listMessage");
			List<Message> box = new ArrayList<>();
			for (Message x : messages) {
				if (inbox ? x.to.equals(me) && !x.deletedByTo : x.from.equals(me) && !x.deletedByFrom) {
					box.add(x);
				}
			}
			box.sort(Comparator.comparing((Message x) -> x.sent).reversed());
			List<Object> rows = new ArrayList<>();
			for (Message x : page(box, in)) {
				rows.add(Json.object("postboxId", x.id, "customerId", inbox ? x.to : x.from, "subject", x.subject, "message", x.text, "sendDate",
						Json.object("dateText", x.sent.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))), "hasBeenSeen", String.valueOf(x.seen || !inbox)));
			}
			return Json.object(op + "Response", Json.object("postboxListResult", Json.object("listPostboxs", Json.array(rows), "page", Json.object("totalRow", String.valueOf(box.size())))));
		case "viewMessage":
		case "deleteMessage":
			for (Message x : messages) {
				if (x.id.equals(Json.text(in, "postboxId")) && (x.to.equals(me) || x.from.equals(me))) {
					if (op.equals("viewMessage") && x.to.equals(me)) {
						x.seen = true;
					} else if (op.equals("deleteMessage")) {
						x.deletedByTo |= x.to.equals(me);
						x.deletedByFrom |= x.from.equals(me);
					}
					return Json.object(op + "Response", Json.object("status", "00", "postboxId", x.id));
				}
			}
			return Json.object(op + "Response", Json.object("status", "01", "message", "No such message"));
		case "createMessage":
			String subject = Json.text(in, "postboxSubject");
			String text = Json.text(in, "message");
			if (subject.isEmpty() || text.isEmpty()) {
				return fault("Subject and message are required");
			}
			Message x = addMessage(me, "", subject, text, LocalDateTime.now().withNano(0));
			return Json.object("createMessageResponse", Json.object("status", "00", "postboxId", x.id));
		default:
			return null;
		}
	}

	static <T> List<T> page(List<T> all, JSONObject in) {
		int offset = Math.max(0, Json.num(Json.text(in, "offset"), 0));
		int limit = Json.num(Json.text(in, "limit"), 20);
		return all.subList(Math.min(offset, all.size()), Math.min(offset + Math.max(limit, 0), all.size()));
	}

	// ---- AccountService ------------------------------------------------------------------------

	JSONObject account(String op, JSONObject in, Member m, String base) {
		switch (op) {
		case "getMileageExpiryNotification":
			return Json.object(op + "Response", Json.object("mileageExpiryNotifications", Json.array(expiring(m))));
		case "listMileageStatement":
			List<Object> rows = new ArrayList<>();
			LocalDate month = LocalDate.now().withDayOfMonth(1);
			for (int i = 0; i < 12; i++, month = month.minusMonths(1)) {
				if (inMonth(m, month).isEmpty()) {
					continue;
				}
				String id = m.card() + "-" + month.format(DateTimeFormatter.ofPattern("yyyyMM"));
				rows.add(Json.object("mileageStatementId", id, "fileName", id + ".pdf", "tempKey", Integer.toHexString(id.hashCode()),
						"url", base + "/files/statement/" + id + ".pdf", "fromDatePeriod", Json.date(month), "untilDatePeriod",
						Json.date(month.plusMonths(1).minusDays(1))));
			}
			return Json.object("listMileageStatementResponse", Json.object("mileageStatements", Json.array(rows)));
		case "printMileageStatement":
			byte[] pdf = statementPdf(m, Json.text(in, "mileageStatementId"));
			if (pdf == null) {
				return Json.object(op + "Response", Json.object("resultMessages", Json.object("description", "No such statement")));
			}
			return Json.object(op + "Response", Json.object("mileageStatement", Json.object("pdfData", Base64.getEncoder().encodeToString(pdf))));
		case "listAccountStatementFilterByDate":
			LocalDate from = Json.date(Json.obj(in, "dateFrom"));
			LocalDate until = Json.date(Json.obj(in, "dateUntil"));
			List<Tx> found = new ArrayList<>();
			for (Tx t : m.tx) {
				if ((from == null || !t.date.isBefore(from)) && (until == null || !t.date.isAfter(until))) {
					found.add(t);
				}
			}
			found.sort(Comparator.comparing((Tx t) -> t.date).reversed());
			List<Object> items = new ArrayList<>();
			for (Tx t : page(found, in)) {
				items.add(Json.object("transactionId", t.id, "statement", t.statement, "tierFrequency", t.flight ? "1" : "0", "tierMiles",
						String.valueOf(t.tier), "transactionType", t.type, "awardMiles", String.valueOf(t.award), "transactionDate", Json.date(t.date)));
			}
			return Json.object(op + "Response", Json.object("statement", Json.object("listTransaction", Json.array(items), "page", Json.object("totalRow", String.valueOf(found.size())))));
		case "listClaimMilage":
			List<JSONObject> claims = new ArrayList<>(m.claims);
			java.util.Collections.reverse(claims);
			return Json.object(op + "Response", Json.object("claimMileageList", Json.object("claimMilageDetailList", Json.array(page(claims, in)), "page",
					Json.object("totalRow", String.valueOf(claims.size())))));
		case "claimMileage":
			return Json.object(op + "Response", Json.object("claimMilageDetail", claim(m, Json.obj(in, "claimMilageDetail"))));
		default:
			return null;
		}
	}

	List<Tx> inMonth(Member m, LocalDate month) {
		List<Tx> l = new ArrayList<>();
		for (Tx t : m.tx) {
			if (t.date.getYear() == month.getYear() && t.date.getMonth() == month.getMonth()) {
				l.add(t);
			}
		}
		l.sort(Comparator.comparing((Tx t) -> t.date));
		return l;
	}

	byte[] statementPdf(Member m, String id) {
		if (!id.startsWith(m.card() + "-") || id.length() != m.card().length() + 7) {
			return null;
		}
		LocalDate month;
		try {
			month = LocalDate.parse(id.substring(id.length() - 6) + "01", DateTimeFormatter.ofPattern("yyyyMMdd"));
		} catch (RuntimeException e) {
			return null;
		}
		long opening = 0;
		for (Tx t : m.tx) {
			opening += t.date.isBefore(month) ? t.signed() : 0;
		}
		List<String> lines = new ArrayList<>();
		lines.add("MILEAGE STATEMENT " + month.format(DateTimeFormatter.ofPattern("MMMM yyyy")));
		lines.add("Member: " + fullName(m) + "   Card: " + m.card());
		lines.add("");
		lines.add("Opening balance: " + opening);
		long bal = opening;
		for (Tx t : inMonth(m, month)) {
			bal += t.signed();
			lines.add(t.date + "  " + t.type + "  " + t.statement + "  " + t.signed() + " miles (tier " + t.tier + ")");
		}
		lines.add("Closing balance: " + bal);
		return Json.pdf(lines);
	}

	/** Earned miles expire 36 months after the month they were earned in, oldest first used. */
	List<Object> expiring(Member m) {
		List<Tx> earned = new ArrayList<>();
		long used = 0;
		for (Tx t : m.tx) {
			if (t.signed() > 0) {
				earned.add(t);
			} else {
				used -= t.signed();
			}
		}
		earned.sort(Comparator.comparing((Tx t) -> t.date));
		Map<LocalDate, Long> byMonth = new LinkedHashMap<>();
		LocalDate today = LocalDate.now();
		for (Tx t : earned) {
			long left = t.award - Math.min(used, t.award);
			used -= t.award - left;
			LocalDate expiry = t.date.withDayOfMonth(1).plusMonths(37).minusDays(1);
			if (left > 0 && !expiry.isBefore(today) && expiry.isBefore(today.plusMonths(6))) {
				byMonth.merge(expiry, left, Long::sum);
			}
		}
		List<Object> out = new ArrayList<>();
		for (Map.Entry<LocalDate, Long> e : byMonth.entrySet()) {
			out.add(Json.object("remainingBalance", String.valueOf(e.getValue()), "month", Json.object("dateText", e.getKey().toString())));
		}
		return out;
	}

	JSONObject claim(Member m, JSONObject c) {
		String org = Json.text(c, "originAirportIataCode"), dst = Json.text(c, "destinationAirportIataCode");
		String flight = Json.text(c, "flightNumber").toUpperCase().replaceAll("[^0-9]", "");
		LocalDate dep = Json.date(Json.obj(c, "departureDate"));
		List<Object> problems = new ArrayList<>();
		JSONObject f = reservations.flight(flight, org, dst);
		if (dep == null || dep.isAfter(LocalDate.now()) || dep.isBefore(LocalDate.now().minusMonths(6))) {
			problems.add(Json.object("description", "The departure date must lie within the last six months"));
		} else if (f == null || !reservations.operates(f, dep)) {
			problems.add(Json.object("description", "No flight " + flight + " from " + org + " to " + dst + " on " + dep));
		}
		if (Json.text(c, "ticketNumber").replaceAll("[^0-9]", "").length() != 13) {
			problems.add(Json.object("description", "The ticket number has 13 digits"));
		}
		if (!problems.isEmpty()) {
			return Json.object("claimResult", Json.array(problems));
		}
		String status, info;
		String name = Json.text(c, "ticketName").toUpperCase();
		boolean duplicate = false;
		for (JSONObject old : m.claims) {
			duplicate |= old.optString("flightNumber").equals(flight) && Json.date(old.optJSONObject("departureDate")).equals(dep);
		}
		boolean flown = false;
		for (Tx t : m.tx) {
			flown |= t.flight && t.date.equals(dep) && t.statement.contains("GA " + flight + " ");
		}
		if (duplicate) {
			status = "REJECTED";
			info = "DUPLICATE_REQUEST";
		} else if (flown) {
			status = "REJECTED";
			info = "DUPLICATE_WITH_ACTIVITY";
		} else if (!name.contains(Json.text(m.profile, "lastName").toUpperCase())) {
			status = "REJECTED";
			info = "INVALID_NAME_CHECK";
		} else {
			status = "PROCESSED";
			info = "RETRO_REQUEST_CREATED";
			long miles = f.optLong("miles");
			addTx(m, dep, "EARNING", "Flight GA " + flight + " " + org + "-" + dst + " (claim)", miles, miles, true);
		}
		JSONObject row = Json.object("id", "R" + next(), "airlineIataCode", "GA", "flightNumber", flight, "originAirportIataCode", org,
				"destinationAirportIataCode", dst, "retroClaimStatus", status, "retroClaimRequestInfo", info, "claimDate",
				Json.date(LocalDate.now()), "departureDate", Json.date(dep));
		m.claims.add(row);
		return row;
	}

	// ---- RedemptionService and CertificateService ------------------------------------------------

	JSONObject redemption(String op, JSONObject in, Member m) {
		switch (op) {
		case "listCertificateMember":
			LocalDate from = Json.date(Json.obj(in, "validFrom")), until = Json.date(Json.obj(in, "validUntil"));
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject c : m.certs) {
				LocalDate d = Json.date(c.optJSONObject("validFrom"));
				if ((from == null || !d.isBefore(from)) && (until == null || !d.isAfter(until))) {
					found.add(c);
				}
			}
			java.util.Collections.reverse(found);
			return Json.object(op + "Response", Json.object("certificateResult", Json.object("listCertificate", Json.array(page(found, in)), "page",
					Json.object("totalRow", String.valueOf(found.size())))));
		case "calculateRedemptionNonAirGeneral":
		case "redemptionNonAirGeneral":
			boolean redeem = op.equals("redemptionNonAirGeneral");
			JSONObject a = award(Json.text(in, "awardCode"));
			int quantity = Math.max(1, Json.num(Json.text(in, "quantity"), 1));
			List<Object> problems = new ArrayList<>();
			if (a == null) {
				problems.add(Json.object("resultName", "award", "resultStatus", "failed", "description", "Unknown award"));
			} else if (balance(m) < a.optLong("price") * quantity) {
				problems.add(Json.object("resultName", "balance", "resultStatus", "failed", "description",
						"Not enough miles: " + a.optLong("price") * quantity + " needed, " + balance(m) + " available"));
			} else if (Json.text(in, "email").isEmpty() || Json.text(in, "mobileNumber").isEmpty()) {
				problems.add(Json.object("resultName", "contact", "resultStatus", "failed", "description", "E-mail and mobile number are required"));
			}
			if (!problems.isEmpty()) {
				return Json.object(op + "Response", Json.object("redemptionNonAirDetail", Json.object("status", "01", "resultMessages", Json.array(problems))));
			}
			long price = a.optLong("price");
			JSONObject last = null;
			for (JSONObject c : m.certs) {
				last = c.optString("awardCode").equals(a.optString("awardCode")) ? c : last;
			}
			JSONObject detail = Json.object("status", "00", "totalPrice", String.valueOf(price * quantity), "totalDiscount", "0", "lastIssuedDate",
					last == null ? Json.object("day", "", "month", "", "year", "") : last.optJSONObject("issuedDate"));
			if (!redeem) {
				Json.put(detail, "certificateResult", Json.object("certificateId", "", "id", "", "price", String.valueOf(price * quantity), "issuedDate",
						Json.date(LocalDate.now()), "status", "NEW"));
				return Json.object(op + "Response", Json.object("redemptionNonAirDetail", detail));
			}
			if (Json.text(in, "updateEmailAndPhone").equals("true")) {
				Json.put(m.profile, "email", Json.text(in, "email"));
				Json.put(m.profile, "mobilePhone", Json.object("countryCode", Json.text(in, "mobileNumberCode").replace("+", ""), "phoneNumber", Json.text(in, "mobileNumber")));
			}
			List<Object> certs = new ArrayList<>();
			for (int i = 0; i < quantity; i++) {
				String id = "C" + next();
				JSONObject c = Json.object("certificateId", id, "id", id.substring(1), "awardCode", a.optString("awardCode"), "awardShortName",
						a.optString("shortName"), "price", String.valueOf(price), "status", "ISSUED", "issuedDate", Json.date(LocalDate.now()),
						"validFrom", Json.date(LocalDate.now()), "validUntil", Json.date(LocalDate.now().plusMonths(6)), "city", Json.text(in, "city"),
						"country", Json.text(in, "country"), "address", Json.text(in, "address"));
				m.certs.add(c);
				certs.add(c);
				addTx(m, LocalDate.now(), "SPENDING", "Redemption " + a.optString("shortName") + " " + id, price, 0, false);
			}
			Json.put(detail, "certificateResult", certs.size() == 1 ? certs.get(0) : Json.array(certs));
			Json.put(detail, "currentMileage", String.valueOf(balance(m)));
			return Json.object(op + "Response", Json.object("redemptionNonAirDetail", detail));
		default:
			return null;
		}
	}

	JSONObject certificate(String op, JSONObject in, Member m) {
		String id = Json.text(in, "certificateId");
		JSONObject c = null;
		for (JSONObject x : m.certs) {
			c = x.optString("certificateId").equals(id) ? x : c;
		}
		if (c == null) {
			return Json.object(op + "Response", Json.object("resultMessages", Json.object("description", "No such certificate")));
		}
		if (op.equals("printCertificateVoucher")) {
			List<String> lines = new ArrayList<>();
			lines.add("AWARD CERTIFICATE " + id);
			lines.add("Member: " + fullName(m) + "   Card: " + m.card());
			lines.add("Award: " + c.optString("awardShortName") + " (" + c.optString("awardCode") + ")");
			lines.add("Miles: " + c.optString("price"));
			lines.add("Valid from " + Json.date(c.optJSONObject("validFrom")) + " until " + Json.date(c.optJSONObject("validUntil")));
			return Json.object(op + "Response", Json.object("certificate", Json.object("pdfData", Base64.getEncoder().encodeToString(Json.pdf(lines)))));
		}
		if (op.equals("imageCertificateVoucher")) {
			return Json.object(op + "Response", Json.object("certificate", Json.object("imageData",
					Base64.getEncoder().encodeToString(Json.png(60, 30, 0xF2E6C9, 0x1B3A6B)))));
		}
		return null;
	}

	// ---- PromotionService and GenerateCard ----------------------------------------------------

	JSONObject promotions(JSONArray promos) {
		List<Object> out = new ArrayList<>();
		LocalDate today = LocalDate.now();
		for (JSONObject p : list(promos)) {
			LocalDate end = today.plusDays(p.optInt("endInDays"));
			if (!end.isBefore(today)) {
				out.add(Json.object("promotionHeaderId", p.optString("id"), "name", p.optString("name"), "fullDescription", p.optString("fullDescription"),
						"startDate", Json.date(today.minusDays(p.optInt("startDaysAgo"))), "endDate", Json.date(end)));
			}
		}
		return Json.object("listPromotionHeaderResponse", Json.object("promotions", Json.array(out)));
	}

	JSONObject generateCard(JSONObject req, String base) {
		Member m = members.get(req.optString("cardNumber"));
		if (m == null) {
			return Json.object("STATUS", "FAILED", "MESSAGE", "Unknown card number");
		}
		return Json.object("STATUS", "SUCCESS", "IMAGE", base + "/files/card/" + m.card() + ".png");
	}

	/** The e-card: the tier's colour with a white band. */
	byte[] cardImage(String card) {
		Member m = members.get(card);
		if (m == null) {
			return null;
		}
		int[] colours = { 0x2F6FB5, 0xA7A9AC, 0xC9A23F, 0x3B3B3B };
		String tier = Json.text(profile(m), "memberTierName");
		int i = java.util.Arrays.asList(TIERS).indexOf(tier);
		return Json.png(172, 108, colours[Math.max(i, 0)], 0xFFFFFF);
	}

	byte[] statementFile(String id) {
		Member m = members.get(id.contains("-") ? id.substring(0, id.indexOf('-')) : id);
		return m == null ? null : statementPdf(m, id);
	}
}
