/*
 * Shows a form to add or edit one contact of a recon marker, with its fields stored under the
 * _customer_name, _phone_number, _mobile_number, _email and _memo keys. The fragment data decides
 * the mode: a contact id or a primary flag marks an existing contact, and existing non-primary
 * contacts also get a Make primary option. Save, make-primary and delete each post to their own
 * endpoint on a background task, with the session token and marker ids. Each then reports errors
 * or an ended session on the UI thread and returns through goBack to the marker fragment.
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

import org.json.JSONObject;

public class ReconMarkerAddContactFragment
	extends SupportAsyncFragment
{
	/**
	 * Set in onCreateView from the fragment data. It is true whenever IsPrimaryContact is any
	 * non-empty string, and makePrimary sends it as "true" or "false".
	 */
	private boolean is_primary = false;
	/**
	 * True for an existing contact, meaning a non-empty ReconMarkerContact_id or a primary
	 * contact. When false, the stored fields are cleared and the Options section is skipped.
	 */
	private boolean is_existing = false;
	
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
				getSupportActivity().setLoadingMessage("Saving contact");
				
				new AsyncTask<Void, Void, Exception>()
				{
					@Override
					public Exception doInBackground(Void... params)
					{
						// IsPrimaryContact is sent as the passed text, or "false" when the
						// fragment data has none. The contact fields come from the shared store,
						// not from the fragment data.
						try
						{
							// The same endpoint both adds and updates; an empty
							// ReconMarkerContact_id is sent for a new contact. A reply that
							// is not JSON (no answer, an error status) throws.
							new JSONObject(HailRecon.post(HailRecon.getAPILocation() + "mobile2g/ReconMarkerContactAddUpdate",
								new String[][]
									{
										{
											"Token",
											HailRecon.getString("session_token", "")
										},
										{
											"ReconMarker_id",
											getData().getString("ReconMarker_id", "")
										},
										{
											"ReconMarkerContact_id",
											getData().getString("ReconMarkerContact_id", "")
										},
										{
											"IsPrimaryContact",
											(getData().getString("IsPrimaryContact", "").length() > 0) ?
												getData().getString("IsPrimaryContact", "") : "false"
										},
										{
											"CustomerName",
											HailRecon.getString("_customer_name", "")
										},
										{
											"PhoneNumber",
											HailRecon.getString("_phone_number", "")
										},
										{
											"MobileNumber",
											HailRecon.getString("_mobile_number", "")
										},
										{
											"Email",
											HailRecon.getString("_email", "")
										},
										{
											"Memo",
											HailRecon.getString("_memo", "")
										}
									}));
							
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
						
						// The session is checked first. An expired session still falls through
						// to the refresh flag and goBack; a failed save keeps the screen and its
						// edits.
						if (!HailRecon.stillSignedIn())
						{
							((HailRecon)HailRecon.getInstance())
								.showSessionExpiredDialog(getContext());
						}
						else if (ex != null)
						{
							new ExceptionView(getContext(), ex)
								.send()
								.showAsDialog();
							return;
						}
						
						// Set before goBack, so the flag is already stored when the marker
						// fragment is shown.
						HailRecon.setBoolean("_refresh_territory_marker_activity", true);
						
						goBack().run();
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		};
	}
	
	public Runnable makePrimary()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				getSupportActivity().setLoadingMessage("Saving contact");
				
				new AsyncTask<Void, Void, Exception>()
				{
					@Override
					public Exception doInBackground(Void... params)
					{
						try
						{
							// Unlike save, the reply is not parsed, so any returned text counts as
							// success. Only an exception from post marks a failure.
							HailRecon.post(HailRecon.getAPILocation() + "mobile2g/ReconMarkerContactMakePrimary",
								new String[][]
									{
										{
											"Token",
											HailRecon.getString("session_token", "")
										},
										{
											"ReconMarker_id",
											getData().getString("ReconMarker_id", "")
										},
										{
											"ReconMarkerContact_id",
											getData().getString("ReconMarkerContact_id", "")
										},
										{
											"IsPrimaryContact",
											(is_primary ? "true" : "false")
										},
										{
											"CustomerName",
											HailRecon.getString("_customer_name", "")
										},
										{
											"PhoneNumber",
											HailRecon.getString("_phone_number", "")
										},
										{
											"MobileNumber",
											HailRecon.getString("_mobile_number", "")
										},
										{
											"Email",
											HailRecon.getString("_email", "")
										},
										{
											"Memo",
											HailRecon.getString("_memo", "")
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
						
						if (!HailRecon.stillSignedIn())
						{
							((HailRecon)HailRecon.getInstance())
								.showSessionExpiredDialog(getContext());
							return;
						}
						else if (ex != null)
						{
							new ExceptionView(getSupportActivity(), ex)
								.send()
								.showAsDialog();
							// On error or an expired session the fragment stays open so the user
							// is not shown the success dialog.
							return;
						}
						
						// On success, the confirmation dialog names the stored customer name, with
						// goBack passed as its action.
						getSupportActivity().showDialog(
							String.format("%s is now the primary contact for this address.",
								HailRecon.getString("_customer_name", "")), goBack());
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		};
	}
	
	public Runnable delete()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				getSupportActivity().setLoadingMessage("Deleting contact");
				
				new AsyncTask<Void, Void, Exception>()
				{
					@Override
					public Exception doInBackground(Void... params)
					{
						try
						{
							// Only the ids, token and primary flag are posted. Unlike the other
							// two calls, ReconMarker_id has no default here, so a missing id
							// throws and is returned as the error.
							HailRecon.post(HailRecon.getAPILocation() + "mobile2g/ReconMarkerContactDelete",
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
											"ReconMarkerContact_id",
											getData().getString("ReconMarkerContact_id", "")
										},
										{
											"IsPrimaryContact",
											(getData().getString("IsPrimaryContact", "").length() > 0) ?
												getData().getString("IsPrimaryContact", "") : "false"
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
						
						if (!HailRecon.stillSignedIn())
						{
							((HailRecon)HailRecon.getInstance())
								.showSessionExpiredDialog(getContext());
						}
						else if (ex != null)
						{
							new ExceptionView(getSupportActivity(), ex)
								.send()
								.showAsDialog();
							return;
						}
						
						// A successful delete goes straight back, without the confirmation dialog
						// or the refresh flag that save sets.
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
				// Drops the Save action registered in onCreateView, then shows the marker
				// fragment.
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
			// Back and Save are wired before the mode is read, and removeAllActions drops any
			// actions left from the previous screen.
			getSupportActivity().setBackAction(goBack());
			getSupportActivity().removeAllActions();
			getSupportActivity().addAction("Save", com.belvitro.hailrecon.R.drawable.ic_save, save());
			
			// For example, IsPrimaryContact "true" makes is_primary and is_existing both true. An
			// empty flag with an empty ReconMarkerContact_id is a new contact, with both false.
			is_primary = getData().getString("IsPrimaryContact", "").length() > 0;
			is_existing = (getData().getString("ReconMarkerContact_id", "").length() > 0 || is_primary);
			
			if (!is_existing)
			{
				// A new contact starts with the five shared keys emptied, because save and
				// makePrimary read these keys rather than the fragment data.
				HailRecon.setString("_customer_name", "");
				HailRecon.setString("_phone_number", "");
				HailRecon.setString("_mobile_number", "");
				HailRecon.setString("_email", "");
				HailRecon.setString("_memo", "");
			}
			
			SupportListView view = new SupportListView(getContext());
			
			view.add(new SupportListItemView(getContext())
				
				.setAsLabel("Contact info"));
			
			// Each field is prefilled from the fragment data under its API name and bound to the
			// shared key that the requests read.
			view.add(new SupportListItemView(getContext())
				
				.setStringPreference("_customer_name", getData().getString("CustomerName", ""), null,
					InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
						InputType.TYPE_CLASS_TEXT)
				
				.setSubtitle("Customer Name"));
			
			view.add(new SupportListItemView(getContext())
				
				.setStringPreference("_phone_number", getData().getString("PhoneNumber", ""), null,
					InputType.TYPE_CLASS_PHONE)
				
				.setSubtitle("Land Line"));
			
			view.add(new SupportListItemView(getContext())
				
				.setStringPreference("_mobile_number", getData().getString("MobileNumber", ""), null,
					InputType.TYPE_CLASS_PHONE)
				
				.setSubtitle("Mobile Number"));
			
			view.add(new SupportListItemView(getContext())
				
				.setStringPreference("_email", getData().getString("Email", ""), null,
					InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
						InputType.TYPE_CLASS_TEXT)
				
				.setSubtitle("Email Address"));
			
			view.add(new SupportListItemView(getContext())
					
					.setStringPreference("_memo", getData().getString("Memo", ""), null,
							InputType.TYPE_CLASS_TEXT)
					
					.setSubtitle("Memo"));
			// The primary contact and new contacts get no Make primary option. Delete, below, is
			// added in every mode.
			if (is_existing && !is_primary)
			{
				view.add(new SupportListItemView(getContext())
					
					.setAsLabel("Options"));
				
				view.add(new SupportListItemView(getContext())
					
					.setLeftIcon(R.drawable.ic_star)
					
					.setTitle("Make primary contact")
					
					.setRightIcon(R.drawable.ic_chevron_right)
					
					.setAction(new Runnable()
					{
						@Override
						public void run()
						{
							// Yes runs the makePrimary task; No passes no action.
							getSupportActivity().showDialog(
								R.drawable.ic_warning, // icon
								"Warning", // title
								"Are you sure you want to make this contact the primary contact of this address?",
								"Yes", makePrimary(),
								"No", null, false, false);
						}
					}));
			}
			
			view.add(new SupportListItemView(getContext())
				
				.setLeftIcon(R.drawable.ic_delete)
				
				.setTitle("Delete contact")
				
				.setRightIcon(R.drawable.ic_chevron_right)
				
				.setAction(new Runnable()
				{
					@Override
					public void run()
					{
						// Confirming with Yes runs the delete task.
						getSupportActivity().showDialog(
							R.drawable.ic_warning, // icon
							"Warning", // title
							"Are you sure you want to delete this contact?",
							"Yes", delete(),
							"No", null, false, false);
					}
				}));
			
			// Moves focus to the first input that has no value.
			view.focusOnFirstEmptyInput();
			
			return view;
		}
		catch (Exception ex)
		{
			return new ExceptionView(getSupportActivity(), ex).send();
		}
	}
}
