/*
 * Posts app events as JSON to the app-event endpoint, using a payload built by PayloadBuilder from
 * the shared Settings. Each call creates a fresh builder, builds the payload and posts it. An
 * exception from the post is logged and swallowed, so callers never see a failed send. The device
 * variants validate the caller's UUID first and store it in the settings only when it is valid.
 * Variants without a pHash argument use the pHash that the settings hold at call time.
 */
package com.pribelix.android.sdk.internal.tracking.event;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.settings.Validation;

import org.json.JSONObject;

/* service for sending application events to Pribelix */
public class EventService {
    
    private Settings settings;
    private HttpClient httpClient;

    public EventService(Settings settings, HttpClient httpClient) {
        this.settings = settings;
        this.httpClient = httpClient;
    }

    public void registerAppEvent(String eventType, String eventLabel) {
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject jsonObj = payloadBuilder.constructAppEventPayloadObject(eventType, eventLabel, settings.getPhash());
        // Only the post is inside the try, so an exception from building the payload still reaches
        // the caller.
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, jsonObj);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Pribelix.");
        }
        
    }

    /**
     * Same flow as the two-argument form, but the given pHash replaces the one in the settings for
     * this payload only.
     */
    public void registerAppEvent(String eventType, String eventLabel, String eventPhash) {
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject jsonObj = payloadBuilder.constructAppEventPayloadObject(eventType, eventLabel, eventPhash);
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, jsonObj);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Pribelix.");
        }
    }
    
    public void registerAppEventForDevice(String clientsOwnDeviceUUID,  String eventType,  String eventLabel) {
        
        boolean isValidDeviceUuid = Validation.isValidDeviceUuid(clientsOwnDeviceUUID);
        // An invalid UUID sends nothing and logs nothing.
        if (isValidDeviceUuid) {
            // The UUID is stored before the builder is created, and it stays in the shared
            // settings after this call.
            settings.setDeviceUuidKey(clientsOwnDeviceUUID);
            
            PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
            JSONObject jsonObj = payloadBuilder.constructAppEventPayloadObject(eventType, eventLabel, settings.getPhash());
            try {
                httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, jsonObj);
            } catch (Exception e) {
                Logger.e("OlAndroidLibrary: Exception generated while making HTTP call to Pribelix.");
            }
        }
    }
    
    public void registerAppEventForDevice(String clientsOwnDeviceUUID,  String eventType,  String eventLabel, String eventPhash) {
        
        boolean isValidDeviceUuid = Validation.isValidDeviceUuid(clientsOwnDeviceUUID);
        if (isValidDeviceUuid) {
            settings.setDeviceUuidKey(clientsOwnDeviceUUID); 
            
            PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
            JSONObject jsonObj = payloadBuilder.constructAppEventPayloadObject(eventType, eventLabel, eventPhash);
            try {
                httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, jsonObj);
            } catch (Exception e) {
                Logger.e("OlAndroidLibrary: Exception generated while making HTTP call to Pribelix.");
            }
        }
    }

}
