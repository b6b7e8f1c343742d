/*
 * Builds a list of team-member rows from a JSON array, each showing a name and email. Tapping a
 * row stores that member's User_id in the "_assigned_to" setting. If a row view was passed to the
 * constructor, that row is then updated to show the name; otherwise the runnable given to
 * setAction runs. Call build before getChoices or getSupportListView, since build creates the
 * list.
 */
package com.belvitro.hailrecon.choosers;

import android.content.Context;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.belvitro.hailrecon.HailRecon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({ "unused" })
public class AssigneeChooser
{
	private ArrayList<SupportListItemView> choices;
	private Context context;
	private Runnable action;
	private SupportListItemView mutable;

	public AssigneeChooser(Context context)
	{
		this.context = context;
	}
	
	public AssigneeChooser(SupportListItemView mutable)
	{
		this.context = mutable.getContext();
		this.mutable = mutable;
	}

	public AssigneeChooser build(JSONArray team)
	{
		choices = new ArrayList<SupportListItemView>();

		// A member without "Name" or "Email" makes getString throw, and the catch leaves that
		// member out of the list.
		for (JSONObject member : SupportJSON.getJSONObjects(team))
		{
			try
			{
				choices.add(new SupportListItemView(context)
					.setLeftIcon(R.drawable.ic_person)
					.setTitle(member.getString("Name"))
					.setSubtitle(member.getString("Email"))
					.setAction(getAction(member)));
			}
			catch (Exception e) { }
		}

		return this;
	}

	public AssigneeChooser setAction(Runnable action)
	{
		this.action = action;
		return this;
	}

	public ArrayList<SupportListItemView> getChoices()
	{
		return choices;
	}

	// Every call makes a new SupportListView from the current choices, so build must have run
	// first.
	public SupportListView getSupportListView()
	{
		SupportListView menu = new SupportListView(context);

		for (SupportListItemView li : getChoices())
			menu.add(li);

		return menu;
	}

	private Runnable getAction(final JSONObject member)
	{
		return new Runnable()
		{
			public void run()
			{
				try
				{
					// The id is stored before either branch runs, so a follow-up action can read
					// it; User_id 42 is stored as "42".
					HailRecon.setString("_assigned_to", "" + member.getLong("User_id"));

					// With a row view, the row is updated and the action is never run; the action
					// only runs for the Context constructor.
					if (mutable != null)
					{
						mutable.setTitle(member.getString("Name"))
							.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
					}
					else
					{
						if (action != null)
							action.run();
					}
				}
				catch (Exception e) { }
			}
		};
	}
}
