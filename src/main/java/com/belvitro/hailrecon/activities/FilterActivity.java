/*
 * Edits a filter made of team, status and tag ids plus search text, shown through FilterFragment.
 * The save_filter intent extra picks the mode. When it is true, the filter is posted to the
 * SaveFilter endpoint and rows keep the server's Selected flags. When it is false, ids are loaded
 * from and written back to local preferences and rows are checked by id. Clear and Accept both end
 * in updateFilter, which stores the ids, flags needs_reload and closes the screen.
 */
package com.belvitro.hailrecon.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportTheme;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.FilterFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends SupportActivity
{
	/**
	 * Set from the intent in onResume and kept across recreation under the save_filter instance
	 * state key.
	 */
	private boolean doSave = true;

	@Override
	public Context getContext()
	{
		return SupportTheme.make(super.getContext(), SupportColors.get("white"), SupportColors.get("material dark"), SupportColors.get("orange"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Saved state exists only on recreation, so a fresh launch keeps the default until
		// onResume reads the intent.
		if (savedInstanceState == null)
		{
			return;
		}

		doSave = savedInstanceState.getBoolean("save_filter", false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("save_filter", doSave);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_put);

		setTitle("Filter");
		setToolbarColor(SupportColors.get("orange"));
		// 16/256 gives an elevation of 0.0625.
		setToolbarElevation(16f/256);
		setNavigationButtonAsBack();
		setContentFragment(new FilterFragment());
		setResizeOnKeyboardShown(true);

		addAction("Clear", R.drawable.ic_close, clearFilter());
		addAction("Accept", R.drawable.ic_check, acceptFilter());
	}

	public Runnable clearFilter()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				//Reset the properties
				getTeamFilters().clear();
				getStatusFilters().clear();
				getTagFilters().clear();
				HailRecon.setString("search_text", "");

				// Runs after the clears, so the emptied lists and search text are what gets posted
				// and stored; the toast shows at once while the request still runs.
				updateFilter().run();
				showToast("Filter cleared");
			}
		};
	}

	public Runnable acceptFilter()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				updateFilter().run();

				showToast("Filter saved");
			}
		};
	}

	/**
	 * Creates the list on first use so callers can clear or add without a null check; the status
	 * and tag getters work the same way.
	 */
	public ArrayList<Long> getTeamFilters()
	{
		if (team_filters == null)
			team_filters = new ArrayList<Long>();

		return team_filters;
	}

	public ArrayList<Long> getStatusFilters()
	{
		if (status_filters == null)
			status_filters = new ArrayList<Long>();

		return status_filters;
	}

	public ArrayList<Long> getTagFilters()
	{
		if (tag_filters == null)
			tag_filters = new ArrayList<Long>();

		return tag_filters;
	}

	ArrayList<Long> team_filters;
	ArrayList<Long> status_filters;
	ArrayList<Long> tag_filters;

	public Runnable updateFilter()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... voids)
					{
						// Each id becomes its own pair with a repeated key, so team filters 4 and
						// 9 give TeamFilter=4 and TeamFilter=9. FromDate and ThruDate are sent
						// empty.
						ArrayList<String[]> pairs = new ArrayList<>();

						pairs.add(new String[]{ "Token",      HailRecon.getString("session_token") });

						for (long team : getTeamFilters())
							pairs.add(new String[]{ "TeamFilter", team + "" });

						for (long status : getStatusFilters())
							pairs.add(new String[]{ "StatusFilter", status + "" });

						for (long tag : getTagFilters())
							pairs.add(new String[]{ "TagFilter", tag + "" });

						pairs.add(new String[]{ "SearchText", HailRecon.getString("search_text", "") });
						pairs.add(new String[]{ "FromDate",   "" });
						pairs.add(new String[]{ "ThruDate",   "" });

						// Only save mode reaches the server, but both modes then persist the ids
						// locally.
						if (doSave) HailRecon.post(HailRecon.getAPILocation() + "mobile2g/SaveFilter", pairs);

						updateFilterState();

						return null;
					}

					@Override
					public void onPostExecute(Void result)
					{
						// needs_reload is set even when the session has expired, before deciding
						// whether to close or show the dialog.
						HailRecon.setBoolean("needs_reload", true);

						if (HailRecon.stillSignedIn())
						{
							finish();
						}
						else ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(FilterActivity.this);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		};
	}

	public boolean isTeamMemberSelected(JSONObject member)
	{
		// filter_first_run defaults to true until stored, so the server's Selected flag decides
		// then and always in save mode. Otherwise a row counts as selected when its User_id, with
		// 0 as fallback, is in the team list.
		boolean filterFirstRun = HailRecon.getBoolean("filter_first_run", true);
		boolean filterSelected = SupportJSON.getBoolean(member, "Selected", false);

		if (doSave || filterFirstRun)
		{
			return filterSelected;
		}

		long team_id = SupportJSON.getLong(member, "User_id", 0);

		return getTeamFilters().contains(team_id);
	}

	public boolean isStatusSelected(JSONObject status)
	{
		boolean filterFirstRun = HailRecon.getBoolean("filter_first_run", true);
		boolean filterSelected = SupportJSON.getBoolean(status, "Selected", false);

		if (doSave || filterFirstRun)
		{
			return filterSelected;
		}

		long status_id = SupportJSON.getLong(status, "ReconMarkerStatus_id", 0);

		return getStatusFilters().contains(status_id);
	}

	public boolean isTagSelected(JSONObject tag)
	{
		boolean filterFirstRun = HailRecon.getBoolean("filter_first_run", true);
		boolean filterSelected = SupportJSON.getBoolean(tag, "Selected", false);

		if (doSave || filterFirstRun)
		{
			return filterSelected;
		}

		long tag_id = SupportJSON.getLong(tag, "Tag_id", 0);

		return getTagFilters().contains(tag_id);
	}

	@Override
	public void onPause()
	{
		overridePendingTransition(R.anim.stay_put, R.anim.slide_out_bottom);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (getIntent().getExtras() == null)
			return;

		Bundle extras = getIntent().getExtras();

		// A missing save_filter extra means local mode. In save mode the lists are left untouched
		// because the server's flags drive the rows.
		doSave = extras.getBoolean("save_filter", false);

		if (doSave)
		{
			return;
		}

		// Each list is replaced by the ids stored under its key; an entry that cannot be read as a
		// long is logged and skipped, and the rest still load.
		getTeamFilters().clear();

		JSONArray team_ids = HailRecon.getJSONArray("search_filter_team_ids");

		for (int i = 0; i < team_ids.length(); i++)
		{
			try
			{
				long team_id = team_ids.getLong(i);
				getTeamFilters().add(team_id);
			}
			catch (JSONException je)
			{
				System.out.println("Unable to get team ids:" + je.getLocalizedMessage());
			}
		}

		getStatusFilters().clear();

		JSONArray status_ids = HailRecon.getJSONArray("search_filter_status_ids");

		for (int i = 0; i < status_ids.length(); i++)
		{
			try
			{
				long status_id = status_ids.getLong(i);
				getStatusFilters().add(status_id);
			}
			catch (JSONException je)
			{
				System.out.println("Unable to get status ids:" + je.getLocalizedMessage());
			}
		}

		getTagFilters().clear();

		JSONArray tag_ids = HailRecon.getJSONArray("search_filter_tag_ids");

		for (int i = 0; i < tag_ids.length(); i++)
		{
			try
			{
				long tag_id = tag_ids.getLong(i);
				getTagFilters().add(tag_id);
			}
			catch (JSONException je)
			{
				System.out.println("Unable to get tag ids:" + je.getLocalizedMessage());
			}
		}
	}

	private void updateFilterState()
	{
		// search_filter_updated is raised only in local mode, yet all three id lists are written
		// in both modes.
		if (!doSave)
		{
			HailRecon.setBoolean("search_filter_updated", true);
		}

		HailRecon.setJSONArray("search_filter_team_ids", new JSONArray(getTeamFilters()));
		HailRecon.setJSONArray("search_filter_status_ids", new JSONArray(getStatusFilters()));
		HailRecon.setJSONArray("search_filter_tag_ids", new JSONArray(getTagFilters()));
	}
}
