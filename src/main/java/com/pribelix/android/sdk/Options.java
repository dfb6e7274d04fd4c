/*
 * Plain holder for the SDK's settings: account keys and ids, registration tags, tracking and
 * location switches, icon and colour resources, and an interstitial intent and activity class. It
 * does no checks of its own.
 */
package com.pribelix.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.ColorInt;

import java.util.List;

import org.json.JSONObject;

public class Options {
    public String trackingId;
    public String appKey;

    public String portfolioTrackingId;
    public String portfolioAppKey;

    public String gcmSenderId;

    public List<JSONObject> registrationTags;

    public boolean disableAutoActivityTracking = false;
    public boolean locationUpdatesEnabled;

    public int appIcon = -1;

    public int appIconSilhouette = -1;

    @ColorInt
    public int appIconBackgroundColor = -1;

    public Intent appOpenInterstitialIntent;

    public Class<? extends Activity> notificationActivity = null;
}
