/*
 * Registers the user by e-mail. The screen has one text input bound to the "email_address"
 * preference and a Register choice that posts the stored address, with the session token, on a
 * background thread. When the post finishes, a failure is sent through ExceptionView with an
 * explanatory dialog, and success shows a dialog asking the user to check their inbox. After the
 * list is built, focus on the first empty input is queued on the UI thread.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.views.ExceptionView;

public class RegisterFragment
		extends SupportAsyncFragment
{
	/**
	 * Applies the white, material dark and orange theme used by the views below.
	 */
	@Override
	public Context getContext()
	{
		return SupportTheme.make(
				super.getContext(),
				SupportColors.get("white"),
				SupportColors.get("material dark"),
				SupportColors.get("orange"));
	}

	@Override
	public View onCreateView()
	{
		try
		{
			final SupportListView list_view = new SupportListView(getContext());

			list_view.add(new SupportListItemView(getContext())
					.setStringPreference("email_address")
					.setSubtitle("Enter your e-mail address"));

			final Runnable registerAction = new Runnable()
			{
				@Override
				public void run()
				{
					new AsyncTask<Void, Void, Exception>()
					{
						@Override
						protected Exception doInBackground(Void... voids)
						{
							try
							{
								// The address is read from the preference the input writes, or
								// sent empty if nothing is stored; the reply is ignored, so
								// success only means no exception was thrown.
								HailRecon.post(HailRecon.getAPILocation() + "mobile2g/Register", new String[][]{
										{"Token", HailRecon.getString("session_token", "")},
										{"Email", HailRecon.getString("email_address", "")}
								});

								return null;
							}

							catch (Exception e)
							{
								return e;
							}
						}

						@Override
						protected void onPostExecute(Exception e)
						{
							// onPostExecute runs on the UI thread, so both dialogs are shown
							// directly; a non-null exception means the post failed.
							if (e != null)
								new ExceptionView(getSupportActivity(), e)
									.send()
									.showDialog("Registration failed. Check that your e-mail is correct and that you are connected to the Internet before trying again.");
							else
								getSupportActivity().showDialog("Congratulations! Please check your e-mail inbox to continue" +
									" the registration process.");
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			};

			list_view.add(new SupportListItemView(getContext())
					.addChoice("Register", SupportColors.get("orange"), registerAction));

			// The focus call is queued through runOnUiThread instead of being made inline;
			// list_view is final so the Runnable can capture it.
			getSupportActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					list_view.focusOnFirstEmptyInput();
				}
			});

			return list_view;
		}

		catch (Exception e)
		{
			// If building fails, the error is sent and its ExceptionView replaces the form.
			return new ExceptionView(getSupportActivity(), e).send();
		}
	}
}
