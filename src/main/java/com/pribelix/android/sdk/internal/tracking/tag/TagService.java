/*
 * Reads, sets, batch-sets and deletes named tag values on the server through the shared
 * HttpClient. URLs are built from the settings' app key and tracking id, and POST bodies come from
 * PayloadBuilder together with the settings' phash. Only getTagValue returns data: it passes the
 * "value" field of the JSON reply to the caller's handler asynchronously. Transport failures,
 * error codes and JSON errors are only logged, so the handler is not called in those cases. The
 * other calls send the request without reporting an outcome, and exceptions while building or
 * sending are logged and swallowed.
 */
package com.pribelix.android.sdk.internal.tracking.tag;

import android.net.Uri;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.tracking.tag.TagType;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TagService {
    private Settings settings;
    private HttpClient httpClient;
    private SessionService sessionService;

    public TagService(Settings settings, HttpClient httpClient, SessionService sessionService) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.sessionService = sessionService;
    }

    public void getTagValue(final String tagName, final OLAndroidAsyncResponseHandler responseHandler) {
        Logger.d("OlAndroidLibrary: Get TagValue");
        try {
            // Percent-escapes the name so it stays a single URL path segment; for example "my tag"
            // becomes "my%20tag".
            String escapedTagName = Uri.encode(tagName);
            String url = PribelixEndpoints.getTagUrl(settings.getAppKey(), settings.getTrackingId(), escapedTagName);
            httpClient.httpGet(url, new HttpResponseHandler() {

                @Override
                public void onFailure(IOException ioex) {
                    Logger.e("OlAndroidLibrary: Get TagValue failure: " + ioex.getMessage());
                }

                @Override
                public void onError(String responseData, int responseCode) {
                    Logger.e("OlAndroidLibrary: Get TagValue error code: " + responseCode + ", response: " + responseData);
                }

                @Override
                public void onResponse(String responseData) {
                    try {
                        // The reply must be a JSON object holding "value"; non-JSON or a missing
                        // key throws JSONException, which is logged, and the caller's handler is
                        // then never invoked.
                        JSONObject jsonObject = new JSONObject(responseData);
                        responseHandler.onSuccess(jsonObject.getString("value"));
                    } catch (JSONException ex) {
                        Logger.e("OlAndroidLibrary: Get TagValue json error: " + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from building the URL or starting the request end here, and no callback
            // reaches the caller.
            Logger.e("OlAndroidLibrary: Exception generated while making Get TagValue call to Pribelix.");
        }
    }

    /**
     * Removes every tag for this app key and tracking id; no handler is taken, so callers cannot
     * learn whether the delete succeeded.
     */
    public void deleteTagAll() {
        Logger.d("OlAndroidLibrary: Get deleteAllTags");
        try {
            String url = PribelixEndpoints.deleteTagUrl(settings.getAppKey(), settings.getTrackingId());
            Logger.v("OlAndroidLibrary: deleteAllTags URL " + url);
            httpClient.httpDelete(url);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: Exception generated while making deleteAllTags call to Pribelix.");
        }
    }

    public void setTagValue(String tagName, String tagValue, TagType tagType) {
        PayloadBuilder payloadBuilder = new PayloadBuilder(this.settings);
        // This runs outside the try, so a null tagType throws NullPointerException to the caller
        // instead of being logged.
        JSONObject payload = payloadBuilder.constructSetTagPayloadObject(tagName, tagValue, tagType.toString(), this.settings.getPhash());
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.tagTrackingUpdateUrl, payload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Pribelix.");
        }
    }

    public void batchSetTag(List<JSONObject> tags) {
        PayloadBuilder payloadBuilder = new PayloadBuilder(this.settings);
        // Each list element must already be a tag JSON object; the whole list goes in one POST to
        // the same update URL that setTagValue uses.
        JSONObject payload = payloadBuilder.constructBatchSetTagPayloadObject(tags, this.settings.getPhash());
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.tagTrackingUpdateUrl, payload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Pribelix.");
        }
    }

}
