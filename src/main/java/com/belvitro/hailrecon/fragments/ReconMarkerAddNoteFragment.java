/*
 * Builds an Add Note form for one recon marker and posts the finished note to the server.
 * onCreateView fetches the marker's info, the status list and the team list. It then builds rows
 * bound to keys such as _note, _contact_attempt and _follow_up, and saveNote reads those keys back
 * from HailRecon's key-value store when the Save action fires. showCannedResponses fetches saved
 * responses and, on a pick, asks the activity to show this form again with a bundle that
 * preselects a status and prefills the note and contact attempt. goBack returns to the marker
 * screen, both as the back action and after a save.
 */
package com.belvitro.hailrecon.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.models.SupportBundle;
import com.dramerex.support.utilities.SupportBitmap;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportLoadingView2;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.choosers.AssigneeChooser;
import com.belvitro.hailrecon.choosers.DateChooser;
import com.belvitro.hailrecon.choosers.StatusChooser;
import com.belvitro.hailrecon.choosers.TimeChooser;
import com.belvitro.hailrecon.choosers.TimespanChooser;
import com.belvitro.hailrecon.views.ExceptionView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReconMarkerAddNoteFragment extends SupportAsyncFragment
{
	/**
	 * Filled by onCreateView from the ReconMarkerAddNoteInfo reply (info, workflows, statuses) and
	 * the TeamMemberList reply (team). The team list later feeds the assignee chooser.
	 */
	private JSONObject response;
	private JSONObject info;
	private JSONArray statuses;
	private JSONArray workflows;
	private JSONArray team;

	/**
	 * These rows are kept as fields because the assignee and duration actions read them back when
	 * tapped. The follow-up rows stay null when the form is answering a follow-up note.
	 */
	SupportListItemView attempt;
	SupportListItemView notes;
	SupportListItemView assigned_to;
	SupportListItemView for_date;
	SupportListItemView time;
	SupportListItemView duration;

	/**
	 * Every view in this fragment is built from this context, so all rows share the white,
	 * material dark and orange theme.
	 */
	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(),
			SupportColors.get("white"),
			SupportColors.get("material dark"),
			SupportColors.get("orange"));
	}

	/**
	 * Loading placeholder with a white settings icon and an empty message.
	 */
	@Override
	public View onCreateLoadingView()
	{
		return new SupportLoadingView2(
			getContext(), R.drawable.ic_settings,
			SupportColors.get("white")).getWrapped("");
	}

	/**
	 * The returned Runnable is registered as the Save action in onCreateView. The POST runs on
	 * AsyncTask's thread pool, and onPostExecute handles the result on the UI thread.
	 */
	public Runnable saveNote()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Removed in onPostExecute on every path, whether the save succeeds or fails.
				getSupportActivity().setLoadingMessage("Saving note");

				// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
				// queuing on the default serial executor.
				new AsyncTask<Void, Void, Exception>()
					{
						@Override
						public Exception doInBackground(Void... empty)
						{
							try
							{
								// The server response is stored under "refresh_this_marker"; a
								// reply that is not JSON (no answer, an error status) throws.
								// Booleans are sent as "true" or "false" because they are
								// concatenated with an empty string.
								HailRecon.setString("refresh_this_marker", new JSONObject(HailRecon.post(
									(HailRecon.getAPILocation() + "mobile2g/ReconMarkerAddNote"), new String[][]
									{
										{ "Token",                       HailRecon.getString("session_token",            "")        },
										{ "ReconMarker_id",              getData().getString("ReconMarker_id",           "")        },
										{ "Address.Street",              HailRecon.getString("_street",                  "")        },
										{ "Address.City",                HailRecon.getString("_city",                    "")        },
										{ "Address.State",               HailRecon.getString("_state",                   "")        },
										{ "Address.ZipCode",             HailRecon.getString("_zip",                     "")        },
										{ "CustomerName",                HailRecon.getString("_customer_name",           "")        },
										{ "PhoneNumber",                 HailRecon.getString("_phone_number",            "")        },
										{ "MobileNumber",                HailRecon.getString("_mobile_number",           "")        },
										{ "Email",                       HailRecon.getString("_email",                   "")        },
										{ "UpdateContact",               HailRecon.getBoolean("_update_contact",         false) + "" },
										{ "ReconMarkerStatus_id",        HailRecon.getString("_status",                  "")        },
										{ "ContactAttempt",              HailRecon.getBoolean("_contact_attempt",        false) + "" },
										{ "Note",                        HailRecon.getString("_note",                    "")        },
										{ "SaveCanned",                  HailRecon.getBoolean("_canned_response",        false) + "" },
										{ "FollowUp",                    HailRecon.getBoolean("_follow_up",              false) + "" },
										{ "FollowUpUser_id",             HailRecon.getString("_assigned_to",             "")        },
										{ "FollowUpDate",                HailRecon.getString("_for_date",                "")        },
										{ "FollowUpTime",                HailRecon.getString("_time",                    "")        },
										{ "FollowUpLocalTimeZone",       ""                                                         },
										{ "FollowUpDuration",            HailRecon.getString("_duration",                "")        },
										{ "RespondingToFollowUpNote_id", getData().getString("RespondingToFollowUpNote_id", "")     },
									})).toString());

								// A null result means success. Any failure is returned, not
								// thrown, so the UI thread can report it.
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

							// The session check comes before the error check, so after expiry only
							// the session dialog appears, even when the post also failed.
							if (!HailRecon.stillSignedIn())
								((HailRecon)HailRecon.getInstance()).showSessionExpiredDialog(getContext());
							else if (x != null)
							{
								// A failed save keeps the form, so the note can be saved again.
								new ExceptionView(getContext(), x).send().showAsDialog();
								return;
							}

							// These lines run after a save or an expired session. The
							// contact-update flag is cleared, a reload is requested and the form
							// closes.
							HailRecon.setBoolean("_update_contact", false);
							HailRecon.setBoolean("needs_reload", true);
							goBack().run();
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		};
	}

	/**
	 * The returned Runnable keeps its reply, list and dialog in fields, so row actions created
	 * later can reach the dialog they close. Each run builds a new list and fetches the responses
	 * again.
	 */
	public Runnable showCannedResponses()
	{
		return new Runnable()
		{
			JSONArray canned_responses;

			Dialog dialog;

			SupportListView canned_responses_list;

			@Override
			public void run()
			{
				canned_responses_list = new SupportListView(getContext());

				new AsyncTask<Void, Void, Exception>()
					{
						@Override
						public Exception doInBackground(Void... empty)
						{
							try
							{
								canned_responses = new JSONArray(
									HailRecon.post(
										HailRecon.getAPILocation() + "mobile2g/ReconMarkerNoteCannedResponses",
										new String[][]
											{ {
												"Token", HailRecon.getString("session_token", ""),
											} }));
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
							if (!HailRecon.stillSignedIn())
							{
								((HailRecon)HailRecon.getInstance()).showSessionExpiredDialog(getContext());
								return;
							}
							else if (x != null)
							{
								(new ExceptionView(getContext(), x)).showAsDialog();
								// On an error or an expired session the menu is never built.
								return;
							}

							try
							{
								// Each response adds two rows: a tappable summary and a separate
								// Delete row with no vertical divider. A bad item, such as one
								// missing StatusDescription, throws into the catch below, and then
								// no menu is shown.
								for (final JSONObject item : SupportJSON.getJSONObjects(canned_responses))
								{
									canned_responses_list.add(new SupportListItemView(getContext())
										.setLeftIcon(
											SupportDrawable.fromBitmap(
												SupportBitmap.fromWeb(
													(String)SupportJSON.getValue(item, "IconFilePath", "https://assets.markerhost.example/markers/unknown.png"),
													SupportMath.inches(0.25f))))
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
														((ReconMarkerActivity)getSupportActivity())
															.showReconMarkerAddNoteFragment(new SupportBundle()
																.addKeyValuePair("ReconMarker_id", getData().getString("ReconMarker_id"))
																.addKeyValuePair("ReconMarkerStatus_id", "" + SupportJSON.getValue(item, "ReconMarkerStatus_id"))
																.addKeyValuePair("Note", "" + SupportJSON.getValue(item, "Note", ""))
																.addKeyValuePair("ContactAttempt", "" + SupportJSON.getValue(item, "ContactAttempt", ""))
																.create());

														// dialog is assigned at the end of onPostExecute,
														// before any menu row can be tapped, so it is set by
														// the time this runs.
														dialog.dismiss();
													}
													catch (Exception x)
													{
														new ExceptionView(getContext(), x).showAsDialog();
													}
												}
											}));

									canned_responses_list.add(new SupportListItemView(getContext())
										.removeVerticalDivider()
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
																	// The note id is sent as the decimal text of its
																	// long value, and the reply is not read.
																	HailRecon.post(
																		HailRecon.getAPILocation() + "mobile2g/ReconMarkerNoteCannedResponseDelete",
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

																if (!HailRecon.stillSignedIn())
																	((HailRecon)HailRecon.getInstance()).showSessionExpiredDialog(getContext());
																else if (x != null)
																{
																	new ExceptionView(getContext(), x).send().showAsDialog();
																	return;
																}

																// Closing the menu is the only refresh; opening it
																// again fetches the list afresh. An expired session
																// also reaches this line after its dialog.
																dialog.dismiss();
															}
														}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
												}
											}));
								}
							}
							catch (Exception e)
							{
								new ExceptionView(getContext(), e).showAsDialog();
								return;
							}

							// Checked after the loop, so an empty array builds no rows and only
							// the toast appears.
							if (canned_responses.length() < 1)
							{
								getSupportActivity().showToast("There are no canned responses to choose from.");
								return;
							}

							// The returned Dialog is kept so that row actions can dismiss it.
							dialog = canned_responses_list.showAsMenu(true);
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		};
	}

	/**
	 * Returns to the marker screen. The cast to ReconMarkerActivity throws if the host activity is
	 * of another type.
	 */
	public Runnable goBack()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				((ReconMarkerActivity)getSupportActivity()).showReconMarkerFragment();
			}
		};
	}

	@Override
	public View onCreateView()
	{
		try
		{
			// The title, back action and single Save action are set before the network calls. They
			// stay in place even if loading fails and the log view is shown.
			getSupportActivity().setTitle("Add Note");
			getSupportActivity().setBackAction(goBack());
			getSupportActivity().removeAllActions();
			getSupportActivity().addAction("Save", com.belvitro.hailrecon.R.drawable.ic_save, saveNote());

			// Both posts run inside onCreateView. A failure, or a reply that is not JSON, jumps to
			// the catch at the end, which shows the log instead of the form.
			response = new JSONObject(HailRecon.post(
				(HailRecon.getAPILocation() + "mobile2g/ReconMarkerAddNoteInfo"), new String[][]
				{
					{ "Token",        HailRecon.getString("session_token", "") },
					{ "ReconMarker_id", getArguments().getString("ReconMarker_id") },
				}));

			info = response.getJSONObject("MarkerInfo");
			workflows = response.getJSONArray("WorkflowList");
			statuses  = response.getJSONArray("StatusList");

			team = new JSONArray(HailRecon.post(
				(HailRecon.getAPILocation() + "mobile2g/TeamMemberList"), new String[][]
				{
					{ "Token", HailRecon.getString("session_token", "") },
				}));

			final SupportListView scroller = new SupportListView(getContext());

			// Response mode is chosen when the bundle carries a non-empty
			// RespondingToFollowUpNote_id. It retitles the screen, shows the follow-up being
			// answered from the underscore-prefixed bundle keys, and leaves out the follow-up rows
			// below.
			boolean responding_to_note = getData().getString("RespondingToFollowUpNote_id", "").length() > 0;

			if (responding_to_note)
			{
				getSupportActivity().setTitle("Add Response");

				scroller.add(new SupportListItemView(getContext())
					.setLeftIcon(R.drawable.ic_reply)
					.setTable(new String[][]
						{
							{ "Follow up",  getData().getString("_FollowUp",  "") },
							{ "For",        getData().getString("_For",       "") },
							{ "When",       getData().getString("_When",      "") },
							{ "Duration",   getData().getString("_Duration",  "") },
						}, SupportColors.get("orange"))
					.setBody(getData().getString("_Note", "")));
			}

			final SupportListView workflow_list = new SupportListView(getContext());
			final SupportListItemView status = new SupportListItemView(getContext());
			final SupportListView status_list = new SupportListView(getContext());

			ArrayList<String> workflow_names = new ArrayList<>();

			// Finds the workflow type of the marker's current status. With several matches the
			// last one wins; with none the value stays null, so the tag shown below becomes
			// "wflownull".
			long current_status_id = info.getLong("ReconMarkerStatus_id");

			Long current_workflow_type_id = null;

			String current_workflow_type_icon = null;

			for (JSONObject item : SupportJSON.getJSONObjects(statuses))
				if (item.getLong("ReconMarkerStatus_id") == current_status_id)
					current_workflow_type_id = item.getLong("WorkflowType_id");

			// Collects each workflow name once, in first-seen order. The header icon comes from
			// the first status in the list, not from the current status, and stays null when the
			// list is empty.
			for (JSONObject item : SupportJSON.getJSONObjects(statuses))
			{
				{
					String workflow = (String)SupportJSON.getValue(item, "WorkflowTypeDescription");
					if (!workflow_names.contains(workflow))
						workflow_names.add(workflow);
				}
				if (current_workflow_type_icon == null)
					current_workflow_type_icon = (String)SupportJSON.getValue(item, "IconFilePath", "https://assets.markerhost.example/markers/unknown.png");
			}

			// Each workflow row hides every status row and shows only those tagged "status-" plus
			// that workflow's name.
			for (final String cat : workflow_names)
				workflow_list.add(new SupportListItemView(getContext())
					.setTitle(cat).setAction(new Runnable()
						{
							@Override
							public void run()
							{
								status_list.hideItemsWithTag("status");
								status_list.showItemsWithTag("status-" + cat);
							}
						}));

			status.setLeftIcon(
					SupportDrawable.fromBitmap(
						SupportBitmap.fromWeb(
							current_workflow_type_icon,
							SupportMath.inches(0.25f))))
				.setTitle("Choose status");
			// StatusChooser turns the status list into choice rows tied to the status header row.
			status_list.addAll(
				(new StatusChooser(status))
					.build(statuses)
					.getChoices());

			scroller.addOther(workflow_list.getAsScrollingRow());

			scroller.add(status);

			scroller.addOther(status_list.getAsScrollingRow());

			// At start only the statuses of the current workflow type are visible.
			status_list.hideItemsWithTag("status");
			status_list.showItemsWithTag("wflow" + current_workflow_type_id);

			// When a canned response supplied a status, running each matching row's action selects
			// it exactly as a tap would.
			if (getData().getString("ReconMarkerStatus_id", "").length() > 0)
			{
				for (SupportListItemView status_match : status_list.getItemsContainingMetadata("ReconMarkerStatus_id", getData().getString("ReconMarkerStatus_id", "")))
					status_match.getAction().run();
			}

			// Only the text "true", in any case, ticks the box. "false", an empty value or a
			// missing key leaves it unticked.
			attempt = scroller.add(new SupportListItemView(getContext())
				.setTitle("Contact Attempt?")
				.setBooleanPreference("_contact_attempt",
					getData().getString("ContactAttempt", "").equalsIgnoreCase("true")));

			// The note text is prefilled only when a status is also supplied, which is how canned
			// responses arrive.
			notes = scroller.add(new SupportListItemView(getContext())
				.setStringPreference("_note",
					(getData().getString("ReconMarkerStatus_id", "").length() > 0) ? getData().getString("Note", "") : "", 3)
				.setSubtitle("Notes"));

			if (!responding_to_note)
			{
				// Toggling this switch reads the stored _follow_up value and shows or hides every
				// row tagged Follow-up to match.
				scroller.add(new SupportListItemView(getContext())
					.setTitle("Follow up?")
					.setBooleanPreference("_follow_up", false, new Runnable()
						{
							@Override
							public void run()
							{
								if (HailRecon.getBoolean("_follow_up", false))
									scroller.showItemsWithTag("Follow-up");
								else
									scroller.hideItemsWithTag("Follow-up");
							}
						}));

				assigned_to = scroller.add(new SupportListItemView(getContext())
					.addTag("Follow-up")
					.setLeftIcon(R.drawable.ic_person)
					.setTitle("Choose assignee")
					.setRightIcon(R.drawable.ic_chevron_right));
				assigned_to.setAction(new Runnable()
				{
					@Override
					public void run()
					{
						// The chooser is built from the team list fetched earlier in onCreateView.
						final AssigneeChooser chooser = new AssigneeChooser(assigned_to);
						chooser.build(team).getSupportListView().showAsMenu();
					}
				});

				for_date = scroller.add(new SupportListItemView(getContext())
					.addTag("Follow-up")
					.setLeftIcon(R.drawable.ic_event)
					.setTitle("Choose date")
					.setRightIcon(R.drawable.ic_chevron_right));
				for_date.setAction((new DateChooser(for_date)).getRunnable());

				time = scroller.add(new SupportListItemView(getContext())
					.addTag("Follow-up")
					.setLeftIcon(R.drawable.ic_access_time)
					.setTitle("Choose time")
					.setSubtitle("Optional")
					.setRightIcon(R.drawable.ic_chevron_right));
				time.setAction((new TimeChooser(time)).getRunnable());

				duration = scroller.add(new SupportListItemView(getContext())
					.addTag("Follow-up")
					.setLeftIcon(R.drawable.ic_hourglass_empty)
					.setTitle("Choose duration")
					.setSubtitle("Optional")
					.setRightIcon(R.drawable.ic_chevron_right));
				duration.setAction(new Runnable()
				{
					@Override
					public void run()
					{
						TimespanChooser chooser = new TimespanChooser(duration);
						chooser.build(15, 15).getSupportListView().showAsMenu();
					}
				});

				// Follow-up rows start hidden and appear only through the switch's Runnable.
				scroller.hideItemsWithTag("Follow-up");
			}
			else
			{
				// In response mode the follow-up rows are never built. These keys are reset so
				// saveNote does not post a follow-up or canned flag stored by an earlier form.
				HailRecon.setBoolean("_canned_response", false);
				HailRecon.setBoolean("_follow_up", false);
				HailRecon.setString("_assigned_to", "");
				HailRecon.setString("_for_date", "");
				HailRecon.setString("_time", "");
				HailRecon.setString("_duration", "");
			}

			return scroller;
		}
		catch (Exception x)
		{
			// On any failure the error is logged, and the whole log is shown as plain text in
			// place of the form.
			HailRecon.log(x);

			TextView debug = new TextView(getContext());
			debug.setText(HailRecon.getLogUTF8());
			return debug;
		}
	}
}
