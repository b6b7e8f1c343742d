/*
 * A full-width horizontal strip that holds floating action buttons in an inner container aligned
 * to the right. addAction appends buttons to that container. The getters read them back from its
 * children in order, optionally filtered by tag.
 */
package com.dramerex.support.views;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class SupportFloatingActionButtonStrip extends LinearLayout
{
	private Context context;
	private LinearLayout container;

	public SupportFloatingActionButtonStrip(Context c)
	{
		super(c);
		context = c;

		container = new LinearLayout(context);
		// Gravity.RIGHT on a container as wide as its parent pushes the buttons to the right edge.
		container.setGravity(Gravity.RIGHT);
		container.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(container);

		setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public ArrayList<SupportFloatingActionButton> getActionButtons()
	{
		ArrayList<SupportFloatingActionButton> buttons = new ArrayList<>();

		for (int i = 0; i < container.getChildCount(); i++)
		{
			if (container.getChildAt(i) instanceof SupportFloatingActionButton)
			{
				buttons.add((SupportFloatingActionButton)container.getChildAt(i));
			}
		}

		return buttons;
	}

	public ArrayList<SupportFloatingActionButton> getActionButtonsWithTag(String tag)
	{
		ArrayList<SupportFloatingActionButton> buttons = new ArrayList<>();

		for (SupportFloatingActionButton button : getActionButtons())
		{
			if (button.hasTag(tag))
			{
				buttons.add(button);
			}
		}

		return buttons;
	}

	public SupportFloatingActionButtonStrip addAction(SupportFloatingActionButton action)
	{
		container.addView(action);
		// Moves the strip to the end of its parent's child order, so its buttons draw over sibling
		// views.
		bringToFront();

		return this;
	}
}
