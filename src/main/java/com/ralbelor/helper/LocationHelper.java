/*
 * Tracks the device position by listening to both the network and GPS providers and keeping the
 * latest fix in public fields. locationPrecision doubles as a state marker. It holds a negative
 * sentinel before any fix, or after seeding from a cached last-known location, and the fix
 * accuracy in metres once a live update arrives. startLocationListener seeds from the last-known
 * location only on the first pass and then registers for updates. onLocationChanged stops
 * listening once accuracy drops under the good-enough threshold, and stopLocationListener can also
 * be called directly.
 */
package com.ralbelor.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ralbelor.ClickApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LocationHelper implements LocationListener {

    private static final String TAG = LocationListener.class.getSimpleName();

    /**
     * The sentinels share a field with real accuracies, which are never negative, so any negative
     * value means no live fix has arrived yet.
     */
    public static final double LOCATION_NEVER_REPORTED = -2.0;
    public static final double LOCATION_REPORTED_BUT_OUTDATED = -1.0;
    /**
     * Accuracy radius in metres; updates stop once a fix is more precise than this.
     */
    public static final float GOOD_ENOUGH_PRECISION = 50f;

    public double locationPrecision;
    public double longitude;
    public double latitude;

    public LocationHelper() {
        locationPrecision = LOCATION_NEVER_REPORTED;
    }

    public void startLocationListener() {
        LocationManager mgr = (LocationManager) ClickApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Seeding runs only while no position has been stored. After that the method just
        // registers for updates again.
        if (locationPrecision == LOCATION_NEVER_REPORTED) {

            // Both permissions must be granted. If either is missing the method returns without
            // registering, and precision keeps its never-reported value.
            if (ActivityCompat.checkSelfPermission(ClickApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ClickApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // The cached GPS fix is preferred, and network is tried only when GPS has none.
                // The fix may be old, so it is marked outdated instead of carrying an accuracy.
                Location location = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    locationPrecision = LOCATION_REPORTED_BUT_OUTDATED;
                }
            }
            else {
                return;
            }
        }

        try {
            // Updates come at most every 5000 ms and after 100 m of movement, from both providers
            // to this one listener. An IllegalArgumentException, thrown for a provider the device
            // lacks, is logged and ends registration, so if the network call throws, GPS is not
            // registered.
            mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, this);
            mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, this);
        }
        catch (IllegalArgumentException e) {
            Log.d(TAG, "Unable to request location updates: " + e.getMessage());
        }
    }

    public void stopLocationListener() {
        try {
            LocationManager mgr = (LocationManager) ClickApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
            // Removes this listener from every provider; any failure is sent to Crashlytics and
            // not thrown.
            mgr.removeUpdates(this);
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        locationPrecision = location.getAccuracy();
        // An accuracy of 0, which a fix reports when it has no accuracy, does not stop listening.
        // A 30 m fix stops updates, while an 80 m fix keeps listening.
        if (locationPrecision > 0 && locationPrecision < GOOD_ENOUGH_PRECISION) {
            stopLocationListener();
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) { }

    @Override
    public void onProviderEnabled(String s) { }

    @Override
    public void onProviderDisabled(String s) { }

    /**
     * Checks only the GPS provider, so a device with network-only location counts as disabled.
     */
    public static boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
