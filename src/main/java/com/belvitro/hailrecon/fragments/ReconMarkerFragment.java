/*
 * Builds the detail screen for one recon marker and wires up every action a user can take on it.
 * onCreateView fetches the marker with a blocking ReconMarkerInfo2g post. It keeps the Info object
 * and the Contacts, Notes, Followups, CustomFields, MonitoringImpacts and Reports arrays in
 * fields, then fills a SupportListView with a header, an options toolbar, hidden option rows,
 * address, map date, assignee, contacts, photos, comments, monitoring, follow-ups and tabbed
 * notes. The Runnable-returning methods supply the row actions, and several of them read those
 * fields or the list_view, map_date and save_comments views when they run, so they rely on
 * onCreateView having built them first. Edits post to the server in the background and then update
 * one row or rebuild the whole fragment, while a notification flag sends the screen straight to a
 * single photo instead.
 */
package com.belvitro.hailrecon.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.models.SupportBundle;
import com.dramerex.support.models.SupportDateTime;
import com.dramerex.support.utilities.SupportBitmap;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportDrawable;
import com.dramerex.support.utilities.SupportJSON;
import com.dramerex.support.utilities.SupportMath;
import com.dramerex.support.utilities.SupportNetwork;
import com.dramerex.support.utilities.SupportNetworkRequest;
import com.dramerex.support.utilities.SupportRunnable;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.dramerex.support.views.SupportLoadingView2;
import com.dramerex.support.views.SupportTabGroup;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.ImpactReportActivity;
import com.belvitro.hailrecon.activities.LegacyImpactReportActivity;
import com.belvitro.hailrecon.activities.ReconMarkerActivity;
import com.belvitro.hailrecon.choosers.ReconMarkerAssigneeChooser;
import com.belvitro.hailrecon.views.ExceptionView;
import com.belvitro.reconpics.base.ReconPicImageView;
import com.belvitro.reconpics.models.ReconPic;
import com.belvitro.reconpics.services.ReconPicManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * this page shows details about an address marker
 * settings actions: edit address or delete marker
 * contact(s): add, edit
 * notes/followups
 * create a report
 * view previous reports
 */

public class ReconMarkerFragment
    extends SupportAsyncFragment
{
    /**
     * The Info object from the ReconMarkerInfo2g reply. It stays null until onCreateView parses
     * it, and pullContactData, the row actions and the address, status and monitoring rows all
     * read it.
     */
    private JSONObject          info;
    private JSONObject          response;
    /**
     * Package-private holder for the Create New reply. The background step of viewImpactReport
     * writes it, and its completion step reads the report token from it.
     */
    JSONObject                  new_report;
    /**
     * These six arrays are assigned together from one reply. getJSONArray throws when a key is
     * absent, so a reply without any one of them ends in the catch at the bottom of onCreateView.
     */
    private JSONArray           contacts_a;
    private JSONArray           notes_a;
    private JSONArray           followups_a;
    private JSONArray           custom_fields_a;
    private JSONArray           monitoring_impacts_a;
    private JSONArray           reports_a;
    /**
     * Holds every row of the screen. It is replaced on each build, and hideOrShowOptions and the
     * note tabs look rows up on it by tag each time they run.
     */
    private SupportListView     list_view;
    /**
     * Kept in a field so that the date dialog's completion runnables can retitle this row after
     * their post returns.
     */
    private SupportListItemView map_date;
    private SupportListItemView assigned_to;
    /**
     * The Save row for comments. onCreateView creates it hidden, and saveComments hides it again
     * after a successful post.
     */
    private SupportListItemView save_comments;

    /**
     * Records which of the two row groups is visible. It starts false to match the state
     * onCreateView builds: toolbar shown and option rows hidden.
     */
    private boolean options_shown = false;

    /**
     * Every view in this class is built with getContext(), so all of them get this white, material
     * dark and orange theme applied by SupportTheme.make over the base fragment context.
     */
    @Override
    public Context getContext()
    {
        return SupportTheme.make(super.getContext(),
            SupportColors.get("white"),
            SupportColors.get("material dark"),
            SupportColors.get("orange")
        );
    }

    /**
     * Uses the same base context and orange accent but swaps the first two colours to black and
     * white, the inverse of the pair used by getContext.
     */
    public Context getInvertedContext()
    {
        return SupportTheme.make(super.getContext(),
            SupportColors.get("black"),
            SupportColors.get("white"),
            SupportColors.get("orange")
        );
    }

    /**
     * Placeholder shown while the fragment loads: the settings icon drawn in white, wrapped with
     * an empty message string.
     */
    @Override
    public View onCreateLoadingView()
    {
        return new SupportLoadingView2(getContext(),
            R.drawable.ic_settings,
            SupportColors.get("white")
        ).getWrapped("");
    }

    /**
     * Casts the host activity. Every action below goes through this cast, so hosting the fragment
     * in any other activity type throws ClassCastException on the first call.
     */
    public ReconMarkerActivity getReconMarkerActivity()
    {
        return (ReconMarkerActivity)getSupportActivity();
    }

    /**
     * Builds the report menu at the moment it runs, so it lists whatever reports_a holds then. The
     * first row always creates a new report, and one row follows for each existing report, in
     * reply order.
     */
    public Runnable viewImpactReport()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                SupportListView menu = new SupportListView(getContext());

                menu.add(new SupportListItemView(getContext())
                    .setTitle("Create New")
                    .setAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The first runnable posts CreateNewReconMarkerReport and stores the
                            // parsed reply in new_report. The second reads that field, so it
                            // depends on runAsynchronously starting it only after the first has
                            // returned.
                            SupportRunnable.runAsynchronously(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    new_report = SupportJSON.parse(
                                    HailRecon.post(
                                        HailRecon.getAPILocation()
                                        + "mobile2g/CreateNewReconMarkerReport",
                                        new String[][] {
                                            { "Token", HailRecon.getString("session_token", "") },
                                            { "ReconMarker_id", getData().getString("ReconMarker_id") }
                                        }
                                    ));
                                }
                            },
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // If the session has ended, only the expired-session dialog
                                    // appears and no report opens. Otherwise ImpactReportActivity
                                    // starts with the new token, or an empty string when the reply
                                    // has no ReconMarkerReportToken_id.
                                    if (HailRecon.stillSignedIn() == false)
                                        ((HailRecon)HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                                    else
                                    {
                                        HailRecon.startActivity(ImpactReportActivity.class,
                                            new SupportBundle().addKeyValuePair("ReconMarker_id", getData().getString("ReconMarker_id"))
                                            .addKeyValuePair("ReconMarkerReportToken_id", SupportJSON.getString(new_report, "ReconMarkerReportToken_id", ""))
                                            .create());
                                    }
                                }
                            });
                        }
                    })
                );

                // Each row title is "date - relative". For example, a report without RelativeDate
                // shows its short DateOfLoss date followed by " - Moments ago". A missing
                // DateOfLoss is handed to fromLong as an empty string.
                for(JSONObject report : SupportJSON.getJSONObjects(reports_a))
                {
                    SupportListItemView item = new SupportListItemView(getContext());

                    item.setTitle(
                        String.format
                        (
                            "%s - %s",
                            new SupportDateTime().fromLong(SupportJSON.getString(report, "DateOfLoss", "")).toShortDateString(),
                            SupportJSON.getString(report, "RelativeDate", "Moments ago")
                        )
                    );

                    // A report whose IsLegacyReport is absent counts as non-legacy. Both branches
                    // pass the marker id and the report's ReportToken (empty if absent) and differ
                    // only in which activity they start.
                    if(SupportJSON.getBoolean(report, "IsLegacyReport", false) == true)
                    {
                        item.setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                HailRecon.startActivity(LegacyImpactReportActivity.class,
                                    new SupportBundle().addKeyValuePair("ReconMarker_id", getData().getString("ReconMarker_id"))
                                    .addKeyValuePair("ReportToken", SupportJSON.getString(report, "ReportToken", ""))
                                    .create());
                            }
                        });
                    }
                    else
                    {
                        item.setAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                HailRecon.startActivity(ImpactReportActivity.class,
                                    new SupportBundle().addKeyValuePair("ReconMarker_id", getData().getString("ReconMarker_id"))
                                    .addKeyValuePair("ReportToken", SupportJSON.getString(report, "ReportToken", ""))
                                    .create());
                            }
                        });
                    }
                    menu.add(item);
                }

                menu.showAsMenu();
            }
        };
    }

    /**
     * Only delegates to the activity. It is wrapped in a Runnable so that the toolbar icon and the
     * option row can share the same action object type.
     */
    public Runnable showImpactDates()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                getReconMarkerActivity().showImpactDates();
            }
        };
    }

    /**
     * Delegates to the activity. Only the hidden option rows use it, because the toolbar has no
     * wind icon.
     */
    public Runnable showWindDates()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                getReconMarkerActivity().showWindDates();
            }
        };
    }

    /**
     * Delegates to the activity. The toolbar camera icon and the Take Photos option row both use
     * it.
     */
    public Runnable showCamera()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                getReconMarkerActivity().showCamera();
            }
        };
    }

    public Runnable addContact()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Clears the actions onCreateView put on the activity before the form opens. Every
                // field is blank and ReconMarkerContact_id is empty, whereas tapping an existing
                // contact row passes that contact's stored id and values.
                getReconMarkerActivity().removeAllActions();
                getReconMarkerActivity().showReconMarkerAddContactFragment(
                new SupportBundle()
                .addKeyValuePair("ActivityTitle", "New Contact")
                .addKeyValuePair("ReconMarker_id", getData().getString("ReconMarker_id"))
                .addKeyValuePair("ReconMarkerContact_id", "")
                .addKeyValuePair("IsPrimaryContact", "")
                .addKeyValuePair("CustomerName", "")
                .addKeyValuePair("PhoneNumber", "")
                .addKeyValuePair("MobileNumber", "")
                .addKeyValuePair("Email", "")
                .create());
            }
        };
    }

    public Runnable addNote()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Same clearing step as addContact, then the note form opens without a bundle. The
                // header row and the Add Note action both use this.
                getReconMarkerActivity().removeAllActions();
                getReconMarkerActivity().showReconMarkerAddNoteFragment();
            }
        };
    }

    public Runnable addComment(Bundle data)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // The bundle is captured when the Runnable is made. The comment row builds it with
                // the marker id and the Comments text as it stood when the screen was built.
                getReconMarkerActivity().removeAllActions();
                getReconMarkerActivity().showReconMarkerAddCommentFragment(data);
            }
        };
    }

    public Runnable setAssigned(Bundle data)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // A new chooser is made on each tap from the captured bundle. Nothing here updates
                // the assigned_to row afterwards.
                new ReconMarkerAssigneeChooser(getReconMarkerActivity())
                    .setData(data)
                    .show();
            }
        };
    }

    public Runnable navigateToMarker(double lat, double lng)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Lat and lng are fixed when the row is built. %s prints each Double through
                // toString, so 1.5 and -2.25 become "1.5,-2.25" as the destination, and the
                // ACTION_VIEW intent goes to whatever app resolves the URI.
                Intent intent = new Intent

                (
                    android.content.Intent.ACTION_VIEW,

                    Uri.parse
                    (
                        String.format
                        (
                            "http://maps.google.com/maps?daddr=%s,%s",

                            lat, lng
                        )
                    )
                );

                // Android throws ActivityNotFoundException here if no installed app can handle the
                // view intent.
                getReconMarkerActivity().startActivity(intent);
            }
        };
    }

    public Runnable deleteMarker()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Asks for confirmation first. The "No" runnable does nothing, so the delete
                // request is sent only after "Yes".
                getSupportActivity().showDialog
                (
                    R.drawable.ic_warning,

                    "Warning",

                    "You are about to delete this marker. Are you sure you want to delete it?",

                    "Yes", new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs on THREAD_POOL_EXECUTOR so the delete is not queued behind
                            // other AsyncTasks, which share a serial executor by default.
                            new AsyncTask<Void, Void, Exception>()
                            {
                                @Override
                                public Exception doInBackground(Void... args)
                                {
                                    try
                                    {
                                        // A thrown exception from this post skips both following
                                        // steps, so the marker id is not recorded and the screen
                                        // stays open for the error dialog.
                                        HailRecon.post(
                                            HailRecon.getAPILocation()
                                            + "mobile2g/DeleteReconMarker",
                                            new String[][] {
                                                { "Token", HailRecon.getString("session_token", "") },
                                                { "ReconMarker_id", getData().getString("ReconMarker_id") }
                                            }
                                        );
                                        // Both steps run inside doInBackground once the post
                                        // returns normally: the deleted id is saved under
                                        // "delete_marker", and then the activity is finished.
                                        HailRecon.setString("delete_marker", getData().getString("ReconMarker_id"));
                                        getSupportActivity().finish();
                                    }
                                    catch(Exception ex)
                                    {
                                        return ex;
                                    }
                                    return null;
                                }
                                @Override
                                public void onPostExecute(Exception ex)
                                {
                                    // The session check comes first, so an expired session shows
                                    // its dialog even when ex is set. Otherwise an error is sent
                                    // and then shown with a fixed message, and success shows
                                    // nothing here.
                                    if (HailRecon.stillSignedIn() == false)
                                        ((HailRecon)HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                                    else if(ex != null)
                                    {
                                        new ExceptionView
                                        (
                                            getSupportActivity(),

                                            ex
                                        )
                                        .send()
                                        .showDialog("This address marker cannot be deleted at this time.");
                                    }
                                }
                            }
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    },
                    "No", new Runnable()
                    {
                        @Override
                        public void run()
                        {

                        }
                    },
                    false, false
                );
            }
        };
    }

    /**
     * Swaps which group is visible: the single row tagged "options_toolbar" or the rows tagged
     * "option". Because options_shown starts false, the first tap of "More" shows the options and
     * hides the toolbar.
     */
    public Runnable hideOrShowOptions()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Rows are looked up by tag on every run, so the toggle always acts on the rows of
                // the latest build of list_view.
                List<SupportListItemView> options       = list_view.getItemsContainingTag("option");
                List<SupportListItemView> options_bar   = list_view.getItemsContainingTag("options_toolbar");

                if ( options_shown )
                {
                    for( SupportListItemView option : options )
                        option.hide();

                    for( SupportListItemView bar : options_bar )
                        bar.show(true);
                    options_shown = false;
                }
                else
                {
                    for( SupportListItemView option : options )
                        option.show(true);

                    for( SupportListItemView bar : options_bar )
                        bar.hide();
                    options_shown = true;
                }
            }
        };
    }

    public Runnable editComments()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {

            }
        };
    }

    public Runnable saveComments()
    {
        // Posts the text stored in the "_comments" setting, not the Comments value read from info,
        // together with the marker id and session token.
        return new Runnable()
        {
            @Override
            public void run()
            {
                new AsyncTask<Void, Void, Exception>()
                {
                    @Override
                    public Exception doInBackground(Void... args)
                    {
                        try
                        {
                            HailRecon.post(
                                HailRecon.getAPILocation()
                                + "mobile2g/ReconMarkerUpdateComments",
                                new String[][] {
                                    { "Token", HailRecon.getString("session_token", "") },
                                    { "ReconMarker_id", getData().getString("ReconMarker_id") },
                                    { "Comments", HailRecon.getString("_comments") }
                                }
                            );
                        }
                        catch(Exception ex)
                        {
                            return ex;
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Exception ex)
                    {
                        // Only the error branch returns. An expired session shows its dialog and
                        // still reaches the toast and the hiding of save_comments, while a failed
                        // post leaves the Save row as it was.
                        if (HailRecon.stillSignedIn() == false)
                            ((HailRecon)HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                        else if(ex != null)
                        {
                            new ExceptionView
                            (
                                getContext(),
                                ex
                            )
                            .showAsDialog();
                            return;
                        }
                        getSupportActivity()
                        .showToast("Comments saved");
                        save_comments.hide();
                    }
                }
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    /**
     * The field r is shared by the two inner runnables: the first builds and sends the request,
     * and the second reads its exception. Each run of this Runnable overwrites it.
     */
    public Runnable pullContactData()
    {
        return new Runnable()
        {
            SupportNetworkRequest r;

            @Override
            public void run()
            {
                try
                {
                    // An absent ContactDataAllowed key counts as not allowed and shows the upsell
                    // dialog. Any exception here, such as a non-boolean value or info not yet set,
                    // returns silently with no message.
                    boolean allowed = info.has("ContactDataAllowed")
                            && info.getBoolean("ContactDataAllowed");

                    if (allowed == false)
                    {
                        getReconMarkerActivity().showDialog("Add contact data on-demand to your " +
                                "account - get names, phone #'s, and emails " +
                                "for most houses! Call (555) 555-0100");
                        return;
                    }
                }
                catch (Exception e)
                {
                    return;
                }

                // The loading message is set before the request starts, and the completion step
                // removes it first, so it clears on both success and failure.
                getReconMarkerActivity().setLoadingMessage("Pulling contact data");

                SupportRunnable.runAsynchronously(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        r = new SupportNetworkRequest();

                        r.setAddress(
                                HailRecon.getAPILocation()
                                + "mobile2g/ReconMarkerRetrieveContactData"
                        );

                        r.setMethod("POST");

                        // The form-encoded body carries only the session token and marker id.
                        r.setContentBody
                        (
                            SupportNetwork.encode
                            (
                                new String[][]
                                    {
                                        {"Token", HailRecon.getString("session_token", "")},
                                        {"ReconMarker_id", getData().getString("ReconMarker_id")},
                                    }
                            )
                        );

                        // Errors are not thrown from here to the caller. The completion step reads
                        // them from r.getException() instead.
                        r.getResponse();
                    }
                }, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getReconMarkerActivity().removeLoadingMessage();

                        if (r.getException() != null)
                        {
                            getReconMarkerActivity().showToast(r.getException().getMessage());
                            return;
                        }
                        // On success the content is replaced with a new ReconMarkerFragment, so
                        // the whole screen is built again from scratch.
                        getReconMarkerActivity().setContentFragment(new ReconMarkerFragment());
                    }
                });
            }
        };
    }

    @Override
    public View onCreateView()
    {
        // Everything sits inside one try block, so any JSON, network or cast failure on the normal
        // path ends in the catch at the bottom, which finishes the activity.
        try
        {
            final String reconMarkerId = getData().getString("ReconMarker_id", "");
            // The picture id defaults to null and is only used on the notification path.
            final String reconPicId = getData().getString("ReconPic_id", null);

            Boolean isFromNotification =  HailRecon.getBoolean("fromNotification",false);
            if(isFromNotification)
            {
                // Loads the picture asynchronously. The callback returns Unit.INSTANCE because it
                // implements a Kotlin function type. The flag is cleared only when a picture
                // arrives without an exception, so a failed load leaves it set and the next build
                // takes this path again.
                ReconPicManager.Companion.getInstance(getContext()).loadReconPic(reconPicId, reconMarkerId, (picItem, exception) -> {
                    if(picItem != null && exception == null) {
                        getReconMarkerActivity().showReconPicDetail(picItem);
                        HailRecon.setBoolean("fromNotification",false);
                        return Unit.INSTANCE;
                    }
                    return  Unit.INSTANCE;
                });
                // Returns an empty list at once, without waiting for the picture load to finish.
                return new SupportListView(getContext());
            }
            else
            {
                // The marker id is saved as last_address_marker only on the normal path, never
                // when arriving from a notification.
                HailRecon.setString("last_address_marker", reconMarkerId);

                ReconPicManager reconPicManager = ReconPicManager.Companion.getInstance(HailRecon.getInstance());
                // Loads the marker's pictures up front into an array. The photo strip further down
                // uses at most the first five of them.
                final ReconPic[] reconPics = reconPicManager.loadReconPicsForMarker(reconMarkerId);

                getReconMarkerActivity().setBackAction(null);
                // All actions are removed before the three below are added, so rebuilding the
                // screen does not stack duplicate actions.
                getReconMarkerActivity().removeAllActions();

                getReconMarkerActivity().addAction
                (
                    "Add Contact",
                    R.drawable.ic_person_add,
                    addContact()
                );

                getReconMarkerActivity().addAction
                (
                    "Add Note",
                    com.belvitro.hailrecon.R.drawable.ic_comment_write,
                    addNote()
                );

                // "More" is the only way to reveal the option rows, which are added hidden.
                getReconMarkerActivity().addAction("More",
                        R.drawable.ic_menu,
                        hideOrShowOptions()
                );

                // This post blocks until the reply arrives. getJSONObject and getJSONArray below
                // throw when a key is absent, which sends the whole build to the outer catch.
                String json = HailRecon.post
                        (
                                HailRecon.getAPILocation()
                                        + "mobile2g/ReconMarkerInfo2g",
                                new String[][]
                                        {
                                                {"Token", HailRecon.getString("session_token", "")},
                                                {"ReconMarker_id", reconMarkerId},
                                        }
                        );

                response = new JSONObject(json);
                info = response.getJSONObject("Info");
                contacts_a = response.getJSONArray("Contacts");
                notes_a = response.getJSONArray("Notes");
                followups_a = response.getJSONArray("Followups");
                custom_fields_a = response.getJSONArray("CustomFields");
                monitoring_impacts_a = response.getJSONArray("MonitoringImpacts");
                reports_a = response.getJSONArray("Reports");

                // Both branches write _icon_file_path, so the header icon always reads a value
                // from this build and never one left over from a previous marker.
                try
                {
                    HailRecon.setString("_icon_file_path", info.getString("IconFilePath"));
                }
                catch(Exception ex)
                {
                    HailRecon.setString("_icon_file_path", "https://content.example/markers/unknown.png");
                }

                // The title is set through runOnUiThread. With no contacts it is Street, or
                // "Unknown". Otherwise it is the first contact's CustomerName even when that
                // contact is not the primary one, and a missing name passes null. Any error is
                // swallowed, so the title can never abort the build.
                getSupportActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if ( (contacts_a == null) || (contacts_a.length() <= 0) )
                            {
                                getSupportActivity().setTitle((String) SupportJSON.getValue(info, "Street", "Unknown"));
                            }
                            else
                            {
                                JSONObject firstContact = contacts_a.getJSONObject(0);
                                getSupportActivity().setTitle((String) SupportJSON.getValue(firstContact, "CustomerName", null));
                            }
                        }
                        catch ( Exception ex)
                        {
                        }
                    }
                });

                list_view = new SupportListView(getContext());

                // The icon is downloaded here, during view creation, from the saved
                // "_icon_file_path", so a missing IconFilePath gets the fallback above.
                Bitmap bitmap = SupportBitmap.fromWeb(HailRecon.getString("_icon_file_path", ""), SupportMath.inches(0.25f));

                // The header row shows MarkerStatus with FormattedReconMarker_id on the right and
                // opens the note form when tapped. A missing status or id throws into the outer
                // catch.
                list_view.add(new SupportListItemView(getContext())
                        .setLeftIcon(SupportDrawable.fromBitmap(bitmap))
                        .setTitle(info.getString("MarkerStatus"))
                        .setRightText(info.getString("FormattedReconMarker_id"))
                        .setAction(addNote())
                );

                // Five icon-only buttons sharing the same runnables as the report, impact-date,
                // camera, contact-pull and delete options below. This toolbar is visible when the
                // screen first opens.
                SupportListView bar = new SupportListView(getContext());
                    bar.addRow(

                            new SupportListItemView(getContext())
                                    .setLeftIcon(R.drawable.ic_print)
                                    .setAsOnlyIcon()
                                    .setAction(viewImpactReport()),

                            new SupportListItemView(getContext())
                                    .setLeftIcon(com.belvitro.hailrecon.R.drawable.ic_hailstorm)
                                    .setAsOnlyIcon()
                                    .setAction(showImpactDates()),

                            new SupportListItemView(getContext())
                                    .setLeftIcon(R.drawable.ic_photo_camera)
                                    .setAsOnlyIcon()
                                    .setAction(showCamera()),

                            new SupportListItemView(getContext())
                                    .setLeftIcon(R.drawable.ic_file_download)
                                    .setAsOnlyIcon()
                                    .setAction(pullContactData()),

                            new SupportListItemView(getContext())
                                    .setLeftIcon(R.drawable.ic_delete)
                                    .setAsOnlyIcon()
                                    .setAction(deleteMarker())
                    );

                // The whole bar is wrapped in one row tagged options_toolbar, so hideOrShowOptions
                // hides or shows it as a single item.
                list_view.add(new SupportListItemView(getContext())
                        .setPaddingSize(0)
                        .addToCenterView(bar)
                        .addTag("options_toolbar")
                );

                // Each option row is tagged "option" and hidden when added. Besides repeating the
                // toolbar actions, the wind-date and driving-direction rows exist only here.
                list_view.add(
                        new SupportListItemView(getContext())
                                .setAsLabel("Options")
                                .addTag("option").hide()
                );

                list_view.add(
                        new SupportListItemView(getContext())
                                .setLeftIcon(R.drawable.ic_print)
                                .setTitle("View Hail Impact Report")
                                .setAction(viewImpactReport())
                                .addTag("option").hide()
                );

                list_view.add(
                        new SupportListItemView(getContext())
                                .setLeftIcon(R.drawable.ic_event_note)
                                .setTitle("Show Impact Dates")
                                .setAction(showImpactDates())
                                .addTag("option").hide()
                );

                list_view.add(
                        new SupportListItemView(getContext())
                                .setLeftIcon(com.belvitro.hailrecon.R.drawable.ic_windstorm)
                                .setTitle("Show Wind Dates")
                                .setAction(showWindDates())
                                .addTag("option").hide()
                );

                list_view.add(
                        new SupportListItemView(getContext())
                                .setLeftIcon(R.drawable.ic_photo_camera)
                                .setTitle("Take Photos")
                                .setAction(showCamera())
                                .addTag("option").hide()
                );

                list_view.add(
                        new SupportListItemView(getContext())
                                .setLeftIcon(R.drawable.ic_file_download)
                                .setTitle("Pull Contact Data On-Demand")
                                .setAction(pullContactData())
                                .addTag("option").hide()
                );

                list_view.add(
                        new SupportListItemView(getContext())
                                .setLeftIcon(R.drawable.ic_delete)
                                .setTitle("Delete marker")
                                .setAction(deleteMarker())
                                .addTag("option").hide()
                );

                // Lat and Long are read with getDouble during the build, so a marker without
                // coordinates aborts the whole screen through the catch, not just this row.
                list_view.add(
                        new SupportListItemView(getContext())
                                .setLeftIcon(R.drawable.ic_directions)
                                .setTitle("Driving Directions to Marker")
                                .setAction(navigateToMarker(info.getDouble("Lat"), info.getDouble("Long")))
                                .addTag("option").hide()
                );

                // The row shows FileDate as a UTC date string, or "Any date" when fromLongOrNull
                // gets no usable value. Tapping it opens a date dialog.
                map_date = new SupportListItemView(getContext())
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setTable(
                                new String[][]
                                        {
                                                {"Map Date", new SupportDateTime().fromLongOrNull(info.getString("FileDate")).toDateStringUTCOr("Any date")}
                                        },
                                SupportColors.get("orange")
                        )
                        .setAction(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog starts from the "file_date" setting, not from the
                                // marker's FileDate, and defaults to today's short date string.
                                // The text is split on "-" and read as year, month and day. The
                                // month part drops by one because DatePickerDialog counts months 0
                                // to 11, so "03" becomes 2. A value with fewer than three dash
                                // parts or with non-digits throws inside this tap handler.
                                DatePickerDialog dialog = new DatePickerDialog
                                        (
                                                getContext(),

                                                new DatePickerDialog.OnDateSetListener() {
                                                    @Override
                                                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                                                        // The date is read back from the picker itself. The
                                                        // year, month and day parameters of onDateSet are
                                                        // not used.
                                                        final String file_date = new SupportDateTime().fromDatePicker(picker).toShortDateString();

                                                        // The new date is posted in the background, and the
                                                        // completion step checks the session and then
                                                        // retitles the row. The retitle runs whether or not
                                                        // that check showed the expired-session dialog.
                                                        SupportRunnable.runAsynchronously(new Runnable() {
                                                                                              @Override
                                                                                              public void run() {
                                                                                                  HailRecon.post(
                                                                                                          HailRecon.getAPILocation()
                                                                                                                  + "mobile2g/ReconMarkerMapDateAddUpdate",
                                                                                                          new String[][]{
                                                                                                                  {"Token", HailRecon.getString("session_token", "")},
                                                                                                                  {"ReconMarker_id", getData().getString("ReconMarker_id", "")},
                                                                                                                  {"FileDate", file_date}
                                                                                                          }
                                                                                                  );
                                                                                              }
                                                                                          }
                                                                , new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (HailRecon.stillSignedIn() == false)
                                                                            ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());

                                                                        // The row title uses the longer toDateString form of
                                                                        // the same picked date.
                                                                        map_date.setTitle(new SupportDateTime().fromDatePicker(picker).toDateString());
                                                                    }
                                                                });
                                                    }
                                                }
                                                ,
                                                Integer.parseInt(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()).split("-")[0]),
                                                Integer.parseInt(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()).split("-")[1]) - 1,
                                                Integer.parseInt(HailRecon.getString("file_date", new SupportDateTime().fromToday().toShortDateString()).split("-")[2])
                                        );

                                // Cancelable both by the back button and by a touch outside the
                                // dialog, and either one closes it without a post.
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);

                                // The dialog is its own listener: on the positive button,
                                // DatePickerDialog reports the picker's date to its
                                // OnDateSetListener, so "Use" runs the onDateSet above.
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Use", dialog);

                                // "Clear" posts an empty FileDate and then sets the row title back
                                // to "Any date".
                                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        SupportRunnable.runAsynchronously(new Runnable() {
                                                                              @Override
                                                                              public void run() {
                                                                                  HailRecon.post(
                                                                                          HailRecon.getAPILocation()
                                                                                                  + "mobile2g/ReconMarkerMapDateAddUpdate",
                                                                                          new String[][]{
                                                                                                  {"Token", HailRecon.getString("session_token", "")},
                                                                                                  {"ReconMarker_id", getData().getString("ReconMarker_id", "")},
                                                                                                  {"FileDate", ""}
                                                                                          }
                                                                                  );
                                                                              }
                                                                          }
                                                , new Runnable() {
                                                                              @Override
                                                                              public void run() {
                                                                                  if (HailRecon.stillSignedIn() == false)
                                                                                      ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());

                                                                                  map_date.setTitle("Any date");
                                                                              }
                                                                          });
                                    }
                                });

                                // "Cancel" only lets the dialog close, and no request is sent.
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                                dialog.show();
                            }
                        });

                // Street falls back to "Unknown". The second line is "City, State Zip", so with
                // City "A", State "B" and no ZipCode it reads "A, B " with a trailing space.
                String address = (String) SupportJSON.getValue(info, "Street", "Unknown");
                String address2 = String.format("%s, %s %s", SupportJSON.getValue(info, "City", "Unknown"), SupportJSON.getValue(info, "State", "Unknown"), SupportJSON.getValue(info, "ZipCode", ""));

                // Both address lines are stored joined by a newline under reconpic.currentAddress,
                // overwritten on each build.
                HailRecon.setString("reconpic.currentAddress", address + '\n' + address2);

                // Opens the address form prefilled from info. ZipCode is passed under the key
                // "Zip", and any missing part is passed as an empty string.
                list_view.add(new SupportListItemView(getContext())
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setTable(new String[][]{{"Address", address}, {"", address2}}, SupportColors.get("orange"))
                        .setAction(new Runnable() {
                            @Override
                            public void run() {
                                getReconMarkerActivity().showReconMarkerEditAddressFragment(
                                        new SupportBundle()
                                                .addKeyValuePair("ActivityTitle", "Address")
                                                .addKeyValuePair("ReconMarker_id", getData().getString("ReconMarker_id"))
                                                .addKeyValuePair("Street", SupportJSON.getString(info, "Street", ""))
                                                .addKeyValuePair("City", SupportJSON.getString(info, "City", ""))
                                                .addKeyValuePair("State", SupportJSON.getString(info, "State", ""))
                                                .addKeyValuePair("Zip", SupportJSON.getString(info, "ZipCode", ""))
                                                .create()
                                );
                            }
                        })
                );

                list_view.add(map_date);

                // AssignedTo falls back to "--- Not assigned ---". Tapping opens the assignee
                // chooser for this marker through setAssigned.
                assigned_to = new SupportListItemView(getContext())
                        .setTable(
                                new String[][]
                                        {
                                                {"Assign to", SupportJSON.getString(info, "AssignedTo", "--- Not assigned ---")}
                                        },
                                SupportColors.get("orange")
                        )
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setAction(setAssigned(new SupportBundle()
                                .addKeyValuePair("ReconMarker_id", getData().getString("ReconMarker_id"))
                                .create()));

                list_view.add(assigned_to);

                SupportListItemView primary_contact = null;
                List<SupportListItemView> contacts_views = new ArrayList<SupportListItemView>();

                // An empty Contacts array adds no contact rows at all, not even the "No Primary
                // Contact" placeholder below.
                if (contacts_a.length() > 0) {
                    for (final JSONObject contact : SupportJSON.getJSONObjects(contacts_a)) {

                        // IsPrimary is cast to Boolean and defaults to false when absent.
                        final boolean is_primary = (Boolean) SupportJSON.getValue(contact, "IsPrimary", false);

                        String customerName = "";
                        String phoneNo = "";
                        String mobileNo = "";
                        String email = "";
                        String memo = "";

                        customerName = (String) SupportJSON.getValue(contact, "CustomerName", "");
                        phoneNo = (String) SupportJSON.getValue(contact, "PhoneNumber", "");
                        mobileNo = (String) SupportJSON.getValue(contact, "MobileNumber", "");
                        email = (String) SupportJSON.getValue(contact, "Email", "");
                        memo = (String) SupportJSON.getValue(contact, "Memo", "");

                        // noContactData is true only when all five fields are empty strings. A
                        // single non-empty field shows the full five-row table.
                        boolean noContactData
                                = customerName.isEmpty()
                                && phoneNo.isEmpty()
                                && mobileNo.isEmpty()
                                && email.isEmpty()
                                && memo.isEmpty();

                        // Each row holds a label, the value and a third entry of "Unknown". The
                        // list is built with an anonymous ArrayList subclass whose initializer
                        // adds the five rows.
                        List<String[]> contactFieldsList = new ArrayList<String[]>() {{
                            add(new String[]{"Name", (String) SupportJSON.getValue(contact, "CustomerName", ""), "Unknown"});
                            add(new String[]{"Phone No.", (String) SupportJSON.getValue(contact, "PhoneNumber", ""), "Unknown"});
                            add(new String[]{"Mobile No.", (String) SupportJSON.getValue(contact, "MobileNumber", ""), "Unknown"});
                            add(new String[]{"Email", (String) SupportJSON.getValue(contact, "Email", ""), "Unknown"});
                            add(new String[]{"Memo", (String) SupportJSON.getValue(contact, "Memo", ""), "Unknown"});
                        }};

                        // Replaces the whole table for a contact with no data. Its wording depends
                        // on whether the contact is primary.
                        final List<String[]> contactFieldsNoContact = new ArrayList<String[]>() {{
                            add(new String[]{"Name", is_primary ? " --- No primary contact info ---" : " --- No contact info ---"});
                        }};

                        // Holds the same five values in a fixed order. The edit action reads it by
                        // index: 0 name, 1 phone, 2 mobile, 3 email, 4 memo.
                        final String[][] contactFields = new String[][]
                                {
                                        {"Name", customerName, "Unknown"},
                                        {"Phone No.", phoneNo, "Unknown"},
                                        {"Mobile No.", mobileNo, "Unknown"},
                                        {"Email", email, "Unknown"},
                                        {"Memo", memo, "Unknown"},
                                };

                        SupportListItemView contactItem = new SupportListItemView(getContext())
                                .setTable((noContactData == true) ? contactFieldsNoContact : contactFieldsList, SupportColors.get("orange"))
                                .setRightIcon(R.drawable.ic_chevron_right)
                                .setAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The form title falls back to "Edit Contact". The id is
                                        // made with "" + value and a default of 0, so a contact
                                        // without ReconMarkerContact_id sends "0".
                                        // IsPrimaryContact is "true" or empty.
                                        String activityTitle = (String) SupportJSON.getValue(contact, "CustomerName", "Edit Contact");
                                        String contactID = "" + SupportJSON.getValue(contact, "ReconMarkerContact_id", 0);

                                        getReconMarkerActivity().showReconMarkerAddContactFragment(
                                                new SupportBundle().addKeyValuePair("ActivityTitle", activityTitle)
                                                        .addKeyValuePair("ReconMarker_id", getData().getString("ReconMarker_id"))
                                                        .addKeyValuePair("ReconMarkerContact_id", contactID)
                                                        .addKeyValuePair("IsPrimaryContact", is_primary ? "true" : "")
                                                        .addKeyValuePair("CustomerName", contactFields[0][1])
                                                        .addKeyValuePair("PhoneNumber", contactFields[1][1])
                                                        .addKeyValuePair("MobileNumber", contactFields[2][1])
                                                        .addKeyValuePair("Email", contactFields[3][1])
                                                        .addKeyValuePair("Memo", contactFields[4][1])
                                                        .create()
                                        );
                                    }
                                });

                        // If more than one contact is primary, each later one replaces the earlier
                        // one in primary_contact, and the replaced rows are not added to the list.
                        if (is_primary == true) {
                            primary_contact = contactItem;
                        } else {
                            contacts_views.add(contactItem);
                        }
                    }

                    // Without a primary contact, a placeholder row showing the second address line
                    // opens the contact form marked primary with no contact id. Either way the
                    // primary slot comes first, followed by the other contacts in reply order.
                    if (primary_contact == null) {
                        list_view.add(
                                new SupportListItemView(getContext())
                                        .setTable(
                                                new String[][]
                                                        {
                                                                {"Name", " --- No Primary Contact Info ---"},
                                                                {"", address2},
                                                        },
                                                SupportColors.get("orange")
                                        )
                                        .setRightIcon(R.drawable.ic_chevron_right)
                                        .setAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                getReconMarkerActivity().showReconMarkerAddContactFragment(
                                                        new SupportBundle()
                                                                .addKeyValuePair("ActivityTitle", "Edit Contact")
                                                                .addKeyValuePair("ReconMarker_id", getData().getString("ReconMarker_id"))
                                                                .addKeyValuePair("IsPrimaryContact", "true")
                                                                .create()
                                                );
                                            }
                                        })
                        );
                    } else {
                        list_view.add(primary_contact);
                    }

                    list_view.addAll(contacts_views);
                }

                // A horizontal strip where each thumbnail gets weight 1, so up to five pictures
                // share the width equally.
                LinearLayout pics_layout = new LinearLayout(getContext());
                pics_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                pics_layout.setOrientation(LinearLayout.HORIZONTAL);
                pics_layout.setPadding(0, 0, 0, 0);

                int max = 5;
                // At most max (5) thumbnails are added. The photo count label below comes from
                // AttachmentCount in the server reply, not from reconPics.length, so the two can
                // differ.
                for (int i = 0; i < reconPics.length && i < max; i++) {
                    ReconPic reconPic = reconPics[i];
                    ReconPicImageView picImageView = new ReconPicImageView(getContext(), reconPic);
                    picImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    picImageView.showThumbnail();
                    // View.setPadding takes pixels, so each thumbnail gets 8 pixels on every side
                    // regardless of screen density.
                    picImageView.setPadding(8, 8, 8, 8);

                    pics_layout.addView(picImageView);
                }

                // getInt throws into the outer catch when AttachmentCount is absent. A count of 3
                // gives "3 Photos", 1 gives "1 Photos", and 0 or less gives "No Photos".
                int picCount = info.getInt("AttachmentCount");
                String num_pics_str = (picCount > 0) ? picCount + " Photos" : "No Photos";

                // The photo row opens the full picture list for the marker id captured at the
                // start of the build.
                list_view.add
                        (
                                new SupportListItemView(getContext())
                                        .setTable
                                                (
                                                        new String[][]
                                                                {
                                                                        {num_pics_str, " "}
                                                                },
                                                        SupportColors.get("orange")
                                                )
                                        .setCenterView(pics_layout)
                                        .setRightIcon(R.drawable.ic_chevron_right)
                                        .setAction
                                                (
                                                        new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                getReconMarkerActivity().showReconPicListFragment(reconMarkerId);
                                                            }
                                                        }
                                                )
                        );

                // The Save row is created hidden and added directly below the comment row. Its
                // choice runs saveComments.
                save_comments = new SupportListItemView(getContext())
                        .removeVerticalDivider()
                        .addChoice("Save", saveComments())
                        .hide();

                // A missing Comments value becomes an empty string and shows the placeholder text.
                // The form bundle carries the raw value, which is empty in that case, never the
                // placeholder.
                String comments = (String) SupportJSON.getValue(info, "Comments", "");

                list_view.add(new SupportListItemView(getContext())
                        .setTable(new String[][]{
                                {
                                        "Comment",
                                        (!comments.isEmpty()) ? comments : " -- No comments --- ",
                                }
                        }, SupportColors.get("orange"))
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setAction(addComment(
                                new SupportBundle().addKeyValuePair("ReconMarker_id", getArguments().getString("ReconMarker_id"))
                                        .addKeyValuePair("Comments", comments)
                                        .create())
                        )
                );

                list_view.add(save_comments);

                // A whole size such as 2.0 arrives as an Integer, so MonitoredSize is read as any
                // Number.
                double monitoring = ((Number) SupportJSON.getValue(info, "MonitoredSize", 0.0)).doubleValue();

                // %s prints the double, so 1.5 shows as Monitoring for 1.5" Hail. When the value
                // is 0 or less, the "not being monitored" text has no placeholder, and
                // String.format ignores the extra argument.
                list_view.add(new SupportListItemView(getContext())
                        .setTable(new String[][]
                                {
                                        {
                                                "Monitored",
                                                String.format(monitoring > 0.0 ? "Monitoring for %s\" Hail" : "--- not being monitored ---", monitoring)
                                        }
                                }, SupportColors.get("orange"))
                        .setRightIcon(R.drawable.ic_chevron_right)
                        .setAction(new Runnable() {
                            @Override
                            public void run() {
                                SupportListView list = new SupportListView(getContext());

                                // minLevel sent to the server -> hail size shown in the menu; -1 means don't monitor
                                final LinkedHashMap<Integer, Double> sizes_by_min_level = new LinkedHashMap<Integer, Double>();
                                // LinkedHashMap keeps insertion order, so the menu lists "Don't
                                // Monitor" first and then the sizes from smallest to largest.
                                sizes_by_min_level.put(-1, 0.00);
                                sizes_by_min_level.put(0, 0.50);
                                sizes_by_min_level.put(1, 1.00);
                                sizes_by_min_level.put(2, 1.25);
                                sizes_by_min_level.put(3, 1.50);
                                sizes_by_min_level.put(4, 1.75);
                                sizes_by_min_level.put(5, 2.00);
                                sizes_by_min_level.put(6, 2.25);
                                sizes_by_min_level.put(7, 2.50);
                                sizes_by_min_level.put(8, 2.75);
                                sizes_by_min_level.put(9, 3.00);

                                for (final Map.Entry<Integer, Double> pair : sizes_by_min_level.entrySet()) {
                                    // getKey() is unboxed for this comparison, so the Integer -1
                                    // is compared by value.
                                    if (pair.getKey() == -1) {
                                        list.add(new SupportListItemView(getContext())
                                                .setTitle("Don't Monitor")
                                                .setAction(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The remove request is sent in the background. The
                                                        // completion step reloads the marker screen through
                                                        // the activity on both success and failure, after
                                                        // any error dialog.
                                                        new AsyncTask<Void, Void, Exception>() {
                                                            @Override
                                                            public Exception doInBackground(Void... args) {
                                                                try {
                                                                    HailRecon.post(
                                                                            HailRecon.getAPILocation()
                                                                                    + "mobile2g/MonitorLocationRemove",
                                                                            new String[][]
                                                                                    {
                                                                                            {"Token", HailRecon.getString("session_token", "")},
                                                                                            {"ReconMarker_id", getData().getString("ReconMarker_id", "")},
                                                                                    }
                                                                    );
                                                                } catch (Exception ex) {
                                                                    return ex;
                                                                }
                                                                return null;
                                                            }

                                                            @Override
                                                            public void onPostExecute(Exception ex) {
                                                                if (HailRecon.stillSignedIn() == false)
                                                                    ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                                                                else if (ex != null)
                                                                    new ExceptionView(getSupportActivity(), ex).showAsDialog();

                                                                getReconMarkerActivity().showReconMarkerFragment();
                                                            }
                                                        }
                                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    }
                                                }));
                                    } else {
                                        // The label concatenates the Double directly, so 1.0 reads
                                        // "Monitor for 1.0" hail" and 0.5 reads "0.5".
                                        list.add(new SupportListItemView(getContext())
                                                .setTitle("Monitor for " + pair.getValue() + "\" hail")
                                                .setAction(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        new AsyncTask<Void, Void, Exception>() {
                                                            @Override
                                                            public Exception doInBackground(Void... args) {
                                                                try {
                                                                    // The server receives minLevel as the map key, so
                                                                    // choosing 1.25 sends "2". The reply is parsed with
                                                                    // new JSONObject, so a non-JSON reply throws and is
                                                                    // reported. The activity reloads the marker screen
                                                                    // from doInBackground only after that parse
                                                                    // succeeds.
                                                                    new JSONObject
                                                                            (
                                                                                    HailRecon.post
                                                                                            (
                                                                                                    HailRecon.getAPILocation()
                                                                                                            + "mobile2g/MonitorLocationAddUpdate",
                                                                                                    new String[][]
                                                                                                            {
                                                                                                                    {"Token", HailRecon.getString("session_token", "")},
                                                                                                                    {"reconMarker_id", getData().getString("ReconMarker_id", "")},
                                                                                                                    {"minLevel", "" + pair.getKey()},
                                                                                                            }
                                                                                            )
                                                                            );

                                                                    getReconMarkerActivity().showReconMarkerFragment();
                                                                } catch (Exception ex) {
                                                                    return ex;
                                                                }
                                                                return null;
                                                            }

                                                            @Override
                                                            public void onPostExecute(Exception ex) {
                                                                if (HailRecon.stillSignedIn() == false)
                                                                    ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());
                                                                else if (ex != null)
                                                                    new ExceptionView(getSupportActivity(), ex).showAsDialog();
                                                            }
                                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    }
                                                }));
                                    }
                                }

                                list.showAsMenu();
                            }
                        })
                );

                // The follow-up section, label included, appears only when Followups has at least
                // one entry.
                if (followups_a.length() > 0) {
                    list_view.add(new SupportListItemView(getContext())
                            .setAsLabel("Follow-ups")
                    );

                    for (final JSONObject note : SupportJSON.getJSONObjects(followups_a)) {
                        SupportListItemView item = new SupportListItemView(getContext());

                        // A time is shown only when FollowUpDateHasNoTime is present and false. If
                        // the flag is absent the date alone is shown. A missing FollowUpDate
                        // throws into the outer catch.
                        String when = (note.has("FollowUpDateHasNoTime") && note.getBoolean("FollowUpDateHasNoTime") == false)
                                ? new SupportDateTime().fromLong(note.getString("FollowUpDate")).toFullDateStringWithTime()
                                : new SupportDateTime().fromLong(note.getString("FollowUpDate")).toFullDateString();

                        // FollowUpDuration is given in minutes and turned into a timespan. An
                        // absent or JSON null value leaves the Duration cell empty.
                        String duration = (note.has("FollowUpDuration") && note.isNull("FollowUpDuration") == false)
                                ? new SupportDateTime().fromMinutes(note.getInt("FollowUpDuration")).toTimespan()
                                : "";

                        // "For" falls back to "???". The array is final so that the Respond action
                        // can pass the same four texts to the note form.
                        final String[][] follow_up = new String[][]
                                {
                                        {"Follow up", note.getString("CreatedBy")},
                                        {"For", (String) SupportJSON.getValue(note, "FollowUpUserAssignee", "???")},
                                        {"When", when},
                                        {"Duration", duration},
                                };

                        // The icon path string goes to setLeftIcon as is, whereas note rows below
                        // download the bitmap during the build.
                        item.setLeftIcon(note.getString("IconFilePath"));
                        item.setTable(follow_up, SupportColors.get("orange"));
                        item.setBody(note.getString("Note"));

                        list_view.add(item);
                        // A Respond row is added directly under each follow-up row.
                        list_view.add(new SupportListItemView(getContext()))
                                .removeVerticalDivider()
                                .addChoice("Respond", new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The note form receives the original note id as
                                            // RespondingToFollowUpNote_id, plus the follow-up
                                            // table and note text. A missing id or note makes
                                            // getLong or getString throw, and the error is sent
                                            // and then shown.
                                            getReconMarkerActivity().showReconMarkerAddNoteFragment(
                                                    new SupportBundle()
                                                            .addKeyValuePair("ReconMarker_id", getArguments().getString("ReconMarker_id"))
                                                            .addKeyValuePair("RespondingToFollowUpNote_id", "" + note.getLong("ReconMarkerNote_id"))
                                                            .addKeyValuePair("_FollowUp", follow_up[0][1])
                                                            .addKeyValuePair("_For", follow_up[1][1])
                                                            .addKeyValuePair("_When", follow_up[2][1])
                                                            .addKeyValuePair("_Duration", follow_up[3][1])
                                                            .addKeyValuePair("_Note", note.getString("Note"))
                                                            .create()
                                            );
                                        } catch (Exception ex) {
                                            new ExceptionView(getSupportActivity(), ex).send().showAsDialog();
                                        }
                                    }
                                });
                    }
                }

                if (notes_a.length() > 0) {
                    // Each tab shows and hides rows by tag: the first tab shows only User Notes,
                    // the second only Contact Attempts, and the third shows all three groups.
                    list_view.add(new SupportListItemView(getContext())
                            .addToCenterView(new SupportTabGroup(getContext())
                                    .addTab("User Notes", new Runnable() {
                                        @Override
                                        public void run() {
                                            list_view.showItemsWithTag("User Notes");
                                            list_view.hideItemsWithTag("Contact Attempts");
                                            list_view.hideItemsWithTag("System Notes");
                                        }
                                    }, true)
                                    .addTab("Contact Att", new Runnable() {
                                        @Override
                                        public void run() {
                                            list_view.hideItemsWithTag("User Notes");
                                            list_view.showItemsWithTag("Contact Attempts");
                                            list_view.hideItemsWithTag("System Notes");
                                        }
                                    }, true)
                                    .addTab("All Notes", new Runnable() {
                                        @Override
                                        public void run() {
                                            list_view.showItemsWithTag("User Notes");
                                            list_view.showItemsWithTag("Contact Attempts");
                                            list_view.showItemsWithTag("System Notes");
                                        }
                                    }, true)
                                    .select(0)
                            )
                    );

                    // Each note becomes one row whose tag decides which tab shows it.
                    for (final JSONObject note : SupportJSON.getJSONObjects(notes_a)) {
                        SupportListItemView item = new SupportListItemView(getContext());

                        List<String[]> table = new ArrayList<String[]>();
                        table.add(new String[]{"By", note.getString("CreatedBy")});
                        table.add(new String[]{"When", new SupportDateTime().fromLong(note.getString("Created")).toFullDateStringWithTime()});

                        if(note.has("FollowupDate") && note.isNull("FollowupDate") == false)
                            table.add(new String[]{"Follow up", "Yes"});

                        // The checks run in order, so a note flagged both ContactAttempt and
                        // SystemNote is tagged System Notes. Its table still lists both flags, and
                        // it appears only under the All Notes tab.
                        String tag = "User Notes";
                        if(note.has("ContactAttempt") && note.getBoolean("ContactAttempt") == true)
                        {
                            tag = "Contact Attempts";
                            table.add(new String[]{"Contact att.", "Yes"});
                        }

                        if(note.has("SystemNote") && note.getBoolean("SystemNote") == true)
                        {
                            tag = "System Notes";
                            table.add(new String[]{"System Note", "Yes"});
                        }

                        // Each note's icon is downloaded from IconFilePath during the build at a
                        // quarter inch, so the time taken grows with the number of notes.
                        item.setLeftIcon(SupportDrawable.fromBitmap(SupportBitmap.fromWeb(note.getString("IconFilePath"), SupportMath.inches(0.25f))));
                        item.setTable(table, SupportColors.get("orange"));
                        item.setSubtitle(note.getString("Note"));
                        item.addTag(tag);

                        list_view.add(item);
                    }

                    // Sets the initial state to match the first tab, with only User Notes visible.
                    // It must run after the note rows are added, because show and hide act on the
                    // rows present at the time.
                    list_view.showItemsWithTag("User Notes");
                    list_view.hideItemsWithTag("Contact Attempts");
                    list_view.hideItemsWithTag("System Notes");
                }

                // Returns the list inside a swipe-refresh layout. Pulling down replaces the
                // content with a new ReconMarkerFragment, so the whole build runs again.
                return list_view.getAsSwipeRefreshLayout
                (
                    SupportColors.get("black"),

                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getSupportActivity().setContentFragment(new ReconMarkerFragment());
                        }
                    }
                );
            }
        }
        catch(Exception ex)
        {
            // The toast text depends on whether the session is still valid, and the activity is
            // finished either way. The exception is sent through ExceptionView, which also serves
            // as the returned view.
            if (HailRecon.stillSignedIn() == false) {
                getReconMarkerActivity().showToast("Your session has expired please sign in again.");
                getReconMarkerActivity().finish();
            } else {
                getReconMarkerActivity().showToast("An error occurred, please try again.");
                getReconMarkerActivity().finish();
            }
            getReconMarkerActivity().finish();
            return new ExceptionView
            (
                getSupportActivity(),

                ex
            )
            .send();
        }
    }
}
