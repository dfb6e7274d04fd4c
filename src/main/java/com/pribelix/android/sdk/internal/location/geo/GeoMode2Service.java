package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.notification.MessageBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Pribelix Geo Mode 2.
 * In this service the user will get 2 geo fencing messages:
 * <ul>
 * <li>Entry message</li>
 * <li>Exit message</li>
 * </ul>
 *
 */
public class GeoMode2Service extends GeoModeBase {

    /**
     * Read once from locationSettings at construction, so a later change to that object's
     * transition state holder is not picked up here.
     */
    private final GeofenceTransitionState transitionState;
    private final Settings settings;
    private final HttpClient httpClient;

    /**
     * Creates a new GeoMode2 Service.
     *
     * @param context The context
     * @return GeoMode2Service instance
     */
    public static GeoMode2Service geoLocationService(Context context) {
        Settings settings = Settings.getInstance(context);
        HttpClient httpClient = HttpClient.getInstance(context);
        LocationSettings locationSettings = new LocationSettings(settings.getContext());
        // The StandardLocation is constructed only for its side effects; the reference is not
        // kept.
        new StandardLocation(settings.getContext(), locationSettings);
        LocationMonitor locationMonitor = LocationMonitor.getInstance(settings, locationSettings);
        return new GeoMode2Service(locationSettings, settings, httpClient, locationMonitor);
    }

    /**
     * geofenceApi is built from the same settings, client and monitor passed in, so both share one
     * LocationMonitor.
     */
    public GeoMode2Service(final LocationSettings locationSettings, final Settings settings, final HttpClient httpClient, LocationMonitor locationMonitor) {
        this.locationSettings = locationSettings;
        this.transitionState = locationSettings.getGeofenceTransitionState();
        this.settings = settings;
        this.httpClient = httpClient;
        this.locationMonitor = locationMonitor;
        this.geofenceApi = new GeofenceApi(settings, httpClient, locationSettings, locationMonitor);
    }

    /**
     * Handle a new device location.
     *
     * @param location The received location
     */
    public synchronized void receivedLocation(Location location) {
        Logger.v("onLocationChanged: " + location.toString());

        Location lastEvaluatedLocation = locationSettings.getLastEvaluation();
        if (null != lastEvaluatedLocation) {
            // Skip a location identical to the last evaluated one
            if (locationsAreEqual(lastEvaluatedLocation, location)) {
                return;
            }
        }

        // store processed location to compare with any new geofences coming in
        locationSettings.setLastEvaluation(location);

        processLocationForUpdatingGeofences(location);
    }

    /**
     * Start or stop location monitoring.
     *
     * @param enableLocationUpdates true to start, false to stop
     */
    public void registerLocationUpdates(boolean enableLocationUpdates) {
        if (enableLocationUpdates) {
            locationMonitor.start();
        } else {
            locationMonitor.stop();
        }
    }

    //region Geo Mode 2 transition handling (when the user enters a geo fence message is presented or when the user exits a geo fence message is presented)

    /**
     * Check if a message has be presented for any list of geo fence IDs. Starts an async process to present the push notifications.
     *
     * @param transition       The transition (Entering or Exiting)
     * @param geoFenceIdList The geo fence IDs to check
     */
    public void sendMessageForTransition(final int transition, List<String> geoFenceIdList) {
        // An empty list sends nothing; each fence ID is checked on its own, so one event can send
        // several messages.
        for (String fenceId : geoFenceIdList) {
            // Check that this region's last transition in this direction is outside the ignore period
            if (this.transitionState.isOutsideTransitionIgnorePeriod(fenceId, transition)) {
                transitionTriggered(fenceId, transition);
            }
        }
    }

    /**
     * Lookup the transitions geofence and send message if found.
     *
     * @param fenceId       The saved geo fence ID
     * @param transitionType The transition type (Entering or Exiting)
     */
    private void transitionTriggered(String fenceId, int transitionType) {
        SimpleGeofence geoFence = locationSettings.loadGeoFence(fenceId);
        // A fence that fired but is no longer saved locally is logged and skipped without touching
        // its transition state.
        if (geoFence == null) {
            Logger.w("Geofence " + fenceId + " not found");
            return;
        }

        // push the message for this geofence
        sendMessage(geoFence, transitionType);
    }

    /**
     * Send the message for the specified transition.
     * @param geoFence The geo fence triggered
     * @param transitionType The transition (Entering or Exiting)
     */
    public void sendMessage(final SimpleGeofence geoFence, final int transitionType) {
        // The request is asynchronous; this method returns before any message is shown.
        try {
            Logger.d("Request message for geo fence " + geoFence.getName());

            PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
            final JSONObject jsonPayload = payloadBuilder.constructGeoContentRequest(geoFence.getSegworksId(), transitionType);
            String geoContentUrl = PribelixEndpoints.getGeoContentUrl(settings.getAppKey(), settings.getTrackingId());

            httpClient.httpPost(geoContentUrl, jsonPayload, new HttpResponseHandler() {

                // On network failure or an HTTP error the transition state is not updated, unlike
                // the parse path below.
                @Override
                public void onFailure(IOException e) {
                    Logger.e("Get geo response failure: " + e);
                }

                @Override
                public void onError(String responseData, int code) {
                    Logger.e("Get geo response error code: " + code + ": " + responseData);
                }

                @Override
                public void onResponse(String responseData) {
                    try {
                        JSONObject response = new JSONObject(responseData);
                        // A missing key or an empty string both mean no message; any other
                        // non-object value makes getJSONObject throw and lands in the catch.
                        if (!response.has("message") || "".equals(response.getString("message"))) {
                            Logger.d("No GEO message in response.");
                            return;
                        }

                        sendLocalNotification(response.getJSONObject("message"));

                    } catch (JSONException ex) {
                        Logger.e("Get interstitial, error parsing json response: " + ex);
                    } finally {
                        // Update our geofence state after parsing the server response (successfully or not)
                        transitionState.updateTransitionStateForRegion(geoFence.getId(), transitionType);
                    }
                }
            });
        } catch (JSONException e) {
            Logger.e("Error: " + e);
        } catch (UnsupportedEncodingException e) {
            Logger.e("Geo Mode 2, failed to construct url: " + e);
        }
    }

    /**
     * Send the local notification.
     *
     * @param message The push notification message
     * @throws JSONException Exception if parsing goes wrong
     */
    public void sendLocalNotification(JSONObject message) throws JSONException {
        String pushText = message.optString("pushtext");
        String phash = message.optString("phash");
        // Passing null as fallback keeps an absent messagecontent as null rather than an empty
        // string, unlike the other two fields.
        String messageContent = message.optString("messagecontent", null);

        // A new MessageBuilder is made for each message, using the shared HttpClient instance.
        MessageBuilder messageBuilder = new MessageBuilder(settings, HttpClient.getInstance(settings.getContext()));
        messageBuilder.buildMessage(pushText, messageContent, phash);
    }

    //endregion
}
