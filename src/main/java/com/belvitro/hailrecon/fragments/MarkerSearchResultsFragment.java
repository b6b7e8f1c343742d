/*
 * Turns the search response text given to the constructor into a list of markers under a header
 * row. The header shows the host MarkerSearchActivity's filter description and opens
 * FilterActivity. Each object in the response's "List" array becomes a row with an icon, a date
 * and photo count, the customer name, the address and any comments. Tapping a row writes that
 * marker's date, coordinates and id into app settings under pending_ keys and finishes the host
 * activity, so the choice is handed back only through those keys. With no response text the list
 * holds just the header.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.os.Bundle;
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
import com.belvitro.hailrecon.activities.FilterActivity;
import com.belvitro.hailrecon.activities.MarkerSearchActivity;
import com.belvitro.hailrecon.views.ExceptionView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkerSearchResultsFragment extends SupportAsyncFragment
{
	/**
	 * Both are set only while parsing in onCreateView and keep the last parsed response and its
	 * rows.
	 */
	private JSONObject response;
	private List<JSONObject> results;

	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(), SupportColors.get("white"), SupportColors.get("material dark"), SupportColors.get("orange"));
	}
	
	public MarkerSearchActivity getMarkerSearchActivity()
	{
		return ((MarkerSearchActivity) getSupportActivity());
	}

	/**
	 * Raw JSON text; it is null after the no-argument constructor, which skips all result rows.
	 */
	private String search_results;

	public MarkerSearchResultsFragment()
	{

	}

	public MarkerSearchResultsFragment(String search_results)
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
			String desc = getMarkerSearchActivity().getFilterDesc();
			
			final SupportListView list =
				new SupportListView(getContext());
			
			final SupportListItemView filters =
				new SupportListItemView(getContext());
				
				filters.setTable(new String[][] { {"Filter:", desc}}, SupportColors.get("orange"));
				filters.setRightIcon(R.drawable.ic_chevron_right);
				filters.setTag("sticky");
				
			final Bundle args = new Bundle();
			// FilterActivity receives save_filter as false.
			args.putBoolean("save_filter", false);
		
			filters.setAction(new Runnable()
			{
				@Override
				public void run()
				{
					HailRecon.startActivity(FilterActivity.class, args);
				}
			});
			
			list.add(filters);
				
			if (search_results != null && search_results.length() > 0)
			{
				response = SupportJSON.parse(search_results);
				results = SupportJSON.getJSONObjects(SupportJSON.getJSONArray(response, "List", null));

				for (final JSONObject o : results)
				{
					final SupportListItemView item =
						new SupportListItemView(getContext());
				
					String fileDate;
						
					try
					{
						// getString throws when FileDate is absent, which is caught here and
						// treated as no date.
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
					
					// Photo count text appears only when AttachmentCount is positive; for example
					// 3 gives "3 pics".
					int pics = SupportJSON.getInt(o, "AttachmentCount", 0);
					String count = "";
					
					if (pics > 0)
					{
						count = pics + " pics";
					}
							
					String date = "";
				
					// Empty values and the literal text "null" produce no date. Otherwise FileDate
					// goes through SupportDateTime.fromLong and is formatted in UTC as M/d/yyyy,
					// followed by a newline so the count sits on the next line of the label.
					if (fileDate != null && fileDate.length() > 0 && ! "null".equals(fileDate))
					{
						date = new SupportDateTime().fromLong(fileDate).toShortDateStringUTC("M/d/yyyy") + "\n";
					}
				
					// A one-row nested list carries the gray date-and-count label into the row's
					// center view.
					SupportListView dateView =
					new SupportListView(getContext());
				
					dateView.addRow(
					new SupportListItemView(getContext())
						.setLabel(date + " " + count)
						.setPaddingSize(0)
						.setTint(SupportColors.get("gray"))
						.setBackground(0));
				
					item.addToCenterView(dateView);
				
					String name = SupportJSON.getString(o, "CustomerName", "");
					// Missing parts become empty strings but the commas stay, so a row with only a
					// city reads ", City,  ".
					String loc =
					String.format("%s, %s, %s %s",
						SupportJSON.getString(o, "Street", ""),
						SupportJSON.getString(o, "City", ""),
						SupportJSON.getString(o, "State", ""),
						SupportJSON.getString(o, "ZipCode", ""));
					
					// Comments are appended after a blank line only when the key is present,
					// because the default here is null rather than empty.
					String notes = SupportJSON.getString(o, "Comments", null);
				
					if (notes != null)
					{
						loc += "\n\n" + notes;
					}
		
					item.setTitle(name);
					item.setSubtitle(loc);
					item.setRightIcon(R.drawable.ic_chevron_right);
					
					final String pendingDate;
					String fileDateOrEmpty = SupportJSON.getString(o, "FileDate", "");
					// Unlike the label date, this value is read with an empty default and
					// formatted by toShortDateStringUTC without a pattern.
					pendingDate = ! "".equals(fileDateOrEmpty) ? new SupportDateTime().fromLong(fileDateOrEmpty).toShortDateStringUTC() : "";
					
					item.setAction(new Runnable()
					{
						@Override
						public void run()
						{
							// A missing Lat, Long or ReconMarker_id is stored as 0, and the host
							// activity finishes right after these writes.
							HailRecon.setString("pending_date", pendingDate);
							HailRecon.setDouble("pending_lat", SupportJSON.getDouble(o, "Lat", 0d));
							HailRecon.setDouble("pending_lon", SupportJSON.getDouble(o, "Long", 0d));
							HailRecon.setLong("pending_marker", SupportJSON.getLong(o, "ReconMarker_id", 0));
							getMarkerSearchActivity().finish();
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
