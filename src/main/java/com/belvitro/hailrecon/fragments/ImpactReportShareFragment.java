/*
 * Lets the user email the current impact report. One input row is bound to the "_email"
 * preference. Tapping "Send", or pressing the keyboard's Done action, posts the session token, the
 * bundle's "ReconMarkerReportToken_id" and the stored address to EmailImpactReport on a background
 * thread. A trimmed reply of "success" returns to ImpactReportFragment with the same data bundle.
 * Any other reply shows an error dialog, and an expired session shows the expiry dialog instead.
 * Back also returns to the report with the same bundle.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.belvitro.hailrecon.HailRecon;

public class ImpactReportShareFragment extends SupportAsyncFragment
{
    public Context getContext()
    {
        return SupportTheme.make(super.getContext(),
                SupportColors.get("material dark"),
                SupportColors.get("white"),
                SupportColors.get("orange"));
    }

    public View onCreateView()
    {
        // Passes this fragment's bundle along, so the report screen reloads using the same token
        // or id.
        getSupportActivity().setBackAction(new Runnable()
        {
            @Override
            public void run()
            {
                getSupportActivity().setContentFragment(new ImpactReportFragment().setData(getData()));
            }
        });

        final SupportListView list_view = new SupportListView(getContext());

        // The request later reads the address back from the "_email" preference, not from this
        // view.
        final SupportListItemView input = list_view.add(new SupportListItemView(getContext())
                .setStringPreference("_email", "")
                .setSubtitle("Recipient's e-mail address"));

        final Runnable send = new Runnable()
        {
            @Override public void run()
            {
                // Hides the keyboard before the request starts, so the result screen or dialog is
                // not covered.
                HailRecon.hideKeyboard(getSupportActivity());

                new AsyncTask<Void, Void, String>()
                {
                    @Override public String doInBackground(Void... params)
                    {
                        return HailRecon.post(HailRecon.getAPILocation() + "mobile2g/EmailImpactReport", new String[][] {
                                {"Token", HailRecon.getString("session_token", "")},
                                {"MobileToken", getData().getString("ReconMarkerReportToken_id")},
                                {"Email", HailRecon.getString("_email", "")},
                        });
                    }

                    @Override public void onPostExecute(String result) {
                        // Compared after trimming, so a reply like "success" followed by a newline
                        // still counts as success.
                        result = result.trim();

                        if (!HailRecon.stillSignedIn())
                            ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());

                        else if (result.equals("success"))
                            getSupportActivity().setContentFragment(new ImpactReportFragment().setData(getData()));

                        else
                            getSupportActivity().showDialog("There was a problem sending this impact report.");
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

        list_view.add(new SupportListItemView(getContext()).addChoice("Send", send));

        // Focusing is posted to the UI thread so it runs after the current work, putting the
        // cursor in the empty address field.
        getSupportActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                list_view.focusOnFirstEmptyInput();
            }
        });

        input.getFocusableEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action sends. Returning false leaves the editor's default handling
                // of the action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    send.run();

                return false;
            }
        });

        return list_view;
    }
}
