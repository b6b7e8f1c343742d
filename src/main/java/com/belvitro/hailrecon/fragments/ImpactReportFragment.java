/*
 * Displays a recon marker impact report in a JavaScript-enabled WebView. If the data bundle
 * carries a "ReportToken", a background task exchanges it through GetReconMarkerReportMobileToken
 * for a "ReconMarkerReportToken_id". The task writes that id back into the bundle and then loads
 * the InternalReportToken URL on the UI thread. Otherwise an existing "ReconMarkerReportToken_id"
 * in the bundle is loaded directly, and with neither key the WebView stays blank.
 * ImpactReportShareFragment reads the same id from its bundle when emailing the report.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.belvitro.hailrecon.HailRecon;

import org.json.JSONObject;

public class ImpactReportFragment extends SupportAsyncFragment
{
    public Context getContext()
    {
        return SupportTheme.make(super.getContext(),
                SupportColors.get("material dark"),
                SupportColors.get("white"),
                SupportColors.get("orange"));
    }

    /**
     * Reply from the token exchange. It is written on the background thread and read in
     * onPostExecute.
     */
    JSONObject impact_report;

    public View onCreateView()
    {
        // The share screen's back action ends once the report is shown again.
        getSupportActivity().setBackAction(null);

        WebView ImpactReport =
                new WebView(getContext());

        ImpactReport.getSettings().setJavaScriptEnabled(true);
        // Returning false keeps every navigation inside this WebView instead of handing the URL to
        // another app.
        ImpactReport.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return false;
            }
        });

        // Fills the parent in both directions, since the WebView is the fragment's whole view.
        ImpactReport.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A non-empty "ReportToken" takes precedence, even when the bundle also holds a resolved
        // id.
        if (getData().getString("ReportToken") != null && getData().getString("ReportToken").length() > 0)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override protected Void doInBackground(Void... params)
                {
                    try
                    {
                        impact_report = new JSONObject(HailRecon.post(
                                HailRecon.getAPILocation() + "mobile2g/GetReconMarkerReportMobileToken", new String[][] {
                                {"Token", HailRecon.getString("session_token", "")},
                                {"ReportToken", getData().getString("ReportToken")}
                        }));

                        // The resolved id is put back into the fragment's data bundle, so later
                        // readers of that bundle see it.
                        Bundle b = getData();
                        b.putString("ReconMarkerReportToken_id", impact_report.getString("ReconMarkerReportToken_id"));
                        setData(b);
                    }
                    catch(Exception e)
                    { }

                    return null;
                }

                @Override protected void onPostExecute(Void result)
                {
                    try
                    {
                        // The expiry dialog does not stop the load attempt. If the exchange
                        // failed, impact_report is still null, building the URL throws into the
                        // empty catch, and the page stays blank.
                        if (!HailRecon.stillSignedIn())
                            ((HailRecon) HailRecon.getInstance()).showSessionExpiredDialog(getContext());

                        String report_url =
                                String.format(HailRecon.getAPILocation() + "HailImpact6g/InternalReportToken?" +
                                                "Token=%s&ImpactToken=%s",
                                        HailRecon.getString("session_token", ""),
                                        impact_report.getString("ReconMarkerReportToken_id"));

                        ImpactReport.loadUrl(report_url);

                        // Log the URL without the session token
                        HailRecon.log(String.format(HailRecon.getAPILocation() + "HailImpact6g/InternalReportToken?" +
                                                "Token=%s&ImpactToken=%s",
                                        "***",
                                        impact_report.getString("ReconMarkerReportToken_id")));
                    }
                    catch(Exception e)
                    { }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if (getData().getString("ReconMarkerReportToken_id") != null && getData().getString("ReconMarkerReportToken_id").length() > 0)
        {
            // Same URL shape as the exchanged branch, built synchronously from the id already in
            // the bundle.
            String report_url =
                    String.format(HailRecon.getAPILocation() + "HailImpact6g/InternalReportToken?" +
                                    "Token=%s&ImpactToken=%s",
                            HailRecon.getString("session_token", ""),
                            getData().getString("ReconMarkerReportToken_id"));

            ImpactReport.loadUrl(report_url);
        }

        return ImpactReport;
    }
}
