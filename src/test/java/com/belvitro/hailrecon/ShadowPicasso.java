package com.belvitro.hailrecon;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.Map;

/** A phone starts HailRecon once per process, Robolectric once per test, each test with its own folders. As
 *  HailRecon.onCreate installs its Picasso singleton, the process-wide state of the test before goes: that singleton
 *  is replaced instead of refused, and FileProvider forgets the folders it cached (registered in robolectric.properties). */
@Implements(Picasso.class)
public class ShadowPicasso
{
	@Implementation
	protected static void setSingletonInstance(Picasso picasso) throws Exception
	{
		// Reads Picasso's private static field named singleton; if it isn't there,
		// getDeclaredField throws NoSuchFieldException.
		Field singleton = Picasso.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		// A null receiver, as the field is static.
		singleton.set(null, picasso);

		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}
}
