// Stand-in for android-maps-utils' com.google.maps.android.clustering.ClusterManager (that library
// is built against the real Google Maps). It keeps the items, groups them on cluster() by distance
// at the camera's zoom (items within 100 dp of a group's first item join it), hands the groups to
// its renderer, and as the map's marker click listener sends a tap on a rendered marker to the
// item or cluster click listener.
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener
{
    /** Items closer than this, in dp at the camera's zoom, are grouped. */
    private static final double MAX_DISTANCE_DP = 100d;

    public interface OnClusterClickListener<T extends ClusterItem>
    {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem>
    {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap map;
    private final List<T> items = Collections.synchronizedList(new ArrayList<T>());
    private final Handler main_handler = new Handler(Looper.getMainLooper());

    private volatile DefaultClusterRenderer<T> renderer;
    private volatile OnClusterClickListener<T> cluster_click_listener;
    private volatile OnClusterItemClickListener<T> cluster_item_click_listener;

    public ClusterManager(Context context, GoogleMap map)
    {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer)
    {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener)
    {
        cluster_click_listener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener)
    {
        cluster_item_click_listener = listener;
    }

    public void addItem(T item)
    {
        items.add(item);
    }

    public void clearItems()
    {
        items.clear();
    }

    /** Regroups the items now and renders the groups, on the main thread. */
    public void cluster()
    {
        // Here grouping and rendering run at once on the main thread; the library groups in a
        // background task.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            main_handler.post(new Runnable() { @Override public void run() { cluster(); } });
            return;
        }

        List<T> current;
        synchronized (items) { current = new ArrayList<>(items); }
        renderer.onClustersChanged(group(current, map.getCameraPosition().zoom));
    }

    /** Reclusters when the camera stops. */
    @Override
    public void onCameraIdle()
    {
        // Reclusters on every idle; the library's default reclusters only when the zoom has
        // changed.
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        T item = renderer.getClusterItem(marker);
        if (item != null)
        {
            OnClusterItemClickListener<T> listener = cluster_item_click_listener;
            return listener != null && listener.onClusterItemClick(item);
        }

        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null)
        {
            OnClusterClickListener<T> listener = cluster_click_listener;
            return listener != null && listener.onClusterClick(cluster);
        }

        return false;
    }

    /**
     * Each item not yet grouped, in the order added, starts a group at its position that takes
     * every other ungrouped item within MAX_DISTANCE_DP of it (in world pixels at the whole zoom
     * level, spherical Mercator).
     */
    private Set<Cluster<T>> group(List<T> current, float zoom)
    {
        double span = MAX_DISTANCE_DP / (256d * Math.pow(2d, Math.floor(zoom)));

        int count = current.size();
        double[] x = new double[count];
        double[] y = new double[count];
        for (int i = 0; i < count; i++)
        {
            LatLng position = current.get(i).getPosition();
            x[i] = position.longitude / 360d + 0.5d;
            double sin = Math.sin(Math.toRadians(position.latitude));
            y[i] = 0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI);
        }

        Set<Cluster<T>> groups = new LinkedHashSet<>();
        boolean[] grouped = new boolean[count];
        for (int i = 0; i < count; i++)
        {
            if (grouped[i]) { continue; }
            grouped[i] = true;
            Group<T> group = new Group<>(current.get(i).getPosition());
            group.items.add(current.get(i));
            for (int j = i + 1; j < count; j++)
            {
                // An item stays in the first group that reaches it; the library moves it to a
                // nearer group's centre.
                if (!grouped[j] && Math.abs(x[j] - x[i]) <= span && Math.abs(y[j] - y[i]) <= span)
                {
                    grouped[j] = true;
                    group.items.add(current.get(j));
                }
            }
            groups.add(group);
        }
        return groups;
    }

    private static final class Group<T extends ClusterItem> implements Cluster<T>
    {
        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        Group(LatLng position) { this.position = position; }

        @Override public LatLng getPosition() { return position; }
        @Override public Collection<T> getItems() { return items; }
        @Override public int getSize() { return items.size(); }
    }
}
