/*
 * Shows an attachment in a WebView with built-in zoom controls, loading the URL from the
 * fragment's "attachment_url" argument.
 */
package com.belvitro.hailrecon.fragments;

import android.view.View;
import android.webkit.WebView;

import com.dramerex.support.fragments.SupportAsyncFragment;

public class AttachmentFragment extends SupportAsyncFragment
{
    @Override
    public View onCreateView()
    {
        WebView web_view = new WebView(getContext());
        web_view.getSettings().setBuiltInZoomControls(true);
        web_view.loadUrl(getArguments().getString("attachment_url"));

        return web_view;
    }
}
