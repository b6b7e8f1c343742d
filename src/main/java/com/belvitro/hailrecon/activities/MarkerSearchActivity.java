/*
 * Runs a marker search screen. A toolbar action opens a temporary search bar whose text is kept
 * under "search_text", and a More action opens a filter drawer. Each search runs as a background
 * task. It first rebuilds the team, status and tag id lists, either from the server's
 * CurrentFilterInfo reply or from ids saved in HailRecon preferences when "search_filter_updated"
 * is set. It then posts those ids with the search text to QuickSearch and shows the reply in a new
 * results fragment. The search and refresh tasks share the three lists, the id-to-name maps and
 * filter_desc, and each task rebuilds them from scratch.
 */
package com.belvitro.hailrecon.activities;

import android.content.Context;
import android.os.AsyncTask;

import com.dramerex.support.R;
import com.dramerex.support.activities.SupportActivity;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportToolbar2;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.MarkerSearchFilterFragment;
import com.belvitro.hailrecon.fragments.MarkerSearchResultsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerSearchActivity extends SupportActivity
{
    /**
     * Readable summary of the current selection: one "Team: …", "Status: …" or "Tags: …" line for
     * each category that has picks, or "No filter" when nothing is picked.
     */
    private String filter_desc = "No filter";
    private MarkerSearchFilterFragment marker_search_filter_fragment;
    private MarkerSearchResultsFragment marker_search_results_fragment;
    /**
     * Raw QuickSearch reply, written on the worker thread by performSearch and read in
     * onPostExecute; refreshFilter also passes it to a new results fragment, so it is still null
     * there if no search has finished.
     */
    private String search_results;

    /**
     * Id-to-name lookups filled from each CurrentFilterInfo reply; updateFilterSelections uses
     * them to name ids that were saved as plain numbers. Entries are only added or overwritten,
     * never removed.
     */
    private Map<Long, String> team_filter_map = new HashMap<Long, String>();
    private Map<Long, String> status_filter_map = new HashMap<Long, String>();
    private Map<Long, String> tag_filter_map = new HashMap<Long, String>();

    /**
     * Selected ids for each category, created lazily by their getters. Every processFilter or
     * updateFilterSelections call clears and refills them in place, so any held reference sees the
     * new contents.
     */
    ArrayList<Long> team_filters;
    ArrayList<Long> status_filters;
    ArrayList<Long> tag_filters;
    /**
     * Guards that drop a second search or refresh started while one is still running. They are set
     * and cleared on the UI thread: in run() and in onPostExecute.
     */
    private boolean searching = false;
    private boolean isRefreshing = false;

    @Override
    public Context getContext()
    {
        // Wraps the base context in a white, material dark and orange theme; views built from
        // getContext(), such as the temporary search toolbar, take these colours.
        return SupportTheme.make(super.getContext(), SupportColors.get("white"), SupportColors.get("material dark") , SupportColors.get("orange"));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_put);
        setTitle("Marker Search");
        setToolbarColor(SupportColors.get("orange"));
        setToolbarElevation(0.0625f);
        setNavigationButtonAsBack();
        // Starts with the lazily made empty results fragment; a finished search or refresh swaps
        // in a new one built from the reply.
        setContentFragment(getMarkerSearchResultsFragment());
        setResizeOnKeyboardShown(true);
        addAction("Search", R.drawable.ic_search, beginInput());
        addAction("More", R.drawable.ic_more_vert, showMore());

        // When search text was saved on an earlier visit, the search bar is reopened and a search
        // starts at once; otherwise only the filter lists are loaded.
        if (HailRecon.getString("search_text", "").length() > 0)
        {
            runOnUiThread(beginInput());
            performSearch().run();
        }
        else refreshFilter(true).run();
    }

    public MarkerSearchFilterFragment getMarkerSearchFilterFragment()
    {
        if (marker_search_filter_fragment == null)
            marker_search_filter_fragment = new MarkerSearchFilterFragment();
        return marker_search_filter_fragment;
    }

    public MarkerSearchResultsFragment getMarkerSearchResultsFragment()
    {
        if (marker_search_results_fragment == null)
            marker_search_results_fragment = new MarkerSearchResultsFragment();
        return marker_search_results_fragment;
    }
    /**
     * Replaces the cached results fragment, so getMarkerSearchResultsFragment afterwards returns
     * this latest one.
     */
    public MarkerSearchResultsFragment getNewMarkerSearchResultsFragment(String results)
    {
        marker_search_results_fragment = new MarkerSearchResultsFragment(results);
        return marker_search_results_fragment;
    }

    /**
     * Each run builds a fresh temporary toolbar holding a text preference bound to "search_text",
     * a close button that removes temporary toolbars and hides the keyboard, and a search action.
     */
    public Runnable beginInput()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                SupportToolbar2 toolbar2 = new SupportToolbar2(getContext());
                toolbar2.setColor(SupportColors.get("orange"));

                // The preference and the action each get their own performSearch runnable, but
                // both check the activity's shared searching flag, so only one search runs at a
                // time.
                toolbar2.setStringPreference("Search Text", "search_text", null, performSearch(), true, true, 3);
                toolbar2.setNavigationButton(R.drawable.ic_close, new Runnable() { public void run()
                {
                    getToolbar().removeAllTemporaryToolbars();
                    HailRecon.hideKeyboard(MarkerSearchActivity.this);
                }});

                toolbar2.addAction("Search", R.drawable.ic_search, performSearch());
                getToolbar().setTemporaryToolbar(toolbar2);
            }
        };
    }
    /**
     * Reuses the cached filter fragment as the menu; calling the getter here makes
     * marker_search_filter_fragment non-null, which from then on makes performSearch save the
     * current lists before searching.
     */
    public Runnable showMore()
    {
        return new Runnable() {
            @Override
            public void run() {
                setMenuFragment(getMarkerSearchFilterFragment().slideInRight());
                openMenu();
            }
        };
    }

    /**
     * Returns a runnable that starts one search; run() reads and sets searching, which
     * onPostExecute clears, so it is meant to be called on the UI thread.
     */
    public Runnable performSearch()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                if (searching) return;
                searching = true;

                // Runs on the serial executor, as refreshFilter does, so it never overlaps a
                // refreshFilter task. Both tasks clear and refill the same filter lists.
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    public Void doInBackground(Void... voids)
                    {
                        // The drawer's choice is kept as FilterActivity keeps a local filter.
                        if (marker_search_filter_fragment != null)
                        {
                            // Ids are stored as JSON arrays, for example selected teams 12 and 40
                            // become [12,40]. Setting the flag sends the branch below to
                            // updateFilterSelections, which reads these arrays back.
                            HailRecon.setJSONArray("search_filter_team_ids", new JSONArray(getTeamFilters()));
                            HailRecon.setJSONArray("search_filter_status_ids", new JSONArray(getStatusFilters()));
                            HailRecon.setJSONArray("search_filter_tag_ids", new JSONArray(getTagFilters()));
                            HailRecon.setBoolean("search_filter_updated", true);
                        }

                        //Check if the search filter has been updated elsewhere
                        if(!HailRecon.getBoolean("search_filter_updated", false)){

                            // Request filter lists from recon api
                            String filter_response = HailRecon.post(HailRecon.getAPILocation() + "mobile2g/CurrentFilterInfo",
                                    new String[][]{
                                            {"Token", HailRecon.getString("session_token", "")}
                                    });

                            // processFilter also stores this raw reply under "current_filter".
                            processFilter(filter_response);

                        } else {

                            updateFilterSelections();

                        }

                        // A list is used rather than a map so keys can repeat: teams 12 and 40 add
                        // two separate TeamFilter pairs. RowCount is fixed at 200, and FromDate
                        // and ThruDate are sent empty.
                        ArrayList<String[]> params = new ArrayList<>();

                        params.add(new String[]{"Token", HailRecon.getString("session_token")});
                        params.add(new String[]{"RowCount", "200"});

                        for (Long next : getTeamFilters())
                            params.add(new String[]{"TeamFilter", String.valueOf(next)});
                        for (Long next : getStatusFilters())
                            params.add(new String[]{"StatusFilter", String.valueOf(next)});
                        for (Long next : getTagFilters())
                            params.add(new String[]{"TagFilter", String.valueOf(next)});
                        params.add(new String[]{"SearchText", HailRecon.getString("search_text", "")});
                        params.add(new String[]{"FromDate", ""});
                        params.add(new String[]{"ThruDate", ""});


                        search_results = HailRecon.post(HailRecon.getAPILocation() + "mobile2g/QuickSearch", params);
                        return null;
                    }
                    @Override
                    public void onPostExecute(Void v)
                    {
                        // The guard is cleared before the fragment swap so the next search can
                        // start; the new fragment also becomes the cached one.
                        searching = false;
                        setContentFragment(getNewMarkerSearchResultsFragment(search_results));
                        HailRecon.hideKeyboard(MarkerSearchActivity.this);

                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        };
    }

    /**
     * Lazily creates the list and returns the live instance, never null; processFilter and
     * updateFilterSelections clear and refill this same object.
     */
    public ArrayList<Long> getTeamFilters() {
        if(team_filters == null){
            team_filters = new ArrayList<>();
        }
        return team_filters;
    }
    public ArrayList<Long> getStatusFilters() {
        if(status_filters == null){
            status_filters = new ArrayList<>();
        }
        return status_filters;
    }

    public ArrayList<Long> getTagFilters() {
        if(tag_filters == null){
            tag_filters = new ArrayList<>();
        }
        return tag_filters;
    }

    /**
     * Summary from the last rebuild, or "No filter" if none has run yet.
     */
    public String getFilterDesc() {
        return filter_desc;
    }


    /**
     * Rebuilds the three selection lists and the summary from the server's item arrays. Every
     * item's id and name go into the matching map whatever its Selected value; only selected items
     * add their id and name. Missing fields default to "" and 0. Example: one selected team member
     * X, one selected status Open and no tags give "Team: X \nStatus: Open \n", which trims to
     * "Team: X \nStatus: Open".
     */
    private void processFilter(JSONArray team_member_items, JSONArray status_items, JSONArray tag_items)
    {

        getTeamFilters().clear();
        getStatusFilters().clear();
        getTagFilters().clear();
        String filter = "";
        // found_cat records whether the current category has written its heading, so each heading
        // appears once and a newline follows only categories that had picks; it is reset between
        // categories.
        boolean found_cat = false;

        for(JSONObject jo : SupportJSON.getJSONObjects(team_member_items)){
            String name = SupportJSON.getString(jo, "Name", "");
            long id = SupportJSON.getLong(jo, "User_id", 0);
            team_filter_map.put(id, name);
            if (SupportJSON.getBoolean(jo, "Selected", false)){
                if(found_cat == false) {
                    filter += "Team: ";
                    found_cat = true;
                }
                filter += name + " ";
                getTeamFilters().add(id);
            }
        }

        if(found_cat)
            filter += "\n";
        found_cat = false;

        for(JSONObject jo : SupportJSON.getJSONObjects(status_items)){
            String name = SupportJSON.getString(jo, "Description", "");
            long id = SupportJSON.getLong(jo, "ReconMarkerStatus_id", 0);
            status_filter_map.put(id, name);
            if (SupportJSON.getBoolean(jo, "Selected", false)){
                if(found_cat == false) {
                    filter += "Status: ";
                    found_cat = true;
                }
                filter += name + " ";
                getStatusFilters().add(id);
            }
        }

        if(found_cat)
            filter += "\n";
        found_cat = false;

        for(JSONObject jo : SupportJSON.getJSONObjects(tag_items)){
            String name = SupportJSON.getString(jo, "Name", "");
            long id = SupportJSON.getLong(jo, "Tag_id", 0);
            tag_filter_map.put(id, name);
            if (SupportJSON.getBoolean(jo, "Selected", false)){
                if(found_cat == false) {
                    filter += "Tags: ";
                    found_cat = true;
                }
                filter += name + " ";
                getTagFilters().add(id);
            }
        }

        if(found_cat) {
            filter += "\n";
        }

        // By now found_cat reflects only tags, so together with the two emptiness checks the
        // result is "No filter" exactly when no category has a selection.
        if(!found_cat && getStatusFilters().isEmpty() && getTeamFilters().isEmpty()) {
            filter_desc = "No filter";
        } else {
            filter_desc = filter.trim();
        }

    }

    /**
     * Stores the raw reply under "current_filter" before parsing; a missing TeamMembers,
     * StatusList or TagList key yields the null default, which is passed on as it is.
     */
    private void processFilter(String filter_response){

        HailRecon.setString("current_filter", filter_response);
        JSONObject jo = SupportJSON.parse(filter_response);
        JSONArray team_member_items = SupportJSON.getJSONArray(jo, "TeamMembers", null);
        JSONArray status_items = SupportJSON.getJSONArray(jo, "StatusList", null);
        JSONArray tag_items = SupportJSON.getJSONArray(jo, "TagList", null);

        processFilter(team_member_items, status_items, tag_items);

    }

    /**
     * Loads the id arrays saved under the search_filter_* keys and rebuilds the lists and summary
     * from them.
     */
    private void updateFilterSelections(){

        JSONArray team_ids = HailRecon.getJSONArray("search_filter_team_ids");
        JSONArray status_ids = HailRecon.getJSONArray("search_filter_status_ids");
        JSONArray tag_ids = HailRecon.getJSONArray("search_filter_tag_ids");

        updateFilterSelections(team_ids, status_ids, tag_ids);

    }

    /**
     * Works like processFilter, but the ids come from saved arrays and the names from the maps
     * filled by earlier replies. An element that getLong cannot read is logged and skipped, and a
     * heading is written only after the first id that reads successfully.
     */
    private void updateFilterSelections(JSONArray team_ids, JSONArray status_ids, JSONArray tag_ids){

        getTeamFilters().clear();
        getStatusFilters().clear();
        getTagFilters().clear();

        String filter = "";
        boolean found_cat = false;

        for(int i=0; i<team_ids.length(); i++){
            try {
                long id = team_ids.getLong(i);
                getTeamFilters().add(id);
                if(found_cat == false) {
                    filter += "Team: ";
                    found_cat = true;
                }
                filter += team_filter_map.get(id) + " ";
            } catch (JSONException e) {
                System.out.println("Unable to get team ids:" + e.getLocalizedMessage());
            }
        }

        if(found_cat)
            filter += "\n";
        found_cat = false;

        for(int i=0; i<status_ids.length(); i++){
            try {
                long id = status_ids.getLong(i);
                getStatusFilters().add(id);
                if(found_cat == false) {
                    filter += "Status: ";
                    found_cat = true;
                }
                filter += status_filter_map.get(id) + " ";
            } catch (JSONException e) {
                System.out.println("Unable to get status ids:" + e.getLocalizedMessage());
            }
        }

        if(found_cat)
            filter += "\n";
        found_cat = false;

        for(int i=0; i<tag_ids.length(); i++){
            try {
                long id = tag_ids.getLong(i);
                getTagFilters().add(id);
                if(found_cat == false) {
                    filter += "Tags: ";
                    found_cat = true;
                }
                filter += tag_filter_map.get(id) + " ";
            } catch (JSONException e) {
                System.out.println("Unable to get tag ids:" + e.getLocalizedMessage());
            }
        }

        if(found_cat)
            filter += "\n";

        // Same rule as in processFilter: "No filter" only when all three lists are empty.
        if(!found_cat && getStatusFilters().isEmpty() && getTeamFilters().isEmpty()) {
            filter_desc = "No filter";
        } else {
            filter_desc = filter.trim();
        }

    }

    /**
     * Refresh filter lists
     */
    public Runnable refreshFilter(final boolean refreshUI)
    {
        // Reloads the filter lists without searching, on the same serial executor as
        // performSearch. With refreshUI false, only the lists and summary change; with it true,
        // the results are redrawn and the sign-in state is checked.
        return new Runnable()
        {
            @Override
            public void run()
            {
                // isRefreshing is separate from searching, so a refresh and a search can both be
                // queued; the serial executor runs them one after the other.
                if (isRefreshing) return;
                isRefreshing = true;

                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    public Void doInBackground(Void... voids)
                    {
                        //Check if the search filter has been updated elsewhere
                        if(!HailRecon.getBoolean("search_filter_updated", false)){

                            // Request filter lists from recon api
                            String filter_response = HailRecon.post(HailRecon.getAPILocation() + "mobile2g/CurrentFilterInfo",
                                    new String[][]{
                                            {"Token", HailRecon.getString("session_token", "")}
                                    });

                            processFilter(filter_response);

                        } else {

                            updateFilterSelections();

                        }
                        return null;
                    }
                    @Override
                    public void onPostExecute(Void v) {
                        isRefreshing = false;
                        if (!refreshUI) {
                            return;
                        }

                        // Redraws the results from the last search reply rather than fetching new
                        // ones.
                        setContentFragment(getNewMarkerSearchResultsFragment(search_results));
                        HailRecon.hideKeyboard(MarkerSearchActivity.this);
                        // Checked after every UI refresh; if the session is no longer valid, the
                        // expired-session dialog opens over this activity.
                        if(!HailRecon.stillSignedIn()) {
                            ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog((MarkerSearchActivity.this));
                        }

                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        };
    }

    @Override
    public void onPause()
    {
        // Plays the slide-out-bottom exit. The flag is cleared afterwards, so unless something
        // sets it again, the next refresh fetches the filter from the server.
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_bottom);
        super.onPause();
        HailRecon.setBoolean("search_filter_updated", false);
    }

    @Override
    public void onResume(){

        super.onResume();
        // Every resume reloads the filter and redraws the results, so filter changes made on other
        // screens show up here.
        refreshFilter(true).run();

    }
}
