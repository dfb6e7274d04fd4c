/*
 * Sends JSON-based HTTP requests asynchronously through one shared OkHttpClient and hands results
 * to an optional HttpResponseHandler on the main thread. POST and PUT send the JSON either as the
 * raw body or as a form field named payload, GET can carry it as a payload query parameter, and
 * DELETE sends none. Every request gets a fresh random uuid header. When the context is a
 * TestContext, requests and successful responses are also recorded on it by reflection. loadBitMap
 * is the one blocking call, fetching and decoding an image.
 */
package com.pribelix.android.sdk.internal.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.pribelix.android.sdk.internal.log.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpClient {

    private static final MediaType APPLICATION_FORM_URL_ENCODED = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    private static final MediaType APPLICATION_JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    private static final String METHOD_PUT = "PUT";
    private static final String METHOD_DELETE = "DELETE";


    /**
     * Only the read timeout is set on the client.
     */
    private static final long READ_TIMEOUT = 10; //seconds

    private static HttpClient instance;

    private Context context;
    private OkHttpClient httpClient;
    private boolean isRunningTest = false;

    /**
     * The first call fixes the context used for main-thread callbacks and test mode; contexts
     * passed to later calls are ignored.
     */
    public static HttpClient getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClient(context);
        }
        return instance;
    }

    private HttpClient(Context context) {
        this.context = context;

        this.httpClient = new OkHttpClient();
        this.httpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        // Lets OkHttp retry a request after a connection failure instead of reporting it at once.
        this.httpClient.setRetryOnConnectionFailure(true);
        this.checkIfTestMode(context);
    }

    /**
     * Test mode is on only when the TestContext class can be loaded and the given context is an
     * instance of it; otherwise the flag stays false.
     */
    private void checkIfTestMode(Context context) {
        try {
            Class<?> testContextClass = Class.forName("com.pribelix.android.sdk.test.TestContext");

            if (context != null && testContextClass.isInstance(context)) {
                this.isRunningTest = true;
            }
        } catch (ClassNotFoundException e) {
            //test code is not present, so not running in a test context
        }
    }

    public void httpPostWithPayload(String url, JSONObject payload) {
        httpPost(true, url, payload, null);
    }

    public void httpPostWithPayload(String url, JSONObject payload, HttpResponseHandler responseHandler) {
        httpPost(true, url, payload, responseHandler);
    }

    public void httpPost(String url, JSONObject payload) {
        httpPost(false, url, payload, null);
    }

    public void httpPost(String url, JSONObject payload, HttpResponseHandler responseHandler) {
        httpPost(false, url, payload, responseHandler);
    }

    /**
     * The payload must not be null, since its toString runs first. With payloadRequestParam true,
     * {"a":1} is sent as the form body payload=%7B%22a%22%3A1%7D; with it false, the JSON text
     * itself is the body, with a JSON content type.
     */
    private void httpPost(boolean payloadRequestParam, String url, JSONObject payload, HttpResponseHandler responseHandler) {
        String jsonData = payload.toString();
        Logger.d("HTTP POST request [URL: " + url + ", Payload: " + jsonData + "]");

        RequestBody body;
        if (payloadRequestParam) {
            String encodedPayloadData;
            try {
                encodedPayloadData = "payload=" + URLEncoder.encode(jsonData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // On an encoding failure nothing is sent and the handler is not called.
                Logger.e("Failed to URL encode payload for HTTP POST call.");
                return;
            }
            body = RequestBody.create(APPLICATION_FORM_URL_ENCODED, encodedPayloadData);
        } else {
            body = RequestBody.create(APPLICATION_JSON, jsonData);
        }

        // Two sends of the same payload carry different uuid values, since a new random UUID is
        // made per request.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("uuid", UUID.randomUUID().toString())
                .build();

        Callback responseHandlerWrapper = buildCallbackWrapper(METHOD_POST, url, responseHandler);

        // The request is recorded before it is enqueued, so the test context sees it even if the
        // call never completes; a recording failure throws and the request is not sent.
        if(isRunningTest) testRequest(url, jsonData);

        Call call = httpClient.newCall(request);
        // Returns at once; the outcome reaches the wrapper on an OkHttp worker thread.
        call.enqueue(responseHandlerWrapper);
    }

    public void httpGet(String url) {
        httpGet(url, null, null);
    }

    public void httpGet(String url, HttpResponseHandler responseHandler) {
        httpGet(url, null, responseHandler);
    }

    /**
     * Example: url /items with payload {"a":1} becomes /items?payload=%7B%22a%22%3A1%7D; a null
     * payload leaves the url as given.
     */
    public void httpGet(String url, JSONObject payload, HttpResponseHandler responseHandler) {
        Logger.d("HTTP GET request [URL: " + url +
                (payload!=null ? ", Payload: " + payload.toString() : "") + "]");

        if(payload != null) {
            try {
                url += "?payload=" + URLEncoder.encode(payload.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.e("Failed to URL encode payload for HTTP GET call.");
                return;
            }
        }

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("uuid", UUID.randomUUID().toString())
                .build();

        // The wrapper gets the url with the query appended, so its log lines show the full
        // request.
        Callback responseHandlerWrapper = buildCallbackWrapper(METHOD_GET, url, responseHandler);

        if(isRunningTest) testRequest(url, null);

        Call call = httpClient.newCall(request);
        call.enqueue(responseHandlerWrapper);
    }

    public void httpPutWithPayload(String url, JSONObject payload, HttpResponseHandler responseHandler) {
        httpPut(true, url, payload, responseHandler);
    }

    public void httpPutWithPayload(String url, JSONObject payload) {
        httpPut(true, url, payload, null);
    }

    public void httpPut(String url, JSONObject payload, HttpResponseHandler responseHandler) {
        httpPut(false, url, payload, responseHandler);
    }

    public void httpPut(String url, JSONObject payload) {
        httpPut(false, url, payload, null);
    }

    /**
     * Builds the body exactly as httpPost does, but sends it with PUT.
     */
    public void httpPut(boolean payloadRequestParam, String url, JSONObject payload, HttpResponseHandler responseHandler) {
        String jsonData = payload.toString();
        Logger.d("HTTP PUT request [URL: " + url + ", Payload: " + jsonData + "]");

        RequestBody body;
        if (payloadRequestParam) {
            String encodedPayloadData;
            try {
                encodedPayloadData = "payload=" + URLEncoder.encode(jsonData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.e("Failed to URL encode payload for HTTP POST call.");
                return;
            }
            body = RequestBody.create(APPLICATION_FORM_URL_ENCODED, encodedPayloadData);
        } else {
            body = RequestBody.create(APPLICATION_JSON, jsonData);
        }

        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .addHeader("uuid", UUID.randomUUID().toString())
                .build();

        Callback responseHandlerWrapper = buildCallbackWrapper(METHOD_PUT, url, responseHandler);

        if(isRunningTest) testRequest(url, jsonData);

        Call call = httpClient.newCall(request);
        call.enqueue(responseHandlerWrapper);
    }


    public void httpDelete(String url ) {
        httpDelete(url, null);
    }

    /**
     * Sends no body; test mode records the url with null data.
     */
    public void httpDelete(String url, HttpResponseHandler responseHandler) {
        Logger.d("HTTP DELETE request [URL: " + url + "]");

        Request request = new Request.Builder()
                .url(url)
                .delete()
                .addHeader("uuid", UUID.randomUUID().toString())
                .build();

        Callback responseHandlerWrapper = buildCallbackWrapper(METHOD_DELETE, url, responseHandler);

        if(isRunningTest) testRequest(url, null);

        Call call = httpClient.newCall(request);
        call.enqueue(responseHandlerWrapper);
    }

    /**
     * Each callback moves the result onto the main looper of the stored context, so handler
     * methods and logging run on the main thread. A null responseHandler is allowed; results are
     * then only logged.
     */
    private Callback buildCallbackWrapper(final String action, final String url, final HttpResponseHandler responseHandler) {
        return new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                Handler mainHandler = new Handler(context.getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger.e("HTTP " + action + " response failure [URL: " + request.urlString() + "] Error: + " + e.getMessage());
                        if(responseHandler != null) responseHandler.onFailure(e);
                    }
                };
                mainHandler.post(runnable);
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // The body is read here on the worker thread, before posting, because reading
                // blocks and the posted runnable only needs the resulting text.
                final String responseBody = response.body().string();
                Handler mainHandler = new Handler(context.getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Any code outside 200 to 299 goes to onError with the body and code; 304
                        // Not Modified lands here too, but is logged only as a warning.
                        if (!response.isSuccessful()) {
                            if(response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                Logger.w("HTTP " + action + " unexepected response [Code: " + response.code() + ", URL: " + url + ", Response: " + responseBody + "]");
                            } else {
                                Logger.e("HTTP " + action + " unexepected response [Code: " + response.code() + ", URL: " + url + ", Response: " + responseBody + "]");
                            }
                            if(responseHandler != null) responseHandler.onError(responseBody, response.code());
                        } else {
                            // Only successful responses are recorded in test mode.
                            if(isRunningTest) testResponse(response.code(), responseBody);
                            Logger.d("HTTP " + action + " response success [URL: " + url + ", Response: " + responseBody + "]");
                            if(responseHandler != null) responseHandler.onResponse(responseBody);
                        }
                    }
                };
                mainHandler.post(runnable);
            }
        };
    }

    /**
     * Calls addServerRequest on the context by reflection; it runs only in test mode, where the
     * context is a TestContext, and any failure is rethrown as a RuntimeException.
     */
    private void testRequest(String url, String data) {
        try {
            Class<?> testContextClass = Class.forName("com.pribelix.android.sdk.test.TestContext");
            Method method = testContextClass.getMethod("addServerRequest", String.class, String.class);
            method.invoke(context, url, data);
        } catch (Exception e) {
            throw new RuntimeException("Failed to add request to test context", e);
        }
    }

    private void testResponse(int code, String data) {
        try {
            Class<?> testContextClass = Class.forName("com.pribelix.android.sdk.test.TestContext");
            // The method is looked up with an Integer parameter; the int code is boxed when invoke
            // passes it.
            Method method = testContextClass.getMethod("addServerResponse", Integer.class, String.class);
            method.invoke(context, code, data);
        } catch (Exception e) {
            throw new RuntimeException("Failed to add response to test context", e);
        }
    }

    /**
     * Blocks the calling thread, so it must not run on the main thread. It returns null when the
     * stream cannot be decoded, and the response is not checked for success. The body is closed
     * after decoding, so the connection is released.
     */
    public Bitmap loadBitMap(String url) throws IOException {

        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = httpClient.newCall(request).execute();
        try {
            return BitmapFactory.decodeStream(response.body().byteStream());
        } finally {
            // Runs also when decoding throws.
            response.body().close();
        }
    }
}
