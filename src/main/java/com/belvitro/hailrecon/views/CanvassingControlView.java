/*
 * Runs the canvassing panel as a list: a scrolling row of status icons loaded from the server, a
 * hint line, and name, address and notes rows that only show while a marker is open. expand fills
 * those rows from a marker's JSON and shows them, and collapse hides them again, clears the map
 * selection and drops the chosen status. Tapping a status icon stores its id, icon path,
 * contact-attempt and note-required flags in fields that save later reads. Name and note text are
 * kept in the stored strings "_name" and "_note", which the name and notes rows edit. save checks
 * the note rule and the location, posts the note off the calling thread, and collapses only once
 * the reply parses as JSON.
 */
package com.belvitro.hailrecon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dramerex.support.R;
import com.dramerex.support.models.SupportBundle;
import com.dramerex.support.utilities.SupportBitmap;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportRunnable;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.fragments.ReconMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CanvassingControlView extends SupportListView
{
	private ReconMapFragment fragment;
	public ReconMapFragment getReconMapFragment()
	{
		if (fragment == null)
		{
			throw new RuntimeException("CanvassingControlView's getReconMapFragment() returned null.");
		}

		return fragment;
	}

	/**
	 * Every row and the status list are built with this dark context, so chooseStatusVisually and
	 * clearChosenStatusVisually take their backgrounds from this theme.
	 */
	@Override
	public Context getThemedContext()
	{
		return SupportTheme.make
		(
			super.getThemedContext(),
			SupportColors.get("material dark"),
			SupportColors.get("white"),
			SupportColors.get("blue")
		);
	}

	public CanvassingControlView(ReconMapFragment _fragment)
	{
		super(_fragment.getContext());

		fragment = _fragment;

		// Calling getStatusList here creates the status row and starts its first server fetch, and
		// addOther places it above the hint, name, address and notes rows.
		addOther(getStatusList().getAsScrollingRow());
		add(getSupportTextListItem());
		add(getNameListItem());
		add(getAddressListItem());
		add(getNotesListItem());
	}

	private SupportTheme theme;
	/**
	 * Builds a light white/black/blue theme on first call and returns that same instance
	 * afterwards.
	 */
	public SupportTheme getTheme()
	{
		if (theme == null)
		{
			theme = new SupportTheme
			(
				SupportColors.get("white"),
				SupportColors.get("black"),
				SupportColors.get("blue")
			);
		}

		return theme;
	}

	private Long selected_status_id;
	public Long getSelectedStatusId()
	{
		return selected_status_id;
	}

	public void setSelectedStatusId(Long _selected_status_id)
	{
		selected_status_id = _selected_status_id;
	}

	private String selected_status_icon_file_path;
	public String getSelectedStatusIconFilePath()
	{
		return selected_status_icon_file_path;
	}

	public void setSelectedStatusIconFilePath(String _selected_status_icon_file_path)
	{
		selected_status_icon_file_path = _selected_status_icon_file_path;
	}

	/**
	 * Clears every highlight first, then darkens each item whose stored id string matches by 48
	 * from the theme background. For example, status 7 matches the metadata "7", and that item's
	 * description replaces the hint text.
	 */
	public void chooseStatusVisually(final Long status_id)
	{
		clearChosenStatusVisually();

		selected_status_id = status_id;

		for (final SupportListItemView item : getStatusList().getItemsContainingMetadata("ReconMarkerStatus_id", status_id + ""))
		{
			item.setBackground(SupportColors.subtract(SupportTheme.get(getThemedContext()).getBackground(), 48));
			getSupportTextListItem().setSubtitle(item.getMetadata("description"));
		}
	}

	/**
	 * Only status items carry the "selectable" tag, so this restores their plain background and
	 * puts back the default hint.
	 */
	public void clearChosenStatusVisually()
	{
		getSupportTextListItem().setSubtitle("Choose a status or tap an existing marker");

		for (final SupportListItemView item : getStatusList().getItemsContainingTag("selectable"))
		{
			item.setBackground(SupportTheme.get(getThemedContext()).getBackground());
		}
	}

	/**
	 * Left null until first read, then treated as false until a status tap sets it.
	 */
	private Boolean note_required;
	public boolean getIsNoteRequired()
	{
		if (note_required == null)
		{
			note_required = false;
		}

		return note_required;
	}

	public void setIsNoteRequired(boolean is_note_required)
	{
		note_required = is_note_required;
	}

	private Boolean contact_attempt;
	public boolean getIsContactAttempt()
	{
		if (contact_attempt == null)
		{
			contact_attempt = false;
		}

		return contact_attempt;
	}

	public void setIsContactAttempt(boolean is_contact_attempt)
	{
		contact_attempt = is_contact_attempt;
	}

	private SupportListView status_list;
	public SupportListView getStatusList()
	{
		if (status_list == null)
		{
			status_list = new SupportListView(getThemedContext());
			// The first call also paints this panel's own background white.
			setBackgroundColor(SupportColors.get("white"));
			refreshStatusList(null);
		}

		return status_list;
	}

	/**
	 * Empties the list on the calling thread, then fetches the canvassing definitions on another
	 * thread. A null parse result is thrown there as a sign that the session has ended.
	 */
	public void refreshStatusList(final Runnable r)
	{
		getStatusList().removeAllItems();

		SupportRunnable.runAsynchronously(new Runnable()
		{
			@Override
			public void run()
			{
				final JSONObject definitions = SupportJSON.parse
				(
					HailRecon.post
					(
						HailRecon.getAPILocation() + "mobile2g/CanvassingModeInfo",
						new String[][]
						{
							{"Token", HailRecon.getString("session_token", "")}
						}
					)
				);

				if (definitions == null)
				{
					throw new RuntimeException("User is probably signed out");
				}

				// Only statuses whose WorkflowTypeDescription equals "Canvassing", ignoring case,
				// become icons, and they keep the server's order.
				for (final JSONObject status : SupportJSON.getJSONObjects((JSONArray) SupportJSON.getValue(definitions, "StatusList")))
				{
					if (!((String) SupportJSON.getValue(status, "WorkflowTypeDescription")).equalsIgnoreCase("Canvassing"))
					{
						continue;
					}

					// The icon is downloaded here, off the view's thread, at a quarter inch, and
					// only the view work below is posted back to the list.
					final Bitmap icon = SupportBitmap.fromWeb(SupportJSON.getString(status, "IconFilePath", null), SupportMath.inches(0.25f));

					getStatusList().post(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								SupportListItemView status_item = new SupportListItemView(getThemedContext());

								status_item.setPaddingSize(SupportMath.inches(0.0625f));
								status_item.setLeftIcon(SupportDrawable.fromBitmap(icon));
								status_item.setAsOnlyIcon();
								status_item.addTag("selectable");
								// A missing id is stored as the string "null", because the Long is
								// joined to an empty string.
								status_item.putMetadata("ReconMarkerStatus_id", SupportJSON.getLong(status, "ReconMarkerStatus_id", null) + "");
								status_item.putMetadata("description", SupportJSON.getString(status, "StatusDescription", "") + "");
								// A tap highlights the icon and records every value that save
								// later sends or checks.
								status_item.setAction(new Runnable()
								{
									@Override
									public void run()
									{
										chooseStatusVisually(SupportJSON.getLong(status, "ReconMarkerStatus_id", null));
										setSelectedStatusId(SupportJSON.getLong(status, "ReconMarkerStatus_id", null));
										setSelectedStatusIconFilePath(SupportJSON.getString(status, "IconFilePath", null));
										setIsContactAttempt(SupportJSON.getBoolean(status, "IsContactAttempt", false));
										setIsNoteRequired(SupportJSON.getBoolean(status, "NoteRequired", false));
										getSupportTextListItem().setSubtitle(SupportJSON.getString(status, "StatusDescription", ""));
									}
								});

								getStatusList().add(status_item);
							}

							catch (Exception e)
							{
								// A status whose item fails to build is printed and skipped, and
								// the rest are still added.
								e.printStackTrace();
							}
						}
					});
				}

				if (r != null)
				{
					// r is posted after every item runnable, so it runs behind them in the list's
					// queue.
					getStatusList().post(r);
				}
			}
		},
		null);
	}

	private SupportListItemView support_text_list_item;
	public SupportListItemView getSupportTextListItem()
	{
		if (support_text_list_item == null)
		{
			support_text_list_item = new SupportListItemView(getThemedContext());

			support_text_list_item.addTag("default");
			support_text_list_item.setSubtitle("Choose a status or tap an existing marker");
			support_text_list_item.setPaddingSize(SupportMath.inches(0.0625f));
		}

		return support_text_list_item;
	}

	private SupportListItemView name_list_item;
	public SupportListItemView getNameListItem()
	{
		if (name_list_item == null)
		{
			name_list_item = new SupportListItemView(getThemedContext());

			name_list_item.setLeftIcon(R.drawable.ic_text_entry, SupportColors.get("grey"));

			// The name row edits the stored string "_name". Its runnable hides the canvassing
			// module's contact info view.
			name_list_item.setStringPreference
			(
				"_name",
				"",
				null,
				InputType.TYPE_CLASS_TEXT,
				new Runnable()
				{
					@Override
					public void run()
					{
						getReconMapFragment().getCanvassingModule().getContactInfoView().hide();
					}
				}
			);

			name_list_item.setSubtitle("name");
			name_list_item.setPaddingSize(SupportMath.inches(0.0625f));

			// open is named here as a string, so renaming open also means changing this text.
			name_list_item.addRightAction(R.drawable.ic_more_vert, SupportRunnable.fromMethod(this, "open"));
		}

		return name_list_item;
	}

	private SupportListItemView address_list_item;
	public SupportListItemView getAddressListItem()
	{
		if (address_list_item == null)
		{
			address_list_item = new SupportListItemView(getThemedContext());

			// This text shows until expand writes the marker's street, city, state and zip.
			address_list_item.setSubtitle("1234 E. Recon Lane");
			address_list_item.setPaddingSize(SupportMath.inches(0.0625f));
		}

		return address_list_item;
	}

	private SupportListItemView notes_list_item;
	public SupportListItemView getNotesListItem()
	{
		if (notes_list_item == null)
		{
			notes_list_item = new SupportListItemView(getThemedContext());

			notes_list_item.setLeftIcon(R.drawable.ic_text_entry, SupportColors.get("grey"));

			notes_list_item.setStringPreference
			(
				"_note",
				"",
				null,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
				new Runnable()
				{
					@Override
					public void run()
					{
						getReconMapFragment().getCanvassingModule().getContactInfoView().hide();
					}
				}
			);

			notes_list_item.setSubtitle("Notes");
			notes_list_item.setPaddingSize(SupportMath.inches(0.0625f));

			// The same save runnable serves the save icon and the keyboard action below.
			final Runnable save = SupportRunnable.fromMethod(this, "save");
			notes_list_item.addRightAction(R.drawable.ic_save_as, save);
			notes_list_item.getFocusableEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
			notes_list_item.getFocusableEditText().setImeActionLabel("Save", EditorInfo.IME_ACTION_DONE);
			notes_list_item.getFocusableEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Both the keyboard's Done action and a hardware Enter key-up trigger save,
					// and returning true consumes the event.
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						save.run();
						return true;
					}

					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
					{
						save.run();
						return true;
					}

					return false;
				}
			});

			// The notes row starts hidden, and its visibility is what isExpanded reads.
			notes_list_item.setVisibility(GONE);
		}

		return notes_list_item;
	}

	/**
	 * Removes the selected cluster item's map marker and its deselect runnable, then runs the
	 * normal collapse.
	 */
	public void deleteAndCollapse()
	{
		getReconMapFragment()
			.getClusteringModule()
			.getClusterItemClickListener()
			.getSelection()
			.getMarker()
			.remove();

		getReconMapFragment()
			.getClusteringModule()
			.getClusterItemClickListener()
			.removeDeselectRunnable();

		collapse();
	}

	public void collapse()
	{
		HailRecon.hideKeyboard(getReconMapFragment().getReconActivity());

		// This must run before the notes row is hidden below, because isExpanded reads that row's
		// visibility.
		if (isExpanded())
		{
			getReconMapFragment().getCanvassingModule().getAccessoryView().fadeIn();
		}

		getReconMapFragment().getClusteringModule().getClusterItemClickListener().setSelection(null);

		getReconMapFragment().getCanvassingModule().getAccessoryView().getCloseView().hide();

		getSupportTextListItem().show();
		getNameListItem().hide();
		getAddressListItem().hide();
		getNotesListItem().hide();

		getReconMapFragment().getCanvassingModule().getAccessoryView().fixControlLayoutSize();

		getReconMapFragment().getCanvassingModule().getAccessoryView().getControlView().clearChosenStatusVisually();
		// Only the status id is cleared, and the contact-attempt and note-required flags keep
		// their last values.
		setSelectedStatusId(null);
	}

	private JSONObject recon_marker_json;
	/**
	 * Throws until expand or a successful save has stored a marker.
	 */
	public JSONObject getLastReconMarkerJSON()
	{
		if (recon_marker_json == null)
		{
			throw new RuntimeException("CanvassingControlView's getLastReconMarkerJSON() returned null.");
		}

		return recon_marker_json;
	}

	public void setLastReconMarkerJSON(JSONObject _recon_marker_json)
	{
		recon_marker_json = _recon_marker_json;
	}

	/**
	 * Shows a marker's details. The address line is built as "Street City, State ZipCode", so
	 * Street "12 Oak", City "Denver", State "CO" and Zip "80202" give "12 Oak Denver, CO 80202".
	 */
	public void expand(final JSONObject recon_marker_json)
	{
		getReconMapFragment().getCanvassingModule().getAccessoryView().getCloseView().show();

		setLastReconMarkerJSON(recon_marker_json);
		// save compares "_name" with this marker's CustomerName to decide UpdateContact, so the
		// value is seeded here first.
		HailRecon.setString("_name", SupportJSON.getString(recon_marker_json, "CustomerName", ""));

		getAddressListItem().setSubtitle(String.format
		(
			"%s %s, %s %s",
			SupportJSON.getString(recon_marker_json, "Street", ""),
			SupportJSON.getString(recon_marker_json, "City", ""),
			SupportJSON.getString(recon_marker_json, "State", ""),
			SupportJSON.getString(recon_marker_json, "ZipCode", "")
		));

		getNameListItem().show();
		getAddressListItem().show();
		getNotesListItem().show();

		getReconMapFragment().getCanvassingModule().getAccessoryView().fixControlLayoutSize();

		// This clears the highlight and hint, but selected_status_id keeps any earlier value.
		clearChosenStatusVisually();

		getNameListItem().getFocusableEditText().setText(SupportJSON.getString(recon_marker_json, "CustomerName", ""));

		getReconMapFragment().getCanvassingModule().getAccessoryView().fadeIn();
		// Focus is cleared on both text rows so that opening a marker does not start editing.
		getNameListItem().getFocusableEditText().clearFocus();
		getNotesListItem().getFocusableEditText().clearFocus();
	}

	public boolean isExpanded()
	{
		return getNotesListItem().getVisibility() == VISIBLE;
	}

	/**
	 * Opens the marker screen for the selected cluster item's ReconMarker_id. Any failure,
	 * including having no selection, ends in an error dialog instead.
	 */
	public void open()
	{
		try
		{
			HailRecon.startActivity
			(
				ReconMarkerActivity.class,

				new SupportBundle()
					.addKeyValuePair("ReconMarker_id", "" + getReconMapFragment().getClusteringModule().getClusterItemClickListener().getSelection().getMarkerJSON().getLong("ReconMarker_id"))
					.create()
			);
		}

		catch (Exception e)
		{
			new ExceptionView(getContext(), e).showDialog("Something went wrong and the marker could not be loaded.");
		}
	}

	/**
	 * The background post writes this field, and the completion runnable reads it.
	 */
	String response;
	public void save()
	{
		// An empty "_note" blocks the save only when the chosen status requires a note.
		if (getIsNoteRequired() && HailRecon.getString("_note", "").length() < 1)
		{
			getReconMapFragment().getReconActivity().showToast("A note is required for the selected status");
			return;
		}

		final Location last_location = getReconMapFragment().getLastKnownLocation();

		if (last_location == null)
		{
			getReconMapFragment().getReconActivity().showToast("Couldn't get the location information. Please try again later.");
			return;
		}

		getReconMapFragment().getReconActivity().setLoadingMessage("Saving");

		// The coordinates are turned into strings here, before the background runnable runs.
		final String lat = last_location.getLatitude() + "";
		final String lon = last_location.getLongitude() + "";

		// The first runnable performs the post, and the second handles the reply after the post
		// finishes.
		SupportRunnable.runAsynchronously(new Runnable()
		{
			@Override
			public void run()
			{
				// UpdateContact is "false" when "_name" equals the marker's CustomerName ignoring
				// case ("Ann Lee" against "ann lee") and "true" otherwise. With no status chosen,
				// ReconMarkerStatus_id is sent as "null".
				response = HailRecon.post
				(
					HailRecon.getAPILocation() + "mobile2g/ReconMarkerAddNote",
					new String[][]
					{
						{"Token", HailRecon.getString("session_token", "")},
						{"ReconMarker_id", "" + (Integer) SupportJSON.getValue(getLastReconMarkerJSON(), "ReconMarker_id", "")},
						{"CustomerName", HailRecon.getString("_name", "")},
						{"UpdateContact", (HailRecon.getString("_name", "").equalsIgnoreCase(SupportJSON.getString(getLastReconMarkerJSON(), "CustomerName", "")) ? "false" : "true")},
						{"ReconMarkerStatus_id", getSelectedStatusId() + ""},
						{"ContactAttempt", getIsContactAttempt() + ""},
						{"Note", HailRecon.getString("_note", "")},
						{"SaveCanned", "false"},
						{"FollowUp", "false"},
						{"UserLat", lat},
						{"UserLong", lon},
					}
				);
			}
		},
		new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// An expired session shows its dialog and stops here, before the reply is
					// parsed.
					if (!HailRecon.stillSignedIn())
					{
						((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getReconMapFragment().getContext());
						return;
					}

					getReconMapFragment().getReconActivity().removeLoadingMessage();

					// Parsing comes before collapse, so a failed save (no answer, or a reply
					// that is not JSON) keeps the panel open with its note and says so.
					JSONObject json = new JSONObject(response);
					collapse();
					getNotesListItem().getFocusableEditText().setText("");

					// The raw reply is also kept under "refresh_this_marker" and becomes the last
					// marker JSON before the fragment checks whether to redraw.
					HailRecon.setString("refresh_this_marker", response);
					recon_marker_json = json;

					getReconMapFragment().checkNeedsRedraw();
				}

				catch (Exception e)
				{
					// Any failure, including a reply that does not parse, leaves the panel as it
					// is and reports that the note was not saved.
					e.printStackTrace();
					new ExceptionView(getContext(), e).showDialog("The note could not be saved. Please try again.");
				}
			}
		});		
	}
}
