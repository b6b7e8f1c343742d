/*
 * Edits a recon marker's address. onCreateView points the activity's back action at goBack,
 * replaces the activity's actions with a single Save action, and builds four text inputs bound to
 * the preferences _street, _city, _state and _zip, each prefilled from the fragment's data. save
 * posts those preference values, with the session token and marker id, on a background thread.
 * When the post finishes it clears the loading message, reports session expiry or the error, flags
 * the territory marker activity for refresh and runs goBack. save reads the preferences the inputs
 * write, so the screen has to be built before Save is tapped.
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

public class ReconMarkerEditAddressFragment
		extends SupportAsyncFragment
{
	/**
	 * Wraps the base context in a white, material dark and orange theme; every view in this
	 * fragment is built with this context, so they all share that theme.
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
	public View onCreateLoadingView()
	{
		// The loading view is a settings icon tinted white, wrapped with an empty message.
		return new SupportLoadingView2(getContext(), R.drawable.ic_settings, SupportColors.get("white")).getWrapped("");
	}

	/**
	 * Returns a Runnable rather than doing the work, so it can be registered as the Save action;
	 * each run starts a new AsyncTask.
	 */
	public Runnable save()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// The loading message is set on the UI thread before the background work starts,
				// and onPostExecute removes it whatever the outcome.
				getSupportActivity().setLoadingMessage("Saving address");

				new AsyncTask<Void, Void, Exception>()
				{
					@Override
					public Exception doInBackground(Void... parameters)
					{
						try
						{
							// Values come from the preferences the inputs write, not from
							// getData(), and a missing key is sent as an empty string; the
							// response body is ignored, so success only means no exception was
							// thrown.
							HailRecon.post(HailRecon.getAPILocation() + "mobile2g/ReconMarkerAddressAddUpdate", new String[][] {
									{ "Token", HailRecon.getString("session_token", "") },
									{ "ReconMarker_id", getData().getString("ReconMarker_id", "") },
									{ "Street", HailRecon.getString("_street", "") },
									{ "City", HailRecon.getString("_city", "") },
									{ "State", HailRecon.getString("_state", "") },
									{ "ZipCode", HailRecon.getString("_zip", "") } });

							return null;
						}
						catch (Exception e)
						{
							// Returning the exception instead of throwing it hands it to
							// onPostExecute, which runs on the UI thread.
							return e;
						}
					}

					@Override
					public void onPostExecute(Exception exception)
					{
						getSupportActivity().removeLoadingMessage();

						// The session check comes first, so when the user is signed out the expiry
						// dialog is shown and the error dialog is not.
						if (!HailRecon.stillSignedIn())
							((HailRecon)HailRecon.getInstance()).showSessionExpiredDialog(getContext());
						else if (exception != null)
							new ExceptionView(getContext(), exception).send().showAsDialog();

						// The refresh flag is set and goBack runs even when the post failed, so
						// the screen always closes after a save attempt.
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
				// The Save action was added to the activity in onCreateView, so it is removed
				// before the marker fragment is shown; the cast needs the host to be a
				// ReconMarkerActivity.
				getSupportActivity().removeAction("Save");
				((ReconMarkerActivity)getSupportActivity()).showReconMarkerFragment();
			}
		};
	}
	
	@Override
	public View onCreateView()
	{
		try
		{
			getSupportActivity().setBackAction(goBack());
			// All actions are cleared before Save is added; doing it the other way round would
			// remove Save too.
			getSupportActivity().removeAllActions();
			getSupportActivity().addAction("Save", com.belvitro.hailrecon.R.drawable.ic_save, save());

			SupportListView address_screen = new SupportListView(getContext());

			address_screen
					.add(new SupportListItemView(getContext())
							.setAsLabel("Address"));
			// getData() supplies the starting text under "Street", or an empty string when that
			// key is absent; edits are stored under "_street", which save reads.
			address_screen
					.add(new SupportListItemView(getContext())
							.setStringPreference("_street", getData().getString("Street", ""), null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
							.setSubtitle("Street address"));
			address_screen
					.add(new SupportListItemView(getContext())
							.setStringPreference("_city", getData().getString("City", ""), null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
							.setSubtitle("City"));
			address_screen
					.add(new SupportListItemView(getContext())
							.setStringPreference("_state", getData().getString("State", ""), null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
							.setSubtitle("State"));
			// The starting text is read from the data key "Zip", while save sends the stored value
			// as "ZipCode".
			address_screen
				.add(new SupportListItemView(getContext())
						.setStringPreference("_zip", getData().getString("Zip", ""), null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
						.setSubtitle("Zip code"));

			// Puts the cursor in the first input that is still empty, so a partly filled address
			// resumes where it stops.
			address_screen.focusOnFirstEmptyInput();
			return address_screen;
		}
		catch (Exception e)
		{
			// If building the screen throws, the error is sent and its ExceptionView takes the
			// place of the form.
			return new ExceptionView(getSupportActivity(), e).send();
		}
	}
}
