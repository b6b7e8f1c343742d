/*
 * Lets the user pick a point by panning a map, shows the street and city for it, and on the button
 * press stores that point and closes the activity. onCreateView inflates the binding and attaches
 * a child MapFragment, whose async callback onMapReady centres the camera on the last GPS fix and
 * registers a camera-idle listener. That listener writes the camera target to currentLocation and
 * passes it to updateAddress on a pool thread, which geocodes it and posts the text back to the UI
 * thread. createMarker reads currentLocation, so nothing is saved until the camera has come to
 * rest at least once.
 */
package com.belvitro.hailrecon.fragments

import android.Manifest
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.belvitro.hailrecon.HailRecon
import com.belvitro.hailrecon.R
import com.belvitro.hailrecon.databinding.FragmentNewMarkerBinding

import java.util.Locale

class NewMarkerFragment : Fragment(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
    GoogleMap.OnInfoWindowClickListener {

    private var mMap: GoogleMap? = null
    private var currentLocation: LatLng? = null
    private var mapFragment: MapFragment? = null
    private lateinit var binding: FragmentNewMarkerBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentNewMarkerBinding.inflate(inflater, container, false)

        // The MapFragment instance is kept in a field and created only once, so getMapAsync is
        // registered once, and each new view re-attaches the same instance.
        if (mapFragment == null) {
            mapFragment = MapFragment.newInstance()
            mapFragment?.getMapAsync(this)
        }

        childFragmentManager.beginTransaction()
            .replace(R.id.new_marker_map_container, mapFragment!!)
            .commit()

        return binding.root
    }

    override fun onResume() {
        super.onResume()

        // The binding is always assigned by the time onResume runs, because onCreateView runs
        // first.
        binding.btnNewMarker.setOnClickListener {
            createMarker()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // With neither location permission granted, the method returns before the idle listener is
        // set, so currentLocation stays null and the button does nothing.
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The last known GPS fix can be null, for example with no cached fix, and the camera then
        // stays where the map put it.
        val location: Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

        location?.let { myLocation ->
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(myLocation.latitude, myLocation.longitude), 15f))
        }

        val uiSettings = mMap?.uiSettings
        uiSettings?.isZoomControlsEnabled = false

        // The camera target, not the device location, is what becomes the marker, so it is re-read
        // every time panning stops. The address is looked up off the main thread.
        mMap?.setOnCameraIdleListener {
            val target = mMap?.cameraPosition?.target
            currentLocation = target
            // The target is captured before the task starts, so the lookup uses the position from
            // this idle event even if the camera moves again.
            AsyncTask.THREAD_POOL_EXECUTOR.execute { updateAddress(target) }
        }
    }

    private fun updateAddress(location: LatLng?) {
        if (location == null) return

        // Any geocoder exception turns into an empty list, so a failed lookup is handled the same
        // way as an address that was not found.
        var addresses: MutableList<Address>? = try {
            val geocoder = Geocoder(context, Locale.getDefault())
            geocoder.getFromLocation(location.latitude, location.longitude, 1)
        } catch (exc: Exception) {
            mutableListOf()
        }

        // An empty result returns here, so the previously shown address text stays on screen.
        if (addresses != null && addresses.isEmpty()) return

        val address = addresses?.get(0)
        // For example, subThoroughfare "12" and thoroughfare "Main St" give "12 Main St", and
        // locality "Springfield", adminArea "IL", postalCode "62701" give "Springfield, IL 62701".
        val street = String.format("%s %s", address?.subThoroughfare, address?.thoroughfare)
        val city = String.format("%s, %s %s", address?.locality, address?.adminArea, address?.postalCode)

        // The text views must be updated on the main thread, while the screen is still there.
        activity?.runOnUiThread {
            binding.txtNewMarkerStreet.text = street
            binding.txtNewMarkerCity.text = city
        }
    }

    private fun createMarker() {
        if (currentLocation == null) return

        // Longitude and latitude are written under these two keys before the activity is finished,
        // so the point is stored before the screen closes.
        HailRecon.setDouble("reconpics.newmarker.lon", currentLocation?.longitude ?: 0.0)
        HailRecon.setDouble("reconpics.newmarker.lat", currentLocation?.latitude ?: 0.0)
        activity.finish()
    }

    /**
     * This and the callbacks below have empty bodies, so connection, location-update and
     * info-window events change nothing in this fragment.
     */
    override fun onConnected(connectionHint: Bundle?) {
    }

    override fun onConnectionSuspended(cause: Int) {
    }

    override fun onConnectionFailed(result: ConnectionResult) {
    }

    override fun onLocationChanged(location: Location) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onInfoWindowClick(marker: Marker) {
    }


}
