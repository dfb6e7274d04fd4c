/*
 * Handles a fired local notification. handleIntent builds the interstitial, session and remote
 * notification services in dependency order, then asks for a split test of the intent's push text
 * and campaign. When that succeeds, the callback passes the original intent, the returned phash
 * and the returned push text to launchNotification. That method shows the message and drops the
 * notification from the scheduled list. launchNotification reads the settings field, so
 * handleIntent must run first on the same instance.
 */
package com.pribelix.android.sdk.internal.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLSplitTestReturnObject;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.MessageBuilder;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;

import java.util.Iterator;
import java.util.Set;

public class LocalNotificationHandler implements ServiceHandler {
    public static String PUSH_TEXT = "OL_TEXT";
    public static String CAMPAIGN = "CAMPAIGN";
    public static String SMALL_ICON_ID = "SMALL_ICON_ID";
    public static String METADATA = "METADATA";
    public static String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static String ACTIVITY_ON_NOTIFICATION_OPEN = "ACTIVITY_ON_NOTIFICATION_OPEN";

    /**
     * Set by handleIntent and read later by launchNotification, which runs from the split-test
     * callback.
     */
    Settings settings;
    Context context;

    @Override
    public void handleIntent(Context context, final Intent intent) {
        Logger.v(": Local notification fired: " + dumpIntent(intent));

        this.context = context;
        settings = Settings.getInstance(context);
        final HttpClient httpClient = HttpClient.getInstance(context);

        final InterstitialService interstitialService = new InterstitialService(settings, httpClient);
        final SessionService sessionService = new SessionService(settings, httpClient, interstitialService);
        RemoteNotificationService remoteNotificationService = new RemoteNotificationService(settings, httpClient, sessionService);

        String pushText = intent.getStringExtra(PUSH_TEXT);
        String campaign = intent.getStringExtra(CAMPAIGN);

        remoteNotificationService.splitTestNotification(pushText, campaign, new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(OLSplitTestReturnObject response) {

                // The text that is shown comes back from the split test, not from the intent's
                // original OL_TEXT extra.
                String phash = response.getPhash();
                String pushText = response.getPushText();

                launchNotification(intent, phash, pushText);
            }
        });
    }

    /**
     * Joins every extra as [key=value] in the bundle's key order, so extras OL_TEXT=Hi and
     * CAMPAIGN=c1 give [OL_TEXT=Hi][CAMPAIGN=c1]; an intent with no extras gives an empty string.
     */
    static String dumpIntent(Intent intent) {
        String out = "";

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                out += "[" + key + "=" + bundle.get(key) + "]";
            }
            return out;
        }
        return "";
    }

    /**
     * handleIntent calls this only from the split-test success callback, so a notification stays
     * in the scheduled list unless that test succeeds.
     */
    void launchNotification(Intent intent, String phash, String pushText) {
        String metadata = intent.getStringExtra(METADATA);
        MessageBuilder messageBuilder = new MessageBuilder(settings, HttpClient.getInstance(settings.getContext()));

        /* If the intent contains information about which activity to launch when user taps the notification, set it in the message builder */
        if (intent.hasExtra(ACTIVITY_ON_NOTIFICATION_OPEN)) {
            try {
                String onNotificationOpenClassString = intent.getStringExtra(ACTIVITY_ON_NOTIFICATION_OPEN);
                Class<? extends Activity> onNotificationOpenClass = null;
                // If the named class cannot be found, the failure is logged and no override
                // activity is set, but the message is still built below.
                onNotificationOpenClass = (Class<? extends Activity>) Class.forName(onNotificationOpenClassString);
                messageBuilder.setOverrideActivity(onNotificationOpenClass);
            } catch (ClassNotFoundException e) {
                Logger.e("Failed to create activity for notification intent", e);
            }
        }

        messageBuilder.buildMessage(pushText, metadata, phash);

        // notification has been fired so remove it from the list
        String notificationId = intent.getStringExtra(NOTIFICATION_ID);
        // Runs after the message is built, using the NOTIFICATION_ID extra as the key of the entry
        // to remove.
        settings.removeScheduledLocalNotification(notificationId);
    }
}
