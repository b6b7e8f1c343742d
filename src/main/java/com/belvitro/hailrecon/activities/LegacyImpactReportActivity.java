/*
 * Shows an impact report in LegacyImpactReportFragment under an orange toolbar. Its single Send
 * action replaces the content with LegacyImpactReportShareFragment, built from the same data. The
 * screen slides up when it opens, and in onPause it slides back down while the revealed screen
 * stays put.
 */
package com.belvitro.hailrecon.activities;

import android.content.Context;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.belvitro.hailrecon.fragments.LegacyImpactReportFragment;
import com.belvitro.hailrecon.fragments.LegacyImpactReportShareFragment;

public class LegacyImpactReportActivity extends SupportActivity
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

		setTitle("Impact Report");
		setToolbarColor(SupportColors.get("orange"));
		setNavigationButtonAsBack();
		setContentFragment(new LegacyImpactReportFragment().setData(getData()));

		addAction("Send", R.drawable.ic_send, new Runnable()
		{
			@Override
			public void run()
			{
				setContentFragment(new LegacyImpactReportShareFragment().setData(getData()));
			}
		});
	}

	@Override
	public void onPause()
	{
		overridePendingTransition(R.anim.stay_put, R.anim.slide_out_bottom);

		super.onPause();
	}
}
