/*
 * Results of an HttpClient request: I/O failure, non-success response with code, or success body.
 */
package com.pribelix.android.sdk.internal.network;

import java.io.IOException;

public interface HttpResponseHandler {

    public void onFailure(IOException e);
    public void onError(String responseBody, int code);
    public void onResponse(String responseBody);
}
