package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.pribelix.android.sdk.exception.InvalidOptionsException;
import com.pribelix.android.sdk.exception.LibraryInitialisationException;
import com.pribelix.android.sdk.internal.config.ConfigService;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts its own backend through TestSupport and shuts it down afterwards, so replies
 * queued in one test never reach another.
 */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    private TestSupport.Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    @Test
    public void initStoresOptionsLoadsConfigAndTracksActivities() throws Exception {
        backend.reply("/configServiceUrl", 200, "{\"services\":{\"geo_regions\":true},\"configs\":{}}");
        Options options = TestSupport.options();
        // The key is padded and has an inner space, yet the first assertion expects exactly
        // TestSupport.APP_KEY, so init must strip the whitespace before storing it.
        options.appKey = " ABCDEFGHIJ0123456789 abcdefghij ";
        options.appIconBackgroundColor = Color.RED;
        options.portfolioAppKey = "portfolio-app";
        options.trackingId = "user-1";
        options.portfolioTrackingId = "portfolio-user-1";

        OlAndroidLibrary.init(TestSupport.app(), options);

        Settings settings = Settings.getInstance(TestSupport.app());
        assertEquals(TestSupport.APP_KEY, settings.getAppKey());
        assertEquals(Color.RED, settings.getIconBackgroundColor());
        // Neither an icon nor a notification activity is set on the options, so these two check
        // the defaults init fills in.
        assertEquals(TestSupport.app().getApplicationInfo().icon, settings.getAppIcon());
        assertEquals(Activity.class.getName(), settings.getNotificationActivity());
        assertEquals("portfolio-app", settings.getPortfolioAppKey());
        assertEquals("user-1", settings.getTrackingId());
        assertEquals("portfolio-user-1", settings.getPortfolioTrackingId());

        // The SDK version is part of the expected path, so this string has to change whenever that
        // version does.
        assertEquals("/configServiceUrl/config/application/android/" + TestSupport.APP_KEY + "?sdkVersion=1.3.10.2",
                backend.await("/configServiceUrl").getPath());
        final ConfigService config = ConfigService.getInstance(settings, HttpClient.getInstance(TestSupport.app()));
        // The config arrives asynchronously; GEO turns on only once the "geo_regions": true reply
        // has been applied.
        TestSupport.idleUntil(() -> config.serviceEnabled(ConfigService.ConfigServiceType.GEO));
        assertTrue(config.loadConfigFromFile());

        // Auto activity tracking is left on here, so building an activity alone must send a
        // session start carrying the tracking id.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("user-1", TestSupport.json(backend.await("/sessionStartUrl")).getString("tracking_id"));
    }

    @Test
    public void initRefusesAKeyOutside30To36Characters() {
        // "short-key" has 9 characters, well below the accepted range.
        try {
            Options options = TestSupport.options();
            options.appKey = "short-key";
            OlAndroidLibrary.init(TestSupport.app(), options);
            throw new AssertionError("a short key was accepted");
        } catch (InvalidOptionsException expected) {
        }
        // A rejected init must leave the library uninitialised, not half set up.
        try {
            OlAndroidLibrary.getInstance(TestSupport.app());
            throw new AssertionError("the library answered before init");
        } catch (LibraryInitialisationException expected) {
        }
    }
}
