/*
 * Runs on each scheduled poll alarm. It asks GeoMode1Service's standard location source to keep
 * polling and forwards every reported location to receivedLocation with the flag true; the
 * significant distance and time receivers pass false instead.
 */
package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationListener;
import com.pribelix.android.sdk.internal.location.geo.GeoMode1Service;
import com.pribelix.android.sdk.internal.log.Logger;

/**
 * This Broadcast Receiver is triggered by the scheduled poll alarm.
 * It continues polling for the location and passes each new location on.
 */
@Deprecated
public class PollAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("Scheduled poll started.");

        try {
            Bundle b = intent.getExtras();
            // Logging the keys requires an extras bundle; an intent without one throws here, the
            // catch only logs it, and polling is not continued for that alarm.
            Logger.v("Bundle : " + b.keySet().toString());

            // Declared final because the anonymous listener below captures it to forward each
            // location.
            final GeoMode1Service geoMode1Service = GeoMode1Service.geoLocationService(context);
            geoMode1Service.getStandardLocation().continuePolling(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    geoMode1Service.receivedLocation(location, true);
                }
            });

        } catch (Exception e) {
            Logger.e("Exception caught in the gps location poll broadcast receiver" + e);
        }
    }
}
