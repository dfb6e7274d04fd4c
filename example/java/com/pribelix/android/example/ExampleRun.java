package com.pribelix.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;

import com.pribelix.android.backend.StandInBackend;
import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLService;
import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;
import com.pribelix.android.sdk.rich.RichMessagesResponseHandler;
import com.pribelix.android.sdk.rich.view.RichCardGridActivity;
import com.pribelix.android.sdk.tracking.tag.TagType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs ExampleApp against the stand-in backend under Robolectric and prints, step by step, what
 * came back. Not part of the test run: `mvn -B -q -Pexample test` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    private static StandInBackend backend;

    /** Runs before Robolectric creates ExampleApp, which reads the URL. */
    @BeforeClass
    public static void startBackend() throws Exception {
        // The relative default is resolved against the working directory the run is started from.
        backend = new StandInBackend(new File(System.getProperty("pribelix.example.data", "../stubs/data")));
        backend.start();
        // The property name must match ExampleApp.BACKEND_URL, the one ExampleApp.onCreate reads.
        System.setProperty(ExampleApp.BACKEND_URL, backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OlAndroidLibrary sdk = OlAndroidLibrary.getInstance(app);
        System.out.println("Stand-in backend at " + backend.baseUrl());

        // The remote config request comes from init alone; no call here triggers it.
        JSONObject config = await("configServiceUrl");
        System.out.println("1. init: remote config served to app key " + config.getString("app_key") + " (SDK "
                + config.getString("sdkVersion") + "), answered " + config.getInt("reply_code"));

        // setup() takes the activity to resumed, which the lifecycle callbacks hand to the session
        // service.
        Robolectric.buildActivity(ExampleApp.MainActivity.class).setup();
        JSONObject start = await("sessionStartUrl");
        System.out.println("2. session start: session " + start.getString("session_id") + " for tracking id "
                + start.getString("tracking_id") + ", device " + start.getJSONObject("device").getString("platform")
                + " " + start.getJSONObject("device").getString("os_version") + ", " + start.getInt("session_count") + " earlier sessions");
        JSONObject placement = await("interstitialUrl");
        // The request is recorded before its reply is handled, so the dialog needs its own wait.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        WebView interstitial = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        System.out.println("   \"" + placement.getString("placement") + "\" interstitial shown: "
                + shadowOf(interstitial).getLastLoadDataWithBaseURL().data);

        // The read below starts only once the backend has received the update.
        sdk.setTagValue("favourite_colour", "teal", TagType.STRING);
        await("tagTrackingUpdateUrl");
        // The callback cannot assign a local variable, so it writes the value here for the test
        // thread to read.
        AtomicReference<String> tag = new AtomicReference<String>();
        sdk.getTagValue("favourite_colour", new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(String value) {
                tag.set(value);
            }
        });
        // The handler runs only when the main looper is idled, which idleUntil does.
        idleUntil(() -> tag.get() != null);
        System.out.println("3. tag: favourite_colour set to teal, read back \"" + tag.get() + "\"");

        sdk.registerAppEvent("Purchase", "Blue shoes");
        JSONObject event = await("appEventUrl");
        System.out.println("4. event: " + event.getString("event_type") + " / " + event.getString("event_label")
                + " in session " + event.getString("session_id"));

        // The registration request is made by the SDK itself, so no call precedes this wait.
        JSONObject registration = await("pushUrl");
        System.out.println("5. push registration: token " + registration.getString("device_token") + " (sender "
                + ExampleApp.SENDER_ID + ") registered for tracking id " + registration.getString("tracking_id")
                + "; the SDK holds the same token: " + registration.getString("device_token").equals(sdk.getDeviceToken()));

        // A delay of 0 makes the alarm due at once, but it still has to be fired by hand.
        sdk.scheduleLocalNotification("Your basket misses you", "basket-reminder", 0);
        fire(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // This is the first notification posted, which is the only one this run makes.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("6. local notification: split test for campaign " + await("mdnABTestingUrl").getString("campaign")
                + " gave phash " + shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("p")
                + ", notification shows \"" + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");

        AtomicReference<List<RichMessage>> synced = new AtomicReference<List<RichMessage>>();
        new RichMessageUtility(app).getMessagesFromPribelix(new RichMessagesResponseHandler() {
            public void onSuccess(List<RichMessage> messages) {
                synced.set(messages);
            }

            public void onFailure(String cause) {
                // Thrown on the main looper, so it surfaces through idleUntil and ends the run.
                throw new AssertionError(cause);
            }
        });
        idleUntil(() -> synced.get() != null);
        System.out.println("7. rich inbox: check-state answered " + await("richInboxCheckStateUrl").getInt("reply_code") + ", "
                + backend.received("richInboxGetMessageUrl").size() + " messages downloaded, " + synced.get().size() + " in the inbox");
        // The grid is the first child of the activity's content view.
        ViewGroup content = Robolectric.buildActivity(RichCardGridActivity.class).setup().get().findViewById(android.R.id.content);
        GridView grid = (GridView) content.getChildAt(0);
        // The activity's own sync makes the second check-state request. The second condition is
        // evaluated only once that count is 2.
        idleUntil(() -> backend.received("richInboxCheckStateUrl").size() == 2 && grid.getAdapter().getItem(0) instanceof RichMessage);
        List<CharSequence> cards = new ArrayList<CharSequence>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each card is rendered as a Button, so the cast holds only for this adapter.
            cards.add(((Button) grid.getAdapter().getView(i, null, grid)).getText());
        }
        System.out.println("   RichCardGridActivity synced again (check-state answered "
                + backend.received("richInboxCheckStateUrl").get(1).getInt("reply_code") + ") and shows the cards " + cards);
    }

    /**
     * Depth-first: the first match in child order wins. Returns null when no view in the tree has
     * the type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Always returns the first request received at the endpoint. Later calls for the same endpoint
     * return that same request, not the newest one.
     */
    private static JSONObject await(String endpoint) throws Exception {
        idleUntil(() -> !backend.received(endpoint).isEmpty());
        return backend.received(endpoint).get(0);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer in time");
            }
            // Runs the callbacks that background HTTP work has posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the background threads time to post before the next check.
            Thread.sleep(20);
        }
    }

    /** Delivers the alarm as Android would: the broadcast to ServiceReceiver, which starts OLService. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Application app = RuntimeEnvironment.getApplication();
        // The saved intent is the broadcast the alarm's PendingIntent would send.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        // Runs the receiver, which queues the service start.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services and does not run them.
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created and its onStartCommand called directly with flags 0 and start id
        // 1.
        Robolectric.buildService(OLService.class, started).create().get().onStartCommand(started, 0, 1);
    }
}
