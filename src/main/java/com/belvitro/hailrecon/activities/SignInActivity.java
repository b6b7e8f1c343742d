/*
 * Screen that hosts SignInFragment under an orange toolbar titled "Sign In", with a back button,
 * slide-up entry and slide-down exit animations, and resizing when the keyboard shows.
 */
package com.belvitro.hailrecon.activities;

import android.content.Context;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.belvitro.hailrecon.fragments.SignInFragment;

public class SignInActivity
	extends SupportActivity
{
	@Override
	public Context getContext()
	{
		// Every view built from this context takes the theme made from these three colors, in the
		// same order as RegisterActivity.
		return SupportTheme.make(super.getContext(), SupportColors.get("white"), SupportColors.get("material dark"), SupportColors.get("orange"));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Entering slides this screen up from the bottom while the screen beneath stays put.
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_put);
		setTitle("Sign In");
		setToolbarColor(SupportColors.get("orange"));
		setToolbarElevation(0.0625F);
		setNavigationButtonAsBack();
		setContentFragment(new SignInFragment());
		setResizeOnKeyboardShown(true);
	}

	@Override
	public void onPause()
	{
		// The exit animation is set before super.onPause(), so leaving slides the screen back
		// down.
		overridePendingTransition(R.anim.stay_put, R.anim.slide_out_bottom);
		super.onPause();
	}
}
