/*
 * Lists nearby markers parsed from the JSON array text given to the constructor, under a header
 * row that calls the host NearbyMarkerActivity's showNewMarker. Each array element becomes a row
 * with an icon, the customer name, the address plus comments, and a right-hand table of distance
 * text and photo count. Tapping a row stores its marker id under last_address_marker and asks the
 * host to show the camera. Unlike the general search results, the response is a top-level array.
 * Any exception while building replaces the whole list with an ExceptionView.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.models.SupportDateTime;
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
import com.belvitro.hailrecon.activities.NearbyMarkerActivity;
import com.belvitro.hailrecon.views.ExceptionView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyMarkerSearchResultsFragment extends SupportAsyncFragment
{
	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(), SupportColors.get("white"), SupportColors.get("material dark"), SupportColors.get("orange"));
	}
	
	/**
	 * The cast throws ClassCastException unless the host is a NearbyMarkerActivity.
	 */
	public NearbyMarkerActivity getNearbyMarkerActivity()
	{
		return ((NearbyMarkerActivity) getSupportActivity());
	}

	private JSONArray results;
	/**
	 * Raw JSON array text; null or empty leaves only the header row.
	 */
	private String search_results;

	public NearbyMarkerSearchResultsFragment()
	{

	}

	public NearbyMarkerSearchResultsFragment(String search_results)
	{
		this.search_results = search_results;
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
			final SupportListView list =
				new SupportListView(getContext());
			
			final SupportListItemView newMarker =
				new SupportListItemView(getContext());
				
				newMarker.setTitle("New Address Marker");
				newMarker.setRightIcon(R.drawable.ic_chevron_right);
				newMarker.setTag("sticky");
				
			newMarker.setAction(new Runnable()
			{
				@Override
				public void run()
				{
					getNearbyMarkerActivity().showNewMarker();
				}
			});
			
			list.add(newMarker);
			
			if (search_results != null && search_results.length() > 0)
			{
				results = SupportJSON.parseArray(search_results);
				final int total_results = results.length();
				
				for (int i = 0; i < total_results; ++i)
				{
					// getJSONObject throws JSONException for an element that is not an object.
					// That lands in the outer catch and drops every row, not just this one.
					final JSONObject o = results.getJSONObject(i);
					final SupportListItemView item = new SupportListItemView(getContext());

					String fileDate;
						
					try
					{
						// A missing FileDate throws and is caught as an empty string.
						fileDate = o.getString("FileDate");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						fileDate = "";
					}
				
					item.setLeftIcon(
						SupportDrawable.fromBitmap(
							SupportBitmap.fromWeb(SupportJSON.getString(o, "IconFilePath", ""),
								SupportMath.inches(0.25f))));
					
					String date = "";
				
					if (fileDate != null && ! "null".equals(fileDate))
					{
						date = new SupportDateTime().fromLong(fileDate).toShortDateStringUTC("M/d/yyyy");
					}
				
					new SupportListView(getContext()).addRow(
					new SupportListItemView(getContext())
						.setLabel(date)
						.setPaddingSize(0)
						.setTint(SupportColors.get("gray"))
						.setBackground(0));
				
					String name = SupportJSON.getString(o, "CustomerName", "");
					
					String loc =
					String.format("%s, %s, %s %s",
						SupportJSON.getString(o, "Street", ""),
						SupportJSON.getString(o, "City", ""),
						SupportJSON.getString(o, "State", ""),
						SupportJSON.getString(o, "ZipCode", ""));
					
					// Comments are added after a blank line only when present; the null default
					// tells an absent key apart from an empty one.
					String notes = SupportJSON.getString(o, "Comments", null);
				
					if (notes != null)
					{
						loc += "\n\n" + notes;
					}
		
					item.setTitle(name);
					item.setSubtitle(loc);
					
					// For example, AttachmentCount 3 shows "3 pics", while 0 leaves the cell
					// empty.
					int pics = SupportJSON.getInt(o, "AttachmentCount", 0);
					String count = "";
					
					if (pics > 0)
					{
						count = pics + " pics";
					}
							
					// The label column is a single space in both rows, so only the values show; a
					// missing DistanceDesc also falls back to a space.
					item.setRightTable(new String[][]{
						{" ", SupportJSON.getString(o, "DistanceDesc", " ")},
						{" ", count}
					}, SupportColors.get("orange"));
					
					final String pendingDate;
					String fileDateOrEmpty = SupportJSON.getString(o, "FileDate", "");
					pendingDate = ! "".equals(fileDateOrEmpty) ? new SupportDateTime().fromLong(fileDateOrEmpty).toShortDateStringUTC() : "";
					
					item.setAction(new Runnable()
					{
						@Override
						public void run()
						{
							// Only the marker id is passed on, and a missing ReconMarker_id is
							// stored as 0.
							HailRecon.setLong("last_address_marker", SupportJSON.getLong(o, "ReconMarker_id", 0));
							getNearbyMarkerActivity().showCamera();
						}
					});
				
					list.add(item);
				}
			}
		
			return list;
		}
		
		catch (final Exception e)
		{
			return new ExceptionView(getContext(), e);
		}
	}
}
