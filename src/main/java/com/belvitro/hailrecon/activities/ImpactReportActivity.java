/*
 * Shows an impact report in ImpactReportFragment with two actions. Share downloads the report PDF
 * and hands it to the system share chooser. Send replaces the content with
 * ImpactReportShareFragment, built from the same report data.
 */
package com.belvitro.hailrecon.activities;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.core.HttpDownloadUtility;
import com.belvitro.hailrecon.fragments.ImpactReportFragment;
import com.belvitro.hailrecon.fragments.ImpactReportShareFragment;

import java.io.File;
import java.io.IOException;

public class ImpactReportActivity extends SupportActivity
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
		setContentFragment(new ImpactReportFragment().setData(getData()));

		addAction("Share", R.drawable.ic_system_update_alt, new Runnable()
		{
			@Override
			public void run()
			{
				// The download is network work, so it runs on its own thread rather than the main
				// thread.
				new Thread(() -> downloadAndShareReport()).start();
			}
		});

		addAction("Send", R.drawable.ic_mail, new Runnable()
		{
			@Override
			public void run()
			{
				setContentFragment(new ImpactReportShareFragment().setData(getData()));
			}
		});
	}

	@Override
	public void onPause()
	{
		overridePendingTransition(R.anim.stay_put, R.anim.slide_out_bottom);

		super.onPause();
	}

	private void downloadAndShareReport() {
		File tempFile = null;
		// The URL carries the session token and the report token id as query values, with 6g
		// filled into the path.
		String reportTokenId = getData().getString("ReconMarkerReportToken_id");
		String download_src = String.format("https://maps.stormapp.example/HailImpact%s/ReportPdfToken?Token=%s&MobileToken=%s",
				"6g",
				HailRecon.getString("session_token"),
				reportTokenId);

		// A thrown IOException and a null result both end in the same dialog, with no share sheet.
		try {
			tempFile = HttpDownloadUtility.downloadFile(this, download_src);
		} catch (IOException e) {
			e.printStackTrace();
			showDialog("Unable to download report.");

			return;
		}

		if (tempFile == null) {
			showDialog("Unable to download report.");

			return;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("application/pdf");
		shareIntent.putExtra(Intent.EXTRA_TEXT, tempFile.getName());
		// The PDF is passed as a FileProvider content URI whose authority is the package name plus
		// ".provider" (package com.example.app gives com.example.app.provider); the read grant
		// lets the chosen app open it.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,getContext().getPackageName()+".provider", tempFile));
		startActivity(Intent.createChooser(shareIntent, "Share Impact Report"));
	}
}
