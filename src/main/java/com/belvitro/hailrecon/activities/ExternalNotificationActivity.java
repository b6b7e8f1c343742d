/*
 * Hosts ExternalNotificationsFragment in a screen that slides up, with an orange toolbar, an empty
 * title and a close button, and resizes its layout when the keyboard appears; its theme uses the
 * same three colours as the other screens with the first two swapped.
 */
package com.belvitro.hailrecon.activities;

import android.content.Context;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.belvitro.hailrecon.fragments.ExternalNotificationsFragment;

public class ExternalNotificationActivity extends SupportActivity
{
	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(), SupportColors.get("material dark"), SupportColors.get("white"), SupportColors.get("orange"));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_put);

		setTitle("");
		setToolbarColor(SupportColors.get("orange"));
		setNavigationButtonAsClose();
		setContentFragment(new ExternalNotificationsFragment());
		setResizeOnKeyboardShown(true);
	}

	@Override
	public void onPause()
	{
		// Mirrors the opening transition: the revealed screen stays put while this one slides out.
		overridePendingTransition(R.anim.stay_put, R.anim.slide_out_bottom);

		super.onPause();
	}
}
