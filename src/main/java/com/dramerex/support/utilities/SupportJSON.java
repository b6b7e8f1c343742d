package com.dramerex.support.utilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads of JSON that never throw. Every getter gives its default when the object is null, the key
 * is missing, the value is JSON null, or the value can't be read as the type asked for. Numbers
 * are also read from numeric strings, and strings from any value.
 */
public class SupportJSON
{
	/**
	 * @return the object, or null when text is null or no JSON object
	 */
	public static JSONObject parse(String text)
	{
		try
		{
			return new JSONObject(text);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * @return the array, or null when text is null or no JSON array
	 */
	public static JSONArray parseArray(String text)
	{
		try
		{
			return new JSONArray(text);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * @return the elements of array that are objects, in order; empty for a null array
	 */
	public static ArrayList<JSONObject> getJSONObjects(JSONArray array)
	{
		ArrayList<JSONObject> objects = new ArrayList<>();

		if (array == null)
			return objects;

		for (int i = 0; i < array.length(); ++i)
		{
			// opt gives null past the end, and JSON nulls are JSONObject.NULL, which fails the
			// instanceof check, so only objects are kept.
			Object element = array.opt(i);

			if (element instanceof JSONObject)
				objects.add((JSONObject) element);
		}

		return objects;
	}

	/**
	 * The raw value (no conversion), or null.
	 */
	public static Object getValue(JSONObject object, String key)
	{
		return getValue(object, key, null);
	}

	/**
	 * The raw value (no conversion, so callers may cast it to the type the server sends), or
	 * default_value.
	 */
	public static Object getValue(JSONObject object, String key, Object default_value)
	{
		if (object == null || key == null)
			return default_value;

		Object value = object.opt(key);

		// opt gives null for a missing key and JSONObject.NULL for an explicit null; both count as
		// absent.
		if (value == null || value == JSONObject.NULL)
			return default_value;

		return value;
	}

	public static JSONArray getJSONArray(JSONObject object, String key, JSONArray default_value)
	{
		Object value = getValue(object, key);
		return value instanceof JSONArray ? (JSONArray) value : default_value;
	}

	public static String getString(JSONObject object, String key, String default_value)
	{
		Object value = getValue(object, key);
		// Any non-null value becomes text: 12 gives "12", true gives "true", and a nested object
		// gives its JSON text.
		return value == null ? default_value : String.valueOf(value);
	}

	/**
	 * Also reads the strings "true" and "false".
	 */
	public static boolean getBoolean(JSONObject object, String key, boolean default_value)
	{
		Object value = getValue(object, key);

		if (value instanceof Boolean)
			return (Boolean) value;

		if (value instanceof String)
		{
			// Case and surrounding spaces are ignored, so " TRUE " reads as true; other strings
			// such as "1" give the default.
			if ("true".equalsIgnoreCase(((String) value).trim()))
				return true;

			if ("false".equalsIgnoreCase(((String) value).trim()))
				return false;
		}

		return default_value;
	}

	public static int getInt(JSONObject object, String key, int default_value)
	{
		Double value = getNumber(object, key);
		// intValue truncates toward zero and clamps past the int range: 2.9 gives 2, and -2.9
		// gives -2.
		return value == null ? default_value : value.intValue();
	}

	public static long getLong(JSONObject object, String key, long default_value)
	{
		Long value = getLong(object, key, (Long) null);
		return value == null ? default_value : value;
	}

	public static Long getLong(JSONObject object, String key, Long default_value)
	{
		Object value = getValue(object, key);

		if (value instanceof Number)
			return ((Number) value).longValue();

		if (value instanceof String)
		{
			// Parsed as long first so large ids keep every digit; going through double would round
			// values above 2^53.
			try { return Long.parseLong(((String) value).trim()); }
			catch (Exception e) { }
		}

		// Reached for strings such as "12.7", which give 12; a value that is no number gives the
		// default.
		Double number = getNumber(object, key);
		return number == null ? default_value : Long.valueOf(number.longValue());
	}

	public static double getDouble(JSONObject object, String key, double default_value)
	{
		Double value = getNumber(object, key);
		return value == null ? default_value : value;
	}

	/**
	 * The value as a number, or null when it is none.
	 */
	private static Double getNumber(JSONObject object, String key)
	{
		Object value = getValue(object, key);

		if (value instanceof Number)
			return ((Number) value).doubleValue();

		if (value instanceof String)
		{
			try
			{
				double number = Double.parseDouble(((String) value).trim());

				// parseDouble accepts "NaN" and "Infinity"; those are treated as no number.
				if (Double.isNaN(number) == false && Double.isInfinite(number) == false)
					return number;
			}
			catch (Exception e) { }
		}

		return null;
	}
}
