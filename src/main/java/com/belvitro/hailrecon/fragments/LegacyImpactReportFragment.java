/*
 * Shows a hail impact report for one recon marker in a WebView. A background task posts the
 * ReconMarker_id to GetReconMarkerImpactToken; once it finishes, the WebView loads the
 * InternalReportToken page with the session token and the returned ReconMarkerImpactToken_id. The
 * JSON response is handed from the background step to the UI step through the impact_report field.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.belvitro.hailrecon.HailRecon;

import org.json.JSONObject;

public class LegacyImpactReportFragment extends SupportAsyncFragment
{
    /**
     * Uses the same colours as the leaderboard screens, but with white and material dark passed in
     * swapped positions.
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

    /**
     * Set on the background thread and read in onPostExecute. It is not assigned when the request
     * or the JSON parsing throws.
     */
    JSONObject impact_report;

    @Override
    public View onCreateView()
    {
        // The share screen's back action ends once the report is shown again.
        getSupportActivity().setBackAction(null);

        final WebView wv = new WebView(getContext());
        // JavaScript is turned on so the report page can run its scripts.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false lets this WebView load every link itself instead of passing it
                // to another app.
                return false;
            }
        });
        wv.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // The network work runs on the thread pool so the WebView can be returned at once; the
        // page loads only after the token arrives.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void... args)
            {
                try
                {
                    impact_report = new JSONObject(
                        HailRecon.post(
                            HailRecon.getAPILocation() + "mobile2g/GetReconMarkerImpactToken",
                            new String[][]
                            {
                                { "Token", HailRecon.getString("session_token", "") },
                                { "ReconMarker_id", getData().getString("ReconMarker_id") }
                            }));
                }
                catch (Exception x)
                {
                }

                return null;
            }

            @Override
            public void onPostExecute(Void result)
            {
                // If the token request failed, impact_report is null or lacks the token. The
                // exception is then caught, and the WebView stays empty with no message.
                try
                {
                    wv.loadUrl(String.format(HailRecon.getAPILocation() + "HailImpact/InternalReportToken?Token=%s&ImpactToken=%s", 
                        HailRecon.getString("session_token", ""),
                        impact_report.getString("ReconMarkerImpactToken_id")));
                }
                catch (Exception x)
                {
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return wv;
    }
}
