/*
 * Collects width, height, RelativeLayout rules and margins through chained setters that each
 * return this, and make() turns them into a new RelativeLayout.LayoutParams. Nothing is applied
 * until make() is called, so the setters may come in any order.
 */
package com.dramerex.support.utilities;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Builds RelativeLayout.LayoutParams with chained calls. Width and height start as WRAP_CONTENT.
 */
public class SupportLayoutParameters
{
	private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Left null until setMargins, so make() then leaves the default margins alone.
	 */
	private int[] margins;
	/**
	 * Verbs are kept in call order; a verb given twice is simply added twice.
	 */
	private final ArrayList<Integer> rules = new ArrayList<>();

	public SupportLayoutParameters(Context context)
	{
	}

	/**
	 * Pixels, or MATCH_PARENT (-1) / WRAP_CONTENT (-2).
	 */
	public SupportLayoutParameters setWidth(int width)
	{
		this.width = width;
		return this;
	}

	public SupportLayoutParameters setHeight(int height)
	{
		this.height = height;
		return this;
	}

	/**
	 * RelativeLayout verbs such as ALIGN_PARENT_TOP or CENTER_IN_PARENT.
	 */
	public SupportLayoutParameters addRules(int... verbs)
	{
		for (int verb : verbs)
			rules.add(verb);

		return this;
	}

	public SupportLayoutParameters setMargins(int left, int top, int right, int bottom)
	{
		margins = new int[] { left, top, right, bottom };
		return this;
	}

	/**
	 * Builds a fresh object on each call.
	 */
	public RelativeLayout.LayoutParams make()
	{
		RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(width, height);

		for (int verb : rules)
			parameters.addRule(verb);

		if (margins != null)
			parameters.setMargins(margins[0], margins[1], margins[2], margins[3]);

		return parameters;
	}
}
