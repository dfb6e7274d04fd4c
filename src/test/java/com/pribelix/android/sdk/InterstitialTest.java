package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.pribelix.android.sdk.content.interstitial.Placement;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private TestSupport.Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    private Activity initAndBuildActivity() throws Exception {
        Options options = TestSupport.options();
        // Keeps the built activity from sending anything on its own. The last test shows that a
        // tracked first resume can request an interstitial.
        options.disableAutoActivityTracking = true;
        // The space checks escaping: the path below must carry "user%201".
        options.trackingId = "user 1";
        OlAndroidLibrary.init(TestSupport.app(), options);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void contentIsShownOverTheActivityAndCloseStartsTheCallback() throws Exception {
        backend.reply("/interstitialUrl", 200, "{\"content\":\"<p>Offer</p>\"}");
        Activity activity = initAndBuildActivity();
        Intent callback = new Intent("com.example.AFTER_INTERSTITIAL");

        OlAndroidLibrary.getInstance(activity).displayInterstitial(Placement.PLACEMENT_STORE_LAUNCH, callback, activity);

        // The placement name is escaped the same way: "Store Launch" becomes "Store%20Launch".
        assertEquals("/interstitialUrl/" + TestSupport.APP_KEY + "/user%201/interstitial/Store%20Launch",
                backend.await("/interstitialUrl").getPath());
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View decor = dialog.getWindow().getDecorView();
        ArrayList<View> close = new ArrayList<View>();
        decor.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, close.size());
        assertEquals("<p>Offer</p>", shadowOf(findWebViews(decor).get(0)).getLastLoadDataWithBaseURL().data);
        // The callback must wait until the dialog is closed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        close.get(0).performClick();
        // Runs the work the click posted to the main thread before the dialog state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("com.example.AFTER_INTERSTITIAL", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withNothingToShowTheCallbackStartsAtOnce() throws Exception {
        Activity activity = initAndBuildActivity();
        OlAndroidLibrary library = OlAndroidLibrary.getInstance(activity);
        // Empty content, a server error and an unparsable body must each skip the dialog. Each
        // reply's body doubles as its callback action, so every round can be told apart.
        String[][] replies = {{"200", "{\"content\":\"\"}"}, {"500", "{}"}, {"200", "not json"}};

        for (String[] reply : replies) {
            backend.reply("/interstitialUrl", Integer.parseInt(reply[0]), reply[1]);
            library.displayInterstitial(Placement.PLACEMENT_1, new Intent(reply[1]), activity);
            // Peek leaves the intent in place; the get on the next line consumes it, so the next
            // round starts empty.
            TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(reply[1], shadowOf(activity).getNextStartedActivity().getAction());
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theFirstResumeAfterInitAsksForAppOpenWithTheOptionsIntentOnce() throws Exception {
        // Empty content means no dialog, so the app-open intent is expected to start at once.
        backend.reply("/interstitialUrl", 200, "{\"content\":\"\"}");
        Options options = TestSupport.options();
        options.appOpenInterstitialIntent = new Intent("com.example.APP_OPENED");
        OlAndroidLibrary.init(TestSupport.app(), options);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(backend.await("/interstitialUrl").getPath().endsWith("/interstitial/App%20Open"));
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("com.example.APP_OPENED", shadowOf(activity).getNextStartedActivity().getAction());

        // A second activity after init must not ask again: exactly one App Open request per init.
        Robolectric.buildActivity(Activity.class).setup();
        TestSupport.settle();
        assertEquals(1, backend.to("/interstitialUrl").size());
    }

    /**
     * Walks the view tree depth first and collects every WebView, including nested ones.
     */
    private static ArrayList<WebView> findWebViews(View view) {
        ArrayList<WebView> found = new ArrayList<WebView>();
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findWebViews(group.getChildAt(i)));
            }
        }
        return found;
    }
}
