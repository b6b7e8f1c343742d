/*
 * Fetches the filter choices with one POST inside onCreateView and turns the response into three
 * labelled sections of rows. All three loops follow the same pattern: read an id, then build a row
 * whose action toggles that id in the matching set of the host MarkerSearchActivity and swaps the
 * check icon. Rows the server marks as selected are pre-checked. The fragment keeps no selection
 * state of its own; the activity's sets are the only record. An id already in a set but not marked
 * selected by the server is therefore built without a check, though a tap will remove it. Any
 * exception returns an ExceptionView, worded as an expired session when HailRecon.stillSignedIn
 * reports false.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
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
import com.belvitro.hailrecon.activities.MarkerSearchActivity;
import com.belvitro.hailrecon.views.ExceptionView;

import org.json.JSONObject;

/**
 * Builds the team member, status and tag filter lists from the server's current filter info.
 * Tapping a row toggles its id in the host MarkerSearchActivity's filter sets.
 */
public class MarkerSearchFilterFragment extends SupportAsyncFragment
{
	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(), SupportColors.get("white"), SupportColors.get("material dark"), SupportColors.get("orange"));
	}
	
	public MarkerSearchActivity getMarkerSearchActivity()
	{
		// The cast throws ClassCastException unless the host is a MarkerSearchActivity; every
		// toggle below goes through it.
		return ((MarkerSearchActivity) getSupportActivity());
	}

	@Override
	public View onCreateLoadingView()
	{
		return new SupportLoadingView2(getContext(), R.drawable.ic_settings, SupportColors.get("white")).getWrapped("");
	}

	@Override
	public View onCreateView()
	{
		try
		{
			final SupportListView list = new SupportListView(getContext());
			
			// The only request parameter is the stored session_token, which defaults to an empty
			// string when none is saved.
			JSONObject filters =
			SupportJSON.parse(
				 HailRecon.post(
					 HailRecon.getAPILocation() + "mobile2g/CurrentFilterInfo",
					 new String[][]{
						 {"Token", HailRecon.getString("session_token", "")}
					 }));
			
			list.add(
			new SupportListItemView(getContext())
				.setAsLabel("Team Members"));
			
			for (final JSONObject member : SupportJSON.getJSONObjects(SupportJSON.getJSONArray(filters, "TeamMembers", null)))
			{
				// A missing User_id reads as 0, so several such members would share one set entry.
				final long id = SupportJSON.getLong(member, "User_id", 0);
				// Final so the toggle action can change this row's right icon.
				final SupportListItemView iv =
					new SupportListItemView(getContext());
				
				iv
						.setTitle(SupportJSON.getString(member, "Name", ""))
						.setLeftIcon(R.drawable.ic_person)
						.putMetadata("User_id", "" + SupportJSON.getLong(member, "User_id", 0))
						.setAction(new Runnable()
						{
							@Override
							public void run()
							{
								// Membership decides the direction: a present id is removed and
								// its check cleared, and an absent one is added and checked, so
								// two taps return the set to its prior state.
								if (getMarkerSearchActivity().getTeamFilters().contains(id))
								{
									getMarkerSearchActivity().getTeamFilters().remove(id);
									iv.setRightIcon(null);
								}
								else
								{
									getMarkerSearchActivity().getTeamFilters().add(id);
									iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
								}
							}
						});
				
				// Server-selected entries are added to the activity's set while the list is built,
				// unless the set already holds them.
				if (SupportJSON.getBoolean(member, "Selected", false))
				{
					if (!getMarkerSearchActivity().getTeamFilters().contains(id))
						getMarkerSearchActivity().getTeamFilters().add(id);
					iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
				}
				
				list.add(iv);
			}
			
			list.add(
			new SupportListItemView(getContext())
				.setAsLabel("Statuses"));
			
			for (final JSONObject status : SupportJSON.getJSONObjects(SupportJSON.getJSONArray(filters, "StatusList", null)))
			{
				// Statuses toggle in the status set using ReconMarkerStatus_id, which defaults to
				// 0 like the member ids.
				final long id = SupportJSON.getLong(status, "ReconMarkerStatus_id", 0);
				final SupportListItemView iv =
					new SupportListItemView(getContext());
				
				iv
						.setTitle(SupportJSON.getString(status, "Description", ""))
						.putMetadata("ReconMarkerStatus_id", "" + id)
						.setAction(new Runnable()
						{
							@Override
							public void run()
							{
								if (getMarkerSearchActivity().getStatusFilters().contains(id))
								{
									getMarkerSearchActivity().getStatusFilters().remove(id);
									iv.setRightIcon(null);
								}
								else
								{
									getMarkerSearchActivity().getStatusFilters().add(id);
									iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
								}
							}
						});
						
				if (SupportJSON.getBoolean(status, "Selected", false))
				{
					if (!getMarkerSearchActivity().getStatusFilters().contains(id))
						getMarkerSearchActivity().getStatusFilters().add(id);
					iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
				}
						
				// The left icon is set after the selection check, from the bitmap
				// SupportBitmap.fromWeb returns for IconFilePath at a quarter inch; a missing path
				// is passed on as null.
				iv.setLeftIcon(
				SupportDrawable.fromBitmap(
					SupportBitmap.fromWeb(SupportJSON.getString(status, "IconFilePath", null),
						SupportMath.inches(0.25f))));
				
				list.add(iv);
			}
			
			list.add(
			new SupportListItemView(getContext())
				.setAsLabel("Tags"));
			
			for (final JSONObject tag : SupportJSON.getJSONObjects(SupportJSON.getJSONArray(filters, "TagList", null)))
			{
				// Tags use Tag_id and the tag set and otherwise follow the member section.
				final long id = SupportJSON.getLong(tag, "Tag_id", 0);
				final SupportListItemView iv =
					new SupportListItemView(getContext());
				
				iv
						.setTitle(SupportJSON.getString(tag, "Name", ""))
						.setLeftIcon(R.drawable.ic_label)
						.putMetadata("Tag_id", "" + id)
						.setAction(new Runnable()
						{
							@Override
							public void run()
							{
								if (getMarkerSearchActivity().getTagFilters().contains(id))
								{
									getMarkerSearchActivity().getTagFilters().remove(id);
									iv.setRightIcon(null);
								}
								else
								{
									getMarkerSearchActivity().getTagFilters().add(id);
									iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
								}
							}
						});
				
				if (SupportJSON.getBoolean(tag, "Selected", false))
				{
					if (!getMarkerSearchActivity().getTagFilters().contains(id))
						getMarkerSearchActivity().getTagFilters().add(id);
					iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
				}
				
				list.add(iv);
			}

			return list;
		}

		catch (final Exception e)
		{
			// The signed-in check only chooses the message. Both branches return the view that
			// ExceptionView.send gives back, built on the host activity rather than on the themed
			// context.
			if (!HailRecon.stillSignedIn())
			{
				return new ExceptionView(getSupportActivity(), new Exception("Your session has expired. Please log back in.")).send();
			}
			else
			{
				return new ExceptionView(getSupportActivity(), e).send();
			}
		}
	}
}
