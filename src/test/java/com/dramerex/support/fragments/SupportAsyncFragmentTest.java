/*
 * Checks that SupportAsyncFragment builds its view off the main thread and shows a loading view
 * until then. SlowFragment holds its build on a latch and records the building thread. The test
 * sees the loading view, releases the latch, and polls until the built view is the root's only
 * child.
 */
package com.dramerex.support.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.views.SupportLoadingView2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportAsyncFragmentTest
{
	public static class SlowFragment extends SupportAsyncFragment
	{
		/**
		 * The test counts this down to let the build finish.
		 */
		final CountDownLatch release = new CountDownLatch(1);
		/**
		 * These fields are volatile because they are written on the building thread and read on
		 * the test thread.
		 */
		volatile Thread built_on;
		volatile TextView content;

		@Override
		public View onCreateView()
		{
			built_on = Thread.currentThread();

			try
			{
				// Bounded, so a build run on the UI thread fails the test instead of hanging it.
				release.await(2, TimeUnit.SECONDS);
			}

			catch (InterruptedException e)
			{
				// On interruption no view is returned.
				return null;
			}

			// This is set only after the wait, so a non-null value means the build has passed the
			// latch.
			content = new TextView(getActivity());

			return content;
		}
	}

	@Test
	public void showsTheLoadingViewUntilTheBackgroundBuildReturnsItsView() throws Exception
	{
		SupportActivity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
		SlowFragment fragment = new SlowFragment();
		activity.setContentFragment(fragment);
		// Running the pending fragment transaction creates the fragment's root view, which holds
		// the loading view while the build is blocked.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup root = (ViewGroup) fragment.getView();
		assertTrue(contains(root, SupportLoadingView2.class));

		fragment.release.countDown();
		long end = System.currentTimeMillis() + 10000;

		// Exits only once the view exists and sits at index 0 of the same root, meaning the swap
		// posted to the main thread has run.
		while (fragment.content == null || root.getChildAt(0) != fragment.content)
		{
			if (System.currentTimeMillis() > end)
			{
				fail("the content never replaced the loading view");
			}

			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// One child means the loading view was removed rather than left beside the content.
		assertEquals(1, root.getChildCount());
		// Proves the build ran on another thread. A build on the main thread would instead have
		// blocked this test on the two-second wait.
		assertNotSame(Looper.getMainLooper().getThread(), fragment.built_on);
	}

	static boolean contains(View view, Class<?> type)
	{
		// Matches by type, including subclasses, with the same depth-first walk as a text search.
		if (type.isInstance(view))
		{
			return true;
		}

		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				if (contains(((ViewGroup) view).getChildAt(i), type))
				{
					return true;
				}
			}
		}

		return false;
	}
}
