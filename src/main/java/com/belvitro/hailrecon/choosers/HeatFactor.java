package com.belvitro.hailrecon.choosers;

import com.belvitro.hailrecon.R;

/**
 * Holds a hail size in inches and picks the spotter report icon for it. The thresholds are the
 * ones the map uses for spotter report markers (ReconMapFragmentDrawDataModule), so a report shows
 * the same icon in the list as on the map.
 */
public class HeatFactor
{
	private double size;

	/**
	 * Returns this so the calls chain, as in new HeatFactor().fromSize(2.0).toSizeImageResource().
	 */
	public HeatFactor fromSize(double size)
	{
		this.size = size;

		return this;
	}

	// 1.49 inches or less uses ic_spotter_0, above 1.49 uses ic_spotter_1, and above 2.24 uses
	// ic_spotter_2.
	public int toSizeImageResource()
	{
		// The comparisons are strict, so exactly 2.24 gets ic_spotter_1 and exactly 1.49 gets
		// ic_spotter_0.
		if (size > 2.24)
		{
			return R.drawable.ic_spotter_2;
		}

		if (size > 1.49)
		{
			return R.drawable.ic_spotter_1;
		}

		return R.drawable.ic_spotter_0;
	}
}
