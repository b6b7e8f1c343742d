package com.belvitro.hailrecon.choosers;

import static org.junit.Assert.assertEquals;

import com.belvitro.hailrecon.R;

import org.junit.Test;

public class HeatFactorTest
{
	// The spotter list must pick the icon the map picks: up to 1.49 in, above 1.49, above 2.24.
	@Test
	public void sizeThresholdsMatchTheMapMarkers()
	{
		// Both sides of each edge are checked: 1.49 is the last size on the first icon, 1.5 the
		// first on the second, and 2.25 the first on the third.
		assertEquals(R.drawable.ic_spotter_0, new HeatFactor().fromSize(0.75).toSizeImageResource());
		assertEquals(R.drawable.ic_spotter_0, new HeatFactor().fromSize(1.49).toSizeImageResource());
		assertEquals(R.drawable.ic_spotter_1, new HeatFactor().fromSize(1.5).toSizeImageResource());
		assertEquals(R.drawable.ic_spotter_1, new HeatFactor().fromSize(2.24).toSizeImageResource());
		assertEquals(R.drawable.ic_spotter_2, new HeatFactor().fromSize(2.25).toSizeImageResource());
	}
}
