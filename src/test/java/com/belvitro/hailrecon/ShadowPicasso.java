package com.belvitro.hailrecon;

import com.squareup.picasso.Picasso;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/** A phone starts HailRecon once per process, Robolectric once per test: the Picasso singleton that HailRecon.onCreate
 *  installs is replaced by the next test's instead of refused (registered in robolectric.properties). */
@Implements(Picasso.class)
public class ShadowPicasso
{
	@Implementation
	protected static void setSingletonInstance(Picasso picasso) throws Exception
	{
		Field singleton = Picasso.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, picasso);
	}
}
