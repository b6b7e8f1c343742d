package com.belvitro.hailrecon;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * HailRecon as the tests start it (robolectric.properties names this class). Robolectric creates
 * the Application again for every test within one process, but HailRecon.onCreate installs
 * Picasso's process-wide singleton, which Picasso accepts only once per process. So the singleton
 * the previous test installed is cleared first; the rest of onCreate runs unchanged.
 */
public class TestHailRecon extends HailRecon
{
	@Override
	public void onCreate()
	{
		try
		{
			Field singleton = Picasso.class.getDeclaredField("singleton");
			singleton.setAccessible(true);
			singleton.set(null, null);
		}

		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}

		super.onCreate();
	}
}
