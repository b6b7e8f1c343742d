/*
 * Fetches the team list in the background, then shows it as a menu through AssigneeChooser.
 * Picking a member posts the assignment for the ReconMarker_id in the bundle, then returns the
 * activity to its recon marker fragment. The member's id moves from the menu tap to the request
 * through the "_assigned_to" setting.
 */
package com.belvitro.hailrecon.choosers;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dramerex.support.models.SupportBundle;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.views.ExceptionView;

import org.json.JSONArray;

@SuppressWarnings({ "unused" })
public class ReconMarkerAssigneeChooser
{
	private Bundle data;
	private ReconMarkerActivity context;

	public ReconMarkerAssigneeChooser(ReconMarkerActivity context)
	{
		this.context = context;
	}

	public ReconMarkerAssigneeChooser setData(Bundle data)
	{
		this.data = data;
		return this;
	}

	public void show()
	{
		// The loading message is removed in onPostExecute on both the failure and the success
		// paths.
		context.setLoadingMessage("Loading team");

		new AsyncTask<Void, Void, Exception>()
		{
			// A null team after the request signals failure, and doInBackground returns its error.
			private JSONArray team = null;

			public Exception doInBackground(Void... params)
			{
				try
				{
					// The response must parse as a JSON array. Any other reply throws, so team
					// stays null and the error is returned.
					team = new JSONArray(HailRecon.post(HailRecon.getAPILocation() + "mobile2g/TeamMemberList", new String[][]
					{
						{ "Token", HailRecon.getString("session_token", "") },
					}));

					return null;
				}
				catch (Exception error)
				{
					error.printStackTrace();

					return error;
				}
			}

			public void onPostExecute(Exception error)
			{
				// On failure, the loading message is removed before the dialog is shown.
				if (team == null)
				{
					context.removeLoadingMessage();

					new ExceptionView(context, error)
						.send()
						.showDialog("This team list cannot be retrieved at this time.");

					return;
				}

				context.removeLoadingMessage();

				// The Context constructor is used, so a tap stores "_assigned_to" and then runs
				// saveAssignee's runnable.
				new AssigneeChooser(context)
					.setAction(saveAssignee())
					.build(team)
					.getSupportListView()
					.showAsMenu();

				// The session check runs after the menu is already shown, so the expired dialog
				// can appear on top of it.
				if (!HailRecon.stillSignedIn())
				{
					((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(context);   
				}
			}
		}
		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

	}

	// Without setData, this returns an empty bundle, and getString("ReconMarker_id") yields null.
	private Bundle getData()
	{
		if (data == null)
			data = new SupportBundle().create();

		return data;
	}

	private Runnable saveAssignee()
	{
		return new Runnable()
		{
			public void run()
			{
				new AsyncTask<Void, Void, Exception>()
				{
					public Exception doInBackground(Void... params)
					{
						try
						{
							// "_assigned_to" is read here because AssigneeChooser stores it before
							// running this action.
							HailRecon.post(HailRecon.getAPILocation() + "mobile2g/ReconMarkerAssignTo", new String[][]
							{
								{ "Token", HailRecon.getString("session_token", "") },
								{ "ReconMarker_id", getData().getString("ReconMarker_id") },
								{ "TeamMemberUser_id", HailRecon.getString("_assigned_to") },
							});

							return null;
						}
						catch (Exception error)
						{
							return error;
						}
					}

					public void onPostExecute(Exception error)
					{
						// When signed out, the expired dialog is shown and any error is ignored,
						// so execution still reaches showReconMarkerFragment.
						if (!HailRecon.stillSignedIn())
						{
							((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(context);   
						}
						else
						{
							if (error != null)
							{
								new ExceptionView(context, error).showAsDialog();
								return;
							}
						}

						// Reached on success or when the session has expired; only a signed-in
						// error returns early.
						context.showReconMarkerFragment();
					}
				}
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

			}
		};
	}
}
