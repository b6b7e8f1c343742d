/*
 * Builds the map options panel for ReconActivity2. It holds switches bound to boolean preferences
 * for swaths, spotter reports, address markers, severe alerts, territories and map rotation, plus
 * a slider for the clustering zoom level and tabs for the map type. Each control stores its
 * preference and then runs a callback that reaches the map through getReconMapFragment() to
 * refresh just the affected layer or setting.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportTabGroup;
import com.google.android.gms.maps.GoogleMap;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.R;
import com.belvitro.hailrecon.activities.ReconActivity2;

public class MapOptionsFragment extends SupportAsyncFragment
{
	@Override
	public Context getContext()
	{
		return SupportTheme.make(
			super.getContext(),
			SupportColors.get("white"),
			SupportColors.get("material dark"),
			SupportColors.get("orange"));
	}
	
	public ReconActivity2 getReconActivity()
	{
		// Unchecked cast, so this panel only works while hosted by ReconActivity2.
		return (ReconActivity2) getSupportActivity();
	}
	
	@Override
	public View onCreateView()
	{
		SupportListView rows = new SupportListView(getContext());
		rows.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		
		rows.add(new SupportListItemView(getContext())
			.setAsHeader("Hail Recon", "Map Options",
				SupportColors.get("white"),
				SupportColors.get("orange")));
		
		// Swaths get an opacity update rather than a visibility update.
		rows.add(new SupportListItemView(getContext())
			.setTitle("Show hail swaths")
			.setLeftIcon(
				R.drawable.ic_swaths)
			.setBooleanPreference("show_swaths", new Runnable()
		{
			@Override
			public void run()
			{
				getReconActivity()
					.getReconMapFragment()
					.getDrawDataModule()
					.updateSwathOpacity();
			}
		}));
			
		// Hail reports, wind reports and address markers all call the same updateMarkerVisibility
		// after their preference changes.
		rows.add(new SupportListItemView(getContext())
			.setTitle("Show hail spotter reports")
			.setLeftIcon(
				R.drawable.ic_marker_hailstorm)
			.setBooleanPreference("show_hail_spotter_reports", new Runnable()
		{
			@Override
			public void run()
			{
				getReconActivity()
					.getReconMapFragment()
					.getDrawDataModule()
					.updateMarkerVisibility();
			}
		}));
			
		rows.add(new SupportListItemView(getContext())
			.setTitle("Show wind spotter reports")
			.setLeftIcon(
				R.drawable.ic_marker_windstorm)
			.setBooleanPreference("show_wind_spotter_reports", new Runnable()
		{
			@Override
			public void run()
			{
				getReconActivity()
					.getReconMapFragment()
					.getDrawDataModule()
					.updateMarkerVisibility();
			}
		}));
			
		rows.add(new SupportListItemView(getContext())
			.setTitle("Show address markers")
			.setLeftIcon(
				R.drawable.ic_marker_address)
			.setBooleanPreference("show_address_markers", new Runnable()
		{
			@Override
			public void run()
			{
				getReconActivity()
					.getReconMapFragment()
					.getDrawDataModule()
					.updateMarkerVisibility();
			}
		}));
			
		rows.add(new SupportListItemView(getContext())
			.setTitle("Show severe alerts")
			.setLeftIcon(
				R.drawable.ic_warnings)
			.setBooleanPreference("show_severe_alerts", new Runnable()
		{
			@Override
			public void run()
			{
				getReconActivity()
					.getReconMapFragment()
					.getDrawDataModule()
					.updateAlertPerimsVisibility();
			}
		}));
			
		rows.add(new SupportListItemView(getContext())
			.setTitle("Show territories")
			.setLeftIcon(
				com.dramerex.support.R.drawable.ic_border_outer)
			.setBooleanPreference("show_territories", new Runnable()
		{
			@Override
			public void run()
			{
				getReconActivity()
					.getReconMapFragment()
					.getDrawDataModule()
					.updateTerritoryVisibility();
			}
		}));
		
		// Kept in a final local so the slider callback can invalidate this row after rewriting its
		// value.
		final SupportListItemView
		slider = rows.add(new SupportListItemView(getContext())
			.setTitle("Cluster markers to zoom level")
			.setLeftIcon(
				com.dramerex.support.R.drawable.ic_merge_type));
		
		slider.setSliderPreference("clustering_zl", new Runnable()
		{
			@Override
			public void run()
			{
				// Turns the stored float into a zoom level in steps of 1/20. For example, a value
				// of 0.43 gives round(8.6) = 9, plus 2, which is level 11; a value of 0 gives
				// level 2.
				int cluster_level = Math
						.round(HailRecon.getFloat("clustering_zl", 0.0f) * 20) + 2;
				HailRecon.setInt("clustering_zl_int", cluster_level);
				// In that example the float is written back as (11 - 2) / 20 = 0.45, snapping the
				// slider to the step it represents; invalidate then redraws the row with the
				// snapped value.
				HailRecon.setFloat("clustering_zl", (cluster_level - 2) / 20.0f);
				slider.invalidate();
				// Re-clusters straight away, so the new level stored as "clustering_zl_int" takes
				// effect at once.
				getReconActivity()
					.getReconMapFragment()
					.getClusteringModule()
					.forceCluster();
			}
		});
		
		rows.add(new SupportListItemView(getContext())
			.setTitle("Allow Map Rotation")
			.setBooleanPreference("user_rotate_map",
				new Runnable()
		{
			@Override
			public void run()
			{
				// Reads the preference the switch just wrote and applies it to the map's
				// rotate-gesture setting.
				getReconActivity()
					.getReconMapFragment()
					.getMap()
					.getUiSettings()
					.setRotateGesturesEnabled(
						HailRecon.getBoolean("user_rotate_map"));
			}
		}));
		
		// Index of the tab to select at start, in tab order: Normal 0, Satellite 1, Hybrid 2. Any
		// other last map type, such as terrain, leaves it at 0, so Normal is shown selected.
		int init = 0;
		switch (
			getReconActivity()
				.getReconMapFragment()
				.getLastMapType())
		{
			case GoogleMap.MAP_TYPE_NORMAL:
				init = 0;
				break;
				
			case GoogleMap.MAP_TYPE_SATELLITE:
				init = 1;
				break;
				
			case GoogleMap.MAP_TYPE_HYBRID:
				init = 2;
				break;
		}

		// Each tab calls setMapType on the map fragment, and select(init) marks the tab matching
		// the map's last type.
		rows.add(new SupportListItemView(getContext())
			.addToCenterView(new SupportTabGroup(getContext())
			.addTab("Normal", new Runnable()
		{
			@Override
			public void run()
			{
				getReconActivity()
					.getReconMapFragment()
					.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		}, true)
			.addTab("Satellite", new Runnable()
		{
			@Override
			public void run()
			{
				getReconActivity()
					.getReconMapFragment()
					.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		}, true)
			.addTab("Hybrid", new Runnable()
		{
			@Override
			public void run()
			{
				getReconActivity()
					.getReconMapFragment()
					.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
		}, true).select(init)));
		
		return rows;
	}
}
