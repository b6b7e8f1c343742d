// Stand-in for the Hail Recon backend (part of backend.BackendServer): writes org.json values as
// JSON text. org.json writes a whole double such as 2.0 as "2", which the app then reads back as an
// Integer; the app casts some fields to Double (MonitoredSize), so doubles here always keep their
// decimal point.
package backend;

import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

final class Json
{
	private Json() { }

	static String write(Object value)
	{
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out)
	{
		if (value == null || value == JSONObject.NULL)
			out.append("null");
		else if (value instanceof JSONObject)
		{
			JSONObject object = (JSONObject) value;
			out.append('{');
			boolean first = true;

			for (Iterator<String> keys = object.keys(); keys.hasNext(); )
			{
				String key = keys.next();

				if (!first)
					out.append(',');

				first = false;
				quote(key, out);
				out.append(':');
				write(object.opt(key), out);
			}

			out.append('}');
		}
		else if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			out.append('[');

			for (int i = 0; i < array.length(); i++)
			{
				if (i > 0)
					out.append(',');

				write(array.opt(i), out);
			}

			out.append(']');
		}
		else if (value instanceof Double || value instanceof Float)
		{
			double d = ((Number) value).doubleValue();
			// NaN and infinite values come out as null here, where org.json's own writer refuses
			// them with a JSONException.
			out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : Double.toString(d));
		}
		else if (value instanceof Number || value instanceof Boolean)
			out.append(value);
		else
			quote(value.toString(), out);
	}

	private static void quote(String text, StringBuilder out)
	{
		out.append('"');

		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);

			switch (c)
			{
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '/': out.append("\\/"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20)
						out.append(String.format("\\u%04x", (int) c));
					else
						out.append(c);
			}
		}

		out.append('"');
	}
}
