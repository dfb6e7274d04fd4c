/*
 * Processes a geofence transition intent. The event is parsed from the intent and, unless it
 * reports an error, passed to a GeofenceTransitionService that wraps the context's geo location
 * service. Event errors and any thrown exception are logged, never rethrown.
 */
package com.pribelix.android.sdk.internal.handlers.geo;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.pribelix.android.sdk.internal.handlers.ServiceHandler;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.location.geo.GeofenceTransitionService;
import com.pribelix.android.sdk.internal.log.Logger;

public class GeoTransitionHandler implements ServiceHandler {
    @Override
    public void handleIntent(Context context, Intent intent) {
        Logger.d("Geofence transition handler called.");
        try {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // An event with an error is logged with its error code and not processed further.
            if (event.hasError()) {
                Logger.e("Geofence event error code:" + event.getErrorCode());
                return;
            }

            GeoLocationService geoLocationService = GeoLocationService.geoLocationService(context);
            GeofenceTransitionService geofenceTransitionService = new GeofenceTransitionService(geoLocationService);
            geofenceTransitionService.processEvent(event);

        } catch (Exception e) {
            Logger.e("Exception caught in the geofence transition listener: " + e);
        }
    }
}
