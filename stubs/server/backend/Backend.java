/*
 * Stand-in for the airline's back-end services, written from the app's calls: one small local HTTP
 * server that serves every path the app calls (the miles-programme services, the reservation proxy,
 * the airport list and the content pages) and the images and PDFs it hands out, by URLs that point
 * back to itself. Its seed data lives in data/ beside it; its state (members, tickets, messages,
 * bookings...) is kept in memory and every reply is computed from that state and the request.
 *
 * Start: java -cp <test classes>:<android-all jar for org.json> backend.Backend [port]
 * (or -Dbackend.port=<port>; -Dbackend.data=<folder> names another seed folder). Tests call
 * Backend.start(0), which returns the port, and point the app at http://127.0.0.1:<port>.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Backend {
	private static final Map<Integer, HttpServer> SERVERS = new ConcurrentHashMap<>();

	private final File data;
	private final JSONObject content;
	private final Reservations reservations;
	private final Loyalty loyalty;

	Backend(File data) throws IOException, JSONException {
		this.data = data;
		content = new JSONObject(read("content.json"));
		reservations = new Reservations(new JSONArray(read("airports.json")), new JSONArray(read("flights.json")));
		loyalty = new Loyalty(new JSONArray(read("members.json")), new JSONArray(read("messages.json")), new JSONObject(read("catalog.json")),
				reservations, content.optJSONArray("memberPromos"));
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Starts a server with fresh state on 127.0.0.1 (port 0 = any free port); returns its port. */
	public static int start(int port) throws IOException {
		String dir = System.getProperty("backend.data", "stubs/server/backend/data");
		Backend b;
		try {
			b = new Backend(new File(dir));
		} catch (JSONException e) {
			throw new IOException("Bad seed data in " + dir, e);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", b::handle);
		server.start();
		int actual = server.getAddress().getPort();
		SERVERS.put(actual, server);
		return actual;
	}

	public static void stop(int port) {
		HttpServer s = SERVERS.remove(port);
		if (s != null) {
			s.stop(0);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8080"));
		System.out.println("Back-end stand-in listening on http://127.0.0.1:" + start(port));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] in = readAll(ex.getRequestBody());
			String body = new String(in, StandardCharsets.UTF_8).trim();
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host);
			String[] seg = path.split("/");
			String last = seg.length == 0 ? "" : seg[seg.length - 1];
			Object reply;
			synchronized (this) {
				reply = route(path, seg, last, body, base, ex.getRequestURI().getRawQuery());
			}
			if (reply == null) {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else if (reply instanceof URI) {
				ex.getResponseHeaders().set("Location", reply.toString());
				send(ex, 303, "text/plain", new byte[0]);
			} else if (reply instanceof byte[]) {
				send(ex, 200, last.endsWith(".pdf") ? "application/pdf" : last.endsWith(".png") ? "image/png" : "text/html; charset=utf-8",
						(byte[]) reply);
			} else {
				send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException | JSONException e) {
			send(ex, 200, "application/json; charset=utf-8",
					Loyalty.fault("Bad request: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object route(String path, String[] seg, String last, String body, String base, String query) throws IOException, JSONException {
		if (path.startsWith("/ffp-smile-default/1.0.0/")) {
			if (last.equals("GenerateCard")) {
				return loyalty.generateCard(new JSONObject(body.isEmpty() ? "{}" : body), base);
			}
			return loyalty.soap(last, new JSONObject(body.isEmpty() ? "{}" : body), base);
		}
		if (path.startsWith("/ags-proxy/1.0.0/") || path.equals("/proxy/1.0.0/MasterAirport")) {
			Map<String, String> form = Json.form(body);
			switch (last) {
			case "MasterAirport":
				return reservations.masterAirports();
			case "AvailabilityFare":
				return reservations.availabilityFare(new JSONObject(body));
			case "CheckFare":
				return reservations.checkFare(body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body)));
			case "Booking":
				return reservations.booking(form, base);
			case "PNRRetrieve":
				return reservations.pnrRetrieve(form, base);
			case "RetrieveTicket":
				return reservations.retrieveTicket(form, base);
			case "ScheduleTimetable":
				return reservations.schedule(form, "Pss_Mweb_Timetables", false);
			case "ScheduleByDate":
				return reservations.schedule(form, "Pss_Mweb_Schedule", true);
			case "DCSFlightInfoArrival":
				return reservations.flightInfo(form, true);
			case "DCSFlightInfoDeparture":
				return reservations.flightInfo(form, false);
			default:
				return null;
			}
		}
		if (seg.length == 4 && seg[1].endsWith("info") && seg[2].equals("1.0.0")) {
			return content(last, Json.form(query == null ? "" : query), base);
		}
		if (path.startsWith("/files/img/") && last.matches("[A-Za-z0-9_]+\\.png")) {
			File f = new File(new File(data, "img"), last);
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
		if (path.startsWith("/files/card/") && last.endsWith(".png")) {
			return loyalty.cardImage(last.substring(0, last.length() - 4));
		}
		if (path.startsWith("/files/ticket/") && last.endsWith(".pdf")) {
			return reservations.ticketPdf(last.substring(0, last.length() - 4));
		}
		if (path.startsWith("/files/statement/") && last.endsWith(".pdf")) {
			return loyalty.statementFile(last.substring(0, last.length() - 4));
		}
		if (path.startsWith("/pages/")) {
			String page = content.optJSONObject("pages").optString(last, null);
			return page == null ? null : html(page);
		}
		if (path.startsWith("/pay/") && seg.length == 4) {
			Reservations.Booking b = reservations.byInvoice(seg[2]);
			return last.equals("success") && b != null && b.paid
					? html("<h1>Payment success</h1><p>Booking " + b.pnr + " is paid: " + b.total + " IDR.</p>")
					: html("<h1>Payment failed</h1><p>Unknown invoice or time limit passed.</p>");
		}
		if (path.startsWith("/pay/")) {
			// The payment page settles the invoice and sends the browser on to its outcome page.
			return URI.create(base + path + (reservations.pay(last) ? "/success" : "/failed"));
		}
		return null;
	}

	private static byte[] html(String inner) {
		return ("<html><body>" + inner + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private JSONObject faqLike(JSONObject src, String base) {
		JSONArray cats = new JSONArray();
		for (JSONObject c : Loyalty.list(src.optJSONArray("categories"))) {
			JSONArray entries = new JSONArray();
			for (JSONObject e : Loyalty.list(c.optJSONArray("entries"))) {
				entries.put(Json.object("question", e.optString("question"), "answer", e.optString("answer")));
			}
			cats.put(Json.object("cat_name", c.optString("name"), "faqentry", entries));
		}
		return Json.object("root", Json.object("faq", Json.object("category", cats), "content-detail", Json.object("imagepath", img(base, src.optString("image")))));
	}

	private static String img(String base, String name) {
		return base + "/files/img/" + name;
	}

	private Object content(String name, Map<String, String> query, String base) {
		switch (name) {
		case "MainBanner":
		case "MainBanner2":
			JSONArray slides = new JSONArray();
			for (JSONObject b : Loyalty.list(content.optJSONArray("banners"))) {
				slides.put(Json.object("imagePath", img(base, b.optString("image")), "imageLink", base + "/pages/" + b.optString("page")));
			}
			return Json.object("root", Json.object("mobile-content", Json.object("slide-show-banner", slides)));
		case "SalesPromotion":
			JSONArray group = new JSONArray();
			for (JSONObject p : Loyalty.list(content.optJSONArray("salesPromotions"))) {
				group.put(Json.object("titlelink", p.optString("title"), "imagelink", img(base, p.optString("image")), "pagelink",
						base + "/pages/" + p.optString("page"), "summary", p.optString("summary")));
			}
			return Json.object("root", Json.object("content-list", Json.object("list-group", group)));
		case "CMSFaq":
			return faqLike(content.optJSONObject("faq"), base);
		case "TravelInsurance":
			return faqLike(content.optJSONObject("insurance"), base);
		case "BaggageInfo":
			JSONObject bag = content.optJSONObject("baggage");
			JSONArray cats = new JSONArray();
			for (JSONObject c : Loyalty.list(bag.optJSONArray("categories"))) {
				cats.put(Json.object("faqentry", Json.object("question", c.optString("question"), "answer", c.optString("answer"))));
			}
			return Json.object("root", Json.object("content-detail", Json.object("title", bag.optString("title"), "top-paragraph", bag.optString("top"), "imagepath",
					img(base, bag.optString("image"))), "faq", Json.object("category", cats)));
		case "TravelWithChild":
		case "SpecialAssistance":
			JSONObject page = content.optJSONObject(name.equals("TravelWithChild") ? "child" : "specialAssistance");
			return Json.object("root", Json.object("paragraph", "<p><img src=\"" + img(base, page.optString("image")) + "\"/></p>" + page.optString("text")));
		case "CallCenter":
			JSONArray countries = new JSONArray();
			for (JSONObject c : Loyalty.list(content.optJSONArray("callCenter"))) {
				JSONArray cities = new JSONArray();
				for (JSONObject city : Loyalty.list(c.optJSONArray("cities"))) {
					cities.put(Json.object("cityName", city.optString("cityName"), "detailOffice", Json.object("address", city.optString("address"), "telp",
							city.optString("telp"), "fax", city.optString("fax"), "opHour", city.optString("opHour"))));
				}
				countries.put(Json.object("countryName", c.optString("countryName"), "cities", cities));
			}
			return Json.object("root", Json.object("country", countries));
		case "CMSTermsAndConditions":
			return Json.object("Content", content.optString("terms").replace("<", "&lt;").replace(">", "&gt;"));
		case "BestFare":
			return Json.object("root", Json.object("QueryResult", Json.object("datum_query_0", Json.object("query-result", Json.object("record",
					reservations.bestFareOffers(query.getOrDefault("dep", "").trim().toUpperCase(),
							query.getOrDefault("arr", "").trim().toUpperCase(), base))))));
		default:
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
