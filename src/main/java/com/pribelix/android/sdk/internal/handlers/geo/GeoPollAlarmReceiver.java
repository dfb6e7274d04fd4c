/*
 * Runs a scheduled location poll. It gets the mode-1 geo service for the context, continues
 * polling on its standard location and sends each reported location back to that service. Any
 * exception is logged, not thrown.
 */
package com.pribelix.android.sdk.internal.handlers.geo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationListener;
import com.pribelix.android.sdk.internal.handlers.ServiceHandler;
import com.pribelix.android.sdk.internal.location.geo.GeoMode1Service;
import com.pribelix.android.sdk.internal.log.Logger;

public class GeoPollAlarmReceiver implements ServiceHandler {
    @Override
    public void handleIntent(Context context, Intent intent) {
        Logger.v("Scheduled poll started.");

        try {
            final GeoMode1Service geoMode1Service;
            Bundle b = intent.getExtras();
            // Only logs the extra keys; if the intent has no extras bundle, this line throws and
            // the catch below logs it.
            Logger.v("Bundle : " + b.keySet().toString());
            geoMode1Service = GeoMode1Service.geoLocationService(context);
            geoMode1Service.getStandardLocation().continuePolling(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Passes true on this polled path, whereas the significant-distance and
                    // significant-time handlers pass false.
                    geoMode1Service.receivedLocation(location, true);
                }
            });
        } catch (Exception e) {
            Logger.e("Exception caught in the gps location poll broadcast receiver" + e);
        }
    }
}
