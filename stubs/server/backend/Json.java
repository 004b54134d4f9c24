/*
 * Part of the stand-in for the airline's back-end services, written from the app's calls: small
 * helpers for the JSON the app sends (SOAP envelopes in BadgerFish form, "$" text values), the
 * JSON it expects back, form bodies, and the PNG and PDF files the stand-in makes.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {
	private Json() {
	}

	/** Builds an object from key, value pairs. */
	static JSONObject object(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static void put(JSONObject o, String k, Object v) {
		try {
			o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONArray array(List<?> items) {
		JSONArray a = new JSONArray();
		for (Object i : items) {
			a.put(i);
		}
		return a;
	}

	/** The text at a path: a "$" value, or a plain string, number or boolean; "" when absent. */
	static String text(JSONObject o, String... path) {
		Object v = o;
		for (String p : path) {
			if (!(v instanceof JSONObject)) {
				return "";
			}
			v = ((JSONObject) v).opt(p);
		}
		if (v instanceof JSONObject) {
			v = ((JSONObject) v).opt("$");
		}
		return v == null || v == JSONObject.NULL || v instanceof JSONObject || v instanceof JSONArray ? "" : String.valueOf(v).trim();
	}

	/** A request tree with every {"$": value} replaced by its value, as the replies carry it. */
	static Object plain(Object v) {
		if (v instanceof JSONArray) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < ((JSONArray) v).length(); i++) {
				a.put(plain(((JSONArray) v).opt(i)));
			}
			return a;
		}
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			if (o.has("$")) {
				return String.valueOf(o.opt("$"));
			}
			JSONObject r = new JSONObject();
			for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
				String k = it.next();
				put(r, k, plain(o.opt(k)));
			}
			return r;
		}
		return v == null ? "" : v;
	}

	/** The object at a path, or an empty object. */
	static JSONObject obj(JSONObject o, String... path) {
		for (String p : path) {
			JSONObject n = o == null ? null : o.optJSONObject(p);
			o = n;
		}
		return o == null ? new JSONObject() : o;
	}

	static int num(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	static JSONObject date(LocalDate d) {
		return object("day", String.format("%02d", d.getDayOfMonth()), "month", String.format("%02d", d.getMonthValue()),
				"year", String.valueOf(d.getYear()));
	}

	/** A {day, month, year} object (texts plain or as "$" values); null when it is no date. */
	static LocalDate date(JSONObject d) {
		try {
			return LocalDate.of(Integer.parseInt(text(d, "year")), Integer.parseInt(text(d, "month")),
					Integer.parseInt(text(d, "day")));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Form fields by name; keys keep their brackets. */
	static Map<String, String> form(String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return s;
		}
	}

	/** A PNG of one colour with a band of a second colour across its middle. */
	static byte[] png(int w, int h, int rgb, int band) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					int c = y > h / 3 && y < h / 2 ? band : rgb;
					for (int x = 0; x < w; x++) {
						z.write(c >> 16 & 255);
						z.write(c >> 8 & 255);
						z.write(c & 255);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream hdr = new ByteArrayOutputStream();
			int[] ints = { w, h };
			for (int i : ints) {
				hdr.write(new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i });
			}
			hdr.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", hdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = data.length;
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	/** A PDF with the given lines of text, 50 lines a page, in Helvetica. */
	static byte[] pdf(List<String> lines) {
		List<List<String>> pages = new ArrayList<>();
		for (int i = 0; i < Math.max(1, lines.size()); i += 50) {
			pages.add(lines.subList(Math.min(i, lines.size()), Math.min(i + 50, lines.size())));
		}
		List<String> objs = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages.size(); p++) {
			kids.append(4 + 2 * p).append(" 0 R ");
		}
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (int p = 0; p < pages.size(); p++) {
			StringBuilder s = new StringBuilder("BT /F1 10 Tf 14 TL 50 800 Td\n");
			for (String l : pages.get(p)) {
				String safe = l.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
				s.append('(').append(safe).append(") '\n");
			}
			s.append("ET");
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * p) + " 0 R >>");
			objs.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
		}
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objs.size(); i++) {
			offsets.add(out.length());
			out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets) {
			out.append(String.format("%010d 00000 n \n", off));
		}
		out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
