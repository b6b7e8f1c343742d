/*
 * Defines a marker type whose constructor takes JSON but reads nothing from it.
 */
package com.belvitro.hailrecon.models;

import org.json.JSONObject;

public class ReconMarker
{
	public ReconMarker(JSONObject data)
	{
		
	}
}
