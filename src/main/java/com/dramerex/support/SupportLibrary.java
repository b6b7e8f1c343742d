package com.dramerex.support;

/**
 * Global mutable flags read by other code; changing a field affects every reader after the change,
 * with no synchronization here.
 */
public class SupportLibrary
{
	/**
	 *	Checks to see if libraries should use the Apache HTTP client
	 */

	public static boolean USE_APACHE_HTTP_CLIENT;

	/**
	 *	Checks to see if preferences should return default values
	 *	rather than null
	 */

	public static boolean NO_NULL_PREFERENCES;

	/**
	 *	Scale applied to all UI items
	 */

	public static float UI_SCALE_ALL = 1.f;

	/**
	 *	Checks if dividers should be included between
	 *	list rows
	 */

	public static boolean USE_DIVIDERS;

}
