/*
 * Holds foreground, background and accent colors and resolves which set applies to a Context. make
 * wraps a Context in a new ContextWrapper and registers a theme for that wrapper. get returns that
 * theme when handed the same wrapper, and otherwise falls back to one shared default theme.
 */
package com.dramerex.support.utilities;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.WeakHashMap;

public class SupportTheme
{
	private int foreground;
	private int background;
	private int accent;

	private static SupportTheme default_theme;

	/**
	 * Built once, from the Context of the first call, then returned for every later Context.
	 */
	public static SupportTheme getDefaultTheme(Context c)
	{
		if (default_theme == null)
		{
			default_theme = new SupportTheme(
				SupportColors.getDefaultForegroundColor(c),
				SupportColors.getDefaultBackgroundColor(c),
				SupportColors.getDefaultAccentColor(c));
		}

		return default_theme;
	}

	/**
	 * Themes are keyed by the exact wrapper instance returned from make. Keys are weak, so an entry
	 * goes once nothing else holds its wrapper.
	 */
	private static WeakHashMap<ContextWrapper, SupportTheme> theme_map;

	public static WeakHashMap<ContextWrapper, SupportTheme> getThemeMap()
	{
		if (theme_map == null)
		{
			theme_map = new WeakHashMap<>();
		}

		return theme_map;
	}

	public static ContextWrapper make(Context c, int foreground, int background, int accent)
	{
		ContextWrapper wrapper = new ContextWrapper(c);
		getThemeMap().put(wrapper, new SupportTheme(foreground, background, accent));

		return wrapper;
	}

	public static SupportTheme get(Context c)
	{
		// Any other Context, including the one that make wrapped, gets the default theme.
		if (getThemeMap().containsKey(c))
		{
			return getThemeMap().get(c);
		}

		else
		{
			return getDefaultTheme(c);
		}
	}

	public SupportTheme(int foreground, int background, int accent)
	{
		this.foreground = foreground;
		this.background = background;
		this.accent = accent;
	}

	public int getForeground()
	{
		return foreground;
	}

	public int getBackground()
	{
		return background;
	}

	public int getAccent()
	{
		return accent;
	}
}
