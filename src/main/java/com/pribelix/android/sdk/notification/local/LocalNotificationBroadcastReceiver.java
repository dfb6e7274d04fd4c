/*
 * Shows a scheduled local notification when its alarm broadcast arrives. onReceive builds the
 * settings, HTTP client, session service and notification service for the context, then sends the
 * intent's push text and campaign to splitTestNotification. Only when that call succeeds does it
 * launch the notification, using the phash and push text it returns. launchNotification builds the
 * tap intent from the extras, posts the notification and then removes its id from the scheduled
 * notifications kept in settings.
 */
package com.pribelix.android.sdk.notification.local;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLSplitTestReturnObject;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the broadcast receiver that receives local notifications. It constructs and displays the
 * notification and removes the notification from the Pribelix settings
 * See: Android developer guide/ to understand alarms. See:
 * http://developer.android.com/training/scheduling/alarms.html
 */
@Deprecated
public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Keys of the intent extras read here and by the custom subclass.
     */
    public static String PUSH_TEXT = "OL_TEXT";
    public static String CAMPAIGN = "CAMPAIGN";
    public static String SMALL_ICON_ID = "SMALL_ICON_ID";
    public static String METADATA = "METADATA";
    public static String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static String ACTIVITY_ON_NOTIFICATION_OPEN = "ACTIVITY_ON_NOTIFICATION_OPEN";

    /**
     * onReceive sets these fields, and launchNotification reads them later from the async
     * callback, so launchNotification depends on onReceive having run first.
     */
    Context context;
    Settings settings;

    @Override
    public void onReceive(Context context, final Intent intent) {
        Logger.v(": Local notification fired: " + dumpIntent(intent));

        this.context = context;

        settings = Settings.getInstance(context);

        HttpClient httpClient = HttpClient.getInstance(context);

        InterstitialService interstitialService = new InterstitialService(settings,httpClient);
        SessionService sessionService = new SessionService(settings,httpClient,interstitialService);
        RemoteNotificationService remoteNotificationService = new RemoteNotificationService(settings,httpClient,sessionService);

        String pushText = intent.getStringExtra(PUSH_TEXT);
        String campaign = intent.getStringExtra(CAMPAIGN);

        // launchNotification runs only from this onSuccess, so the notification appears, and its
        // scheduled entry is removed, only once the split test succeeds.
        remoteNotificationService.splitTestNotification(pushText, campaign, new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(OLSplitTestReturnObject response) {
                String phash = response.getPhash();
                String pushText = response.getPushText();
                launchNotification(intent, phash, pushText);
            }
        });
    }

    /**
     * Concatenates each extra as [key=value] for the log; extras OL_TEXT=Hi and CAMPAIGN=c1 give
     * "[OL_TEXT=Hi][CAMPAIGN=c1]", in key-set order, and an intent with no extras gives an empty
     * string.
     */
    static String dumpIntent(Intent i) {
        String intentDescription = "";
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                intentDescription += "[" + key + "=" + bundle.get(key) + "]";
            }
        }
        return intentDescription;
    }

    void launchNotification(final Intent intent, String phash, String pushText) {
        // The title is the app name from settings; without a SMALL_ICON_ID extra the icon id falls
        // back to -1.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(settings.getAppName())
                        .setContentText(pushText)
                        .setSmallIcon(intent.getIntExtra(SMALL_ICON_ID, -1));

        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        // Construct intent for when notification is clicked
        Intent notificationContentIntent = getNotificationContentIntent(context, intent);
        // The phash rides on the tap intent as extra "p".
        notificationContentIntent.putExtra("p", phash);
        String metadata = intent.getStringExtra(METADATA);
        // Metadata is a JSON object string whose top-level keys are copied as string extras;
        // {"screen":"offers","id":7} adds screen=offers and id=7. Because this runs after the
        // phash is set, a key named p replaces it. Invalid JSON is logged and the metadata is
        // skipped.
        if (metadata != null && metadata.length() != 0) {
            JSONObject mdata = null;
            try {
                mdata = new JSONObject(metadata);
            } catch (JSONException ex) {
                Logger.e("Json error in launch local notification", ex);
            }
            if (mdata != null) {
                Iterator<String> iter = mdata.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        String value = mdata.getString(key);
                        notificationContentIntent.putExtra(key, value);
                    } catch (JSONException e) { }

                }
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes tap intents for the same activity share
        // one PendingIntent, and the newest extras replace the older ones.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationContentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means a new local notification replaces one that is still showing.
        mNotificationManager.notify(0, mBuilder.build());

        // Removal comes after posting, so an exception while building the notification leaves the
        // entry scheduled in settings.
        String notificationId = intent.getStringExtra(NOTIFICATION_ID);
        settings.removeScheduledLocalNotification(notificationId);
    }

    @SuppressWarnings("unchecked")
    protected static Intent getNotificationContentIntent(Context context, Intent intent) {
        // The extra must hold the fully qualified activity class name. If the class is not found,
        // the intent is built without a class and only the error is logged. A missing extra
        // means a null name, which Class.forName rejects with an exception that is not caught
        // here.
        String onNotificationOpenClassString = intent.getStringExtra(ACTIVITY_ON_NOTIFICATION_OPEN);
        Class<?> onNotificationOpenClass = null;
        try {
            onNotificationOpenClass = Class.forName(onNotificationOpenClassString);
        } catch (ClassNotFoundException e) {
            Logger.e("Failed to create activity for notification intent", e);
        }
        return onNotificationOpenClass != null ? new Intent(context, onNotificationOpenClass) : new Intent();
    }
}
