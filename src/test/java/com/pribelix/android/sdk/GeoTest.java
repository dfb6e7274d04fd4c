package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;
import com.pribelix.android.sdk.internal.location.geo.LocationSettings;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    /**
     * Mode 2 with a 500 m significant distance; the init test checks both values after init.
     */
    private static final String GEO_CONFIG = "{\"geo_mode\":2,\"significant_timeperiod_s\":3600,"
            + "\"significant_distance_m\":500,\"max_gps_requests_per_day\":10,"
            + "\"polling_geostatechangeignore_timeperiod_s\":300,\"polling_backoff_timeperiods_list\":[60,120]}";
    /**
     * Two regions with no start or end time. r1 maps to segment seg-1, which the content post must
     * carry.
     */
    private static final String REGIONS = "[{\"id\":\"r1\",\"segmentworks_id\":\"seg-1\",\"name\":\"Shop\","
            + "\"latitude\":51.5,\"longitude\":-0.12,\"radius\":100,\"start_time\":null,\"end_time\":null},"
            + "{\"id\":\"r2\",\"segmentworks_id\":\"seg-2\",\"name\":\"Park\","
            + "\"latitude\":51.6,\"longitude\":-0.1,\"radius\":200,\"start_time\":null,\"end_time\":null}]";

    private TestSupport.Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        // Replied before any test calls init, so the config fetched during init enables
        // geo_regions.
        backend.reply("/configServiceUrl", 200,
                "{\"services\":{\"geo_regions\":true},\"configs\":{\"geo_regions\":" + GEO_CONFIG + "}}");
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    private static SharedPreferences locationPrefs() {
        return TestSupport.app().getSharedPreferences("OL_Location_Data", Context.MODE_PRIVATE);
    }

    private static OlAndroidLibrary initWithGeo() {
        Options options = TestSupport.options();
        options.trackingId = "user-1";
        options.disableAutoActivityTracking = true;
        options.locationUpdatesEnabled = true;
        OlAndroidLibrary.init(TestSupport.app(), options);
        // init returns before location updates are registered, so each test waits for the stored
        // flag.
        TestSupport.idleUntil(() -> locationPrefs().getBoolean("LocationUpdatesRegisteredKey", false));
        return OlAndroidLibrary.getInstance(TestSupport.app());
    }

    private static Location location(double latitude, double longitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Both clocks are set to now, so the fix is current both by wall time and by elapsed
        // realtime.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Delivers the intent as Play services or Android would, and waits for OLService's handler to finish. */
    private static void deliver(Intent intent) throws Exception {
        TestSupport.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a started service without running it, so the test builds the service
        // and calls onStartCommand itself.
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        OLService service = Robolectric.buildService(OLService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        // Shutdown lets queued work finish; awaitTermination fails the test if that takes over 10
        // seconds.
        service.executorService.shutdown();
        assertTrue(service.executorService.awaitTermination(10, TimeUnit.SECONDS));
    }

    private static Intent toReceiver(String action) {
        return new Intent(action).setClass(TestSupport.app(), ServiceReceiver.class);
    }

    private static Intent significantDistance(Location location) {
        // This is the extra key Play services uses for a LocationResult, so the library reads it
        // as a real update.
        return toReceiver(OLService.GEO_SIGNIFICANT_DISTANCE_ACTION).putExtra(
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(location)));
    }

    private static Intent transition(int transition, String fenceId) {
        // The request id names the saved region. build() also needs a region, transition types and
        // an expiration.
        Geofence fence = new Geofence.Builder().setRequestId(fenceId)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(51.5, -0.12, 100).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        // The fence is marshalled to bytes because the geofence list extra holds byte arrays, not
        // parcelables.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<byte[]>();
        fences.add(parcel.marshall());
        parcel.recycle();
        return toReceiver(OLService.GEO_TRANSITION_ACTION)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    @Test
    public void initAppliesTheGeoConfigAndStartsMode2Monitoring() throws Exception {
        initWithGeo();

        LocationSettings saved = new LocationSettings(TestSupport.app());
        assertEquals(LocationSettings.GeoMode.Mode2, saved.geoMode);
        assertEquals(500, saved.significantDistanceMeters);
        assertTrue(locationPrefs().getBoolean("LocationUpdatesRegisteredKey", false));
        assertTrue("Mode 2 asks for no GPS poll", !locationPrefs().contains("CurrentPollNumberKey"));
    }

    @Test
    public void aSignificantDistanceLocationRequestsGeofencesAndSavesThem() throws Exception {
        initWithGeo();
        backend.reply("/geoFenceUrl", 200, "{\"geo_regions\":" + REGIONS + "}");

        deliver(significantDistance(location(51.5, -0.12, 15f)));

        // max=20, and acc is formatted as a float: 15.0, not 15.
        assertEquals("/geoFenceUrl/" + TestSupport.APP_KEY + "/user-1/geo/regions?latitude=51.5&longitude=-0.12&max=20&acc=15.0",
                backend.await("/geoFenceUrl").getPath());
        // Regions are saved after the reply arrives, so the test waits until both ids are present.
        TestSupport.idleUntil(() -> new LocationSettings(TestSupport.app()).restoreGeofences().keySet()
                .equals(new HashSet<String>(Arrays.asList("r1", "r2"))));
    }

    @Test
    public void aMode2EnterPostsForContentAndShowsItsMessageOncePerIgnorePeriod() throws Exception {
        initWithGeo();
        // Regions are saved directly, so no geofence request is needed before the transition.
        new LocationSettings(TestSupport.app()).saveGeoRegions(new JSONArray(REGIONS));
        backend.reply("/geoContentUrl", 200, "{\"message\":{\"pushtext\":\"Welcome to the shop\",\"phash\":\"abcdef\"}}");
        final NotificationManager notifications =
                (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);

        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "r1"));

        RecordedRequest post = backend.await("/geoContentUrl");
        assertEquals("/geoContentUrl/" + TestSupport.APP_KEY + "/user-1/geo", post.getPath());
        JSONObject content = TestSupport.json(post);
        assertEquals("seg-1", content.getString("segmentworks_id"));
        assertEquals("ENTER", content.getString("transition"));
        TestSupport.idleUntil(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome to the shop", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second enter inside the 300 s ignore period must post nothing. settle gives any stray
        // post time to arrive.
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "r1"));
        TestSupport.settle();
        assertEquals(1, backend.to("/geoContentUrl").size());
    }

    @Test
    public void geoLocationUpdatePostsTheLocationToTheFeed() throws Exception {
        OlAndroidLibrary library = initWithGeo();

        library.geoLocationUpdate(location(51.5, -0.12, 15f));

        JSONObject feed = TestSupport.json(backend.await("/feedUrl"));
        assertEquals(51.5, feed.getDouble("lat"), 0);
        assertEquals(-0.12, feed.getDouble("long"), 0);
        assertEquals(15.0, feed.getDouble("acc"), 0);
        assertEquals("user-1", feed.getString("tracking_id"));
    }

    @Test
    public void bootRestartsMonitoringThatWasRegistered() throws Exception {
        initWithGeo();
        deliver(significantDistance(location(51.5, -0.12, 15f)));
        backend.await("/geoFenceUrl");
        // A fence request stores the location it was made for; the boot check relies on it being
        // set first.
        assertNotNull(new LocationSettings(TestSupport.app()).getGeofenceRequestLocation());
        TestSupport.reset();

        deliver(new Intent(OLService.BOOT_ACTION));

        assertNull("a restart clears the last request so the next location asks again",
                new LocationSettings(TestSupport.app()).getGeofenceRequestLocation());
    }
}
