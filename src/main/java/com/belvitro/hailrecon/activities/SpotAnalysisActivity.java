/*
 * Screen that hosts SpotAnalysisFragment under an orange toolbar with an empty title and a back
 * button, using the same slide-up entry and slide-down exit animations as the other screens here.
 */
package com.belvitro.hailrecon.activities;

import android.content.Context;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.belvitro.hailrecon.fragments.SpotAnalysisFragment;

public class SpotAnalysisActivity
	extends SupportActivity
{
	@Override
	public Context getContext()
	{
		// The first two colors are swapped compared with the sign-in, register and spotter report
		// screens, so this theme differs from theirs.
		return SupportTheme.make(super.getContext(), SupportColors.get("material dark"), SupportColors.get("white"), SupportColors.get("orange"));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_put);
		// The title is set to an empty string, so the toolbar shows no text. Unlike the similar
		// screens, no toolbar elevation is set here.
		setTitle("");
		setToolbarColor(SupportColors.get("orange"));
		setNavigationButtonAsBack();
		setContentFragment(new SpotAnalysisFragment());
	}

	@Override
	public void onPause()
	{
		// The exit transition is set before super.onPause() so it applies as this screen leaves.
		overridePendingTransition(R.anim.stay_put, R.anim.slide_out_bottom);
		super.onPause();
	}
}
