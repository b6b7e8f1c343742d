/*
 * Shows an exception as a list view with a shortened stack item, a hidden thank-you item and a
 * Report choice, and uploads the report when the user picks Report. The constructor logs the
 * exception through HailRecon.log and keeps the returned text in both stack and stack_copy.
 * Pressing Report prefixes stack_copy with a note, calls send(), then hides the items tagged
 * closable and reveals those tagged showable. send() builds the same device line and redacted
 * preference JSON as ExceptionView on a pooled background thread and posts them with stack_copy.
 * showAsDialog puts this list in a cancelable dialog with no title bar, while showDialog shows a
 * separate plain alert.
 */
package com.belvitro.hailrecon.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Window;

import com.dramerex.support.R;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.belvitro.hailrecon.HailRecon;

import org.json.JSONObject;

public class ExceptionViewBackup
    extends SupportListView
{
    //  Members

    private Context     context;
    private Exception   exception;
    /**
     * Full text returned by HailRecon.log; the exception item shows it in full once tapped.
     */
    private String      stack;
    /**
     * The text send() uploads; it starts equal to stack and gains a leading note when Report is
     * pressed.
     */
    private String      stack_copy;

    //  Constructor

    public ExceptionViewBackup(Context context, final Exception exception)
    {
        super(context);

        //  Initialize Members

        this.context = context;
        this.exception = exception;
        // The log call comes before the null check below, so it is made even for a null exception;
        // stack is dereferenced only inside that check.
        this.stack = HailRecon.log(exception);
        this.stack_copy = this.stack;

        //  Show the exception.

        if (exception != null)
        {
            // The subtitle keeps at most 100 characters plus "...". For example, a 250-character
            // trace shows its first 100 characters, while a 40-character one shows all 40 and
            // still gets "...".
            final SupportListItemView exception_item = new SupportListItemView(getContext())

                .setTitle("Exception")
                .setSubtitle(stack.substring(0, Math.min(stack.length(), 100)) + "...")
                .addTag("closable");
            {
                // A tap swaps the truncated subtitle for the full stack text.
                exception_item.setAction(new Runnable() {

                    @Override public void run()
                    {
                        exception_item.setSubtitle(stack);
                    }
                });
            }

            add(exception_item);

            // Confirmation row, tagged showable so the call at the end of the constructor hides it
            // until Report is pressed.
            add(new SupportListItemView(getContext())

                .setTitle("Thank you!")
                .setSubtitle("Your report has been sent.")
                .setRightIcon(R.drawable.ic_check, SupportColors.get("green"))
                .addTag("showable")
            );

            // Report row; tagged closable so it disappears together with the exception item once
            // pressed.
            add(new SupportListItemView(getContext())

                .addTag("closable")
                .addChoice("Report", new Runnable() {

                    @Override public void run()
                    {
                        // Rebuilt from stack on each press rather than appended to stack_copy, so
                        // the note never appears twice.
                        stack_copy = "User explicitly sent this exception via a button press.\n\n" + stack;
                        // The upload runs in the background and the tag swap below happens
                        // immediately, so the thank-you row appears whether or not the post
                        // succeeds.
                        send();

                        hideItemsWithTag("closable");
                        showItemsWithTag("showable");
                    }
                })
            );

            // Runs after all rows are added so the thank-you row stays hidden until Report swaps
            // the tagged groups.
            hideItemsWithTag("showable");
        }
    }

    /**
     * stack_copy is read on the worker thread, so the upload uses whatever it holds when the task
     * runs, not when send() was called.
     */
    public ExceptionViewBackup send()
    {
        //  Send the exception over the network.
        //
        new AsyncTask<Void, Void, Void>() {

            String  preference_json;
            String  device_info;
            String  network_request;
            String  message;

            @Override
            public Void doInBackground(Void... params)
            {
                try
                {
                    message = stack_copy;

                    JSONObject prefs = HailRecon.getPreferencesAsJSON();
                    {
                        device_info = String.format
                            (
                                "%s model %s running Android %s (API Level %s)" +
                                " identifying as %s running %s (%s) version %s (%s)",
                                HailRecon.getDeviceProductName(),
                                HailRecon.getDeviceModel(),
                                HailRecon.getAndroidVersion(),
                                HailRecon.getAPILevel(),
                                "",
                                HailRecon.getApplicationName(),
                                HailRecon.getApplicationPackageName(),
                                HailRecon.getApplicationVersionName(),
                                HailRecon.getApplicationVersionCode()
                            );

                        // These keys are blanked in the snapshot only, so the stored preferences
                        // are never changed.
                        prefs.put("hail_data_ol", "*snipped*");
                        prefs.put("impact_dates", "*snipped*");
                        prefs.put("hail_finder", "*snipped*");
                        prefs.put("am_impact_dates", "*snipped*");
                        prefs.put("am_wind_dates", "*snipped*");
                        prefs.put("password", "*snipped*");
                        prefs.put("notifications", "*snipped*");

                        preference_json = prefs.toString(4);
                    }
                }
                catch (Exception e)
                {
                    //  *GULP*
                }

                // Three sections separated by blank lines: the note and stack, the device line and
                // the preference JSON; any value left null by a failed try block prints as "null".
                message = String.format("%s\n\n%s\n\n%s", stack_copy, device_info, preference_json);
                // Bare newlines become CRLF, e.g. "x\ny" becomes "x\r\ny".
                message = message.replaceAll("\n", "\r\n");

                // Posted with the stored session token, or an empty string when none is stored.
                HailRecon.post
                (
                    HailRecon.getAPILocation() +  "mobile2g/SessionException",
                    new String[][]{
                        { "Token", HailRecon.getString("session_token", "") },
                        { "ExceptionData", message}}
                );

                return (null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return (this);
    }

    public ExceptionViewBackup showAsDialog()
    {
        // A Dialog needs a context that can show windows, usually an Activity, so the stored
        // constructor context must be one.
        final Dialog dialog = new Dialog(context);

        dialog.setTitle(null);
        // requestWindowFeature has to come before setContentView, or the platform throws; together
        // with the null title, this removes the title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This list becomes the dialog's whole content, so it must not already be attached to
        // another parent view.
        dialog.setContentView(this);
        // Lets the back key close the dialog.
        dialog.setCancelable(true);
        dialog.show();

        return (this);
    }

    public ExceptionViewBackup showDialog(String message)
    {
        // A separate alert with a single Close button whose null listener simply dismisses it;
        // this list is not part of it.
        new AlertDialog.Builder(context)

            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton("Close", null)
            .create()
            .show();

        return (this);
    }
}
