/*
 * Builds a menu screen listing the notifications kept in the HailRecon store, each as a card with
 * a title, subtitle, file date, received time and a View choice. Tapping View writes the
 * notification's coordinates and a zoom into the shared HailRecon values, flags a pan, then asks
 * the activity's map fragment to load the notification's date. The back action and pull-to-refresh
 * both swap the activity's menu fragment: back goes to ReconMenuFragment, and refresh goes to a
 * fresh copy of this one, which rebuilds the list from the store.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;

import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.utilities.SupportVar;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportSpacerView;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.R;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.views.ExceptionView;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsFragment
	extends SupportAsyncFragment
{
	/**
	 * Wraps the parent context in a theme built from three named colors, so every view created
	 * from getContext() in this fragment shares that theme.
	 */
	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(),
			SupportColors.get("white"),
			SupportColors.get("material dark"),
			SupportColors.get("orange"));
	}
	
	public ReconActivity2 getReconActivity()
	{
		return (ReconActivity2)getSupportActivity();
	}
	
	@Override
	public View onCreateView()
	{
		try
		{
			// Registered before any view is built, so back still returns to the recon menu if
			// building the list later throws.
			getReconActivity().setBackAction(new Runnable()
			{
				@Override
				public void run()
				{
					getReconActivity().setMenuFragment(new ReconMenuFragment());
				}
			});
			
			final SupportListView view = new SupportListView(getContext());
			
			view.add(new SupportListItemView(getContext()).setAsHeader("Hail Recon",
				"Notifications",
				SupportColors.get("white"), SupportColors.get("orange")));
			
			JSONArray notifications = HailRecon.getJSONArray("notifications");
			
			for (final JSONObject o : SupportJSON.getJSONObjects(notifications))
			{
				// Each entry is built inside its own try: getString throws on a missing key, and
				// that entry is skipped instead of failing the whole list. A missing title or
				// subtitle reads as empty, so its fallback is used.
				try
				{
					view.add(new SupportListItemView(getContext())
						
						.setLeftIcon(R.drawable.ic_launcher_alt,
							SupportColors.get("white"))
						
						.setTitle((String)SupportVar.first(
							o.optString("title"),
							"Hail Recon"))
						
						.setSubtitle((String)SupportVar.first(
							o.optString("subtitle"),
							o.getString("alert")))
						
						.setTable(new String[][]
						{
							{
								"file date",
								o.getString("date")
							},
							{
								"received",
								o.getString("_received")
							}
						}, SupportColors.get("orange"))
						
						.addToCenterView(new SupportSpacerView(
							getContext(), 1, SupportMath.inches(0.125f)))
						
						.addChoice("View", new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// Both coordinates must be present and non-empty. Otherwise
									// the user gets a dialog and the map is left as it was.
									if (o.has("lat") && o.getString("lat").length() > 0 &&
										o.has("lng") && o.getString("lng").length() > 0)
									{
										getReconActivity().closeMenu();
										
										// These shared values are written before loadMapDate is
										// called, so they are already stored while that date
										// loads. The zoom is always 2.0.
										HailRecon.setBoolean("needs_pan", true);
										HailRecon.setBoolean("first_run", false);
										HailRecon.setString("viewing_lat", o.getString("lat"));
										HailRecon.setString("viewing_lon", o.getString("lng"));
										HailRecon.setDouble("viewing_zoom", 2.0);
										
										getReconActivity().getReconMapFragment().loadMapDate(o.getString("date"));
									}
									else
									{
										getReconActivity().showDialog("There is no location bound to this notification.");
									}
								}
								catch (Exception ignored)
								{
									
								}
							}
						}));
				}
				catch (Exception ignored)
				{
					continue;
				}
			}
			
			// Pulling to refresh replaces this fragment with a new instance, which reads the
			// notifications array again.
			return view
				.getAsSwipeRefreshLayout(
					SupportColors.get("black"),
					new Runnable()
					{
						@Override
						public void run()
						{
							getReconActivity().setMenuFragment(new NotificationsFragment());
						}
					});
		}
		catch (final Exception ex)
		{
			// Any failure while building the screen is sent through ExceptionView and shown as a
			// dialog in place of the list.
			return new ExceptionView(getSupportActivity(), ex)
				.send()
				.showAsDialog();
		}
	}
}
