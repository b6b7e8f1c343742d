/*
 * Fetches the user's alerts from the AlertList endpoint using the session token and renders them
 * as a list grouped by day, with sticky date headers. Scrolling the content past 70% starts
 * refreshListInBackground, which asks for the next page after lastAlertId and lastCreated and
 * appends it through the same updateList. The cursor fields and the loading flag are shared by the
 * first render and every later page, so paging relies on updateList having run first. Tapping an
 * alert opens the recon map at that alert's location and date. Pull-to-refresh swaps in a new
 * instance, which starts the paging state over.
 */
package com.belvitro.hailrecon.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportLoadingView2;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ExternalNotificationActivity;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.views.ExceptionView;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalNotificationsFragment extends SupportAsyncFragment
{
    @Override
    public Context getContext()
    {
        // Every call goes through SupportTheme.make, so views built here get the dark scheme with
        // orange as the accent.
        return SupportTheme.make(super.getContext(),
            SupportColors.get("material dark"),
            SupportColors.get("white"),
            SupportColors.get("orange"));
    }

    public ExternalNotificationActivity getExternalNotificationsActivity()
    {
        return((ExternalNotificationActivity) getSupportActivity());
    }

    @Override
    public View onCreateLoadingView()
    {
        return new SupportLoadingView2(getContext(),
            R.drawable.ic_settings,
            SupportColors.get("grey")).getWrapped("Loading notifications");
    }

    @Override
    public View onCreateView()
    {
        try
        {
            final JSONObject page = SupportJSON.parse(
                HailRecon.post(HailRecon.getAPILocation() + "mobile2g/AlertList",
                    new String[][] {
                        { "Token", HailRecon.getString("session_token", "") },
                    }));
            // Only the first page's List is stored under "notifications"; pages loaded later are
            // appended to the view but not saved.
            HailRecon.setJSONArray("notifications", page.getJSONArray("List"));
            // Back returns to the recon menu.
            getExternalNotificationsActivity().setBackAction(new Runnable()
            {
                @Override
                public void run()
                {
                    getExternalNotificationsActivity().setMenuFragment(new ReconMenuFragment());
                }
            });
            final SupportListView list_view = new SupportListView(getContext())
            {
                @Override
                protected void onScrollChanged(int l, int t, int oldl, int oldt)
                {
                    super.onScrollChanged(l, t, oldl, oldt);
                    // The first child is the scrolled content, so its height is the full
                    // scrollable length.
                    int height = getChildAt(0).getHeight();

                    // Load the next page once the list is scrolled past 70%
                    Float totalPercentage = new Float(t) / new Float(height) * 100F;
                    // The percentage uses the top offset: with a height of 2000, t = 1400 gives 70
                    // and does not trigger, while t = 1500 gives 75 and does. loading keeps
                    // further scroll events from starting overlapping requests until the page
                    // finishes.
                    if (totalPercentage > 70F && !loading)
                    {
                        loading = true;
                        ExternalNotificationsFragment.this.refreshListInBackground(this);
                    }
                }
            };
            // If the response has no List array, updateList throws and control falls to the catch
            // below.
            updateList(list_view, page);
            return list_view.getAsSwipeRefreshLayout(SupportColors.get("black"), new Runnable()
            {
                @Override
                public void run()
                {
                    getExternalNotificationsActivity().setContentFragment(new ExternalNotificationsFragment());
                }
            });
        } catch (Exception e)
        {
            // A lost session gets a plain expiry message instead of the raw exception.
            if (!HailRecon.stillSignedIn())
            {
                Exception session_expired = new Exception("Your session has expired. Please log in.");
                return new ExceptionView(getSupportActivity(), session_expired).send().showAsDialog();
            }
            return new ExceptionView(getSupportActivity(), e).send().showAsDialog();
        }
    }

    /**
     * Adds one row per alert in the page's List, and a sticky header before any alert whose short
     * date differs from lastDate. A per-alert try logs a failing alert and moves on, so the rest
     * still render. Any header already added for a failing alert stays in the list. After the
     * loop, lastAlertId holds the last alert's id, which becomes the cursor for the next page.
     */
    private void updateList(SupportListView list_view, final JSONObject page) throws Exception
    {
        // lastDate carries over from the page before; it starts as null so the first alert always
        // gets a header, even when its date is empty.
        String date = "";
        // page.getJSONArray throws if List is missing, and that exception goes to the caller.
        for (final JSONObject alert : SupportJSON.getJSONObjects(page.getJSONArray("List")))
        {
            try
            {
                String shortDate;
                try
                {
                    // A missing CreatedLocal leaves both date strings empty. A value that fromLong
                    // cannot parse throws something other than JSONException, so it reaches the
                    // outer catch and the alert is skipped.
                    date = alert.getString("CreatedLocal");
                    shortDate = new SupportDateTime().fromLong(date).toShortDateStringUTC();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    date = "";
                    shortDate = "";
                }

                // A sticky header starts each new day
                if (!shortDate.equals(lastDate))
                {
                    lastDate = shortDate;
                    SupportListItemView header = new SupportListItemView(getContext())
                        .setTitle(shortDate);
                    header.setTag("sticky");
                    list_view.add(header);

                    // The comparison is lexicographic on the raw strings, so lastCreated keeps the
                    // smallest CreatedLocal among alerts that start a new day.
                    if (lastCreated == null || lastCreated != null && date.compareTo(lastCreated) < 0){
                        lastCreated = date;
                    }
                }

                // If UserAlert_id is missing, this throws and the alert's row is skipped, but its
                // header, if one was added, stays.
                lastAlertId = alert.getString("UserAlert_id");
                SupportListView table = new SupportListView(getContext());
                table.addRow(
                    new SupportListItemView(getContext())
                        .setLabel(date != null ? new SupportDateTime().fromLong(date).toDateStringUTC() : "").setPaddingSize(0)
                        .setTint(SupportColors.get("gray"))
                        .setBackground(0),
                    new SupportListItemView(getContext())
                        .setLabel(getAlertTypeDesc(SupportJSON.getInt(alert, "AlertType", 0)))
                        .setPaddingSize(0)
                        .setBackground(0));
                list_view.add(
                    new SupportListItemView(getContext()).
                        addToCenterView(table).
                        setSubtitle(alert.getString("Message"))
                        .setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Targets ReconActivity2 with the alert's coordinates and its
                                    // FileDate shortened to a day.
                                    Intent intent = new Intent(getContext(), ReconActivity2.class);

                                    final String fileDate = alert.getString("FileDate");
                                    intent.putExtra("lat", alert.getString("Lat"));
                                    intent.putExtra("lng", alert.getString("Long"));
                                    intent.putExtra("date", fileDate != null ? new SupportDateTime().fromLong(
                                        fileDate).toShortDateStringUTC() : "");
                                    // SINGLE_TOP together with CLEAR_TOP brings an existing
                                    // ReconActivity2 forward instead of stacking a new one on top.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.setAction(Intent.ACTION_MAIN);
                                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one
                                    // PendingIntent slot, so each tap replaces the extras with the
                                    // tapped alert's values.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    pendingIntent.send();

                                    // This notifications activity closes once the map has been
                                    // launched; any failure above is only logged and leaves the
                                    // activity open.
                                    ExternalNotificationsFragment.this.getExternalNotificationsActivity().finish();

                                } catch (Exception e) { e.printStackTrace(); }

                            }
                        }));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Id of the last alert added; sent as AfterUserAlert_id to get the next page.
     */
    private String lastAlertId;
    /**
     * Smallest CreatedLocal seen at a day boundary; sent, reformatted, as AfterCreated.
     */
    private String lastCreated;
    /**
     * Short date of the last header; kept across pages, so a page that continues the same day adds
     * no second header.
     */
    private String lastDate;
    /**
     * True while a next-page request is in flight.
     */
    private boolean loading = false;

    /**
     * Maps AlertType codes 0 to 6 to display labels; any other code gives an empty label.
     */
    private String getAlertTypeDesc(int type)
    {
        switch(type)
        {
            case 0:
                return "Notification";
            case 1:
                return "Hail Detected by Radar";
            case 2:
                return "Hail Spotted on the Ground";
            case 3:
                return "Wind Damage Reported";
            case 4:
                return "Report Notification";
            case 5:
                return "Territory Notification";
            case 6:
                return "Wind Speed Measured";
            default:
                return "";
        }
    }

    /**
     * Shows a loading message, posts the paging request on the thread pool, and appends the result
     * on the main thread in onPostExecute.
     */
    private void refreshListInBackground(final SupportListView list_view)
    {
        getSupportActivity().setLoadingMessage("Loading more events");

        new AsyncTask<Void, Void, JSONObject>()
        {
            @Override
            protected JSONObject doInBackground(Void... ignore)
            {

                return SupportJSON.parse(
                    HailRecon.post(HailRecon.getAPILocation() + "mobile2g/AlertList",
                        new String[][] {
                            { "Token", HailRecon.getString("session_token", "") },
                            { "AfterUserAlert_id", lastAlertId },
                            {"AfterCreated", new SupportDateTime().fromLong(lastCreated).toShortDateStringUTC("yyyy-MM-dd HH:mm:ss")},
                        }));
            }

            @Override
            public void onPostExecute(JSONObject data)
            {
                if (!HailRecon.stillSignedIn())
                {
                    ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                }
                else
                {
                    try
                    {
                        // loading is reset only after the page is appended, so the next scroll
                        // past 70% can request the page after it.
                        updateList(list_view, data);
                        loading = false;
                        getSupportActivity().removeLoadingMessage();
                    } catch (Exception e)
                    {
                        // On failure the flag and loading message are cleared as well, so
                        // scrolling can try again after the error dialog.
                        loading = false;
                        getSupportActivity().removeLoadingMessage();
                        new ExceptionView(getContext(), new Exception("Unable to load more events."))
                            .send().showAsDialog();
                    }

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
