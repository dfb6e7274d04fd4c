package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.notification.local.CustomLocalNotificationBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    /**
     * The text is form-encoded: "Split+text%21" must arrive as "Split text!". Empty content means
     * a plain notification.
     */
    private static final String SPLIT_TEST_REPLY = "{\"phash\":\"phash-777\",\"text\":\"Split+text%21\",\"content\":\"\"}";

    public static class OpenedActivity extends Activity {
    }

    public static class AppReceiver extends CustomLocalNotificationBroadcastReceiver {
        /**
         * Static, so every call from any instance lands here; tests that use it clear it first.
         */
        static final List<Object[]> received = new ArrayList<Object[]>();

        @Override
        public void onReceive(Context context, Intent intent, String phash, String pushText, int smallIconId,
                Intent notificationContentIntent, String metadata) {
            received.add(new Object[] {phash, pushText, smallIconId, notificationContentIntent, metadata});
        }
    }

    private TestSupport.Backend backend;
    private OlAndroidLibrary library;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        Options options = TestSupport.options();
        options.disableAutoActivityTracking = true;
        // The app icon is star_on, while the scheduled notifications ask for star_off. That lets
        // the receiver test tell which icon was passed on.
        options.appIcon = android.R.drawable.star_on;
        library = TestSupport.init(options);
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<Notification> shown() {
        return shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static JSONObject schedule() {
        return Settings.getInstance(TestSupport.app()).getScheduledLocalNotifications();
    }

    /** Schedules, waiting a millisecond after, since the id is the current time in milliseconds. */
    private String scheduleOne(String text) throws InterruptedException {
        String id = library.scheduleLocalNotification(text, "campaign-1", 60000, "{\"order\":\"42\"}",
                OpenedActivity.class, android.R.drawable.star_off);
        Thread.sleep(2);
        return id;
    }

    @Test
    public void aScheduledNotificationFiresSplitTestsShowsAndLeavesTheSchedule() throws Exception {
        backend.reply("/mdnABTestingUrl", 200, SPLIT_TEST_REPLY);
        String id = scheduleOne("Original text");
        assertTrue(schedule().has(id));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        // The alarm is a broadcast to ServiceReceiver with LOCAL_ACTION, not a direct service
        // start.
        assertEquals(OLService.LOCAL_ACTION, broadcast.getAction());
        assertEquals(ServiceReceiver.class.getName(), broadcast.getComponent().getClassName());

        SessionTest.fire(alarm);

        TestSupport.idleUntil(() -> shown().size() == 1);
        JSONObject splitTest = TestSupport.json(backend.to("/mdnABTestingUrl").get(0));
        assertEquals("Original text", splitTest.getString("text"));
        assertEquals("campaign-1", splitTest.getString("campaign"));
        Notification notification = shown().get(0);
        // The shown text comes from the split-test reply, not the scheduled text.
        assertEquals("Split text!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OpenedActivity.class.getName(), open.getComponent().getClassName());
        // The open intent carries the phash as "p", and each metadata JSON key becomes its own
        // string extra.
        assertEquals("phash-777", open.getStringExtra("p"));
        assertEquals("42", open.getStringExtra("order"));
        // A notification that has been shown is removed from the stored schedule.
        assertFalse(schedule().has(id));
    }

    @Test
    public void aFailedSplitTestShowsNothingAndKeepsTheEntry() throws Exception {
        backend.reply("/mdnABTestingUrl", 500, "{}");
        String id = scheduleOne("Original text");

        SessionTest.fire(alarms().getNextScheduledAlarm());

        // Waits for the request and then settles, so an empty notification list means nothing was
        // shown, not that it is still on its way.
        backend.await("/mdnABTestingUrl");
        TestSupport.settle();
        assertTrue(shown().isEmpty());
        // A failed split test leaves the entry in the stored schedule.
        assertTrue(schedule().has(id));
    }

    @Test
    public void cancelRemovesTheAlarmAndTheEntry() throws Exception {
        String kept = scheduleOne("Kept");
        String cancelled = scheduleOne("Cancelled");

        library.cancelScheduledLocalNotification(cancelled);

        // Only the cancelled alarm goes; the one left is identified by its NOTIFICATION_ID extra.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(kept, shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent()
                .getStringExtra("NOTIFICATION_ID"));
        assertFalse(schedule().has(cancelled));
        assertTrue(schedule().has(kept));
    }

    @Test
    public void rescheduleMovesTheAlarmAndKeepsTheIdAndContent() throws Exception {
        // The short overload takes no metadata, activity or icon. The 1000 ms delay is shorter
        // than the 60000 ms used next, so the trigger time must move later.
        String id = library.scheduleLocalNotification("Original text", "campaign-1", 1000);
        long first = alarms().getNextScheduledAlarm().triggerAtTime;

        library.rescheduleLocalNotification(id, 60000);

        // Rescheduling replaces the alarm rather than adding a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime > first);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(id, broadcast.getStringExtra("NOTIFICATION_ID"));
        assertEquals("Original text", broadcast.getStringExtra("OL_TEXT"));
        assertTrue(schedule().has(id));
    }

    @Test
    public void cancellingAllCancelsEveryAlarmAndClearingPendingAlsoRemovesShownNotifications() throws Exception {
        scheduleOne("First");
        scheduleOne("Second");

        library.cancelAllScheduledLocalNotifications();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(0, schedule().length());

        // Gets one notification actually shown and another still pending, so that
        // clearAllPendingNotifications is checked against both.
        backend.reply("/mdnABTestingUrl", 200, SPLIT_TEST_REPLY);
        scheduleOne("Shown");
        SessionTest.fire(alarms().getNextScheduledAlarm());
        TestSupport.idleUntil(() -> shown().size() == 1);
        scheduleOne("Pending");

        library.clearAllPendingNotifications();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Clearing pending notifications also removes those already on screen.
        assertTrue(shown().isEmpty());
    }

    @Test
    public void anAppsCustomReceiverGetsTheSplitTestedNotification() throws Exception {
        backend.reply("/mdnABTestingUrl", 200, SPLIT_TEST_REPLY);
        AppReceiver.received.clear();
        // The app's receiver is passed as the intent to fire. It then gets the split-test result
        // instead of the SDK posting a notification, so nothing is shown.
        TestSupport.app().registerReceiver(new AppReceiver(), new IntentFilter(OLService.LOCAL_ACTION));
        String id = library.scheduleLocalNotification(new Intent(TestSupport.app(), AppReceiver.class), "Original text",
                "campaign-1", 60000, "{\"order\":\"42\"}", OpenedActivity.class, android.R.drawable.star_off);

        // Sends the alarm's broadcast directly instead of firing the alarm.
        TestSupport.app().sendBroadcast(shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent());

        TestSupport.idleUntil(() -> !AppReceiver.received.isEmpty());
        Object[] call = AppReceiver.received.get(0);
        assertEquals("phash-777", call[0]);
        assertEquals("Split text!", call[1]);
        assertEquals(android.R.drawable.star_off, call[2]);
        assertEquals(OpenedActivity.class.getName(), ((Intent) call[3]).getComponent().getClassName());
        assertEquals("{\"order\":\"42\"}", call[4]);
        assertFalse(schedule().has(id));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void aReceiverWhoseOpenActivityIsGoneStillGetsTheNotification() throws Exception {
        backend.reply("/mdnABTestingUrl", 200, SPLIT_TEST_REPLY);
        AppReceiver.received.clear();
        TestSupport.app().registerReceiver(new AppReceiver(), new IntentFilter(OLService.LOCAL_ACTION));
        library.scheduleLocalNotification(new Intent(TestSupport.app(), AppReceiver.class), "Original text",
                "campaign-1", 60000, "{}", OpenedActivity.class, android.R.drawable.star_off);
        Intent alarm = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();

        // Points the open activity at a class the app does not contain. The receiver must still be
        // called, with a content intent that has no component.
        TestSupport.app().sendBroadcast(alarm.putExtra("ACTIVITY_ON_NOTIFICATION_OPEN", "com.example.RemovedActivity"));

        TestSupport.idleUntil(() -> !AppReceiver.received.isEmpty());
        assertEquals(null, ((Intent) AppReceiver.received.get(0)[3]).getComponent());
    }
}
