package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;

import com.pribelix.android.sdk.internal.log.Logger;

import java.util.Calendar;

/**
 * Base service to hold common functionality needed for any Geo fencing mode
 *
 */
public abstract class GeoModeBase {
    protected LocationSettings locationSettings;
    protected GeofenceApi geofenceApi;
    protected LocationMonitor locationMonitor;

    /**
     * Request new geofences on the first location, after a significant distance or once the last request is too old.
     *
     * @param location the current location
     */
    void processLocationForUpdatingGeofences(Location location) {
        Location lastGeoFenceRequestLocation = locationSettings.getGeofenceRequestLocation();

        if (null != lastGeoFenceRequestLocation) {
            float distanceFromLastRequestLocation = lastGeoFenceRequestLocation.distanceTo(location);
            Calendar calendar = Calendar.getInstance();
            // Cutoff is now minus significantTimeSeconds; e.g. with 3600 a success older than one
            // hour counts as stale.
            calendar.add(Calendar.SECOND, (int) -locationSettings.significantTimeSeconds);
            long expirationTime = calendar.getTimeInMillis();
            long lastGeoFenceRequestSuccessTime = locationSettings.getGeofenceRequestSuccessTime();

            // Either reaching the distance threshold or a stale last success triggers a request;
            // distance is from the last request location, not the last fix.
            if (locationSettings.significantDistanceMeters <= distanceFromLastRequestLocation || lastGeoFenceRequestSuccessTime < expirationTime) {
                logLocationEvent(String.format("Significant Change- Last geofence data request distance :%2.2f,  time :%d, location:", distanceFromLastRequestLocation, lastGeoFenceRequestSuccessTime), location);
                geofenceApi.requestGeofences(location);
            }
        } else {
            logLocationEvent("First location", location);
            geofenceApi.requestGeofences(location);
        }
    }

    /**
     * Checks if two location objects are equal
     *
     * @param locationA
     * @param locationB
     * @return true if they are equal
     */
    public boolean locationsAreEqual(Location locationA, Location locationB) {
        // Exact float and double comparison; values differing only by rounding count as different.
        if (locationA.getLatitude() == locationB.getLatitude() && locationA.getLongitude() == locationB.getLongitude() && locationA.getAccuracy() == locationB.getAccuracy()) {
            return true;
        }
        return false;
    }

    /**
     * Log a location event
     * @param label
     * @param location
     */
    protected void logLocationEvent(String label, Location location) {
        Logger.d(label + ": " + location.getProvider() + ", " + location.getLatitude() + ", " + location.getLongitude());
    }

}
