package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.config.ConfigService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for making the call to the Pribelix Geo Fencing API, to retieve geo fence coordinates
 *
 */
public class GeofenceApi {

    private Settings settings;
    private HttpClient httpClient;
    private LocationSettings locationSettings;
    private LocationMonitor locationMonitor;

    public GeofenceApi(Settings settings, HttpClient httpClient, LocationSettings locationSettings, LocationMonitor locationMonitor) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.locationSettings = locationSettings;
        this.locationMonitor = locationMonitor;
    }

    /**
     * Request geo fences once the config has loaded
     *
     * @param location location device coordinates
     */
    void requestGeofences(final Location location) {
        locationSettings.setGeofenceRequestAttemptTime();
        locationSettings.setGeofenceRequestLocation(location);

         /*
          * Wait for the config to load before requesting
          * the geo fences in the completion callback
          */
        ConfigService configService = ConfigService.getInstance(settings, HttpClient.getInstance(settings.getContext()));
        configService.waitForConfigToLoad(new ConfigService.ConfigCompletionHandler() {
            @Override
            public void completedWithStatus(ConfigService.ConfigCompletionStatus status) {
                // Called whatever the config status, including failure, and always as a first
                // attempt.
                getGeoFences(location, false);
            }
        });
    }

    /**
     * Request geofences from the Pribelix GeoFence API
     *
     * @param location Location object, the current location of the device
     * @param isRetry  Specifies if the function is being called again after a retry or not
     */
    void getGeoFences(final Location location, final boolean isRetry) {
        // Upper bound passed to the endpoint for how many fences the server returns.
        int maxGeofencesForMonitoring = 20;
        String geofenceUrl;
        try {
            geofenceUrl = PribelixEndpoints.getGeoFenceUrl(settings.getAppKey(), settings.getTrackingId(), location, maxGeofencesForMonitoring);
        } catch (UnsupportedEncodingException e) {
            Logger.e("Could not encode geoFence URL:" + e);
            return;
        }

        Logger.v("New geofeed URL " + geofenceUrl);
        httpClient.httpGet(geofenceUrl, new HttpResponseHandler() {

            @Override
            public void onFailure(IOException e) {
                Logger.d("Bad response from geo fence request: " + e);
                // A first attempt is retried once; the retry passes true, so it is not retried again.
                if (!isRetry) {
                    getGeoFences(location, true);
                }
            }

            @Override
            public void onError(String responseData, int code) {
                Logger.d("Bad json response from geo fence request: " + responseData);
                if (!isRetry) {
                    getGeoFences(location, true);
                }
            }

            @Override
            public void onResponse(String responseData) {
                Logger.d("Request Geofences success: " + responseData);

                try {
                    final JSONObject response = new JSONObject(responseData);
                    /*
                     * Reset the cached geo data config, then get the newly
                     * obtained geo fences, add them to monitoring and save them
                     */
                    locationSettings.restoreGeoDataConfig();
                    locationMonitor.startSignificantLocationMonitoring();
                    JSONArray geoRegionsJson = response.getJSONArray("geo_regions");

                    Map<String, SimpleGeofence> geofencesToAdd = new HashMap<String, SimpleGeofence>();
                    locationSettings.getGeofencesFromJson(geofencesToAdd, geoRegionsJson);

                    // Must run before saveGeoRegions so the removal list is computed against the
                    // previously saved fences.
                    List<String> geofencesToRemove = geofencesToRemove(geofencesToAdd);

                    processGeofencesForMonitoring(geofencesToRemove, geofencesToAdd);
                    locationSettings.saveGeoRegions(geoRegionsJson);
                    locationMonitor.clearTransitionsNotPresentForMonitoring(geofencesToAdd);

                    // Set only after every step above succeeds; a JSON error leaves the old
                    // success time and the next location may request again.
                    locationSettings.setGeofenceRequestSuccessTime();

                } catch (JSONException ex) {
                    Logger.d("Exception occured while parsing geo fence json data :" + ex.toString());
                }
            }
        });
    }

    /**
     * Identify geofences that need to be removed from monitoring
     *
     * @param newGeofences the new geoFences which are to be added to monitoring
     * @return the list of geoFence ids which need to be removed from monitoring
     */
    public List<String> geofencesToRemove(Map<String, SimpleGeofence> newGeofences) {
        List<String> geofencesToRemoveFromMonitoring = new ArrayList<String>();
        Map<String, SimpleGeofence> currentGeofences = locationSettings.restoreGeofences();


        for (Map.Entry<String, ?> entry : currentGeofences.entrySet()) {
            String existingGeofenceId = entry.getKey();
            // IDs present in both old and new sets are kept out of the removal list and are simply
            // re-added.
            if (!newGeofences.containsKey(existingGeofenceId)) {
                Logger.v("removing from monitoring: " + entry.getKey());
                geofencesToRemoveFromMonitoring.add(entry.getKey());
            }
        }
        return geofencesToRemoveFromMonitoring;
    }

    /**
     * Handle request to update geofence
     *
     * @param geofencesToRemove the list of ids for geofences that need to be removed from monitoring
     * @param geofencesToAdd    the map of geofence ids and goefences that should be added to monitoring
     */
    void processGeofencesForMonitoring(final List<String> geofencesToRemove, final Map<String, SimpleGeofence> geofencesToAdd) {

        // Sized to the number of new fences; an empty map yields an empty list, which the
        // requester treats as clear all.
        final List<com.google.android.gms.location.Geofence> geofencesForMonitoring = new ArrayList<Geofence>(geofencesToAdd.size());

        for (SimpleGeofence geofence : geofencesToAdd.values()) {
            geofencesForMonitoring.add(geofence.toGeofence());
        }

        // Hand the geofences over to the location monitor
        locationMonitor.refreshGeofenceMonitoring(geofencesToRemove, geofencesForMonitoring);
    }

}
