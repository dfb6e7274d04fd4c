package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PowerManager;

import com.pribelix.android.sdk.internal.settings.Settings;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private TestSupport.Backend backend;
    /**
     * A separate server serves big_picture downloads, so a test can control or stall them.
     */
    private final MockWebServer images = new MockWebServer();
    private OlAndroidLibrary library;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        Options options = TestSupport.options();
        options.trackingId = "user-1";
        options.disableAutoActivityTracking = true;
        options.appIcon = android.R.drawable.star_on;
        library = TestSupport.init(options);
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
        images.shutdown();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push as the push service would: a c2dm broadcast to ServiceReceiver, then OLService. */
    private static void startPush(Intent push) {
        // Mimics a push service delivery: the GCM action with the app's package as category.
        // ServiceReceiver must forward it to OLService.
        TestSupport.app().sendBroadcast(push.setAction(OLService.GCM_ACTION).addCategory(TestSupport.app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(OLService.GCM_ACTION, started.getAction());
        // Robolectric records started services but does not run them, so the service is created
        // and started here by hand.
        Robolectric.buildService(OLService.class, started).create().get().onStartCommand(started, 0, 1);
    }

    /** Delivers a push and returns the notification it shows, found by its text. */
    private static Notification receivePush(Intent push) {
        // Counts first, so notifications from earlier pushes in the same test cannot satisfy the
        // wait.
        int before = shadowOf(notifications()).size();
        startPush(push);
        TestSupport.idleUntil(() -> shadowOf(notifications()).size() == before + 1);
        for (Notification shown : shadowOf(notifications()).getAllNotifications()) {
            // The "payload" extra becomes the notification text, which is how the right
            // notification is found.
            if (push.getStringExtra("payload").equals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                return shown;
            }
        }
        throw new AssertionError("no notification with the push's text");
    }

    private static Buffer png() {
        // An 8x8 bitmap is enough for a PNG that decodes.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return new Buffer().write(png.toByteArray());
    }

    private static Intent openIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private void splitTest(final List<OLSplitTestReturnObject> results) {
        library.splitTestNotification("Hello there", "campaign-1", new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(OLSplitTestReturnObject returnObject) {
                results.add(returnObject);
            }
        });
    }

    @Test
    public void registerDevicePostsThePushServiceTokenAndAGivenTokenReplacesIt() throws Exception {
        JSONObject tag = new JSONObject().put("name", "colour").put("value", "red").put("type", "string");

        library.registerDevice("sender-1", Arrays.asList(tag));

        JSONObject registration = TestSupport.json(backend.await("/pushUrl"));
        String token = registration.getString("device_token");
        // The first registration generates a 64-character lowercase hex token, stores it and sends
        // an empty previous token.
        assertTrue(token.matches("[0-9a-f]{64}"));
        assertEquals(token, library.getDeviceToken());
        assertEquals("", registration.getString("prev_device_token"));
        assertEquals("user-1", registration.getString("tracking_id"));
        assertEquals("android", registration.getJSONObject("device").getString("platform"));
        assertEquals("red", registration.getJSONArray("tags").getJSONObject(0).getString("value"));

        library.registerDeviceWithToken("token-2");

        TestSupport.idleUntil(() -> backend.to("/pushUrl").size() == 2);
        JSONObject replacement = TestSupport.json(backend.to("/pushUrl").get(1));
        assertEquals("token-2", replacement.getString("device_token"));
        // Registering a new token sends the old one as prev_device_token. Tags are not sent again.
        assertEquals(token, replacement.getString("prev_device_token"));
        assertFalse(replacement.has("tags"));
    }

    @Test
    public void unregisterSendsTheStoredOrTheGivenToken() throws Exception {
        // Stores a token directly, so unregisterDevice has a token to send without registering
        // first.
        Settings.getInstance(TestSupport.app()).setDeviceToken("token-1");

        library.unregisterDevice();
        JSONObject stored = TestSupport.json(backend.await("/pushUrl"));
        assertEquals("token-1", stored.getString("device_token"));
        assertTrue(stored.getBoolean("unregister"));

        library.unregisterDeviceWithToken("token-9");
        TestSupport.idleUntil(() -> backend.to("/pushUrl").size() == 2);
        JSONObject given = TestSupport.json(backend.to("/pushUrl").get(1));
        assertEquals("token-9", given.getString("device_token"));
        assertTrue(given.getBoolean("unregister"));
    }

    @Test
    public void anIncomingPushShowsANotificationThatOpensWithItsExtras() throws Exception {
        images.enqueue(new MockResponse().setBody(png()));
        images.start();
        Notification notification = receivePush(new Intent()
                .putExtra("p", "phash-123")
                .putExtra("payload", "Your order shipped")
                .putExtra("order", "42")
                .putExtra("big_picture", images.url("/image.png").toString()));

        // The title is the app's label and the small icon comes from options.appIcon.
        assertEquals(TestSupport.app().getApplicationInfo().loadLabel(TestSupport.app().getPackageManager()).toString(),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your order shipped", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        // The picture must have been downloaded from the image server and attached.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        Intent open = openIntent(notification);
        // With no notification activity set, the notification opens Activity, the default InitTest
        // checks.
        assertEquals(Activity.class.getName(), open.getComponent().getClassName());
        assertEquals("phash-123", open.getStringExtra("p"));
        assertEquals("42", open.getStringExtra("order"));
    }

    @Test
    public void aPOfFiveCharactersStaysMetadata() {
        Intent open = openIntent(receivePush(new Intent().putExtra("p", "abcde").putExtra("payload", "Hi")));

        // A five-character "p" is passed through to the open intent unchanged.
        assertEquals("abcde", open.getStringExtra("p"));
    }

    @Test
    public void anOlderNotificationKeepsItsOwnExtras() throws Exception {
        Notification first = receivePush(new Intent().putExtra("p", "phash-first").putExtra("payload", "First"));
        Thread.sleep(5);
        // receivePush waits for the count to rise by one, so the second push must add a
        // notification rather than replace the first. The first must still carry its own phash.
        receivePush(new Intent().putExtra("p", "phash-second").putExtra("payload", "Second"));

        assertEquals("phash-first", openIntent(first).getStringExtra("p"));
    }

    @Test
    public void aPushStillShowsWhenTheNotificationActivityIsGone() {
        // Names a class that is not in the app. The push must still show, with its extras intact.
        Settings.getInstance(TestSupport.app()).setNotificationActivity("com.example.RemovedActivity");

        Notification notification = receivePush(new Intent().putExtra("p", "phash-123").putExtra("payload", "Hi"));

        assertEquals("phash-123", openIntent(notification).getStringExtra("p"));
    }

    @Test
    public void theWakeLockIsHeldUntilThePushIsShown() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Blocks the image response until release, which holds the push mid-download.
        images.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                requested.countDown();
                release.await(10, TimeUnit.SECONDS);
                return new MockResponse().setBody(png());
            }
        });
        images.start();

        startPush(new Intent().putExtra("payload", "Hi").putExtra("big_picture", images.url("/1.png").toString()));
        // The most recent wake lock is the one taken for this push.
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The lock must stay held while the download is blocked.
        assertTrue(lock.isHeld());
        release.countDown();
        // Once the image arrives, the notification is shown and only then is the lock released.
        TestSupport.idleUntil(() -> shadowOf(notifications()).size() == 1 && !lock.isHeld());
    }

    @Test
    public void aSplitTestHandsOnThePhashTheDecodedTextAndTheContent() throws Exception {
        // Form-encoded text: "Hi+there%21" must reach the handler as "Hi there!". The content is
        // passed on as is.
        backend.reply("/mdnABTestingUrl", 200, "{\"phash\":\"phash-777\",\"text\":\"Hi+there%21\",\"content\":\"<b>x</b>\"}");

        final List<OLSplitTestReturnObject> results = new ArrayList<OLSplitTestReturnObject>();
        splitTest(results);

        TestSupport.idleUntil(() -> !results.isEmpty());
        JSONObject request = TestSupport.json(backend.to("/mdnABTestingUrl").get(0));
        assertEquals("campaign-1", request.getString("campaign"));
        assertEquals("Hello there", request.getString("text"));
        assertEquals("phash-777", results.get(0).getPhash());
        assertEquals("Hi there!", results.get(0).getPushText());
        assertEquals("<b>x</b>", results.get(0).getContent());
    }

    @Test
    public void aFailedSplitTestCallsNothing() {
        List<OLSplitTestReturnObject> results = new ArrayList<OLSplitTestReturnObject>();
        // A server error, a missing phash, and text ending in a lone "%" that URL decoding
        // rejects. None of them may reach onSuccess.
        String[][] replies = {{"500", "{\"phash\":\"phash-777\",\"text\":\"Hi\"}"},
                {"200", "{\"text\":\"Hi\"}"},
                {"200", "{\"phash\":\"phash-777\",\"text\":\"100%\"}"}};

        for (int i = 0; i < replies.length; i++) {
            backend.reply("/mdnABTestingUrl", Integer.parseInt(replies[i][0]), replies[i][1]);
            splitTest(results);
            // Each round waits for its own request and then settles, so a late callback is caught
            // before the next reply replaces this one.
            final int sent = i + 1;
            TestSupport.idleUntil(() -> backend.to("/mdnABTestingUrl").size() == sent);
            TestSupport.settle();
        }

        assertTrue(results.isEmpty());
    }
}
