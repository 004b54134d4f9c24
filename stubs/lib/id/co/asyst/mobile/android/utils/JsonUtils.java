// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a JSON object onto a new instance of a class: each field (superclass fields too) of type
 * String, a number type or boolean takes the value of the key with its name; a field of one of the
 * app's own classes takes the nested object, mapped the same way. Arrays are left to the caller.
 */
public class JsonUtils {

	/** Null for a null object. */
	@SuppressWarnings("deprecation")
	public static Object jsonToClassMapping(JSONObject json, Class<?> cls)
			throws JSONException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		if (json == null)
			return null;
		Object object = cls.newInstance();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || json.isNull(field.getName()))
					continue;
				Object value = convert(field.getType(), json.get(field.getName()));
				if (value != null) {
					field.setAccessible(true);
					field.set(object, value);
				}
			}
		}
		return object;
	}

	/** As jsonToClassMapping, with failures thrown unchecked. */
	public static <T> T parse(JSONObject json, Class<T> cls) {
		try {
			return cls.cast(jsonToClassMapping(json, cls));
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot map JSON to " + cls.getName(), e);
		}
	}

	private static Object convert(Class<?> type, Object value) {
		if (value instanceof JSONObject && !type.isPrimitive() && !type.getName().startsWith("java."))
			try {
				return jsonToClassMapping((JSONObject) value, type);
			} catch (Exception e) {
				return null;
			}
		if (value instanceof JSONObject || value instanceof JSONArray)
			return null;
		String text = value.toString();
		try {
			if (type == String.class)
				return text;
			if (type == int.class || type == Integer.class)
				return new BigDecimal(text).intValue();
			if (type == long.class || type == Long.class)
				return new BigDecimal(text).longValue();
			if (type == double.class || type == Double.class)
				return Double.parseDouble(text);
			if (type == float.class || type == Float.class)
				return (float) Double.parseDouble(text);
			if (type == boolean.class || type == Boolean.class)
				return Boolean.parseBoolean(text);
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}
}
