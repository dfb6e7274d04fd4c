package com.pribelix.android.sdk.internal.notification.remote;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLSplitTestReturnObject;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers and unregisters this device's push token with Pribelix, and runs the split test that
 * picks a notification's text. Failures are only logged, never thrown to the caller.
 */
public class RemoteNotificationService {

    private Context context;
    private Settings settings;
    private HttpClient httpClient;
    private PayloadBuilder payloadBuilder;

    /**
     * The session service is accepted because every caller passes it, but nothing here uses it.
     */
    public RemoteNotificationService(Settings settings, HttpClient httpClient, SessionService sessionService) {
        // The context is taken from the settings, so it is the one Settings holds.
        this.context = settings.getContext();
        this.settings = settings;
        this.httpClient = httpClient;
        this.payloadBuilder = new PayloadBuilder(settings);
    }

    /**
     * Gets a token from the push service on a background thread (the push service blocks), then
     * registers it as registerDeviceForToken does. A push service failure is only logged.
     */
    public void registerDevice(final String senderId, final List<JSONObject> tags) {
        // Each call starts a new thread. Calls are not queued or deduplicated, so two calls may
        // register at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = GoogleCloudMessaging.getInstance(context).register(senderId);
                    Logger.d("OlAndroidLibrary: Device registered with the push service, token: " + token);
                    // Runs on the same background thread, so the post to Pribelix is made from
                    // this thread.
                    registerDeviceForToken(token, tags);
                } catch (IOException e) {
                    Logger.e("OlAndroidLibrary: Push service registration failed for sender id " + senderId, e);
                }
            }
        }).start();
    }

    public void registerDeviceForToken(String token) {
        registerDeviceForToken(token, null);
    }

    /**
     * Stores the token (the stored one becomes the previous token when it differs) and posts both
     * to Pribelix, with the tags when given.
     */
    public void registerDeviceForToken(String token, List<JSONObject> tags) {
        // The token is stored before the previous token is read, so the payload sees what
        // setDeviceToken left as previous.
        settings.setDeviceToken(token);
        JSONObject payload = payloadBuilder.constructRegisterDevicePayloadObject(token, settings.getPreviousDeviceToken(), tags);
        try {
            // Any exception from the post is logged and dropped; the token stays stored.
            httpClient.httpPostWithPayload(PribelixEndpoints.pushUrl, payload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: Exception generated while registering the device with Pribelix.", e);
        }
    }

    /**
     * A null token means this device: it is unregistered from the push service on a background
     * thread, then the stored token is unregistered from Pribelix (also when the push service
     * failed). A given token is unregistered from Pribelix at once.
     */
    public void unregisterUser(String token) {
        // A given token skips the push service, so this device stays registered there.
        if (token != null) {
            postUnregister(token);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleCloudMessaging.getInstance(context).unregister();
                } catch (IOException e) {
                    Logger.e("OlAndroidLibrary: Push service unregistration failed", e);
                }
                // Reached whether or not the push service call failed. The stored token is read
                // only at this point.
                postUnregister(settings.getDeviceToken());
            }
        }).start();
    }

    /**
     * The reply must hold "phash" and the URL-encoded "text" ("content" is optional); only then is
     * the handler called, on the main thread. On any failure the handler is never called.
     */
    public void splitTestNotification(String notificationMsgText, String campaignToken, final OLAndroidAsyncResponseHandler responseHandler) {
        JSONObject payload = payloadBuilder.constructSplitTestPayloadObject(notificationMsgText, campaignToken);
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.mdnABTestingUrl, payload, new HttpResponseHandler() {

                @Override
                public void onFailure(IOException e) {
                    // Only the message is logged, not the stack trace.
                    Logger.e("OlAndroidLibrary: Split test failure: " + e.getMessage());
                }

                @Override
                public void onError(String responseBody, int code) {
                    Logger.e("OlAndroidLibrary: Split test error code: " + code + ", response: " + responseBody);
                }

                @Override
                public void onResponse(String responseBody) {
                    OLSplitTestReturnObject returnObject;
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // isNull is true both for a missing key and for JSON null; both give empty
                        // content.
                        String content = jsonObject.isNull("content") ? "" : jsonObject.getString("content");
                        // A missing phash or text throws JSONException here, which ends the call
                        // without calling the handler.
                        returnObject = new OLSplitTestReturnObject(jsonObject.getString("phash"),
                                jsonObject.getString("text"), content);
                    } catch (JSONException | IllegalArgumentException e) {
                        // IllegalArgumentException: the text is not valid URL encoding
                        Logger.e("OlAndroidLibrary: Split test bad response: " + e.getMessage());
                        return;
                    }
                    // This call is outside the try, so an exception from the handler is not caught
                    // here.
                    responseHandler.onSuccess(returnObject);
                }
            });
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: Exception generated while making split test call to Pribelix.", e);
        }
    }

    private void postUnregister(String token) {
        JSONObject payload = payloadBuilder.constructUnregisterDevicePayloadObject(token);
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.pushUrl, payload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: Exception generated while unregistering the device with Pribelix.", e);
        }
    }
}
