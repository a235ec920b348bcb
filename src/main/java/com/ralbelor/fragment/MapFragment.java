/*
 * Shows a Google map that centres on the device's location once and offers helpers for placing
 * markers and moving the camera. When the fragment attaches, it asks for coarse and fine location
 * through TedPermission. When its view is created, it requests the map asynchronously and, if
 * location services are off, offers a dialog that leads to the system location settings.
 * onMapReady stores the map that the listeners and helper methods share, turns on the my-location
 * layer if both permissions are already granted, and starts tracking location changes. The helpers
 * act on that stored map, so they depend on onMapReady having run first.
 */
package com.ralbelor.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.ralbelor.R;
import com.ralbelor.helper.LocationHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Zoom level used by moveToPosition; addMarker uses its own fixed zoom of 14 instead.
     */
    private static final float ZOOM_VALUES = 17f;

    /**
     * Set in onMapReady and null until then; the permission callback, clear and setPadding skip
     * their work while it is null.
     */
    private GoogleMap googleMap;

    /**
     * Latest fix reported by the my-location listener, replaced on each change.
     */
    private Location currentLocation;

    /**
     * Becomes true after the first location fix, so the camera centres on the user only once and
     * not on every later update.
     */
    private boolean isShowedLocation;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map arrives later in onMapReady, so the location-services check below runs before
        // the map exists.
        getMapAsync(this);
        // The dialog's Settings button opens the system location settings, while Cancel only
        // closes the dialog.
        if (!LocationHelper.isLocationEnable(getActivity())) {
            new AlertDialog.Builder(getActivity()).setMessage(
                    getString(R.string.location_not_available, getString(R.string.app_name)))
                    .setPositiveButton(R.string.settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    // Tapping the button is ignored rather than crashing when the
                                    // settings activity cannot be started.
                                    try {
                                        startActivity(new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    } catch (ActivityNotFoundException ex) {
                                        // no location settings screen available
                                    }
                                }
                            })
                    .setNegativeButton(R.string.cancel, null).show();
        }
    }

    @Override
    @SuppressWarnings("ResourceType")
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener covers a grant that arrives after the map is ready by turning on the layer
        // there. A grant that arrives before the map is ready is picked up by onMapReady's own
        // permission check. A denial leaves the layer off.
        TedPermission.with(context)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        if (googleMap != null) {
                            googleMap.setMyLocationEnabled(true);
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {

                    }
                })
                .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .check();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Both permissions must already be granted at this point; a later grant is handled by the
        // listener set up in onAttach.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);
        }
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        // Centres the camera on the first fix only, then keeps recording every new location.
        this.googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (!isShowedLocation) {
                    isShowedLocation = true;
                    moveToPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                }
                currentLocation = location;
            }
        });
    }

    /**
     * Animates the camera to the given point at ZOOM_VALUES, which is 17.
     */
    public void moveToPosition(LatLng latLng) {
        googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_VALUES));
    }

    /**
     * Add markers to google map
     *
     * @param lList
     */
    @SuppressWarnings("ResourceType")
    public List<Marker> addMarkers(List<LatLng> lList) {
        // Each point gets a marker with the ic_map_marker drawable as its icon. The markers are
        // returned in input order so they can later be passed to clearMarker, and an empty list
        // gives an empty result.
        List<Marker> markers = new ArrayList<>();
        for (LatLng l : lList) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_marker);
            MarkerOptions markerOption =
                    new MarkerOptions()
                            .position(new LatLng(l.latitude, l.longitude))
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(icon));

            markers.add(googleMap.addMarker(markerOption));
        }
        return markers;
    }

    /**
     * Removes every marker and other overlay from the map; does nothing before the map is ready.
     */
    public void clear() {
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    /**
     * clear markers
     *
     * @param markers
     */
    public void clearMarker(List<Marker> markers) {
        // Removes only the given markers, such as a list returned by addMarkers, and leaves other
        // map content in place.
        for (Marker m : markers) {
            m.remove();
        }
    }

    /**
     * Sets the map padding.
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setPadding(int left, int top, int right, int bottom) {
        // Padding insets the map's controls and camera centre; ignored until the map exists.
        if (googleMap != null) {
            googleMap.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Moves map to newly set bounds.
     *
     * @param points
     * @param padding
     */
    public void moveToBoundsAnimate(Collection<LatLng> points, int padding) {
        // An empty collection leaves the camera unchanged, because a bounds builder with no points
        // cannot build bounds.
        if (points.size() > 0) {
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            for (LatLng point : points) {
                b.include(point);
            }
            // Jumps to the bounds without animation, keeping padding pixels clear around them.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), padding));
        }
    }

    public void addMarker(LatLng latLng, String title) {
        MarkerOptions markerOption = new MarkerOptions()
                .position(new LatLng(latLng.latitude, latLng.longitude))
                .title(title);
        // Clearing first means the map shows only this one titled marker afterwards; the camera
        // then animates to it at zoom 14.
        googleMap.clear();
        googleMap.addMarker(markerOption);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(14)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
}
