/*
 * Receives geofence transition broadcasts and rebuilds the Play services GeofencingEvent from the
 * intent. It passes the event to a new GeofenceTransitionService bound to this context's
 * GeoLocationService. Error events are logged with their code and dropped, and any exception is
 * logged so that onReceive never throws.
 */
package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.location.geo.GeofenceTransitionService;
import com.pribelix.android.sdk.internal.log.Logger;

@Deprecated
public class GeofenceTransitionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("Geofence transition handler called.");

        try {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            // An error event is not passed on; only its error code reaches the log.
            if (geofencingEvent.hasError()) {
                Logger.e("Geofence event error code:" + geofencingEvent.getErrorCode());
                return;
            } else {
                GeofenceTransitionService geofenceTransitionService = new GeofenceTransitionService(GeoLocationService.geoLocationService(context));
                geofenceTransitionService.processEvent(geofencingEvent);
            }
        } catch (Exception e) {
            Logger.e("Exception caught in the geofence transition listener: " + e);
        }

    }
}
