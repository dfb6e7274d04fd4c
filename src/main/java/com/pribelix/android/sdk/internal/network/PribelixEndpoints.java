/*
 * Builds the URLs for the SDK's network services, picking production or staging hosts from the
 * host app's package name. configureEndpoints checks the package once and fills every public
 * static URL field in a single pass. The builder methods then append the app key, tracking id and
 * other path or query parts to those base URLs. The fields are shared global state, so a configure
 * method has to run before any URL is read or built.
 */
package com.pribelix.android.sdk.internal.network;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Provides endpoints separately for each environment.
 */
public class PribelixEndpoints {

    /**
     * Both names are matched as substrings, not exact values, so a package such as
     * com.pribelix.devappstaging.debug also counts as staging.
     */
    private static final String STAGING_DEV_APP_PACKAGE = "com.pribelix.devappstaging";
    private static final String STAGING_TEST_APP_PACKAGE = "com.pribelix.android.sdk.test.devappstaging";

    /**
     * These fields are null until a configure method runs; Java string concatenation turns a null
     * base into the text "null", so building a URL too early gives a string starting with "null/"
     * rather than an exception.
     */
    public static String
            feedUrl,
            sessionStartUrl,
            sessionEndUrl,
            appEventUrl,
            mdnABTestingUrl,
            tagUrl,
            tagTrackingUpdateUrl,
            trackingIdUrl,
            pushUrl,
            geoFenceUrl,
            contentServiceUrl,
            configServiceUrl,
            geoContentUrl,
            beaconContentUrl,
            interstitialUrl,
            richInboxCheckStateUrl,
            richInboxGetMessageUrl,
            richInboxMarkDeleteUrl,
            richInboxMarkReadUrl;

    private static boolean isRunningStaging(Context context) {
        return context.getPackageName().contains(STAGING_DEV_APP_PACKAGE) ||
               context.getPackageName().contains(STAGING_TEST_APP_PACKAGE);
    }

    /**
     * Every call overwrites all base URLs, so calling it again, for example with another context,
     * switches the whole environment at once rather than only some services.
     */
    public static void configureEndpoints(Context context) {
        if (isRunningStaging(context)) {
            configureStagingEndpoints();
        } else {
            configureProductionEndpoints();
        }
    }

    private static void configureProductionEndpoints() {
        pushUrl = "https://ws.mobilemsg.example/v1/device";
        mdnABTestingUrl = "https://mdn.mobilemsg.example/message/analytics";
        feedUrl = "https://geo-feed.mobilemsg.example/1.0/feed";
        tagUrl = "https://tags.mobilemsg.example/api";
        tagTrackingUpdateUrl = "https://tags.mobilemsg.example/api/trackingUpdate";
        sessionStartUrl = "https://api.mobilemsg.example/0.8/session";
        sessionEndUrl = "https://api.mobilemsg.example/0.8/session/end";
        appEventUrl = "https://api.mobilemsg.example/0.8/register_app_event";
        trackingIdUrl = "https://api.mobilemsg.example/0.8/session/tracking_id";
        geoFenceUrl = "https://geoconfig.mobilemsg.example";
        contentServiceUrl = "https://content-webservice.mobilemsg.example";
        beaconContentUrl = "https://beacon-content.mobilemsg.example";
        geoContentUrl = "https://geo-content.mobilemsg.example";
        interstitialUrl = "https://interstitial-content.mobilemsg.example";
        // The four rich inbox endpoints share this base and differ only in their last path
        // segment, so changing the base moves all of them together.
        String richInboxBaseUrl = "https://rich.mobilemsg.example/rich-mail-center-api";
        richInboxCheckStateUrl = richInboxBaseUrl + "/check-state";
        richInboxGetMessageUrl = richInboxBaseUrl + "/get-notification";
        richInboxMarkDeleteUrl = richInboxBaseUrl + "/mark-deleted";
        richInboxMarkReadUrl = richInboxBaseUrl + "/mark-read";
        configServiceUrl = "https://config.mobilemsg.example";
    }

    /**
     * This method is public, unlike the production one, so callers can force staging hosts
     * directly without going through the package check.
     */
    public static void configureStagingEndpoints() {
        pushUrl = "http://fwd.ws.stage-mobilemsg.example/v1/device";
        mdnABTestingUrl = "http://fwd.mdn.stage-mobilemsg.example/message/analytics";
        feedUrl = "http://fwd.feed.stage-mobilemsg.example/1.0/feed";
        tagUrl = "http://fwd.tags.stage-mobilemsg.example/api";
        tagTrackingUpdateUrl = "http://fwd.tags.stage-mobilemsg.example/api/trackingUpdate";
        sessionStartUrl = "http://fwd.api2.stage-mobilemsg.example/0.8/session";
        sessionEndUrl = "http://fwd.api2.stage-mobilemsg.example/0.8/session/end";
        appEventUrl = "http://fwd.api2.stage-mobilemsg.example/0.8/register_app_event";
        trackingIdUrl = "http://fwd.api2.stage-mobilemsg.example/0.8/session/tracking_id";
        geoFenceUrl = "http://fwd.mobile.stage-mobilemsg.example";
        contentServiceUrl = "http://fwd.mobile.stage-mobilemsg.example";
        beaconContentUrl = "http://fwd.mobile.stage-mobilemsg.example";
        geoContentUrl = "http://fwd.mobile.stage-mobilemsg.example";
        interstitialUrl = "http://fwd.mobile.stage-mobilemsg.example";
        String richInboxBaseUrl = "http://fwd.mobile.stage-mobilemsg.example/rich-mail-center-api";
        richInboxCheckStateUrl = richInboxBaseUrl + "/check-state";
        richInboxGetMessageUrl = richInboxBaseUrl + "/get-notification";
        richInboxMarkDeleteUrl = richInboxBaseUrl + "/mark-deleted";
        richInboxMarkReadUrl = richInboxBaseUrl + "/mark-read";
        configServiceUrl = "https://YOUR_API_ID.execute-api.us-east-1.amazonaws.com/stage";
    }

    /**
     * For appKey "k", trackingId "t 1" and placement "home" the result is interstitialUrl +
     * "/k/t%201/interstitial/home"; appKey goes in unencoded.
     */
    public static String getInterstitialUrl(String appKey, String trackingId,
            String placement) throws UnsupportedEncodingException {
        return interstitialUrl
                + "/" + appKey
                + "/" + Uri.encode(trackingId, "UTF-8")
                + "/interstitial/"
                + Uri.encode(placement, "UTF-8");
    }

    /**
     * The tag segment is the literal "*"; appKey and trackingId are not encoded, so callers must
     * pass values that are already safe in a path.
     */
    public static String deleteTagUrl(String appKey, String trackingId) {
        return tagUrl + "/apps/" + appKey + "/tracking/" + trackingId + "/tag/" + "*";
    }

    /**
     * Nothing is encoded here, so a tagName containing "/" or "?" would change the shape of the
     * path.
     */
    public static String getTagUrl(String appKey, String trackingId, String tagName) {
        return tagUrl + "/apps/" + appKey + "/tracking/" + trackingId + "/tag/" + tagName;
    }

    /**
     * URLEncoder uses form encoding, so a space in trackingId becomes "+". With latitude 52.5,
     * longitude 13.4, max 20 and accuracy 10.0f the query reads
     * "?latitude=52.5&longitude=13.4&max=20&acc=10.0"; the float accuracy is turned into text by
     * concatenation.
     */
    public static String getGeoFenceUrl(String appKey, String trackingId, Location location, int maxGeoFences) throws UnsupportedEncodingException {
        return geoFenceUrl + "/"
                + appKey
                + "/" + URLEncoder.encode(trackingId, "UTF-8")
                + "/geo/regions"
                + "?latitude=" + Double.toString(location.getLatitude())
                + "&longitude=" + Double.toString(location.getLongitude())
                + "&max=" + Integer.toString(maxGeoFences)
                + "&acc=" + location.getAccuracy();
    }

    /**
     * The tracking id is encoded the same way as in getGeoFenceUrl, so both geo services receive
     * the same path segment for a given id.
     */
    public static String getGeoContentUrl(String appKey, String trackingId) throws UnsupportedEncodingException {
        return geoContentUrl + "/" + appKey + "/" + URLEncoder.encode(trackingId, "UTF-8") + "/geo";
    }
}
