package com.pribelix.android.sdk.internal.network;

import android.location.Location;

import com.pribelix.android.sdk.internal.location.geo.GeofenceTransitionState;
import com.pribelix.android.sdk.internal.location.geo.LocationSettings;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies sent to Pribelix; every value not passed in is read from Settings at the
 * time of the call.
 */
public class PayloadBuilder {

    private Settings settings;

    public PayloadBuilder(Settings settings) {
        this.settings = settings;
    }

    /**
     * A JSONException is only logged, so the object comes back with whatever keys were put before
     * the failure. A null setting value removes its key rather than storing null.
     */
    public JSONObject constructDeviceJsonObject() {
        JSONObject device = new JSONObject();
        try {
            device.put("platform", settings.getPlatform());
            device.put("os_version", settings.getOsVersion());
            device.put("manufacturer", settings.getManufacturer());
            device.put("device_type", settings.getDeviceType());
            device.put("device_version", settings.getDeviceVersion());
            device.put("language", settings.getLanguage());
            device.put("timezone", settings.getTimeZoneOffSetFromGMT());
            device.put("app_version", settings.getAppVersion());
            device.put("library_version", settings.getLibraryVersion());
            device.put("device_uuid", settings.getDeviceUuid());
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: Error building device json", e);
        }
        return device;
    }

    /**
     * The device object is nested as given under "device". The phash comes from the caller, not
     * from Settings.
     */
    public JSONObject constructPayloadObject(JSONObject device, String phash, int sessionLength, int averageSessionTime) {
        JSONObject payload = constructIdentityObject(phash);
        try {
            payload.put("session_id", settings.getSessionId());
            payload.put("session_length", sessionLength);
            payload.put("average_session_length", averageSessionTime);
            payload.put("session_count", settings.getSessionCount());
            payload.put("device", device);
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: Error building session payload", e);
        }
        return payload;
    }

    public JSONObject constructAppEventPayloadObject(String eventType, String eventLabel, String phash) {
        JSONObject payload = constructIdentityObject(phash);
        try {
            payload.put("event_type", eventType);
            payload.put("event_label", eventLabel);
            payload.put("session_id", settings.getSessionId());
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: Error building app event payload", e);
        }
        return payload;
    }

    public JSONObject constructSetTagPayloadObject(String tagName, String tagValue, String tagType, String phash) {
        JSONObject tag = new JSONObject();
        try {
            tag.put("name", tagName);
            tag.put("value", tagValue);
            tag.put("type", tagType);
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: Error building tag payload", e);
        }
        JSONArray tags = new JSONArray();
        tags.put(tag);
        return constructTagsPayloadObject(tags, phash);
    }

    /**
     * Each tag is sent as the app built it, e.g. {"name": "colour", "value": "red", "type": "string"}.
     */
    public JSONObject constructBatchSetTagPayloadObject(List<JSONObject> tags, String phash) {
        // Each object is nested as is, without the name, value and type wrapping that the
        // single-tag form builds.
        return constructTagsPayloadObject(new JSONArray(tags), phash);
    }

    public JSONObject constructGeoLocationUpdatePayloadObject(Location location, String phash, LocationSettings locationSettings) {
        JSONObject payload = constructIdentityObject(phash);
        try {
            payload.put("lat", location.getLatitude());
            payload.put("long", location.getLongitude());
            // Location reports 0.0 when it has no accuracy or altitude, and that 0.0 is sent as
            // is.
            payload.put("acc", location.getAccuracy());
            payload.put("alt", location.getAltitude());
            // The mode goes out as its enum position, so reordering the GeoMode constants changes
            // what the server receives.
            payload.put("geo_mode", locationSettings.geoMode.ordinal());
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: Error building geo location payload", e);
        }
        return payload;
    }

    /**
     * Unlike the other builders, this one throws JSONException to the caller instead of logging
     * it. It always uses the stored phash.
     */
    public JSONObject constructGeoContentRequest(String segworksId, int transition) throws JSONException {
        JSONObject payload = constructIdentityObject(settings.getPhash());
        payload.put("segmentworks_id", segworksId);
        // The transition int is sent as its name, e.g. enter as "ENTER".
        payload.put("transition", GeofenceTransitionState.transitionAsString(transition));
        return payload;
    }

    public JSONObject constructRegisterDevicePayloadObject(String deviceToken, String previousDeviceToken, List<JSONObject> tags) {
        JSONObject payload = constructIdentityObject(settings.getPhash());
        try {
            payload.put("device_token", deviceToken);
            // A null previous token leaves the key out of the payload.
            payload.put("prev_device_token", previousDeviceToken);
            payload.put("device", constructDeviceJsonObject());
            // Without tags the key is absent, not an empty array.
            if (tags != null) {
                payload.put("tags", new JSONArray(tags));
            }
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: Error building device registration payload", e);
        }
        return payload;
    }

    public JSONObject constructUnregisterDevicePayloadObject(String deviceToken) {
        JSONObject payload = constructIdentityObject(settings.getPhash());
        try {
            payload.put("device_token", deviceToken);
            // Registration and unregistration share the push endpoint; this flag marks the request
            // as an unregistration.
            payload.put("unregister", true);
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: Error building device unregistration payload", e);
        }
        return payload;
    }

    public JSONObject constructSplitTestPayloadObject(String notificationText, String campaignToken) {
        JSONObject payload = constructIdentityObject(settings.getPhash());
        try {
            payload.put("campaign", campaignToken);
            payload.put("text", notificationText);
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: Error building split test payload", e);
        }
        return payload;
    }

    private JSONObject constructTagsPayloadObject(JSONArray tags, String phash) {
        JSONObject payload = constructIdentityObject(phash);
        try {
            payload.put("tags", tags);
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: Error building tags payload", e);
        }
        return payload;
    }

    /**
     * The ids every request carries; the previous tracking ids only while a change is being
     * reported.
     */
    private JSONObject constructIdentityObject(String phash) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("app_key", settings.getAppKey());
            payload.put("tracking_id", settings.getTrackingId());
            String previousTrackingId = settings.getPreviousTrackingId();
            // The previous tracking id must not be null. Empty means no change is being reported,
            // and it leaves the key out.
            if (previousTrackingId.length() > 0) {
                payload.put("prev_tracking_id", previousTrackingId);
            }
            payload.put("portfolio_app_key", settings.getPortfolioAppKey());
            payload.put("portfolio_tracking_id", settings.getPortfolioTrackingId());
            // Unlike prev_tracking_id, this key is put whenever the setting is non-null, even if
            // it is empty.
            payload.put("prev_portfolio_tracking_id", settings.getPrevPortfolioTrackingId());
            payload.put("device_uuid", settings.getDeviceUuid());
            payload.put("platform", settings.getPlatform());
            // A null phash leaves the key out.
            payload.put("phash", phash);
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: Error building payload", e);
        }
        return payload;
    }
}
