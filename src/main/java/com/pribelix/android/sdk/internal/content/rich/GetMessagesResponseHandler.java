package com.pribelix.android.sdk.internal.content.rich;

import java.util.List;

import org.json.JSONObject;

/**
 * Callback for the rich inbox state request; called on the main thread.
 */
public abstract class GetMessagesResponseHandler {

    /**
     * @param messages the server's message entries (each with "id", "read" and "delivered_at"), or
     *                 null when the server reports the inbox unchanged since the hash that was sent
     */
    public abstract void onSuccess(List<JSONObject> messages);

    /**
     * Called for transport failures, error codes other than 304, unparsable replies and a request
     * that could not be built.
     */
    public abstract void onFailure(String errorMessage);
}
