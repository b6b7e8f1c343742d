/*
 * Shows the saved canned responses as a swipe-to-refresh list. Tapping a row finishes the activity
 * with a result bundle describing that response. Its Delete choice posts a deletion, then replaces
 * the content with a new instance of this fragment, which fetches the list again. A failed load is
 * shown as an exception view.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.models.SupportBundle;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportLoadingView2;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.views.ExceptionView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReconMarkerCannedResponseFragment extends SupportAsyncFragment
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
		return new SupportLoadingView2(
			getContext(), R.drawable.ic_settings,
			SupportColors.get("white")).getWrapped("");
	}

	@Override
	public View onCreateView()
	{
		try
		{
			// Fetched inside onCreateView. A failure, or a reply that is not a JSON array, goes to
			// the catch at the end.
			JSONArray canned_responses = new JSONArray(HailRecon.post(
				(HailRecon.getAPILocation() + "mobile2g/TerritoryMarkerNoteCannedResponses"), new String[][]
				{
					{ "Token", HailRecon.getString("session_token", "") },
				}));

			final SupportListView scroller = new SupportListView(getContext());

			for (final JSONObject item : SupportJSON.getJSONObjects(canned_responses))
			{
				// Each row needs IconFilePath, StatusDescription, Note and ContactAttempt. If any
				// is missing, the exception aborts the whole list.
				scroller.add(new SupportListItemView(getContext())
					.setLeftIcon(item.getString("IconFilePath"))
					.setTitle(item.getString("StatusDescription"))
					.setSubtitle(item.getString("Note"))
					.setTable(new String[][]
					{
						{ "Contact att.", item.getBoolean("ContactAttempt") ? "Yes" : "No" },
					}, SupportColors.get("orange"))
					.setRightIcon(R.drawable.ic_chevron_right)
					.setAction(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// ContactAttempt is sent as "true" or as an empty string,
									// never as "false". The status id is sent as the text of its
									// long value, and the other fields are copied as text.
									getSupportActivity().finishWithResult(new SupportBundle()
										.addKeyValuePair("ReconMarkerStatus_id", item.getLong("ReconMarkerStatus_id") + "")
										.addKeyValuePair("StatusDescription", item.getString("StatusDescription"))
										.addKeyValuePair("IconFilePath",      item.getString("IconFilePath"))
										.addKeyValuePair("Note",              item.getString("Note"))
										.addKeyValuePair("ContactAttempt",    item.getBoolean("ContactAttempt") ? "true" : "")
										.create());
								}
								catch (Exception x) { }
							}
						})
					.addChoice("Delete", new Runnable()
						{
							@Override
							public void run()
							{
								getSupportActivity().setLoadingMessage("Deleting canned response");

								new AsyncTask<Void, Void, Exception>()
									{
										@Override
										public Exception doInBackground(Void... empty)
										{
											try
											{
												HailRecon.post(
													HailRecon.getAPILocation() + "mobile2g/TerritoryMarkerNoteCannedResponseDelete",
													new String[][]
														{
															{ "Token", HailRecon.getString("session_token", "") },
															{ "ReconMarkerNote_id", item.getLong("ReconMarkerNote_id") + "" },
														});

												return null;
											}
											catch (Exception x)
											{
												return x;
											}
										}
										@Override
										public void onPostExecute(Exception x)
										{
											getSupportActivity().removeLoadingMessage();

											// A failed delete keeps the current list on screen and
											// reports the error.
											if (x != null)
											{
												new ExceptionView(getContext(), x).send().showAsDialog();
												return;
											}

											// Replacing the fragment rebuilds the list from a
											// fresh fetch, which drops the deleted row.
											getSupportActivity().setContentFragment(new ReconMarkerCannedResponseFragment());
										}
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}));
			}

			// A swipe refreshes the same way, by swapping in a new instance.
			return scroller.getAsSwipeRefreshLayout(SupportColors.get("black"), new Runnable()
				{
					@Override
					public void run()
					{
						getSupportActivity().setContentFragment(new ReconMarkerCannedResponseFragment());
					}
				});
		}
		catch (Exception x)
		{
			// When the user is no longer signed in, the error is replaced by a plain
			// session-expired message before the exception view is built.
			if (!HailRecon.stillSignedIn())
				x = new Exception("Your session has expired. Please log back in.");

			return (new ExceptionView(getSupportActivity(), x)).send();
		}
	}
}
