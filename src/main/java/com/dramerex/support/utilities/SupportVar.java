/*
 * Returns the first argument that is neither null nor an empty string, or null if there is none;
 * first(null, "", "x") gives "x".
 */
package com.dramerex.support.utilities;

public class SupportVar
{
	public static Object first(Object... values)
	{
		Object result = null;

		for (Object value : values)
		{
			if (value instanceof String)
			{
				if (((String) value).length() < 1)
				{
					continue;
				}
			}

			if (value != null)
			{
				result = value;
				break;
			}
		}

		return result;
	}
}
