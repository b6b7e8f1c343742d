/*
 * Owns marker clustering for the recon map. It holds a lazily built ClusterManager wired to a
 * custom renderer and click listeners, a list mirroring every item handed to the manager, a
 * clustering-enabled flag, and a list of markers to discard. addClusterItem() keeps that list and
 * the manager in step, and forceCluster() rebuilds the manager's contents from the list. cluster()
 * does nothing in canvassing mode; otherwise it removes and forgets the discard markers and
 * re-clusters on the UI thread. Failures in either method are logged remotely and shown as a
 * dialog.
 */
package com.belvitro.hailrecon.core;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.models.MarkerOptionsClusterItem;
import com.belvitro.hailrecon.views.ExceptionView;

import java.util.ArrayList;

public class

ReconMapFragmentClusteringModule

        extends ReconMapFragmentModule
{
    private ClusterManager<MarkerOptionsClusterItem>    cluster_manager;
    public ClusterManager<MarkerOptionsClusterItem>     getClusterManager()
    {
        if (cluster_manager == null)
        {
            // Camera-idle events go only to the fragment, because the override does not call the
            // manager's own handler.
            cluster_manager = new ClusterManager<MarkerOptionsClusterItem>(getReconMapFragment().getContext(), getMap())
            {
                @Override
                public void onCameraIdle()
                { getReconMapFragment().onCameraIdle(); }
            };

            cluster_manager.setRenderer(getClusterRenderer());
            cluster_manager.setOnClusterItemClickListener(getClusterItemClickListener());
            cluster_manager.setOnClusterClickListener(getClusterClickListener());
        }

        return cluster_manager;
    }

    private ArrayList<MarkerOptionsClusterItem> cluster_items;
    /**
     * Tracks every item given to the manager, so duplicates can be refused and forceCluster() can
     * re-add them after clearing.
     */
    public ArrayList<MarkerOptionsClusterItem> getClusterItems()
    {
        if (cluster_items == null)
        { cluster_items = new ArrayList<>(); }
        return cluster_items;
    }

    /**
     * contains() compares items with equals(); an item already tracked is ignored, so the manager
     * never receives it twice.
     */
    public void addClusterItem(MarkerOptionsClusterItem cluster_item)
    {
        if (!getClusterItems().contains(cluster_item))
        {
            getClusterItems().add(cluster_item);
            getClusterManager().addItem(cluster_item);
        }
    }

    /**
     * Both sides are cleared together so the tracked list and the manager stay in step.
     */
    public void clearClusterItems()
    {
        getClusterItems().clear();
        getClusterManager().clearItems();
    }

    private CustomClusterRenderer cluster_renderer;
    public CustomClusterRenderer getClusterRenderer()
    {
        if (cluster_renderer == null)
        { cluster_renderer = new CustomClusterRenderer(getReconMapFragment()); }
        return cluster_renderer;
    }

    private CustomOnClusterClickListener cluster_click_listener;
    public CustomOnClusterClickListener getClusterClickListener()
    {
        if (cluster_click_listener == null)
        { cluster_click_listener = new CustomOnClusterClickListener(getReconMapFragment()); }
        return cluster_click_listener;
    }

    private CustomOnClusterItemClickListener cluster_item_click_listener;
    public CustomOnClusterItemClickListener getClusterItemClickListener()
    {
        if (cluster_item_click_listener == null)
        { cluster_item_click_listener = new CustomOnClusterItemClickListener(getReconMapFragment()); }
        return cluster_item_click_listener;
    }

    private Boolean clustering_enabled;
    /**
     * The boxed flag reads as true until disableClustering() sets it.
     */
    public Boolean isClusteringEnabled()
    {
        if (clustering_enabled == null)
        { clustering_enabled = true; }
        return clustering_enabled;
    }

    /**
     * Sets the flag, runs cluster(), then runs forceCluster() through runOnUiThread, which runs it
     * at once on the UI thread and posts it from any other thread.
     */
    public void enableClustering()
    {
        clustering_enabled = true;
        cluster();
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() { public void run() { forceCluster(); }});
    }
    public void disableClustering()
    {
        clustering_enabled = false;
        cluster();
        getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() { public void run() { forceCluster(); }});
    }

    /**
     * Holds markers that cluster() removes from the map and forgets on its next run outside
     * canvassing mode.
     */
    private ArrayList<Marker> torchable;
    public ArrayList<Marker> getTorchables()
    {
        if (torchable == null)
        { torchable = new ArrayList<>(); }
        return torchable;
    }

    public void forceCluster()
    {
        try {
            // Clustering once with no items empties the manager's output. Re-adding every tracked
            // item and clustering again then rebuilds it from scratch.
            getClusterManager().clearItems();
            getClusterManager().cluster();
            for (MarkerOptionsClusterItem item : getClusterItems()) { getClusterManager().addItem(item); }
            getClusterManager().cluster();
        } catch (final Exception exception) {
            /* Send the exception to Logentries and report it */
            HailRecon.sendToLogentries(HailRecon.getFullLogLine("forceCluster() " + exception.getMessage()));
            new ExceptionView(getReconMapFragment().getContext(), exception)
                    .send()
                    .showAsDialog();
        }
    }

    public void cluster()
    {
        try {
            // In canvassing mode, no marker is removed and nothing is re-clustered.
            if (getReconMapFragment().getMapMode() == ReconMapFragment.MapMode.CANVASSING)
            { return; }

            for (Marker torchable : getTorchables())
            { torchable.remove(); } getTorchables().clear();

            // Only the manager's cluster() call is posted to the UI thread; the discard markers
            // are removed on the calling thread.
            getReconMapFragment().getReconActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getClusterManager().cluster();
                }
            });
        } catch (final Exception exception) {
            /* Send the exception to Logentries and report it */
            HailRecon.sendToLogentries(HailRecon.getFullLogLine("cluster() " + exception.getMessage()));
            new ExceptionView(getReconMapFragment().getContext(), exception)
                    .send()
                    .showAsDialog();
        }
    }

    public ReconMapFragmentClusteringModule(ReconMapFragment reconMapFragment)
    { super(reconMapFragment); }
}
