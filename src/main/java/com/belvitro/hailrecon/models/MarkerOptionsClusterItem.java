/*
 * Adapts a Google Maps MarkerOptions to the clustering library's ClusterItem, so position, title
 * and snippet are read from the wrapped options on every call. The item also carries the marker's
 * JSON data, the Marker once one is set, and a normal and a large icon, each held through a plain
 * getter and setter.
 */
package com.belvitro.hailrecon.models;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

import org.json.JSONObject;

public class MarkerOptionsClusterItem implements ClusterItem
{
	private MarkerOptions options;
	private JSONObject json;
	/**
	 * Stays null until setMarker is called, because the constructor sets only the options and the
	 * JSON.
	 */
	private Marker marker;

	private BitmapDescriptor icon;
	private BitmapDescriptor large_icon;

	public MarkerOptionsClusterItem(MarkerOptions markerOptions, JSONObject json)
	{
		super();

		this.options = markerOptions;
		this.json = json;
	}

	public MarkerOptions getMarkerOptions() {
		return options;
	}

	public void setMarkerOptions(MarkerOptions options) {
		this.options = options;
	}

	public JSONObject getMarkerJSON() {
		return json;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
	public void setLargeIcon(BitmapDescriptor large_icon) { this.large_icon = large_icon; }

	@Override
	public LatLng getPosition() {
		// Reads through on each call, so after setMarkerOptions the new options' position is
		// reported; null options would throw here.
		return options.getPosition();
	}

	@Override
	public String getTitle() {
		return options.getTitle();
	}

	@Override
	public String getSnippet() {
		return options.getSnippet();
	}

	public BitmapDescriptor getIcon() { return icon; }
	public BitmapDescriptor getLargeIcon() { return large_icon; }

}
