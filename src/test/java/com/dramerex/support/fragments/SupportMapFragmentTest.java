/*
 * Checks that SupportMapFragment calls onMapReady exactly once, with getMap already set, when the
 * fragment is shown. It also checks that detaching and reattaching the fragment, which builds a
 * new view, keeps the same map without another call.
 */
package com.dramerex.support.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dramerex.support.activities.SupportActivity;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportMapFragmentTest
{
	public static class CountingMapFragment extends SupportMapFragment
	{
		/**
		 * These are plain fields because the callback and the assertions both run on the main
		 * thread.
		 */
		int ready_calls;
		GoogleMap map_when_ready;

		@Override
		public void onMapReady()
		{
			ready_calls++;
			// Captured inside the hook to show the map is already available when onMapReady runs.
			map_when_ready = getMap();
		}
	}

	@Test
	public void callsTheHookOnceWithTheMapSetAndKeepsItAcrossANewView()
	{
		SupportActivity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
		CountingMapFragment fragment = new CountingMapFragment();
		activity.setContentFragment(fragment);
		// Runs the pending fragment transaction and the map setup it posts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, fragment.ready_calls);
		assertNotNull(fragment.map_when_ready);
		assertSame(activity, fragment.getSupportActivity());

		GoogleMap map = fragment.getMap();
		// commitNow applies each step synchronously: detach tears down the view and attach creates
		// a new one.
		activity.getFragmentManager().beginTransaction().detach(fragment).commitNow();
		activity.getFragmentManager().beginTransaction().attach(fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, fragment.ready_calls);
		// The same instance means the map was kept across the new view rather than created again,
		// which is why the count stays at 1.
		assertSame(map, fragment.getMap());
	}
}
