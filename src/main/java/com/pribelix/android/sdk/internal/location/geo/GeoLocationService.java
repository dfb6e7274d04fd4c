package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;

import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

/**
 * Hands locations to the Mode1 or Mode2 service according to the current geoMode; a new service
 * object is built on each call.
 */
public class GeoLocationService {

    private int numNewLocationsRetried;
    private Settings settings;
    private HttpClient httpClient;
    private LocationSettings locationSettings;
    private LocationMonitor locationMonitor;
    private GeofenceApi geofenceApi;

    public LocationSettings getLocationSettings() {
        return locationSettings;
    }

    /**
     * Builds its own LocationSettings, separate from any instance held by other objects.
     */
    public static GeoLocationService geoLocationService(Context context) {
        Settings settings = Settings.getInstance(context);
        HttpClient httpClient = HttpClient.getInstance(context);
        LocationSettings locationSettings = new LocationSettings(settings.getContext());
        LocationMonitor locationMonitor = LocationMonitor.getInstance(settings, locationSettings);
        return new GeoLocationService(settings, httpClient, locationSettings, locationMonitor);
    }

    public GeoLocationService(Settings settings, HttpClient httpClient,
                              LocationSettings locationSettings, LocationMonitor locationMonitor){

        this.httpClient = httpClient;
        this.settings = settings;
        this.locationSettings = locationSettings;
        this.locationMonitor = locationMonitor;

        this.geofenceApi = new GeofenceApi(settings, httpClient, locationSettings, locationMonitor);
    }

    public void registerLocationUpdates(boolean isAppRunning) {

        if(isAppRunning)
        {
            if (locationSettings.geoMode == LocationSettings.GeoMode.Mode1) {
                GeoMode1Service geoMode1Service = getMode1Service();
                geoMode1Service.registerLocationUpdates(isAppRunning);
            } else {
                GeoMode2Service geoMode2Service = getMode2Service();
                geoMode2Service.registerLocationUpdates(isAppRunning);
            }
        }
        else
        {
            // When the app is not running, only the monitor is stopped, whatever the mode.
            locationMonitor.stop();
        }
    }

    public GeoMode1Service getMode1Service() {
        StandardLocation standardLocation = new StandardLocation(settings.getContext(), locationSettings);
        return new GeoMode1Service(settings, httpClient, locationSettings, standardLocation, locationMonitor);
    }

    public GeoMode2Service getMode2Service() {
        return new GeoMode2Service(locationSettings, settings, httpClient, locationMonitor);
    }

    public void receivedLocation(Location location, boolean isStandardLocation) {
        if (locationSettings.geoMode == LocationSettings.GeoMode.Mode1) {
            getMode1Service().receivedLocation(location, isStandardLocation);
        } else {
            getMode2Service().receivedLocation(location);
        }
    }



    /**
     * Restarts monitoring after a restart of the process if start() had left the registered flag
     * set.
     */
    public void restoreRegistrationIfRequired()
    {
        if(locationSettings.isLocationUpdatesRegistered())
        {
            locationMonitor.start();
        }
    }

}
