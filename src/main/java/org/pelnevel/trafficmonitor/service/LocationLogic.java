package org.pelnevel.trafficmonitor.service;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Keeps location in passive mode and switches to an active provider for one fix at a time. The
 * last 25 fixes are held in a shared history.
 */
final class LocationLogic implements LocationListener {


    /**
     * Static and reassigned by every constructor; the static lookups use whichever instance ran
     * last. With no instance, getAdjustedLastLocation hits the catch and returns null.
     */
    private static LocationManager locationManager;

    private Context ctx;
    private boolean isCurrentLocationModePassive;
    boolean isStarted = false;

    /**
     * Shared by all instances, oldest first and capped at 25; every access synchronizes on the
     * list itself.
     */
    final static ArrayList<android.location.Location> locationHistory = new ArrayList<android.location.Location>();

    LocationLogic(Context context) {
        ctx = context;
        locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns true only when it actually switched to passive, and false if already passive or if
     * the request threw.
     */
    final boolean requestPassiveLocation() {
        // switch to passive and let all apps decide when to get a location
        if (isCurrentLocationModePassive)
            return false;
        try {
            // Existing updates are removed first so only one provider subscription is ever
            // registered.
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 5000L, 0, this);
            isCurrentLocationModePassive = true;
            return true;
        } catch (SecurityException se) {
            // no permissions to get location, returns false
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * The network provider is preferred over GPS. If neither is enabled and allowed, nothing is
     * requested and the mode is unchanged.
     */
    void requestSingleActiveLocation() {
        // ask for an active location fix; onLocationChanged switches back to passive
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && PowerSave.isNetworkLocationAllowed()) {
                isCurrentLocationModePassive = false;
                locationManager.removeUpdates(this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0, this);
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && PowerSave.isGpsAllowed()) {
                isCurrentLocationModePassive = false;
                locationManager.removeUpdates(this);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0, this);
            }
        } catch (SecurityException se) {
            // no permissions to get location
        } catch (Exception e) {
        }
    }

    /**
     * Returns the newer of the last GPS and network fixes, or null. On a SecurityException it goes
     * on with whatever was already read.
     */
    static android.location.Location getAdjustedLastLocation() {
        android.location.Location gps = null;
        android.location.Location network = null;
        android.location.Location fallback = null;
        try {
            gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException se) {
            // no permissions
        } catch (Exception e) {
            return fallback;
        }
        // take the newer of the two last known fixes
        if (gps != null) {
            // When the timestamps are equal, GPS wins.
            if (network == null) fallback = gps;
            else if (gps.getTime() >= network.getTime()) fallback = gps;
            else fallback = network;
        } else fallback = network;

        if (fallback == null) {
            return null;
        } else {
            // degrade the accuracy if the fix is old
            long ctime = Time.getWallclockTimeMillis();
            long goodLocationInterval = PowerSave.getGoodLocationTimeInterval();
            if (fallback.getTime() < ctime - goodLocationInterval) {
                // make bad accuracy if too old
                long age = ctime - goodLocationInterval - fallback.getTime();
                // Example: a fix 70 s old with a 60 s good interval gives age 10000 ms, and 10000
                // / 200 adds 50 m.
                fallback.setAccuracy((float) (fallback.getAccuracy() + age / 200L)); // 5 m per second of age
            }
        }
        return fallback;
    }
    /**
     * Returns fixes newest first whose monotonic time is at least top, so top must be in the same
     * microsecond units. It stops at the first older fix and assumes the history is in time order.
     */
    static ArrayList<android.location.Location> getLocationsByTime(long top) {
        ArrayList<android.location.Location> res = new ArrayList<android.location.Location>();
        // walk through the locations, starting from the end, cut off when we pass the given time
        synchronized (locationHistory) {
            for(int i=locationHistory.size() - 1; i >= 0; i--) {
                android.location.Location location = locationHistory.get(i);
                final long ti = Time.getLocationMonotonicMicros(location);

                if (ti < top)
                    break;

                res.add(location);
            }
        }
        return res;
    }


    // LocationListener methods

    @Override
    public void onLocationChanged(android.location.Location location) {
        synchronized (locationHistory) {
            locationHistory.add(location);
            // Drops the oldest entry so the history never holds more than 25 fixes.
            if (locationHistory.size() > 25) locationHistory.remove(0);
            // An active request ends with the first fix it delivers.
            if (!isCurrentLocationModePassive) {
                // switch back to passive once we've got a location
                requestPassiveLocation();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status other than available during an active request drops back to passive.
        if (status != LocationProvider.AVAILABLE && !isCurrentLocationModePassive) {
            // switch back to passive
            requestPassiveLocation();
        }
    }
}
