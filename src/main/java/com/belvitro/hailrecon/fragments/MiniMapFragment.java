/*
 * Shows a small, fixed map preview. The view first takes the full parent size with weight 1.
 * onMapReady then cuts it to one inch tall, centres the camera on the "lat", "lng" and "zl"
 * argument strings, and turns off gestures, the toolbar and the my-location button. Those three
 * arguments are required: a missing one reads as an empty string, which makes the parse throw
 * NumberFormatException.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dramerex.support.fragments.SupportMapFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

public class MiniMapFragment extends SupportMapFragment
{
	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(), SupportColors.get("white"), SupportColors.get("material dark"), SupportColors.get("orange"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The weight only takes effect when the parent is a LinearLayout.
		view.setLayoutParams(
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		return view;
	}
	
	@Override
	public void onMapReady()
	{
		// The one-inch height replaces the MATCH_PARENT height set at creation.
		ViewGroup.LayoutParams params = getView().getLayoutParams();
		params.height = SupportMath.inches(1);
		getView().setLayoutParams(params);
		
		getMap().moveCamera(CameraUpdateFactory
			.newLatLngZoom(new LatLng(
				Double.parseDouble(getArguments().getString("lat", "")),
				Double.parseDouble(getArguments().getString("lng", ""))),
				Float.parseFloat(getArguments().getString("zl", ""))));
		
		// With every gesture off, the map cannot be moved from the centre set above.
		getMap().getUiSettings().setRotateGesturesEnabled(false);
		getMap().getUiSettings().setTiltGesturesEnabled(false);
		getMap().getUiSettings().setMapToolbarEnabled(false);
		getMap().getUiSettings().setMyLocationButtonEnabled(false);
		getMap().getUiSettings().setZoomGesturesEnabled(false);
		getMap().getUiSettings().setScrollGesturesEnabled(false);
	}
}
