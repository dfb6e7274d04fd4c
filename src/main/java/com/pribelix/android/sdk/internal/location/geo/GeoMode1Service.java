package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Mode1: checks standard-location fixes against the accuracy target and posts accurate ones to the
 * feed.
 */
public class GeoMode1Service extends GeoModeBase{
    private int numNewLocationsRetried;
    private Settings settings;
    private HttpClient httpClient;
    private StandardLocation standardLocation;
    private static final long LOCATION_EXPIRY_MILLISECONDS = 5000L;
    private static final long LOCATION_EXPIRY_NANOSECONDS = 5000000000L;

    /**
     * Once set, receivedLocation ignores every later fix on this instance; nothing resets
     * it.
     */
    boolean stoppedLocationRequest;

    public static GeoMode1Service geoLocationService(Context context) {
        Settings settings = Settings.getInstance(context);
        LocationSettings locationSettings = new LocationSettings(settings.getContext());
        HttpClient httpClient = HttpClient.getInstance(context);
        StandardLocation standardLocation = new StandardLocation(settings.getContext(), locationSettings);
        LocationMonitor locationMonitor = LocationMonitor.getInstance(settings, locationSettings);
        return new GeoMode1Service(settings, httpClient, locationSettings, standardLocation, locationMonitor);
    }

    public GeoMode1Service(Settings settings, HttpClient httpClient,
                           LocationSettings locationSettings, StandardLocation standardLocation, LocationMonitor locationMonitor){
        this.httpClient=httpClient;
        this.settings=settings;
        this.locationSettings = locationSettings;
        this.standardLocation = standardLocation;
        this.locationMonitor = locationMonitor;

        this.geofenceApi = new GeofenceApi(settings, httpClient, locationSettings, locationMonitor);
    }

    public void geoLocationUpdate(Location currLocation) {
        Logger.d("OlAndroidLibrary: Geo-Location Update");
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject jsonPayload = payloadBuilder.constructGeoLocationUpdatePayloadObject(currLocation, settings.getPhash(), locationSettings);

        try {
            httpClient.httpPost(PribelixEndpoints.feedUrl, jsonPayload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Pribelix.");
        }
    }

    public void registerLocationUpdates(boolean isAppRunning){

        if(isAppRunning) {
            locationMonitor.start();
            standardLocation.startupPoll(new com.google.android.gms.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    GeoMode1Service.this.receivedLocation(location, true);
                }
            });
        } else {
            locationMonitor.stop();
        }
    }

    boolean isLocationAccurate(Location location)
    {
        return (location.getAccuracy() <= locationSettings.getDesiredHorizontalAccuracy());
    }

    /**
     * Synchronized because callbacks from standard location and the monitor may arrive together
     * and share the retry count and the last evaluation.
     */
    public synchronized void receivedLocation(Location location, boolean isFromStandardLocation) {

        Logger.v("onLocationChanged: " + location.toString());

        if((isFreshLocation(location)) && stoppedLocationRequest == false)
        {

            Location lastEvaluation = locationSettings.getLastEvaluation();
            // An identical repeat fix is dropped before the last evaluation is updated.
            if(null != lastEvaluation && locationsAreEqual(lastEvaluation, location))
            {
                return;
            }

            locationSettings.setLastEvaluation(location);

            try {

                // This may switch geoMode to Mode2, which is why the mode is checked again right
                // after.
                processLocationForUpdatingGeofences(location);

                if(locationSettings.geoMode == LocationSettings.GeoMode.Mode2)
                {
                    // In Mode2 the standard location request is no longer needed.
                    standardLocation.stopLocationRequest();
                    return;
                }

                boolean isAccurateLocation = isLocationAccurate(location);

                if(isAccurateLocation)
                {
                    numNewLocationsRetried=0;
                    if(isFromStandardLocation){
                        geoLocationUpdate(location);
                    }

                    // A true result resets the poll back-off for standard fixes; for other fixes
                    // it starts a standard location request to get a better fix.
                    if (locationMonitor.updateGeofencesStateWithLocation(location)){
                        if(isFromStandardLocation){
                            locationSettings.setPollBackOffIndex(0);
                        }else{
                            standardLocation.start(new com.google.android.gms.location.LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    GeoMode1Service.this.receivedLocation(location, true);
                                }
                            });
                        }

                    }
                }

                if(isFromStandardLocation)
                {
                    numNewLocationsRetried ++;
                    // Stops polling at the first accurate fix or once the retry limit is passed,
                    // e.g. with a limit of 3 the fourth inaccurate fix stops it.
                    if((isAccurateLocation) || (numNewLocationsRetried > locationSettings.getMaxLocationRequestRetry())) {
                        numNewLocationsRetried = 0;
                        standardLocation.stopLocationRequest();
                        stoppedLocationRequest = true;
                    }
                }
            }
            catch (Exception e) {
                Logger.w("Exception caught when processing received location: " + e);
            }
        }

    }

    /**
     * Same 5-second window as GeoHelper.isFreshLocation.
     */
    boolean isFreshLocation(Location location)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long eventTime = location.getElapsedRealtimeNanos();
            long systemTime = SystemClock.elapsedRealtimeNanos();
            Logger.v("Location age " + (systemTime - eventTime) / 1000000000L + " seconds old");
            return systemTime < eventTime + LOCATION_EXPIRY_NANOSECONDS;
        } else {
            long eventTime = location.getTime();
            long nowTime = Calendar.getInstance().getTimeInMillis();
            return nowTime < eventTime + LOCATION_EXPIRY_MILLISECONDS;
        }
    }

    public LocationSettings getLocationSettings() {
        return locationSettings;
    }

    public LocationMonitor getLocationMonitor()
    {
        return locationMonitor;
    }

    public StandardLocation getStandardLocation()
    {
        return standardLocation;
    }

}
