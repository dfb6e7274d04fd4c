package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tracking id changes: which are posted and broadcast, and which are ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingIdTest {

    private TestSupport.Backend backend;
    private OlAndroidLibrary library;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        Options options = TestSupport.options();
        options.trackingId = "user-1";
        options.disableAutoActivityTracking = true;
        library = TestSupport.init(options);
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    /**
     * Returns the most recent broadcast with the action, or null if there is none.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void aNewTrackingIdIsPostedBroadcastAndReRegistersTheToken() throws Exception {
        // A stored token is needed for the change to trigger the re-registration on /pushUrl
        // checked below.
        Settings.getInstance(TestSupport.app()).setDeviceToken("token-1");

        library.setTrackingID("user-2");

        JSONObject change = TestSupport.json(backend.await("/trackingIdUrl"));
        assertEquals("user-2", change.getString("tracking_id"));
        assertEquals("user-1", change.getString("prev_tracking_id"));
        assertEquals("user-2", lastBroadcast(SessionService.TRACKING_ID_CHANGED_BROADCAST_NAME).getStringExtra("TRACKINGID"));
        JSONObject registration = TestSupport.json(backend.await("/pushUrl"));
        assertEquals("token-1", registration.getString("device_token"));
        assertEquals("user-2", registration.getString("tracking_id"));
    }

    @Test
    public void anUnchangedOrEmptyTrackingIdSendsNothing() {
        // The same id, empty and null are all ignored, so the id set in setUp stays.
        library.setTrackingID("user-1");
        library.setTrackingID("");
        library.setTrackingID(null);
        TestSupport.settle();

        assertTrue(backend.to("/trackingIdUrl").isEmpty());
        assertEquals("user-1", library.getTrackingId());
    }

    @Test
    public void aChangedPortfolioTrackingIdIsPostedWithThePreviousOne() throws Exception {
        library.setTrackingIdWithPortfolioTrackingId("user-1", "portfolio-1");
        TestSupport.settle();
        assertTrue("a first portfolio id is only stored", backend.to("/trackingIdUrl").isEmpty());

        // Only a change from an already stored portfolio id is posted, along with the previous
        // one.
        library.setTrackingIdWithPortfolioTrackingId("user-1", "portfolio-2");

        JSONObject change = TestSupport.json(backend.await("/trackingIdUrl"));
        assertEquals("portfolio-2", change.getString("portfolio_tracking_id"));
        assertEquals("portfolio-1", change.getString("prev_portfolio_tracking_id"));
        assertTrue(library.getDeviceId().length() > 0 && !"portfolio-2".equals(library.getDeviceId()));
    }
}
