package com.pribelix.android.sdk.internal.location.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Geo config parsing, region time windows, fence edges and the transition ignore period.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoRulesTest {

    private static final long HOUR = 3600000L;

    private final TimeZone defaultZone = TimeZone.getDefault();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A non-UTC zone with a half-hour offset (+05:30) makes any local-time hour mix-up
        // visible, since window hours are checked in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void tearDown() {
        // The default zone is process-wide and must be restored for other tests.
        TimeZone.setDefault(defaultZone);
    }

    /**
     * A missing start or end is written as JSON null, meaning the region has no time window.
     */
    private static String region(String id, double latitude, double longitude, float radius, Integer start, Integer end)
            throws Exception {
        return new JSONObject().put("id", id).put("segmentworks_id", "seg-" + id).put("name", id)
                .put("latitude", latitude).put("longitude", longitude).put("radius", radius)
                .put("start_time", start == null ? JSONObject.NULL : start)
                .put("end_time", end == null ? JSONObject.NULL : end).toString();
    }

    private static int utcHour(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void aSavedConfigIsRestoredByEveryNewLocationSettings() throws Exception {
        new LocationSettings(context).saveGeoDataConfig(new JSONObject("{\"geo_mode\":1,\"significant_timeperiod_s\":3600,"
                + "\"significant_distance_m\":500,\"max_gps_requests_per_day\":10,\"desired_horizontal_accuracy\":20,"
                + "\"polling_geostatechangeignore_timeperiod_s\":120,\"polling_backoff_timeperiods_list\":[60,120]}"));

        LocationSettings settings = new LocationSettings(context);
        assertEquals(LocationSettings.GeoMode.Mode1, settings.geoMode);
        assertEquals(3600, settings.significantTimeSeconds);
        assertEquals(500, settings.significantDistanceMeters);
        assertEquals(10, settings.maxGpsRequestsPerDay);
        assertEquals(20, settings.getDesiredHorizontalAccuracy());
        assertEquals(120, settings.getGeofenceTransitionState().transitionIgnorePeriod);
        assertEquals(Arrays.asList(60L, 120L), settings.pollingBackoff);

        // Reassigning from an empty object resets the mode to Mode2 rather than keeping Mode1.
        settings.assignGeoDataConfig(new JSONObject());
        assertEquals("a config without geo_mode means Mode 2", LocationSettings.GeoMode.Mode2, settings.geoMode);
    }

    @Test
    public void regionsBecomeGeofencesWithUtcHourWindowsAndABadRegionIsSkipped() throws Exception {
        JSONArray regions = new JSONArray("[" + region("always", 51.5, -0.12, 100, null, null) + ","
                + region("day", 51.5, -0.12, 100, 9, 17) + "," + region("night", 51.5, -0.12, 100, 22, 2) + ","
                + "{\"id\":\"bad\",\"segmentworks_id\":\"seg-bad\",\"name\":\"bad\",\"latitude\":\"north\"}]");
        Map<String, SimpleGeofence> fences = new HashMap<String, SimpleGeofence>();

        long before = System.currentTimeMillis();
        new LocationSettings(context).getGeofencesFromJson(fences, regions);
        long after = System.currentTimeMillis();

        assertEquals(3, fences.size());
        // A region without a window starts at 0 and never expires.
        assertEquals(0, fences.get("always").getStartTime());
        assertEquals(Geofence.NEVER_EXPIRE, fences.get("always").getExpirationDuration());
        assertEquals("seg-day", fences.get("day").getSegworksId());
        assertEquals(9, utcHour(fences.get("day").getStartTime()));
        assertEquals(22, utcHour(fences.get("night").getStartTime()));
        // The expiry is measured from when parsing ran, so the tolerance covers the parsing time
        // plus a second.
        long tolerance = after - before + 1000;
        for (String id : new String[] {"day", "night"}) {
            SimpleGeofence fence = fences.get(id);
            // 9 to 17 is 8 hours. 22 to 2 wraps past midnight and is 4 hours.
            long end = fence.getStartTime() + ("day".equals(id) ? 8 : 4) * HOUR;
            assertEquals(id, end, before + fence.getExpirationDuration(), tolerance);
        }
    }

    @Test
    public void aLocationAtExactlyTheRadiusIsOutsideTheFence() throws Exception {
        Location here = new Location("fused");
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        Location centre = new Location("fused");
        centre.setLatitude(51.501);
        centre.setLongitude(-0.12);
        // The radius is computed with the same distanceTo, so the "edge" radius equals the
        // distance exactly.
        float distance = here.distanceTo(centre);
        LocationSettings settings = new LocationSettings(context);
        settings.saveGeoRegions(new JSONArray("[" + region("edge", 51.501, -0.12, distance, null, null) + ","
                + region("inside", 51.501, -0.12, Math.nextUp(distance), null, null) + "]"));
        LocationMonitor monitor = new LocationMonitor(Settings.getInstance(context), settings);

        assertTrue(monitor.updateGeofencesStateWithLocation(here));

        GeofenceTransitionState state = settings.getGeofenceTransitionState();
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, state.getLastTransitionForGeofence("inside"));
        // A point at exactly the radius counts as outside. Only a strictly smaller distance
        // enters.
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, state.getLastTransitionForGeofence("edge"));
    }

    @Test
    public void aTransitionIsIgnoredWithinTheIgnorePeriodForItsOwnDirectionOnly() {
        GeofenceTransitionState state = new GeofenceTransitionState(context);
        state.transitionIgnorePeriod = 300;
        long now = System.currentTimeMillis();

        // 299 s ago lies inside the 300 s period: ENTER is ignored while EXIT is still let
        // through.
        state.mPrefs.edit().putLong("r1" + state.TransitionTimeEntry, now - 299000).commit();
        assertFalse(state.isOutsideTransitionIgnorePeriod("r1", Geofence.GEOFENCE_TRANSITION_ENTER));
        assertTrue(state.isOutsideTransitionIgnorePeriod("r1", Geofence.GEOFENCE_TRANSITION_EXIT));

        // 301 s ago lies past the period, so ENTER is accepted again.
        state.mPrefs.edit().putLong("r1" + state.TransitionTimeEntry, now - 301000).commit();
        assertTrue(state.isOutsideTransitionIgnorePeriod("r1", Geofence.GEOFENCE_TRANSITION_ENTER));
    }
}
