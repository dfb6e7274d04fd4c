package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.pribelix.android.sdk.internal.settings.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Session lifecycle: an automatic or manual resume posts one start, and a pause schedules an end
 * alarm that a quick resume cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private TestSupport.Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Delivers the pending alarm as Android would: ServiceReceiver, then OLService. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The alarm's PendingIntent carries the broadcast. Idling the main looper after sending it
        // lets the receiver run and request the service.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        TestSupport.app().sendBroadcast(broadcast);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        // Robolectric records a started service but does not run it, so the service is built and
        // onStartCommand is called by hand.
        Robolectric.buildService(OLService.class, started).create().get().onStartCommand(started, 0, 1);
    }

    @Test
    public void resumePauseAndTheEndAlarmPostOneStartAndOneEnd() throws Exception {
        OlAndroidLibrary.init(TestSupport.app(), TestSupport.options());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        JSONObject start = TestSupport.json(backend.await("/sessionStartUrl"));
        assertEquals(0, start.getInt("session_length"));
        assertEquals("android", start.getJSONObject("device").getString("platform"));

        // Waiting over a second makes the reported session length at least 1. A shorter wait could
        // report 0 and fail the check below.
        Thread.sleep(1100);
        activity.pause();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals("com.pribelix.action.session", shadowOf(alarm.operation).getSavedIntent().getAction());
        fire(alarm);

        JSONObject end = TestSupport.json(backend.await("/sessionEndUrl"));
        int length = end.getInt("session_length");
        assertTrue(length >= 1);
        // With only one finished session, the average equals that session's length.
        assertEquals(length, end.getInt("average_session_length"));
        assertEquals(1, backend.to("/sessionStartUrl").size());
        // The settings were fresh at setUp, so the stored total holds this one session alone.
        assertEquals(length, Settings.getInstance(TestSupport.app()).getTotalSessionLength());
    }

    @Test
    public void aQuickResumeKeepsTheSessionAndCancelsTheEndAlarm() throws Exception {
        OlAndroidLibrary.init(TestSupport.app(), TestSupport.options());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        backend.await("/sessionStartUrl");

        activity.pause();
        activity.resume();
        // Pausing and resuming before the alarm fires must leave no alarm pending and post no end.
        TestSupport.settle();

        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(1, backend.to("/sessionStartUrl").size());
        assertTrue(backend.to("/sessionEndUrl").isEmpty());
    }

    @Test
    public void withAutoTrackingOffOnlyTheManualCallsCount() throws Exception {
        Options options = TestSupport.options();
        options.disableAutoActivityTracking = true;
        OlAndroidLibrary.init(TestSupport.app(), options);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Gives any automatic start time to reach the backend, so the empty check below means none
        // was sent.
        TestSupport.settle();
        assertTrue(backend.to("/sessionStartUrl").isEmpty());

        OlAndroidLibrary library = OlAndroidLibrary.getInstance(TestSupport.app());
        library.registerResume(activity.get());
        backend.await("/sessionStartUrl");
        library.registerPause(activity.get());
        assertEquals("com.pribelix.action.session",
                shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void aPushPhashReachesTheSessionItOpens() throws Exception {
        OlAndroidLibrary library = TestSupport.init(TestSupport.options());
        // Registering the intent before the activity starts stores the phash ahead of the session
        // start that carries it.
        library.registerIntent(new Intent().putExtra("p", "abcdef"));

        Robolectric.buildActivity(Activity.class).setup();

        assertEquals("abcdef", TestSupport.json(backend.await("/sessionStartUrl")).getString("phash"));
        assertTrue("a push-opened start asks for no interstitial", backend.to("/interstitialUrl").isEmpty());
    }

    @Test
    public void aPhashOfFiveCharactersIsDiscarded() throws Exception {
        OlAndroidLibrary.init(TestSupport.app(), TestSupport.options());
        // Six characters are kept, as the test above shows. Five are rejected, and the stored
        // phash stays at its initial value.
        OlAndroidLibrary.getInstance(TestSupport.app()).registerIntent(new Intent().putExtra("p", "abcde"));

        assertEquals("", Settings.getInstance(TestSupport.app()).getPhash());
    }

    @Test
    public void appSessionStartAndEndCarryThePhash() throws Exception {
        Options options = TestSupport.options();
        options.disableAutoActivityTracking = true;
        OlAndroidLibrary library = TestSupport.init(options);

        library.appSessionStart("campaign-hash");
        assertEquals("campaign-hash", TestSupport.json(backend.await("/sessionStartUrl")).getString("phash"));
        library.appSessionEnd();
        assertEquals("campaign-hash", TestSupport.json(backend.await("/sessionEndUrl")).getString("phash"));
    }
}
