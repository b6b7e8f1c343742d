/*
 * Fetches the current filter options from CurrentFilterInfo and builds a checklist with three
 * labelled sections: team members, statuses and tags. Each row's id belongs to one of
 * FilterActivity's collections (team, status or tag filters), and tapping a row toggles both its
 * membership and the green check, so the icon matches the collection. While the list is built, any
 * item the activity reports as selected is put into its collection if absent and shown checked.
 * filter_first_run is cleared only once all three sections are built. Failures return an
 * ExceptionView, with a session-expired message when the user is signed out.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportBitmap;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportLoadingView2;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.FilterActivity;
import com.belvitro.hailrecon.views.ExceptionView;

import org.json.JSONObject;

public class FilterFragment extends SupportAsyncFragment
{
    @Override
    public Context getContext()
    {
        // Light scheme: the first two colours are the reverse of the notifications screen's.
        return SupportTheme.make(super.getContext(),
            SupportColors.get("white"),
            SupportColors.get("material dark"),
            SupportColors.get("orange"));
    }

    public FilterActivity getFilterActivity()
    {
        return((FilterActivity) getSupportActivity());
    }

    @Override
    public View onCreateLoadingView()
    {
        return new SupportLoadingView2(getContext(),
            R.drawable.ic_settings,
            SupportColors.get("white")).getWrapped("");
    }

    @Override
    public View onCreateView()
    {
        try
        {
            final SupportListView list_view = new SupportListView(getContext());

            final JSONObject current_filter_info = SupportJSON.parse(
                HailRecon.post(HailRecon.getAPILocation() + "mobile2g/CurrentFilterInfo",
                    new String[][] { { "Token", HailRecon.getString("session_token", "") } }));

            list_view.add(new SupportListItemView(getContext())
                .setAsLabel("Team Members"));

            // Each TeamMembers item becomes one toggleable row keyed by User_id.
            for (final JSONObject item : SupportJSON.getJSONObjects(SupportJSON.getJSONArray(current_filter_info, "TeamMembers", null)))
            {
                // A missing User_id becomes 0.
                final long id = SupportJSON.getLong(item, "User_id", 0L);
                final SupportListItemView iv = new SupportListItemView(getContext());
                // Membership is read before the selection check below, so an id the collection
                // already holds is not added again; for example, if 42 is already present and the
                // item is selected, the add is skipped and only the check is shown.
                final boolean didExist = getFilterActivity().getTeamFilters().contains(id);
                iv.setTitle(SupportJSON.getString(item, "Name", ""))
                    .setLeftIcon(R.drawable.ic_person)
                    .putMetadata("User_id", "" + SupportJSON.getLong(item, "User_id", 0L))
                    .setAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Tapping a checked row removes the id and clears the icon; tapping an
                            // unchecked one adds the id and shows the check.
                            if (getFilterActivity().getTeamFilters().contains(id))
                            {
                                // A long id cannot pass as an int index, so it is boxed and
                                // removed by value.
                                getFilterActivity().getTeamFilters().remove(id);
                                iv.setRightIcon(null);

                            }
                            else
                            {
                                getFilterActivity().getTeamFilters().add(id);
                                iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
                            }
                        }
                    });

                // Pre-selection only adds and checks; it never removes ids the collection already
                // holds.
                if (getFilterActivity().isTeamMemberSelected(item))
                {
                    if (!didExist)
                    {
                        getFilterActivity().getTeamFilters().add(id);
                    }
                    iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
                }

                list_view.add(iv);
            }


            list_view.add(new SupportListItemView(getContext())
                .setAsLabel("Statuses"));

            // Statuses follow the same toggle and pre-selection pattern, keyed by
            // ReconMarkerStatus_id.
            for (final JSONObject item : SupportJSON.getJSONObjects(SupportJSON.getJSONArray(current_filter_info, "StatusList", null)))
            {
                final long id = SupportJSON.getLong(item, "ReconMarkerStatus_id", 0L);
                final SupportListItemView iv = new SupportListItemView(getContext());
                final boolean didExist = getFilterActivity().getStatusFilters().contains(id);
                iv.setTitle(SupportJSON.getString(item, "Description", ""))
                    .putMetadata("ReconMarkerStatus_id", "" + id)
                    .setAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getFilterActivity().getStatusFilters().contains(id))
                            {
                                getFilterActivity().getStatusFilters().remove(id);
                                iv.setRightIcon(null);
                            }
                            else
                            {
                                getFilterActivity().getStatusFilters().add(id);
                                iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
                            }
                        }
                    });

                if (getFilterActivity().isStatusSelected(item))
                {
                    if (!didExist)
                    {
                        getFilterActivity().getStatusFilters().add(id);
                    }
                    iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
                }



                // Each status icon is loaded from IconFilePath at a quarter-inch size while the
                // list is being built, so each status row adds an image download to the build.
                iv.setLeftIcon(SupportDrawable.fromBitmap(
                    SupportBitmap.fromWeb(SupportJSON.getString(item, "IconFilePath", null),
                        SupportMath.inches(0.250F))));

                list_view.add(iv);
            }


            list_view.add(new SupportListItemView(getContext())
                .setAsLabel("Tags"));

            // Tags follow the same toggle and pre-selection pattern, keyed by Tag_id.
            for (final JSONObject item : SupportJSON.getJSONObjects(SupportJSON.getJSONArray(current_filter_info, "TagList", null)))
            {
                final long id = SupportJSON.getLong(item, "Tag_id", 0L);
                final SupportListItemView iv = new SupportListItemView(getContext());
                boolean didExist = getFilterActivity().getTagFilters().contains(id);
                iv.setTitle(SupportJSON.getString(item, "Name", ""))
                    .setLeftIcon(R.drawable.ic_label)
                    .putMetadata("Tag_id", "" + id)
                    .setAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getFilterActivity().getTagFilters().contains(id))
                            {
                                getFilterActivity().getTagFilters().remove(id);
                                iv.setRightIcon(null);
                            }
                            else
                            {
                                getFilterActivity().getTagFilters().add(id);
                                iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
                            }
                        }
                    });
                if (getFilterActivity().isTagSelected(item))
                {
                    if (!didExist)
                    {
                        getFilterActivity().getTagFilters().add(id);
                    }
                    iv.setRightIcon(R.drawable.ic_check, SupportColors.get("green"));
                }

                list_view.add(iv);
            }

            // Reached only when every section built without throwing; on any exception the flag
            // keeps its old value.
            HailRecon.setBoolean("filter_first_run", false);

            return list_view;
        } catch (Exception e)
        {
            if (!HailRecon.stillSignedIn())
            {
                Exception session_expired = new Exception("Your session has expired. Please log back in.");
                // Unlike the notifications screen, the error view is returned as the page content
                // rather than shown as a dialog.
                return new ExceptionView(getSupportActivity(), session_expired).send();
            }
            else
            {
                return new ExceptionView(getSupportActivity(), e).send();
            }
        }
    }
}
