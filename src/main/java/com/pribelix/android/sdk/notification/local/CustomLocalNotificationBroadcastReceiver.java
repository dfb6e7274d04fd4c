package com.pribelix.android.sdk.notification.local;

import android.content.Context;
import android.content.Intent;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLSplitTestReturnObject;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;

/**
 * This is the broadcast receiver that receives local notifications. It extracts the paramaters from
 * the intent and looks up the split test then calls onReceive with the updated parameters.
 * Override this class for custom use and be sure to do so within your apps manifest.
 * See: Android developer guide/ to understand alarms. See:
 * http://developer.android.com/training/scheduling/alarms.html
 */
public abstract class CustomLocalNotificationBroadcastReceiver extends LocalNotificationBroadcastReceiver {
    /**
     * Unlike the parent, this builds no notification. It hands the split-test result to the
     * subclass, which must display it itself.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Construct intent for when notification is clicked
        final Intent notificationContentIntent = getNotificationContentIntent(context, intent);
        // The scheduled entry is removed before the split-test call, so it is gone even if that
        // call never succeeds.
        String notificationId = intent.getStringExtra(NOTIFICATION_ID);

        //Pop the scheduled local notification from the settings
        Settings.getInstance(context).removeScheduledLocalNotification(notificationId);

        // The settings field is set here because the parent's onReceive is not called.
        settings = Settings.getInstance(context);

        HttpClient httpClient = HttpClient.getInstance(context);

        InterstitialService interstitialService = new InterstitialService(settings,httpClient);
        SessionService sessionService = new SessionService(settings,httpClient,interstitialService);
        RemoteNotificationService remoteNotificationService = new RemoteNotificationService(settings,httpClient,sessionService);

        String pushText = intent.getStringExtra(PUSH_TEXT);
        String campaign = intent.getStringExtra(CAMPAIGN);

        // The abstract onReceive runs only on a successful split test. On failure the subclass
        // gets nothing and no notification is shown.
        remoteNotificationService.splitTestNotification(pushText, campaign, new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(OLSplitTestReturnObject response) {
                String phash = response.getPhash();
                String pushText = response.getPushText();
                // -1 is passed when the alarm intent carries no small icon id.
                int smallIconId = intent.getIntExtra(SMALL_ICON_ID, -1);
                String metadata = intent.getStringExtra(METADATA);
                CustomLocalNotificationBroadcastReceiver.this.onReceive(context, intent, phash, pushText, smallIconId, notificationContentIntent, metadata);
            }
        });
    }

    /**
     * Override this to use the Pribelix notification parameters to customise the way the notifications
     * are dealt with.
     *
     * @param context                 The application context
     * @param intent                  The intent that was broadcast. You can use this to retireve the parameters supplied when building the notification.
     * @param phash                  The phash that you can include on the notification intent and will be used for the notifcation open event
     * @param pushText                The push text is in a variable with the Pribelix notification built from the Otherleves campaign
     * @param smallIconId             This is the smallIconId that can be used if no icon has been set for the Pribelix alarm.
     * @param notificationContentIntent The intent that can be built for when the notification is clicked. It contains relevant data and the app activity that has been specified in the notification builders.
     * @param metadata                The metadata passed in
     */
    public abstract void onReceive(Context context, Intent intent, String phash, String pushText, int smallIconId, Intent notificationContentIntent, String metadata);

}
