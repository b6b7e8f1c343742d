/*
 * Drives the map's canvassing mode. Entering switches the fragment's mode, turns clustering off,
 * hides the map options button, takes over the back button, and shows satellite imagery with the
 * canvassing controls; exiting reverses these steps. Two overlays, an accessory view and a
 * contact-info view, are built lazily, added to the activity's material layout in the constructor,
 * and rebuilt on demand. The back action installed on entry ties backOut() to
 * exitCanvassingMode().
 */
package com.belvitro.hailrecon.core;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.views.CanvassingAccessoryView;
import com.belvitro.hailrecon.views.CanvassingContactInfoView;

public class

ReconMapFragmentCanvassingModule

        extends ReconMapFragmentModule
{
	private CanvassingAccessoryView         accessory_view;
	/**
	 * The instance is replaced only when recreateAccessoryView() nulls the field, which makes this
	 * getter build a fresh view.
	 */
	public CanvassingAccessoryView getAccessoryView()
	{
		if (accessory_view == null)
		{
			accessory_view = new CanvassingAccessoryView(getReconMapFragment());
		}

		return accessory_view;
	}

	private CanvassingContactInfoView       contact_info_view;
	public CanvassingContactInfoView getContactInfoView()
	{
		if (contact_info_view == null)
		{ contact_info_view = new CanvassingContactInfoView(getReconMapFragment()); }
		return contact_info_view;
	}

	/**
	 * Closes one layer per back press: contact info first, then the expanded controls. It returns
	 * false only when nothing was open, and the back action set on entry treats that as a request
	 * to leave canvassing mode.
	 */
	public boolean backOut()
	{
		if (getContactInfoView().isShowing())
		{
			getReconMapFragment().getCanvassingModule().getContactInfoView().hide();
			return true;
		}
		else if (getAccessoryView().getControlView().isExpanded())
		{
			getAccessoryView().getControlView().collapse();
			return true;
		}

		return false;
	}

	public void recreateAccessoryView()
	{
		/* Remove the currently visible views */
		if (getAccessoryView().getParent() == getReconMapFragment().getReconActivity().getMaterialLayout())
		{ getReconMapFragment().getReconActivity().getMaterialLayout().removeView(getAccessoryView()); }
		// A view is removed only when the material layout is its parent, so a detached view is
		// left alone.
		if (getContactInfoView().getParent() == getReconMapFragment().getReconActivity().getMaterialLayout())
		{ getReconMapFragment().getReconActivity().getMaterialLayout().removeView(getContactInfoView()); }

		/* Re-initialize the views so that selection status is cleared */
		accessory_view = null;
		// With both fields nulled, the getters below build new views, which are added in the same
		// order as in the constructor.
		contact_info_view = null;
		getReconMapFragment().getReconActivity().getMaterialLayout().addView(getAccessoryView());
		getReconMapFragment().getReconActivity().getMaterialLayout().addView(getContactInfoView());
	}



	/**
	 * Does nothing if already canvassing. The mode is set before clustering is disabled, so the
	 * clustering module's cluster() returns early and only its forced re-cluster runs.
	 */
	public void enterCanvassingMode()
	{
        /* Do the following only when not in canvassing mode */
		if (getReconMapFragment().getMapMode() != ReconMapFragment.MapMode.CANVASSING)
		{
            /* Enter canvassing mode */
			getReconMapFragment().setMapMode(ReconMapFragment.MapMode.CANVASSING);

            /* Disable map clustering */
			getReconMapFragment().getClusteringModule().disableClustering();

            /* Hide the map options */
			getReconMapFragment().getReconActivity().getMapOptionsFab().hide(true);

            /* Give control of functionality to the back button */
			getReconMapFragment().getReconActivity().setBackAction(new Runnable()
			{ public void run() { if (!backOut()) { exitCanvassingMode(); }}});

            /* Display the canvassing controls */
			getAccessoryView().showControls();

            /* Display the satellite imagery */
			getReconMapFragment().setMapType(GoogleMap.MAP_TYPE_HYBRID);

			getReconMapFragment().getClusteringModule().getClusterManager().cluster();

			getReconMapFragment().applyFollowingState();
		}
	}

	public void exitCanvassingMode()
	{
        /* Only do the following in canvassing mode */
		if (getReconMapFragment().getMapMode() == ReconMapFragment.MapMode.CANVASSING)
		{
			// The mode stays CANVASSING until near the end, so the cluster() call inside
			// enableClustering() also returns early and only the forced re-cluster runs.
			getReconMapFragment().getClusteringModule().getClusterItemClickListener().setSelection(null);

            /* Re-enable map clustering */
			getReconMapFragment().getClusteringModule().enableClustering();

            /* Hide the accessory view */
			getAccessoryView().hideControls();

			getReconMapFragment().getClusteringModule().getTorchables().clear();

			getReconMapFragment().stopFollowing();

            /* Show the map options */
			getReconMapFragment().getReconActivity().getMapOptionsFab().show(true);

            /* Enter default mode */
			getReconMapFragment().setMapMode(ReconMapFragment.MapMode.DEFAULT);

			/* Give the back button back to the map */
			getReconMapFragment().getReconActivity().setBackAction(null);
		}
	}



	/**
	 * If the stored "active" flag (default false) is true, both views are rebuilt, which clears
	 * any selection, and shown; otherwise the existing accessory view is only set to GONE.
	 */
	public void updateCanvassingAccessoryVisibility()
	{
		if (HailRecon.getBoolean("active", false))
		{
			recreateAccessoryView();
			getAccessoryView().setVisibility(View.VISIBLE);
		}
		else
		{ getAccessoryView().setVisibility(View.GONE); }
	}



	public ReconMapFragmentCanvassingModule(ReconMapFragment reconMapFragment)
	{
		super(reconMapFragment);

		// Both overlays are attached to the activity's material layout as soon as the module is
		// built.
		getReconMapFragment().getReconActivity().getMaterialLayout().addView(getAccessoryView());
		getReconMapFragment().getReconActivity().getMaterialLayout().addView(getContactInfoView());
	}
}
