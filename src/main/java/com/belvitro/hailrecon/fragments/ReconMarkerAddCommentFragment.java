/*
 * Shows an editor for a recon marker's comments, prefilled from the fragment data's Comments value
 * and stored under the _comments key. The Save action posts that stored text, with the marker id
 * and session token, to ReconMarkerUpdateComments on a background task. It then flags the marker
 * activity for a refresh and returns to the marker fragment.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportLoadingView2;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.views.ExceptionView;

public class ReconMarkerAddCommentFragment
	extends SupportAsyncFragment
{
	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(),
			SupportColors.get("white"),
			SupportColors.get("material dark"),
			SupportColors.get("orange"));
	}
	
	@Override
	public View onCreateLoadingView()
	{
		return new SupportLoadingView2(getContext(), R.drawable.ic_settings, SupportColors.get("white"))
			.getWrapped("");
	}
	
	public Runnable save()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// The loading message is shown on the UI thread before the task starts, and
				// onPostExecute removes it.
				getSupportActivity().setLoadingMessage("Saving comment");
				
				new AsyncTask<Void, Void, Exception>()
				{
					@Override
					public Exception doInBackground(Void... params)
					{
						try
						{
							// getString without a default throws if ReconMarker_id is missing. The
							// exception is returned rather than thrown so that onPostExecute can
							// report it.
							HailRecon.post(HailRecon.getAPILocation() + "mobile2g/ReconMarkerUpdateComments",
								new String[][]
									{
										{
											"Token",
											HailRecon.getString("session_token", "")
										},
										{
											"ReconMarker_id",
											getData().getString("ReconMarker_id")
										},
										{
											"Comments",
											HailRecon.getString("_comments")
										}
									});
							
							return null;
						}
						catch (Exception ex)
						{
							return ex;
						}
					}
					
					@Override
					public void onPostExecute(Exception ex)
					{
						getSupportActivity().removeLoadingMessage();
						
						// An ended session is handled before the task's exception. In every case
						// the refresh flag is set and the screen goes back, so the editor closes
						// even when the post failed.
						if (!HailRecon.stillSignedIn())
						{
							((HailRecon)HailRecon.getInstance()).showSessionExpiredDialog(getContext());
						}
						else if (ex != null)
						{
							new ExceptionView(getContext(), ex)
								.send()
								.showAsDialog();
						}
						
						HailRecon.setBoolean("_refresh_territory_marker_activity", true);
						
						goBack().run();
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		};
	}
	
	public Runnable goBack()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Removes the Save action added in onCreateView before the marker fragment is
				// shown.
				getSupportActivity().removeAction("Save");
				
				((ReconMarkerActivity)getSupportActivity())
					.showReconMarkerFragment();
			}
		};
	}
	
	@Override
	public View onCreateView()
	{
		try
		{
			// Actions are cleared before Save is added, so Save is the only action while this
			// editor is open.
			getSupportActivity().setBackAction(goBack());
			getSupportActivity().removeAllActions();
			getSupportActivity().addAction("Save", com.belvitro.hailrecon.R.drawable.ic_save, save());
			
			SupportListView view = new SupportListView(getContext());
			
			view.add(new SupportListItemView(getContext())
				
				.setAsLabel("Comments"));
			
			view.add(new SupportListItemView(getContext())
				
				.setStringPreference("_comments", getData().getString("Comments", ""), null,
					InputType.TYPE_TEXT_FLAG_MULTI_LINE |
						InputType.TYPE_CLASS_TEXT));
			
			view.focusOnFirstEmptyInput();
			
			return view;
		}
		catch (Exception ex)
		{
			return new ExceptionView(getSupportActivity(), ex).send();
		}
	}
}
