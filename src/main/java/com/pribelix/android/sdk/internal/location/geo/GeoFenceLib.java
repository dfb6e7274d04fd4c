package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the geofence fetch cycle: posts the current location to the feed queue, waits for the
 * server, then downloads, stores and registers the geofences it returns.
 */
public class GeoFenceLib {

    private Settings settings;
    private Context context;
    private HttpClient httpClient;
    private GeoLocationService geoLocationService;
    private PollLocation pollLocation;
    private LocationSettings locationSettings;
    private String mGuid;
    private GeofenceTransitionsState geofenceTransitionsState;
    private SignificantLocation sigLocation;
    private GeofenceRequester geofenceRequester;

    public GeoFenceLib(Settings settings, HttpClient httpClient, GeoLocationService geoLocationService) {
        this.settings = settings;
        this.context = settings.getContext();
        this.httpClient = httpClient;

        this.geoLocationService = geoLocationService;
        this.locationSettings = new LocationSettings(context);
        // Restored before the transitions state is read below, so saved config from an earlier run
        // applies before any new request.
        locationSettings.restoreGeoDataConfig();

        this.geofenceTransitionsState = locationSettings.getmGeofenceTransitionState();
        this.sigLocation = new SignificantLocation(context, locationSettings);
        this.geofenceRequester = new GeofenceRequester(context);
        this.pollLocation = new PollLocation(context, locationSettings);
    }

    public void start() {
        Logger.v("OLAL-Lib", "Clearing previous geofence data location and time to make a new geofence data request.");

        // Clearing the last request location and attempt time means the next location received is
        // not skipped as a repeat of an earlier request.
        locationSettings.removeGeofenceRequestLocationIfExists();
        locationSettings.clearGeofenceRequestAttemptTime();
        locationSettings.setIsLocationUpdatesRegistered(true);
        sigLocation.connectIfNotConnected();

        LocationListener locationListener = new LocationListener(context, geoLocationService, pollLocation);
        pollLocation.startupPoll(locationListener);
    }

    public void stop() {
        locationSettings.setIsLocationUpdatesRegistered(false);
        // Connecting is still needed after unregistering, presumably so the significant-location
        // client picks up the new registered flag.
        sigLocation.connectIfNotConnected();
    }

    void postGeoFeedQueue(Location location) {
        // Attempt time and location are recorded before the request goes out, so a failed post
        // still counts as an attempt.
        locationSettings.setGeofenceRequestAttemptTime();
        locationSettings.setGeofenceRequestLocation(location);

        final HttpResponseHandler httpResponseHandler = new HttpResponseHandler() {
            @Override
            public void onFailure(IOException e) {
                Logger.d("OLAL-Lib", "Bad response from geo feed queue, error: " + e + ", detail: " + e.getLocalizedMessage());
            }

            @Override
            public void onError(String responseString, int statusCode) {
                Logger.d("OLAL-Lib", "Bad status code response from geo feed queue: " + statusCode);
            }

            @Override
            public void onResponse(String responseString) {
                /* Get the geofences for the new location
                After the request for geo feeds has been received,
                 * there must be time delay to let the server process the result*/
                final boolean isRetry = true;
                // Only a successful queue post starts the fetch, and with isRetry true it may be
                // retried once.
                scheduleGeoFencesRequest(isRetry);
            }
        };

        requestGeoFeedQueue(location, httpResponseHandler);
    }

    /**
     * Runs getGeoFences after the configured delay, e.g. a setting of 30 gives 30 * 1000 = 30000
     * ms. The Handler is bound to the calling thread's Looper; a thread without one throws, which
     * is only logged.
     */
    void scheduleGeoFencesRequest(final boolean isRetry) {
        try {
            Handler handler = new Handler();
            long timeDelay = locationSettings.timeToWaitForServerToPopulateGeofenceDataSeconds * 1000L;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getGeoFences(isRetry);
                }
            }, timeDelay);
        } catch (Exception e) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: Exception generated while scheduling the request for geo fences.");
        }

    }

    void getGeoFences(final boolean isRetry) {
        String geofenceUrl = "https://geodata.vendor.example/v1/geo/session/";
        // mGuid is the session token made by the last constructGeoFeedQueuePayloadObject call;
        // before any such call it is null and the URL ends in "null".
        geofenceUrl+= settings.getAppKey() + "/" + mGuid;

        Logger.v("OLAL-Lib", "New geofeed URL " + geofenceUrl);

        httpClient.httpGet(geofenceUrl, new HttpResponseHandler() {
            @Override
            public void onFailure(IOException e) {
                Logger.d("OLAL-Lib", "Bad response from geo fence request: " + e);

                // isRetry is passed as false on the retry, so a failure gets at most one more
                // attempt.
                if(isRetry) {
                    scheduleGeoFencesRequest(false);
                }
            }

            @Override
            public void onError(String responseString, int statusCode) {
                Logger.d("OLAL-Lib", "Bad json response from geo fence request: " + responseString);

                if(isRetry) {
                    scheduleGeoFencesRequest(false);
                }
            }

            @Override
            public void onResponse(String responseString) {
                Logger.d("OLAL-Lib", "Request Geofences success: " + responseString);

                try {
                    JSONObject response = new JSONObject(responseString);
                    JSONObject geoDataConfig = response.getJSONObject("geo_data_conf");
                    // The config is applied to memory and then persisted, and the
                    // significant-location client reconnects so it sees any new values.
                    locationSettings.assignGeoDataConfig(geoDataConfig);
                    locationSettings.saveGeoDataConfig(geoDataConfig);
                    sigLocation.connectIfNotConnected();

                    JSONArray geoRegionsJson = response.getJSONArray("geo_regions");
                    final Map<String, SimpleGeofence> simpleGeofences = new HashMap<String, SimpleGeofence>();
                    // A region that is in the JSON but not added to the map is never monitored.
                    locationSettings.getGeofencesFromJson(simpleGeofences, geoRegionsJson);
                    addGeofencesForMonitoring(simpleGeofences);

                    // Regions are saved and old transition states pruned only after registration
                    // was requested. The success time is set last, so a parse error leaves it
                    // unset.
                    locationSettings.saveGeoRegions(geoRegionsJson);
                    geofenceTransitionsState.clearTransitionsNotPresentForMonitoring(simpleGeofences);
                    locationSettings.setGeofenceRequestSuccessTime();
                } catch (JSONException ex) {
                    Logger.d("OLAL-Lib", "Exception occured while parsing geo fence json data :" + ex.toString());
                }
            }
        });
    }

    /**
     * The map values become Play Services Geofence objects; an empty map passes an empty list to
     * the requester.
     */
    void addGeofencesForMonitoring(Map<String, SimpleGeofence> simpleGeofences) {
        ArrayList<Geofence> geofencesForMonitoring = new ArrayList<Geofence>(simpleGeofences.size());
        for(SimpleGeofence geofence : simpleGeofences.values()) {
            geofencesForMonitoring.add(geofence.toGeofence());
        }

        geofenceRequester.addGeofences(geofencesForMonitoring);
    }

    public void requestGeoFeedQueue(Location currentLocation, HttpResponseHandler httphandler) {
        final String tracking_id = settings.getTrackingId();
        final String prev_trackingID = settings.getPreviousTrackingId();
        final String appKey = settings.getAppKey();
        final String phash = settings.getPhash();
        final String platform = settings.getPlatform();

        //construct the payload.
        JSONObject payload = constructGeoFeedQueuePayloadObject(currentLocation, tracking_id, prev_trackingID, appKey, phash, platform);
        Logger.d("OLAL-Lib", "Full Payload is: " + payload.toString());

        //Make the Async HTTP Call
        makeJSONAsyncHttpCall(PribelixEndpoints.feedQueueUrl, payload, httphandler);
    }

    private void makeJSONAsyncHttpCall(String strUrl, JSONObject bodyContent, HttpResponseHandler responseHandler) {
        try {
            httpClient.httpPost(strUrl, bodyContent, responseHandler);
        } catch (Exception e) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: Exception Occurred During Async HTTP Call - ", e);
        }
    }

    public JSONObject constructGeoFeedQueuePayloadObject(Location location, String tracking_id, String prev_trackingID, String appKey, String pHash, String platform) {
        JSONObject payloadJsonObj = new JSONObject();
        //Construct the complete message that we will be sending to Pribelix.
        JSONObject rootJsonObj = new JSONObject();
        try {
            rootJsonObj = new JSONObject();

            payloadJsonObj.put("acc", location.getAccuracy());
            payloadJsonObj.put("alt", location.getAltitude());
            payloadJsonObj.put("lat", location.getLatitude());
            payloadJsonObj.put("long", location.getLongitude());
            payloadJsonObj.put("tracking_id", tracking_id);

            // Throws NullPointerException if the previous id is null; an empty value leaves the
            // field out.
            if (!prev_trackingID.equals("")) {
                payloadJsonObj.put("prev_tracking_id", prev_trackingID);
            }

            payloadJsonObj.put("phash", pHash);
            payloadJsonObj.put("platform", platform);

            rootJsonObj.put("payload", payloadJsonObj);
            // A fresh token is made on every payload and stored in mGuid, so later fetches use the
            // latest queued session. It keeps the first 32 of the 36 UUID characters.
            mGuid = UUID.randomUUID().toString();
            mGuid = mGuid.substring(0, 32);
            rootJsonObj.put("geo_session_token", mGuid);
            rootJsonObj.put("group_id", appKey);

        } catch (JSONException je) {
            Logger.d("OLAL-Lib", "Exception occured whilst building the geofeed queue json:" + je.toString());
        }

        // On a JSONException the partly built root object is returned.
        return rootJsonObj;

    }

    public LocationSettings getLocationSettings() {
        return locationSettings;
    }

    public PollLocation getPollLocation() {
        return pollLocation;
    }
}
