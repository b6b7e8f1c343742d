/*
 * Decides how grouped map markers are drawn. A group of two or more items becomes a single green
 * count icon, but only while the clustering module has clustering enabled and the stored viewing
 * zoom is below the stored clustering zoom; otherwise each item is drawn with its own icon. Before
 * drawing, each item keeps its MarkerOptions. Once its map marker exists, that marker is recorded
 * in the fragment's marker map with the item's JSON and is also kept on the item, so the click
 * listeners can find the item from the marker. The constructor reads context, map and cluster
 * manager from the fragment, so the fragment must be non-null.
 */
package com.belvitro.hailrecon.core;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.belvitro.hailrecon.HailRecon;
import com.belvitro.hailrecon.fragments.ReconMapFragment;
import com.belvitro.hailrecon.models.MarkerOptionsClusterItem;
import com.belvitro.hailrecon.views.ExceptionView;
import com.belvitro.hailrecon.views.ReconMarkerClusterView;

public class CustomClusterRenderer extends DefaultClusterRenderer<MarkerOptionsClusterItem>
{
    private ReconMapFragment fragment;
    public ReconMapFragment getReconMapFragment()
    {
        if (fragment == null) { throw new RuntimeException("CustomClusterRenderer's fragment is null."); }
        return fragment;
    }

    public CustomClusterRenderer(ReconMapFragment fragment)
    {
        super(fragment.getContext(), fragment.getMap(), fragment.getClusteringModule().getClusterManager());

        this.fragment = fragment;
    }

    /**
     * Boxed so it can start unset; the getter turns an unset value into a stored false.
     */
    private Boolean disable_clustering;
    public boolean getDisableClustering()
    {
        if (disable_clustering == null) { disable_clustering = false; } return disable_clustering;
    }

    public void setDisableClustering(Boolean disable)
    {
        disable_clustering = disable;
    }

    private ReconMarkerClusterView cluster_view;
    public ReconMarkerClusterView getReconMarkerClusterView()
    {
        // Created lazily and then reused for every cluster icon, so each render must overwrite the
        // count and color before calling makeIcon.
        if (cluster_view == null) { cluster_view = new ReconMarkerClusterView(getReconMapFragment().getContext()); } return cluster_view;
    }

    @Override
    public boolean shouldRenderAsCluster(Cluster<MarkerOptionsClusterItem> cluster)
    {
        // A lone item is never drawn as a cluster, whatever the zoom settings.
        if (cluster.getSize() < 2) { return false; }
        if (!getReconMapFragment().getClusteringModule().isClusteringEnabled()) { return false; }

        // Uses the stored preference values, not the live camera zoom. For example, a viewing zoom
        // of 12 and a clustering zoom of 14 gives 12 >= 14 as false, so items cluster; at 14 or
        // above they are drawn singly. An unset viewing zoom counts as 2.
        Float viewing_zoom_level = HailRecon.getFloat("viewing_zoom", 2f);
        Integer clustering_zoom_level = HailRecon.getInt("clustering_zl_int", ReconMapFragmentDrawDataModule.DEFAULT_CLUSTER_TO_ZOOM_LEVEL);

        return !(viewing_zoom_level >= clustering_zoom_level);
    }

    /**
     * If the icon cannot be built, the failure is logged and reported, and marker_options is left
     * with whatever icon it already had.
     */
    public void onBeforeClusterRendered(Cluster<MarkerOptionsClusterItem> cluster, MarkerOptions marker_options)
    {
        try
        {
            getReconMarkerClusterView().setFromClusterCount(cluster.getSize());
            getReconMarkerClusterView().setColor(0xFF1AA872);

            marker_options.icon(getReconMarkerClusterView().makeIcon());
        }
        catch (Exception e)
        {
            HailRecon.sendToLogentries(HailRecon.getFullLogLine("onBeforeClusterRendered() " + e.getMessage()));

            new ExceptionView(getReconMapFragment().getContext(), e).send();
        }
    }

    @Override
    public void onBeforeClusterItemRendered(final MarkerOptionsClusterItem cluster_item, MarkerOptions marker_options)
    {
        // The options are stored on the item, and a missing icon is replaced by the failsafe one,
        // so the icon that the deselect step restores is never null.
        cluster_item.setMarkerOptions(marker_options);

        if (cluster_item.getIcon() == null)
        {
            cluster_item.setIcon(ReconMapFragmentDrawDataModule.getFailsafeIcon());
        }

        marker_options.icon(cluster_item.getIcon());
    }

    /*
     * Runs once the actual marker object for a cluster item exists. Register it with the fragment
     * and keep it on the cluster item so it can be used later.
     */
    @Override
    public void onClusterItemRendered(final MarkerOptionsClusterItem cluster_item, final Marker marker)
    {
        // The info window click listener looks markers up in this map to find their
        // ReconMarker_id.
        getReconMapFragment().getReconMarkerMap().put(marker, cluster_item.getMarkerJSON());

        cluster_item.setMarker(marker);
    }
}
