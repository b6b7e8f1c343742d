/*
 * Shows one attachment in an AttachmentFragment under an orange toolbar, with a Delete action.
 * Delete posts the session token and the attachment id from the launching intent to the
 * ReconMarkerAttachmentDelete endpoint on a background thread. When the request finishes, the
 * screen closes if the session is still valid, or shows the session-expired dialog if not.
 */
package com.belvitro.hailrecon.activities;

import android.content.Context;
import android.os.AsyncTask;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.AttachmentFragment;

import org.json.JSONObject;

public class AttachmentActivity extends SupportActivity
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

		// The screen opens with slide_in_bottom while the previous screen stays put; onPause swaps
		// these roles so closing mirrors opening.
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_put);

		setTitle("Attachment");
		setToolbarColor(SupportColors.get("orange"));
		setNavigationButtonAsBack();

		setContentFragment(new AttachmentFragment());

		addAction("Delete", R.drawable.ic_delete, new Runnable()
		{
			@Override
			public void run()
			{
				// The task runs on the shared thread pool so the delete does not queue behind
				// other AsyncTasks; onPostExecute then runs on the main thread, where finish and
				// dialogs are allowed.
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					public Void doInBackground(Void... args)
					{
						// A missing session token is sent as an empty string, while a missing
						// attachment id extra becomes the text "null" through string
						// concatenation.
						String response = HailRecon.post
						(
							HailRecon.getAPILocation() + "mobile2g/ReconMarkerAttachmentDelete",
							new String[][]
							{
								{ "Token", HailRecon.getString("session_token", "") },
								{ "ReconMarkerAttachment_id", "" + getIntent().getStringExtra("ReconMarkerAttachment_id") }
							}
						);

						try { new JSONObject(response); }
						catch (Exception e) {}

						return null;
					}

					@Override
					public void onPostExecute(Void result)
					{
						if (HailRecon.stillSignedIn())
						{
							finish();
						}
						else ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(AttachmentActivity.this);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
