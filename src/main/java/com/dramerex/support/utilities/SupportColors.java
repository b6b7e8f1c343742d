/*
 * Reads colors from the current theme, keeps a static registry of named colors shared by all
 * callers, and derives lighter, darker, opaque, faded and light-or-dark results from ARGB ints.
 * Each String overload looks its name up through get, so an unregistered name is treated as 0 and
 * the adjustment runs on that. Calling set again with an existing key replaces its color.
 */
package com.dramerex.support.utilities;

import android.content.Context;
import android.util.TypedValue;

import java.util.LinkedHashMap;

@SuppressWarnings({ "unused", "SuspiciousNameCombination" })
public class SupportColors
{
    /* Default colors adapt to the user defined theme.
     */

    public static int getDefaultForegroundColor(Context context)
    {
        // Passing true resolves attribute references through to the final value, whose data field
        // is returned as the color.
        TypedValue typed = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, typed, true);
        return typed.data;
    }

    public static int getDefaultBackgroundColor(Context context)
    {
        TypedValue typed = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, typed, true);
        return typed.data;
    }

    public static int getDefaultAccentColor(Context context)
    {
        TypedValue typed = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, typed, true);
        return typed.data;
    }

    /* Set and retrieve color values for use between classes.
     */

    private static LinkedHashMap<String, Integer> color_map =
        new LinkedHashMap<String, Integer>();

    // Returns the registry itself, so changes made through it affect every caller.
    public static LinkedHashMap<String, Integer> get()
    {
        return color_map;
    }

    public static int get(String key)
    {
        // Checking first keeps the lookup from unboxing a null for an unknown key; 0 is returned
        // instead.
        if (color_map.containsKey(key) == false)
            return 0;
        return color_map.get(key);
    }

    public static void set(String key, int color)
    {
        color_map.put(key, color);
    }

    /* Perform light / dark color adjustments.
     */

    public static int add(String color, int amount)
    {
        return add(get(color), amount);
    }

    public static int add(int color)
    {
        return add(color, 7);
    }

    // Raises each RGB channel by amount and caps it at 255, leaving alpha as it was. With amount 7
    // the threshold is 248, so a red of 128 becomes 135 and a green of 248 jumps straight to 255.
    public static int add(int color, int amount)
    {
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b =  color &        0xFF;
        int threshold = (255 - amount);

        int a = (color >> 24) & 0xFF;
            r = (r >= threshold ? 255 : r + amount);
            g = (g >= threshold ? 255 : g + amount);
            b = (b >= threshold ? 255 : b + amount);

        // Each channel lies in 0 to 255, so adding the shifted parts packs them like a bitwise OR,
        // and an alpha of 255 shifted left fills the sign bit as ARGB ints expect.
        return (a << 24) +
             (r << 16) +
             (g <<  8) +
             (b);
    }

    public static int add(String color)
    {
        return add(get(color));
    }

    public static int subtract(String color, int amount)
    {
        return subtract(get(color), amount);
    }

    public static int subtract(int color)
    {
        return subtract(color, 7);
    }

    // Lowers each RGB channel by amount and stops at 0, keeping alpha. With amount 7, a channel of
    // 64 becomes 57 and a channel of 5 becomes 0.
    public static int subtract(int color, int amount)
    {
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b =  color & 0xFF;

        int a = (color >> 24) & 0xFF;
            r = (r >= amount ? r - amount : 0);
            g = (g >= amount ? g - amount : 0);
            b = (b >= amount ? b - amount : 0);

        return (a << 24) +
             (r << 16) +
             (g <<  8) +
             (b);
    }

    public static int subtract(String color)
    {
        return subtract(get(color));
    }

    /* Adjust the alpha of a given color.
     */

    public static int opaque(String color)
    {
        return opaque(get(color));
    }

    // Forces alpha to 255 and keeps RGB.
    public static int opaque(int color)
    {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int a = 255;

        int new_color = 0;
        new_color += (a << 24);
        new_color += ((r << 16));
        new_color += ((g << 8));
        new_color += (b);

        return new_color;
    }

    public static int translucent(int color, double amount)
    {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int a = (color >> 24) & 0xFF;

        // Alpha is scaled and rounded down: 255 with the default 0.5 gives 127.
        a = (int)Math.floor(a * amount);

        int new_color = 0;
        new_color += (a << 24);
        new_color += ((r << 16));
        new_color += ((g << 8));
        new_color += (b);

        return new_color;
    }

    public static int translucent(int color)
    {
        return translucent(color, 0.5);
    }

    public static int translucent(String color)
    {
        return translucent(get(color));
    }

    public static int translucent(String color, double amount)
    {
        return translucent(get(color), amount);
    }

    /* Determine relative darkness.
     */

    public static boolean isDark(int color)
    {
        return isLight(color) == false;
    }

    // Computes a weighted brightness from the channels and ignores alpha. White gives 255 and
    // counts as light; pure red gives about 76 and counts as dark.
    public static boolean isLight(int color)
    {
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b =  color &        0xFF;

        double y = (0.299 * r + 0.587 * g + 0.114 * b);

        return y > 186;
    }
}
