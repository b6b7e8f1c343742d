/*
 * Shows a server-rendered spot analysis page in a full-size WebView with JavaScript enabled. The
 * page is addressed by four values taken from the fragment's arguments.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.belvitro.hailrecon.HailRecon;

public class SpotAnalysisFragment extends SupportAsyncFragment
{
  @Override
  public Context getContext()
  {
    // The first two colors are in the reverse order of the other fragments' themes.
    return SupportTheme.make(super.getContext(),
      SupportColors.get("material dark"),
      SupportColors.get("white"),
      SupportColors.get("orange"));
  }

  @Override
  public View onCreateView()
  {
    WebView web_view = new WebView(getContext());

    web_view.getSettings().setJavaScriptEnabled(true);

    web_view.setLayoutParams(
      new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // The arguments bundle must carry all four keys. String.format puts each value into the query
    // as it is and writes "null" for a missing key; for example, Lat "39.1" becomes "&Lat=39.1".
    web_view.loadUrl(String.format(

      HailRecon.getAPILocation() + "mobile2g/SpotAnalysisContainer" +
      "?SpotAnalysisRequest_id=%s" +
      "&FileDate=%s" +
      "&Lat=%s" +
      "&Long=%s",

      getArguments().getString("SpotAnalysisRequest_id"),
      getArguments().getString("FileDate"),
      getArguments().getString("Lat"),
      getArguments().getString("Long")));

    return web_view;
  }
}
