/*
 * On a boot intent, asks the context's geo location service to restore its registration if
 * required; the intent's contents are never read.
 */
package com.pribelix.android.sdk.internal.handlers;

import android.content.Context;
import android.content.Intent;

import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;

public class BootHandler implements ServiceHandler {

    @Override
    public void handleIntent(Context context, Intent intent) {
        GeoLocationService geoLocationService = GeoLocationService.geoLocationService(context);
        geoLocationService.restoreRegistrationIfRequired();
    }
}
