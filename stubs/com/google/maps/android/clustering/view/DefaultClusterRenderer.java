// Stand-in for android-maps-utils' com.google.maps.android.clustering.view.DefaultClusterRenderer
// (that library is built against the real Google Maps). For each group a ClusterManager hands it,
// it places one cluster marker when shouldRenderAsCluster says so (onBeforeClusterRendered, then
// GoogleMap.addMarker), else one marker per item (onBeforeClusterItemRendered, then addMarker,
// then onClusterItemRendered). An item still shown alone that keeps its marker on the map keeps
// that marker (and whatever the app changed on it); every other previous marker is removed.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem>
{
    /** Groups smaller than this are drawn as single items by default. */
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;

    private Map<T, Marker> item_markers = new HashMap<>();
    private Map<Marker, T> marker_items = new HashMap<>();
    private Map<Marker, Cluster<T>> marker_clusters = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> cluster_manager)
    {
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster)
    {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /**
     * Empty here, so a cluster marker keeps the default pin; the library's default draws a bubble
     * with the item count.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions marker_options)
    {
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions marker_options)
    {
    }

    protected void onClusterItemRendered(T item, Marker marker)
    {
    }

    /** Called by the ClusterManager on the main thread with the new groups. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters)
    {
        // Markers change at once here; the library animates them and renders from a queue.
        Map<T, Marker> new_item_markers = new HashMap<>();
        Map<Marker, T> new_marker_items = new HashMap<>();
        Map<Marker, Cluster<T>> new_marker_clusters = new HashMap<>();

        for (Cluster<T> cluster : clusters)
        {
            if (shouldRenderAsCluster(cluster))
            {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                new_marker_clusters.put(map.addMarker(options), cluster);
                continue;
            }

            for (T item : cluster.getItems())
            {
                Marker marker = item_markers.get(item);
                if (marker == null || marker.isRemoved())
                {
                    MarkerOptions options = new MarkerOptions()
                        .position(item.getPosition())
                        .title(item.getTitle())
                        .snippet(item.getSnippet());
                    onBeforeClusterItemRendered(item, options);
                    marker = map.addMarker(options);
                    onClusterItemRendered(item, marker);
                }
                new_item_markers.put(item, marker);
                new_marker_items.put(marker, item);
            }
        }

        for (Marker old : marker_clusters.keySet()) { old.remove(); }
        for (Marker old : marker_items.keySet())
        {
            if (!new_marker_items.containsKey(old)) { old.remove(); }
        }

        item_markers = new_item_markers;
        marker_items = new_marker_items;
        marker_clusters = new_marker_clusters;
    }

    /** The item a marker stands for, or null if it is not an item marker of this renderer. */
    public T getClusterItem(Marker marker)
    {
        return marker_items.get(marker);
    }

    /** The group a cluster marker stands for, or null. */
    public Cluster<T> getCluster(Marker marker)
    {
        return marker_clusters.get(marker);
    }
}
