/*
 * Lets the user e-mail the impact report for one recon marker, using a single address field bound
 * to the "_email" preference and a Send choice that also runs when the keyboard's Done key is
 * pressed. Sending posts the ReconMarker_id and that address to EmailImpactReportLegacy on a
 * background thread. A trimmed reply of "success" returns to LegacyImpactReportFragment with the
 * same data, and any other reply shows an error dialog. The back action registered here also
 * returns to the report, which clears it again.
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

public class LegacyImpactReportShareFragment extends SupportAsyncFragment
{
    /**
     * Same colour order as LegacyImpactReportFragment, so the two screens look alike.
     */
    @Override
    public Context getContext()
    {
        return SupportTheme.make(
            super.getContext(),
            SupportColors.get("material dark"),
            SupportColors.get("white"),
            SupportColors.get("orange"));
    }

    @Override
    public View onCreateView()
    {
        // While this screen is shown, back rebuilds the report fragment for the same marker,
        // passing on this fragment's data.
        getSupportActivity()
                .setBackAction(new Runnable()
        {
            @Override
            public void run()
            {
                getSupportActivity()
                        .setContentFragment(new LegacyImpactReportFragment()
                                .setData(getData()));
            }
        });

        final SupportListView lv = new SupportListView(getContext());
        final SupportListItemView text_area = lv.add(new SupportListItemView(getContext())
            .setStringPreference("_email", "")
            .setSubtitle("Recipient's e-mail address"));

        final Runnable send = new Runnable()
        {
            @Override
            public void run()
            {
                // The keyboard is hidden before the request starts, since Send can be triggered
                // from the keyboard's Done key.
                HailRecon.hideKeyboard(getSupportActivity());

                new AsyncTask<Void, Void, String>()
                {
                    @Override
                    public String doInBackground(Void... args)
                    {
                        // The address is read from the same "_email" preference the field is bound
                        // to, not from the field's text directly.
                        return HailRecon.post(
                            HailRecon.getAPILocation() + "mobile2g/EmailImpactReportLegacy",
                            new String[][]
                            {
                                { "Token", HailRecon.getString("session_token", "") },
                                { "ReconMarker_id", getData().getString("ReconMarker_id") },
                                { "Email", HailRecon.getString("_email", "") }
                            });
                    }

                    @Override
                    public void onPostExecute(String result)
                    {
                        if (result.trim().equals("success"))
                            getSupportActivity()
                                    .setContentFragment(new LegacyImpactReportFragment()
                                            .setData(getData()));
                        else
                            getSupportActivity()
                                    .showDialog("There was a problem sending this impact report.");
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

        lv.add(new SupportListItemView(getContext())
                .addChoice("Send", send));

        // Queued with runOnUiThread so the focus change runs on the UI thread.
        getSupportActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                lv.focusOnFirstEmptyInput();
            }
        });

        text_area.getFocusableEditText()
                .setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    send.run();

                // Returning false leaves the event unconsumed, so the editor's own handling of
                // Done still runs after send.
                return false;
            }
        });

        return lv;
    }
}
