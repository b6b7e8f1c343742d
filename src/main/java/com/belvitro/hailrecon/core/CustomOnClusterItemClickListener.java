/*
 * Tracks the one marker selected in canvassing mode and reacts to taps on single markers. A
 * selection stores a deselect runnable that captures the item. The next selection, or
 * setSelection(null), runs that runnable first: it restores the normal icon, removes the torchable
 * markers, re-adds the item, re-clusters and clears the contact and status controls.
 * selectMarkerInCanvassingMode enlarges the new marker only after the old one has been restored.
 * Outside canvassing mode, a tap only opens the marker's info window.
 */
package com.belvitro.hailrecon.core;

import android.os.Handler;

import com.dramerex.support.utilities.SupportJSON;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.models.MarkerOptionsClusterItem;
import com.belvitro.hailrecon.views.ExceptionView;

public class CustomOnClusterItemClickListener extends ReconMapFragmentModule
        implements ClusterManager.OnClusterItemClickListener<MarkerOptionsClusterItem>
{
    /**
     * setSelection(null) does not reset this field, so getSelection still returns the last item
     * after a deselect.
     */
    private MarkerOptionsClusterItem selection;

    public MarkerOptionsClusterItem getSelection()
    {
        return selection;
    }

    private Runnable deselect_runnable;
    /**
     * Drops the pending restore without running it, so the marker keeps its large icon and the
     * controls stay as they are.
     */
    public void removeDeselectRunnable()
    {
        deselect_runnable = null;
    }

    public void setSelection(final MarkerOptionsClusterItem item)
    {
        if (item == null)
        {
            // A null argument deselects: the pending restore runs once and is then cleared, so a
            // second null call does nothing.
            if (deselect_runnable != null) { deselect_runnable.run(); } deselect_runnable = null;

            return;
        }

        // Restores the previous selection before replacing it; the old runnable is not cleared
        // here because it is overwritten just below.
        if (deselect_runnable != null) { deselect_runnable.run(); }

        selection = item;
        deselect_runnable = new Runnable()
        {
            @Override
            public void run()
            {
                /* Return large icon back to normal. */
                item.getMarker().setIcon(item.getIcon());

                /* Unhide all markers to make them clickable. */
                for (Marker non_clustered : getReconMapFragment().getClusteringModule().getTorchables()) non_clustered.remove();
                // The item goes back into the clustering module, and cluster() redraws the map so
                // it can be grouped again.
                getReconMapFragment().getClusteringModule().addClusterItem(item);
                getReconMapFragment().getClusteringModule().getClusterManager().cluster();

                getReconMapFragment().getCanvassingModule().getContactInfoView().hide();
                getReconMapFragment().getCanvassingModule().getAccessoryView().getControlView().clearChosenStatusVisually();
                getReconMapFragment().getCanvassingModule().getAccessoryView().getControlView().setSelectedStatusId(null);
            }
        };
    }

    public CustomOnClusterItemClickListener(ReconMapFragment fragment)
    {
        super(fragment);
    }

    /**
     * A null item throws; any other failure during selection is shown as a dialog instead.
     */
    public void selectMarkerInCanvassingMode(final MarkerOptionsClusterItem item)
    {
        if (item == null)
        {
            throw new RuntimeException("selectMarkerInCanvassingMode()'s item argument is null.");
        }

        try
        {
            // This must come before the icon change, so the previously selected marker gets its
            // normal icon back before this one is enlarged.
            setSelection(item);

            /* Tell which marker is selected (reverted by the deselect runnable). */
            item.getMarker().setIcon(item.getLargeIcon());
            if (item.getMarker().isInfoWindowShown())
            {
                item.getMarker().hideInfoWindow();
            }

            /* Expand the current controls view to match the marker. */
            getReconMapFragment().getCanvassingModule().getAccessoryView().getControlView().expand(item.getMarkerJSON());
            // Both ids are read from the item's marker JSON, with null as the default when a key
            // is absent.
            getReconMapFragment().getCanvassingModule().getContactInfoView().fetchDataAndShow(
                    SupportJSON.getLong(item.getMarkerJSON(), "ReconMarker_id", null));

            getReconMapFragment().getCanvassingModule().getAccessoryView().getControlView().chooseStatusVisually(
                    SupportJSON.getLong(item.getMarkerJSON(), "ReconMarkerStatus_id", null));
        }
        catch (Exception e)
        {
            new ExceptionView(getReconMapFragment().getContext(), e).showAsDialog();
        }
    }

    @Override
    public boolean onClusterItemClick(final MarkerOptionsClusterItem cluster_item)
    {
        if (getReconMapFragment().getMapMode() == ReconMapFragment.MapMode.CANVASSING)
        {
            selectMarkerInCanvassingMode(cluster_item);
        }
        else
        {
            // The info window is opened on a later pass of the current thread's message queue
            // rather than inside the click callback.
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    cluster_item.getMarker().showInfoWindow();
                }
            });
        }

        // The click is consumed in both modes.
        return true;
    }
}
