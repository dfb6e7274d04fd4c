package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;

/**
 * This Broadcast Receiver is listening for boot and reboot.
 * This allows the library to reregister any geofences and the significant location listener.
 */
@Deprecated
public class BootReceiver extends BroadcastReceiver {
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("Entered onReceive: " + intent.getExtras());

        this.context = context;

        reregisterSignificantLocationAndGeofences();
    }

    /**
     * The context comes from the latest onReceive, so this must only run after that call has
     * stored it.
     */
    void reregisterSignificantLocationAndGeofences() {
        GeoLocationService geoLocationService = GeoLocationService.geoLocationService(context);
        geoLocationService.restoreRegistrationIfRequired();
    }
}
