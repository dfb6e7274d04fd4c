/*
 * Takes a significant-distance location result from the intent and sends its most recent location
 * to the geo location service. A missing result or a null location ends handling early, and any
 * exception is logged as a warning.
 */
package com.pribelix.android.sdk.internal.handlers.geo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.pribelix.android.sdk.internal.handlers.ServiceHandler;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;

public class GeoSignificantDistanceHandler implements ServiceHandler {
    @Override
    public void handleIntent(Context context, Intent intent) {
        Logger.v("onReceive (SignificantDistanceReceiver)");
        try {
            LocationResult result = LocationResult.extractResult(intent);
            if (result == null) {
                Logger.v("Got Null Location");
                return;
            }

            informGeoService(context, result.getLastLocation());
        } catch (Exception e) {
            Logger.w("Exception caught in the significant location distance listener: " + e);
        }
    }

    public void informGeoService(Context context, final Location location) {
        if (null == location)
            return;
        // The age is in milliseconds and is logged in whole seconds: a fix taken 30500 ms ago logs
        // 30.
        long age = System.currentTimeMillis() - location.getTime();
        Logger.v("Location age " + (age / 1000));
        Logger.v("Location : " + location.toString());
        final GeoLocationService geoService = GeoLocationService.geoLocationService(context);

        // Passes false, as the significant-time handler does; the polling handler passes true.
        geoService.receivedLocation(location, false);
    }
}
