/*
 * Builds the side menu as a themed SupportListView of a header, section labels and tappable rows.
 * Each row carries a Runnable that acts on the hosting ReconActivity2 or its map fragment, or
 * starts another activity through HailRecon. The factory methods put off every activity lookup
 * until a row is tapped, so the fragment must be attached to a ReconActivity2 at that moment. The
 * "active" preference is read once per build to decide which sections appear. Any exception while
 * building replaces the whole menu with an ExceptionView.
 */
package com.belvitro.hailrecon.fragments;

import android.content.Context;
import android.view.View;

import com.dramerex.support.R;
import com.dramerex.support.fragments.SupportAsyncFragment;
import com.dramerex.support.utilities.SupportColors;
import com.dramerex.support.utilities.SupportTheme;
import com.dramerex.support.views.SupportListItemView;
import com.dramerex.support.views.SupportListView;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.activities.FilterActivity;
import com.belvitro.hailrecon.activities.LeaderboardActivity;
import com.belvitro.hailrecon.activities.MarkerSearchActivity;
import com.belvitro.hailrecon.activities.ReconActivity2;
import com.belvitro.hailrecon.views.ExceptionView;

public class SideMenuFragment extends SupportAsyncFragment
{
  /**
   * Every view in onCreateView is created with this context, so the whole menu shares one theme
   * built from white, material dark and orange. SpotAnalysisFragment passes the first two of these
   * colors in the reverse order.
   */
  @Override
  public Context getContext()
  {
    return SupportTheme.make(super.getContext(),
      SupportColors.get("white"),
      SupportColors.get("material dark"),
      SupportColors.get("orange"));
  }

  /**
   * Casts the hosting activity. A host of any other type throws ClassCastException here, and any
   * Runnable below that calls this method throws it when its row is tapped.
   */
  public ReconActivity2 getReconActivity() {
    return (ReconActivity2) getSupportActivity();
  }

  // ##################################################################################
  //
  // Categories
  //
  // ##################################################################################
  public Runnable showRecentHailEvents() {
    // Each factory returns a new Runnable instead of acting at once, so building the menu does no
    // work; the activity and the map fragment are looked up only when the row runs.
    return new Runnable()
    {
      @Override
      public void run()
      {
        getReconActivity().getReconMapFragment().showRecentHailEvents();
      }
    };
  }
  // ##################################################################################
  public Runnable refreshCurrentMap() {
    return new Runnable()
    {
      @Override
      public void run()
      {
        // The menu is closed before the reload is requested. The date comes from the stored
        // "file_date" preference, so the map is reloaded for the date already saved rather than
        // for a newly chosen one.
        getReconActivity().closeMenu();
        getReconActivity().getReconMapFragment().loadMapDate(HailRecon.getString("file_date"));
      }
    };
  }
  // ##################################################################################
  public Runnable chooseHailDate() {
    return new Runnable()
    {
      @Override
      public void run()
      {
        getReconActivity().getReconMapFragment().displayDatePicker();
      }
    };
  }
  // ##################################################################################
  public Runnable findAddress() {
    return new Runnable()
    {
      @Override
      public void run()
      {
        // Replaces the menu content with FindAddressFragment inside the same activity instead of
        // starting a new activity; the Hail Finder rows built in onCreateView also chain
        // slideInRight() when they do this.
        getReconActivity().setMenuFragment(new FindAddressFragment());
      }
    };
  }
  // ##################################################################################
  public Runnable findMarker() {
    return new Runnable()
    {
      @Override
      public void run() {
        // Starts MarkerSearchActivity through HailRecon, so unlike the rows that call
        // getReconActivity() it does not depend on the ReconActivity2 cast.
        HailRecon.startActivity(MarkerSearchActivity.class);
      }
    };
  }
  // ##################################################################################
  public Runnable filterCurrentMap() {
    return new Runnable()
    {
      @Override
      public void run()
      {
        // Uses the same order as refreshCurrentMap: the menu is closed first, then the filter is
        // applied together with the stored "file_date".
        getReconActivity().closeMenu();
        getReconActivity().getReconMapFragment().setFilterAndLoadMapDate(HailRecon.getString("file_date"));
      }
    };
  }
  // ##################################################################################
  public Runnable filterMarkers() {
    return new Runnable()
    {
      @Override
      public void run()
      {
        HailRecon.startActivity(FilterActivity.class);
      }
    };
  }
  // ##################################################################################
  public Runnable findHailInMap() {
    return new Runnable()
    {
      @Override
      public void run()
      {
        getReconActivity().getReconMapFragment().showHailFinder();
      }
    };
  }
  // ##################################################################################
  public Runnable selectHailFinderDateRange() {
    return new Runnable()
    {
      @Override
      public void run()
      {
        getReconActivity().setMenuFragment(new HailFinderSettingsFragment());
      }
    };
  }
  // ##################################################################################
  public Runnable showLeaderboard() {
    return new Runnable()
    {
      @Override
      public void run()
      {
        HailRecon.startActivity(LeaderboardActivity.class);
      }
    };
  }

  // ##################################################################################
  // ##################################################################################
  // ##################################################################################

  @Override
  public View onCreateView()
  {
    try
    {
      // Rows appear in the order they are added, so each section label has to be added before the
      // rows it heads.
      SupportListView main_menu = new SupportListView(getContext());

      main_menu.add(
        new SupportListItemView(getContext())
        .setAsHeader(
          "Hail Recon",
          "Main Menu",
          SupportColors.get("white"),
          SupportColors.get("orange")));

      // ##################################################################################

      main_menu.add(
        new SupportListItemView(getContext())
        .setAsLabel(
          "Hail Events"));

      main_menu.add(
        new SupportListItemView(getContext())
        .setLeftIcon(
          R.drawable.ic_timer)
        .setTitle(
          "Recent Hail Events")
        .setRightIcon(
          R.drawable.ic_chevron_right)
        .setAction(
          showRecentHailEvents()));

      main_menu.add(
        new SupportListItemView(getContext())
        .setLeftIcon(
          R.drawable.ic_refresh)
        .setTitle(
          "Refresh Current Map")
        .setRightIcon(
          R.drawable.ic_chevron_right)
        .setAction(
          refreshCurrentMap()));

      main_menu.add(
        new SupportListItemView(getContext())
        .setLeftIcon(
          R.drawable.ic_today)
        .setTitle(
          "Choose Hail Date")
        .setRightIcon(
          R.drawable.ic_chevron_right)
        .setAction(
          chooseHailDate()));

      // ##################################################################################

      if (HailRecon.getBoolean("active", false))
      {
        // Reached only when the "active" preference is true. A missing preference counts as false,
        // so in that case the Address Markers, Hail Finder and Canvassing sections are all left
        // out.
        main_menu.add(
          new SupportListItemView(getContext())
          .setAsLabel(
            "Address Markers"));

        main_menu.add(
          new SupportListItemView(getContext())
          .setLeftIcon(
            R.drawable.ic_search)
          .setTitle(
            "Find Address")
          .setRightIcon(
            R.drawable.ic_chevron_right)
          .setAction(
            findAddress()));

        main_menu.add(
          new SupportListItemView(getContext())
          .setLeftIcon(
            R.drawable.ic_storage)
          .setTitle(
            "Find Marker")
          .setRightIcon(
            R.drawable.ic_chevron_right)
          .setAction(
            findMarker()));

        // Filter Markers starts FilterActivity, while Filter by Current Map, the next row, stays
        // in this activity and filters the map using the stored map date; both rows use the
        // ic_filter icon.
        main_menu.add(
          new SupportListItemView(getContext())
          .setLeftIcon(
            R.drawable.ic_filter)
          .setTitle(
            "Filter Markers")
          .setRightIcon(
            R.drawable.ic_chevron_right)
          .setAction(
            filterMarkers()));

        main_menu.add(
          new SupportListItemView(getContext())
          .setLeftIcon(
            R.drawable.ic_filter)
          .setTitle(
            "Filter by Current Map")
          .setRightIcon(
            R.drawable.ic_chevron_right)
          .setAction(
            filterCurrentMap()));
      }

      // ##################################################################################

      if (HailRecon.getBoolean("active", false))
      {
        // This checks the same "active" preference a second time, so the Hail Finder and
        // Canvassing sections are shown or hidden together with Address Markers.
        main_menu.add(
          new SupportListItemView(getContext())
          .setAsLabel(
            "Hail Finder"));

        main_menu.add(
          new SupportListItemView(getContext())
          .setLeftIcon(
            R.drawable.ic_search)
          .setTitle(
            "Find Hail in Map")
          .setRightIcon(
            R.drawable.ic_chevron_right)
          .setAction(
            new Runnable()
            {
              @Override
              public void run()
              {
                // Empties the "hail_finder" preference before HailFinderFragment is created, so
                // that fragment never opens with a value left over from an earlier use.
                HailRecon.setString("hail_finder", "");
                getReconActivity().setMenuFragment(new HailFinderFragment().slideInRight());
              }
            }));

        // The title is read from "date_range_text" only while the menu is being built, falling
        // back to "Last 24 Months". A changed range appears only after onCreateView runs again.
        main_menu.add(
          new SupportListItemView(getContext())
          .setLeftIcon(
            R.drawable.ic_swap_vert)
          .setTitle(
            HailRecon.getString("date_range_text", "Last 24 Months"))
          .setRightIcon(
            R.drawable.ic_chevron_right)
          .setAction(
            new Runnable()
            {
              @Override
              public void run()
              {
                // Calls getSupportActivity() instead of getReconActivity(), so this row does not
                // need the host to be a ReconActivity2.
                getSupportActivity().setMenuFragment(new HailFinderSettingsFragment().slideInRight());
              }
            }));

        main_menu.add(
          new SupportListItemView(getContext())
          .setAsLabel(
            "Canvassing"));

        main_menu.add(
          new SupportListItemView(getContext())
          .setLeftIcon(
            R.drawable.ic_signal_cellular_4_bar)
          .setTitle(
            "Leaderboard")
          .setRightIcon(
            R.drawable.ic_chevron_right)
          .setAction(
            showLeaderboard()));
      }

      // ##################################################################################

      return main_menu;
    }

    catch (Exception oops)
    {
      // Any exception thrown while building, from a preference read or a row builder, returns an
      // ExceptionView in place of the menu. Unlike the other two fragments that build an
      // ExceptionView, this one does not call send() on it.
      return new ExceptionView(getSupportActivity(), oops);
    }
  }
}
