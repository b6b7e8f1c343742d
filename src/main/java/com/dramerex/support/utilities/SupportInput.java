package com.dramerex.support.utilities;

/**
 * Where the screen was last touched, in screen pixels. Menus and dialogs open from that point.
 */
public class SupportInput
{
	/**
	 * Both start at 0, the top-left corner, until a touch is recorded.
	 */
	private static int last_touch_x;
	private static int last_touch_y;

	public static int getLastTouchX()
	{
		return last_touch_x;
	}

	public static int getLastTouchY()
	{
		return last_touch_y;
	}

	public static void setLastTouchX(int x)
	{
		last_touch_x = x;
	}

	public static void setLastTouchY(int y)
	{
		last_touch_y = y;
	}
}
