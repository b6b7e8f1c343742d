/*
 * Shows a canvassing leaderboard and switches between the list and one user's details within the
 * same screen. Opening a detail installs a back action that returns to the list. Returning to the
 * list removes that back action again.
 */
package com.belvitro.hailrecon.activities;

import android.content.Context;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.models.SupportBundle;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.belvitro.hailrecon.fragments.LeaderboardDetailFragment;
import com.belvitro.hailrecon.fragments.LeaderboardFragment;

public class LeaderboardActivity extends SupportActivity
{
	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(), SupportColors.get("white"), SupportColors.get("material dark"), SupportColors.get("orange"));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_put);

		setTitle("Canvassing Leaderboard");
		setToolbarColor(SupportColors.get("orange"));
		// Both elevations are 16/256, or 0.0625.
		setToolbarElevation(16f/256);
		setDrawerElevation(16f/256);
		setNavigationButtonAsBack();
		setContentFragment(new LeaderboardFragment());
		setResizeOnKeyboardShown(true);
	}

	public void showLeaderboard()
	{
		setContentFragment(new LeaderboardFragment());
		setBackAction(null);
	}

	public void showLeaderboardDetail(String user_id)
	{
		// The user id reaches the detail fragment under the User_id key.
		setContentFragment(new LeaderboardDetailFragment().setData(new SupportBundle().addKeyValuePair("User_id", user_id).create()));
		setBackAction(new Runnable()
		{
			@Override
			public void run()
			{
				showLeaderboard();
			}
		});
	}
}
