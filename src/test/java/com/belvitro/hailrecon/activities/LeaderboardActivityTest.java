package com.belvitro.hailrecon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.TestBackend;
import com.belvitro.hailrecon.fragments.LeaderboardDetailFragment;
import com.belvitro.hailrecon.fragments.LeaderboardFragment;
import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.views.SupportListItemView;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J44, J45: the canvassing leaderboard and a user's detail. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardActivityTest
{
	@Rule public TestBackend backend = new TestBackend();

	@Test
	public void metricAndRangeChoicesRebuildTheRowsAndOwnRowOpensTheDetail() throws Exception
	{
		// Marcus logged a "Contact Made" and a "Lead" visit on 12/2 and 12/5 (seed).
		backend.signIn("marcus@flinthills.example", "canvass-2026");
		LeaderboardActivity activity = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
		View screen = settle(activity);
		assertNotNull(find(screen, "Contact Attempts"));
		assertNotNull(find(screen, "Today"));

		tap(screen, "Metric");
		tap(menu(), "Leads");
		settle(activity);
		tap(screen, "Date Range");
		tap(menu(), "Last 30 Days");
		settle(activity);
		assertEquals("2", HailRecon.getString("leaderboard_metric", ""));
		assertNotNull(find(screen, "Leads"));
		assertNotNull(find(screen, "Last 30 Days"));

		// Marcus met the quota (1 lead of 2 visits, green); Dana logged 2 visits and no lead (grey).
		assertEquals(SupportColors.get("green"), badgeColour(find(screen, "50.0 %")));
		assertNotNull(find(screen, "1/2"));
		View dana = row(find(screen, "Dana Reyes"));
		assertEquals(SupportColors.get("grey"), badgeColour(find(dana, "0.0 %")));
		assertNotNull(find(dana, "0/2"));

		// Another user's row opens nothing for a canvasser.
		assertFalse(((SupportListItemView) dana).hasAction());

		tap(screen, "Marcus Webb");
		settle(activity);
		assertTrue(content(activity) instanceof LeaderboardDetailFragment);
		assertNotNull(find(screen, "1412 Laramie St, Manhattan, KS 66502"));
		assertNotNull(find(screen, "Wants an inspection next week."));
		assertNotNull(find(screen, "Lead"));
		assertNull(find(screen, "Talked with Helen, roof is 12 years old."));
		assertNotNull(find(activity.getToolbar(), "Marcus Webb"));

		activity.onBackPressed();
		settle(activity);
		assertTrue(content(activity) instanceof LeaderboardFragment);
		assertNotNull(find(activity.getToolbar(), "Canvassing Leaderboard"));
		assertTrue(!activity.isFinishing());
	}

	// Helpers

	private static Object content(LeaderboardActivity activity)
		{ return activity.getFragmentManager().findFragmentById(R.id.support_activity_content); }

	private static View row(View view)
	{
		while (!(view instanceof SupportListItemView))
			view = (View) view.getParent();

		return view;
	}

	private static int badgeColour(View value)
		{ return ((View) value.getParent().getParent()).getBackgroundTintList().getDefaultColor(); }

	private static View menu()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		return dialog.getWindow().getDecorView();
	}

	static View settle(android.app.Activity activity) throws Exception
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

		for (int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty())
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

				if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty())
					break;
			}

			Thread.sleep(50);
		}

		return activity.getWindow().getDecorView();
	}

	static void tap(View root, String text)
	{
		View view = find(root, text);
		assertNotNull(text, view);

		while (!view.hasOnClickListeners())
			view = (View) view.getParent();

		view.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	static View find(View view, String text)
	{
		if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text))
			return view;

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);

				if (found != null)
					return found;
			}

		return null;
	}
}
