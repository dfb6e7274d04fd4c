/*
 * Sends a significant-time location update to the geo location service. If the intent carries no
 * location result, it falls back to asking GeoHelper for the last known location, which arrives
 * through a callback. Both paths end in informGeoService, and exceptions raised while handling the
 * intent are logged as warnings.
 */
package com.pribelix.android.sdk.internal.handlers.geo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.pribelix.android.sdk.internal.handlers.ServiceHandler;
import com.pribelix.android.sdk.internal.location.geo.GeoHelper;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;

public class GeoSignificantTimeHandler implements ServiceHandler {

    @Override
    public void handleIntent(final Context context, Intent intent) {
        Logger.v("onReceive (SignificantTimeReceiver)");
        try {
            LocationResult result = LocationResult.extractResult(intent);
            if (result == null) {
                Logger.v("Null location, getting last known location");
                // context is declared final so that this callback can capture it.
                GeoHelper.getLastLocation(context, new GeoHelper.LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        informGeoService(context, location);
                    }
                });
            } else {
                informGeoService(context, result.getLastLocation());
            }

        } catch (Exception e) {
            Logger.w("Exception caught in the significant location time listener: " + e);
        }
    }

    public void informGeoService(Context context, final Location location) {
        // This null check covers both paths, including a fallback lookup that yields no location.
        if (null == location) return;
        Logger.v("Location : " + location.toString());
        final GeoLocationService geoService = GeoLocationService.geoLocationService(context);
        geoService.receivedLocation(location, false);
    }
}
