package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;

import com.google.android.gms.location.Geofence;

/**
 * A geo region as the Pribelix geo API returns it; converts to a Play services Geofence for
 * monitoring and to a Location for distance checks.
 */
public class SimpleGeofence {

    private final String id;
    private final String segworksId;
    private final String name;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long startTime;
    private final long expirationDuration;
    private final int transitionType;

    public SimpleGeofence(String id, String segworksId, String name, double latitude, double longitude, float radius,
                          long startTime, long expirationDuration, int transitionType) {
        this.id = id;
        this.segworksId = segworksId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.startTime = startTime;
        this.expirationDuration = expirationDuration;
        this.transitionType = transitionType;
    }

    public String getId() {
        return id;
    }

    public String getSegworksId() {
        return segworksId;
    }

    public String getName() {
        return name;
    }

    public float getRadius() {
        return radius;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    /**
     * The region id becomes the request id, which transition events report back. Play services
     * replaces a monitored fence that has the same request id. The start time is not applied here.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expirationDuration)
                .build();
    }

    /**
     * Only the centre is copied, with the name as provider. The radius is not, so distances are
     * measured to the centre, not the edge.
     */
    public Location toLocation() {
        Location location = new Location(name);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
