/*
 * Drives SignInActivity through Robolectric to check its toolbar title, its sign-in content
 * fragment and the back button with and without an open menu. The helpers do the waiting the tests
 * need. animate draws a second of frames so the menu drawer slides, hasText searches a view tree
 * for a label, and waitFor polls a condition while running main-thread tasks.
 */
package com.dramerex.support.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvitro.hailrecon.activities.SignInActivity;
import com.belvitro.hailrecon.fragments.SignInFragment;
import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest
{
	@Test
	public void signInActivityShowsTitleAndFormAndBackClosesIt() throws Exception
	{
		// setup() takes the activity through create, start and resume and makes it visible, so
		// views and fragments exist on return.
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

		assertTrue(hasText(activity.getToolbar(), "Sign In"));

		final Fragment content = activity.getFragmentManager().findFragmentById(R.id.support_activity_content);
		assertTrue(content instanceof SignInFragment);
		// The form is built in the background and then replaces the loading view.
		waitFor(() -> hasText(content.getView(), "Forgot Password"));

		// With no menu open, back finishes the activity at once.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesAnOpenMenuBeforeLeavingTheScreen()
	{
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		// A bare SupportAsyncFragment is enough as menu content, because only the drawer's open
		// state is checked.
		activity.setMenuFragment(new SupportAsyncFragment());
		activity.openMenu();
		animate(activity);
		assertTrue(activity.isMenuOpen());

		activity.onBackPressed();
		animate(activity);
		assertFalse(activity.isMenuOpen());
		// The first back press only closes the menu, so the activity stays open until the second
		// press.
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Robolectric draws nothing by itself, and the drawer slides only as it is drawn, so a second
	 * of frames is drawn here.
	 */
	static void animate(Activity activity)
	{
		View decor = activity.getWindow().getDecorView();
		// The decor view must already be laid out with a nonzero size, because Bitmap.createBitmap
		// rejects a zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));

		// Sixty frames at 16 ms each advance the main looper clock by 960 ms. Each idleFor runs
		// the tasks due in that step before the frame is drawn.
		for (int frame = 0; frame < 60; frame++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	static boolean hasText(View view, String text)
	{
		// The match is case-insensitive but must cover the whole text, so a label that only
		// contains the text does not count.
		if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text))
		{
			return true;
		}

		// The search is depth-first and stops at the first match. A null view matches nothing and
		// returns false.
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				if (hasText(((ViewGroup) view).getChildAt(i), text))
				{
					return true;
				}
			}
		}

		return false;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is ten seconds of wall-clock time, because the awaited work runs on real
		// threads.
		long end = System.currentTimeMillis() + 10000;

		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out");
			}

			// Sleeping lets the background thread progress, and idle then runs whatever it posted
			// to the main thread, such as swapping in the built view.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
