package com.pribelix.android.sdk.internal.content.rich;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.rich.RichMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the rich inbox endpoints. Every request is a form-encoded POST of the JSON payload, and
 * every callback runs on the main thread.
 */
public class RichMessageService {

    /**
     * HttpClient passes a 304 to onError, as it does any non-2xx code, so it is picked out there.
     */
    private static final int HTTP_NOT_MODIFIED = 304;

    private HttpClient httpClient;

    public RichMessageService(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Asks the server for the user's inbox. A 2xx reply {"messages":[{"id":"12","read":0,
     * "delivered_at":1700000000}, ...]} hands those entries to handler.onSuccess; a 304 reply means
     * the inbox still matches the hash sent and gives onSuccess(null); anything else gives
     * onFailure.
     */
    public void richInboxGetState(String userId, String appKey, String hash, int start, List<Integer> ids, final GetMessagesResponseHandler handler) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("user_id", userId);
            payload.put("app_key", appKey);
            payload.put("hash", hash);
            payload.put("start", start);
            payload.put("ids", new JSONArray(ids));
        } catch (JSONException e) {
            handler.onFailure("Could not build inbox state request: " + e.getMessage());
            return;
        }

        httpClient.httpPostWithPayload(PribelixEndpoints.richInboxCheckStateUrl, payload, new HttpResponseHandler() {
            @Override
            public void onFailure(IOException e) {
                handler.onFailure("Inbox state request failed: " + e.getMessage());
            }

            @Override
            public void onError(String responseBody, int code) {
                if (code == HTTP_NOT_MODIFIED) {
                    Logger.d("OLRichLibrary: Inbox unchanged");
                    // Null is kept apart from an empty list, which means the server holds no
                    // messages.
                    handler.onSuccess(null);
                } else {
                    handler.onFailure("Inbox state request error code: " + code + ", response: " + responseBody);
                }
            }

            @Override
            public void onResponse(String responseBody) {
                List<JSONObject> messages = new ArrayList<JSONObject>();
                try {
                    // A reply without a "messages" array gives onFailure, not an empty list.
                    JSONArray messagesJson = new JSONObject(responseBody).getJSONArray("messages");
                    for (int i = 0; i < messagesJson.length(); i++) {
                        // One entry that is not an object fails the whole reply. Entries are
                        // passed on without their fields being checked.
                        messages.add(messagesJson.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    handler.onFailure("Inbox state response could not be parsed: " + e.getMessage());
                    return;
                }
                handler.onSuccess(messages);
            }
        });
    }

    /**
     * Downloads one message. The 2xx reply {"message":{...}} holds the message in the format of
     * RichMessage's JSON constructor; any failure gives handler.onFail().
     */
    public void richMessageGet(String messageId, long deliveredAt, String userId, String appKey, final RichReturnMessage handler) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("user_id", userId);
            payload.put("app_key", appKey);
            // The id goes out as a string here, while the update requests send it as an int.
            payload.put("id", messageId);
            payload.put("delivered_at", deliveredAt);
        } catch (JSONException e) {
            Logger.e("OLRichLibrary: Could not build message request: " + e);
            handler.onFail();
            return;
        }

        httpClient.httpPostWithPayload(PribelixEndpoints.richInboxGetMessageUrl, payload, new HttpResponseHandler() {
            @Override
            public void onFailure(IOException e) {
                handler.onFail();
            }

            @Override
            public void onError(String responseBody, int code) {
                // Every error code, 304 included, gives onFail.
                handler.onFail();
            }

            @Override
            public void onResponse(String responseBody) {
                RichMessage message;
                try {
                    message = new RichMessage(new JSONObject(responseBody).getJSONObject("message"));
                } catch (JSONException e) {
                    Logger.e("OLRichLibrary: Message response could not be parsed: " + e);
                    handler.onFail();
                    return;
                }
                handler.onSuccess(message);
            }
        });
    }

    /**
     * Tells the server the user deleted the message; the result is not reported.
     */
    public void deleteMessage(int messageId, String userId, String appKey) {
        postMessageUpdate(PribelixEndpoints.richInboxMarkDeleteUrl, messageId, userId, appKey);
    }

    /**
     * Tells the server the user read the message; the result is not reported.
     */
    public void updateMessageReadStatus(int messageId, String userId, String appKey) {
        postMessageUpdate(PribelixEndpoints.richInboxMarkReadUrl, messageId, userId, appKey);
    }

    private void postMessageUpdate(String url, int messageId, String userId, String appKey) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("user_id", userId);
            payload.put("app_key", appKey);
            payload.put("id", messageId);
        } catch (JSONException e) {
            Logger.e("OLRichLibrary: Could not build message update request: " + e);
            return;
        }
        // This overload takes no handler, so neither success nor failure reaches the caller.
        httpClient.httpPostWithPayload(url, payload);
    }
}
