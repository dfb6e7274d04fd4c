/*
 * Handles significant-time broadcasts. It takes the Location stored under the Play services
 * location extra and passes it to GeoMode1Service.receivedLocation with the flag false.
 */
package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.pribelix.android.sdk.internal.location.geo.GeoMode1Service;
import com.pribelix.android.sdk.internal.log.Logger;

/**
 * This Broadcast Receiver is listening for significant location time events.
 */
@Deprecated
public class SignificantTimeReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("onReceive (SignificantTimeReceiver)");

        try {
            Bundle b = intent.getExtras();
            Logger.v("Bundle : " + b.keySet().toString());

            Location location = (Location) b.get("com.google.android.location.LOCATION");
            // A broadcast without a location under this key returns quietly before the service is
            // touched.
            if (null == location)
				return;
            Logger.v("Location : " + location.toString());

    		GeoMode1Service geoMode1Service = GeoMode1Service.geoLocationService(context);
    		geoMode1Service.receivedLocation(location, false);

        } catch (Exception e) {
    		// Any failure, including a missing extras bundle, is logged as a warning and
    		// swallowed.
    		Logger.w("Exception caught in the significant location time listener: " + e);
        }
    }
}
