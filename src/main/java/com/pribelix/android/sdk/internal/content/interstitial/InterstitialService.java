package com.pribelix.android.sdk.internal.content.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks Pribelix for a placement's interstitial and shows its HTML over the current activity. The
 * placement's callback intent is started once the interstitial is closed, or at once when there is
 * nothing to show.
 */
public class InterstitialService {

    private Settings settings;
    private HttpClient httpClient;
    /**
     * Stays null until registerForAppOpen is called; each call replaces the previous intent.
     */
    private Intent appOpenIntent;

    public InterstitialService(Settings settings, HttpClient httpClient) {
        this.settings = settings;
        this.httpClient = httpClient;
    }

    /**
     * Kept for this instance only; the app-open placement started through it uses this intent as
     * its callback.
     */
    public void registerForAppOpen(Intent intent) {
        this.appOpenIntent = intent;
    }

    /**
     * Asks for the app-open placement even when no intent was registered; then nothing is started
     * after it closes.
     */
    public void appOpenInterstitialPlacement(Activity activity) {
        usePlacement(Placement.PLACEMENT_APP_OPEN, appOpenIntent, activity);
    }

    /**
     * The reply is {"content": "<html>"}. A null activity means nothing is asked, shown or
     * started. The HTTP callbacks run on the main thread, so the dialog is built there.
     */
    public void usePlacement(Placement placement, final Intent callbackIntent, final Activity activity) {
        // Checked before the request, so nothing goes over the network when there is nowhere to
        // show the result.
        if (activity == null) {
            Logger.w("OlAndroidLibrary: No activity to show the interstitial over.");
            return;
        }

        try {
            String url = PribelixEndpoints.getInterstitialUrl(settings.getAppKey(), settings.getTrackingId(), placement.toString());
            httpClient.httpGet(url, new HttpResponseHandler() {

                @Override
                public void onFailure(IOException e) {
                    Logger.e("OlAndroidLibrary: Interstitial failure: " + e.getMessage());
                    // Failures still start the callback intent, so the app moves on whether or not
                    // anything was shown.
                    startCallbackIntent(callbackIntent, activity);
                }

                @Override
                public void onError(String responseBody, int code) {
                    Logger.e("OlAndroidLibrary: Interstitial error code: " + code + ", response: " + responseBody);
                    startCallbackIntent(callbackIntent, activity);
                }

                @Override
                public void onResponse(String responseBody) {
                    String content;
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // isNull is true for a missing key as well as for JSON null, so both come
                        // out as "".
                        content = jsonObject.isNull("content") ? "" : jsonObject.getString("content");
                    } catch (JSONException e) {
                        Logger.e("OlAndroidLibrary: Interstitial json error: " + e.getMessage());
                        startCallbackIntent(callbackIntent, activity);
                        return;
                    }

                    // Empty content counts as nothing to show, the same as a missing "content"
                    // key.
                    if (content.length() == 0) {
                        Logger.d("OlAndroidLibrary: No interstitial content to show.");
                        startCallbackIntent(callbackIntent, activity);
                    } else {
                        showInterstitial(content, callbackIntent, activity);
                    }
                }
            });
        } catch (Exception e) {
            // This covers exceptions thrown while building the URL or issuing the request. The
            // callback intent is still started.
            Logger.e("OlAndroidLibrary: Exception generated while making interstitial call to Pribelix.", e);
            startCallbackIntent(callbackIntent, activity);
        }
    }

    /**
     * A dialog filling the window: the HTML in a WebView above a Close button. Closing it by any
     * means (button or back) starts the callback intent.
     */
    private void showInterstitial(String html, final Intent callbackIntent, final Activity activity) {
        final Dialog dialog = new Dialog(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        WebView webView = new WebView(activity);
        // A null base URL means the HTML resolves no relative links against any origin.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // Height 0 with weight 1 gives the WebView all the height the button leaves.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button closeButton = new Button(activity);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal fires the dismiss listener, which starts the callback, so the button
                // does not start it itself.
                dialog.dismiss();
            }
        });
        layout.addView(closeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(layout);
        // after setContentView, which sizes a floating window to its content
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Set before show(), so every way of closing the dialog, the back key included, starts the
        // callback.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                startCallbackIntent(callbackIntent, activity);
            }
        });
        dialog.show();
    }

    private void startCallbackIntent(Intent callbackIntent, Activity activity) {
        // A null intent means nothing follows the placement.
        if (callbackIntent != null && activity != null) {
            activity.startActivity(callbackIntent);
        }
    }
}
