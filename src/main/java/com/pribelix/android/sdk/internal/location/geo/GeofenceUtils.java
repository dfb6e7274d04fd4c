package com.pribelix.android.sdk.internal.location.geo;

/**
 * Shared geofence constants.
 */
public final class GeofenceUtils {

    /**
     * Delimiter used when several geofence ids are joined into one string.
     */
    public static final CharSequence GEOFENCE_ID_DELIMITER = ",";

    // Debugging tag for the application
    public static final String APPTAG = "Geofence Detection";
}
