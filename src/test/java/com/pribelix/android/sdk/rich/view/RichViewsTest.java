package com.pribelix.android.sdk.rich.view;

import static com.pribelix.android.sdk.rich.RichInboxTest.CHECK_STATE;
import static com.pribelix.android.sdk.rich.RichInboxTest.message;
import static com.pribelix.android.sdk.rich.RichInboxTest.serve;
import static com.pribelix.android.sdk.rich.RichInboxTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelix.android.sdk.TestSupport;
import com.pribelix.android.sdk.rich.RichInboxTest;
import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class RichViewsTest {

    public static class CustomDetailActivity extends Activity {
    }

    private TestSupport.Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = RichInboxTest.startInbox();
    }

    @After
    public void tearDown() throws Exception {
        RichCardGridOptions.richDetailActivity = RichCardDetailActivity.class;
        backend.server.shutdown();
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }

    private static View withText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private JSONObject event(String type) throws Exception {
        for (RecordedRequest request : backend.to("/appEventUrl")) {
            JSONObject event = TestSupport.json(request);
            if (type.equals(event.getString("event_type"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void theGridShowsACardPerMessageAndACardOpensTheDetail() throws Exception {
        serve(backend, message(51), message(52));
        backend.reply(CHECK_STATE, 200, state("51:0", "52:0"));

        Activity grid = Robolectric.buildActivity(RichCardGridActivity.class).setup().get();

        TestSupport.idleUntil(() -> find(content(grid), Button.class).size() == 2);
        List<Button> cards = find(content(grid), Button.class);
        assertEquals("Subject 52", cards.get(0).getText().toString());
        assertEquals("Subject 51", cards.get(1).getText().toString());
        cards.get(1).performClick();
        Intent detail = shadowOf(grid).getNextStartedActivity();
        assertEquals(RichCardDetailActivity.class.getName(), detail.getComponent().getClassName());
        RichMessage stored = RichInboxTest.byId(new RichMessageUtility(grid).getAll(), 51);
        assertEquals(stored.getLocalDbId(), detail.getIntExtra(RichCardGridOptions.MESSAGE_DB_ID, -1));
    }

    @Test
    public void aCardColourWithItsOwnAlphaIsDrawn() throws Exception {
        serve(backend, message(53).put("fg_color", "#FFFF0000"));
        backend.reply(CHECK_STATE, 200, state("53:0"));

        Activity grid = Robolectric.buildActivity(RichCardGridActivity.class).setup().get();

        TestSupport.idleUntil(() -> find(content(grid), Button.class).size() == 1);
        assertEquals(Color.RED, find(content(grid), Button.class).get(0).getCurrentTextColor());
    }

    @Test
    public void theGridFragmentOpensTheDetailActivitySetInTheOptions() throws Exception {
        serve(backend, message(55));
        backend.reply(CHECK_STATE, 200, state("55:0"));
        RichCardGridOptions.richDetailActivity = CustomDetailActivity.class;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        host.getFragmentManager().beginTransaction().add(android.R.id.content, new RichCardGridFragment()).commitNow();

        TestSupport.idleUntil(() -> find(content(host), Button.class).size() == 1);
        find(content(host), Button.class).get(0).performClick();
        assertEquals(CustomDetailActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyInboxShowsTheNoContentTextInTheGridAndTheBanner() throws Exception {
        backend.reply(CHECK_STATE, 200, state());

        Activity grid = Robolectric.buildActivity(RichCardGridActivity.class).setup().get();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RichCardBannerFragment()).commit();

        TestSupport.idleUntil(() -> withText(content(grid), RichCardGridOptions.noContentText) != null);
        TestSupport.idleUntil(() -> withText(content(host), RichCardBannerOptions.noContentText) != null);
    }

    @Test
    public void theDetailShowsTheMessageAndItsButtonPostsAnEventAndOpensTheUrl() throws Exception {
        serve(backend, message(61));
        backend.reply(CHECK_STATE, 200, state("61:0"));
        RichMessage stored = RichInboxTest.sync().get(0);
        Intent intent = new Intent(TestSupport.app(), RichCardDetailActivity.class)
                .putExtra(RichCardDetailOptions.MESSAGE_DB_ID, stored.getLocalDbId())
                .putExtra(RichCardDetailOptions.SOURCE_VIEW, "Tile View");

        Activity detail = Robolectric.buildActivity(RichCardDetailActivity.class, intent).setup().get();

        assertTrue(withText(content(detail), "Subject 61") != null);
        WebView body = find(content(detail), WebView.class).get(0);
        assertEquals("<p>Body 61</p>", shadowOf(body).getLastLoadDataWithBaseURL().data);
        assertEquals(61, TestSupport.json(backend.await(RichInboxTest.MARK_READ)).getInt("id"));
        TestSupport.idleUntil(() -> event("Read") != null);
        assertEquals("Rich Tile View Message Opened", event("Read").getString("event_label"));

        withText(content(detail), "Label 61").performClick();

        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/offer/61", browser.getDataString());
        TestSupport.idleUntil(() -> event("Button Click") != null);
        assertEquals("phash61", event("Button Click").getString("phash"));
    }

    @Test
    public void aButtonWithoutAUrlOnlyPostsItsEvent() throws Exception {
        serve(backend, message(62).put("burl", ""));
        backend.reply(CHECK_STATE, 200, state("62:0"));
        RichMessage stored = RichInboxTest.sync().get(0);
        shadowOf(TestSupport.app()).checkActivities(true);
        Intent intent = new Intent(TestSupport.app(), RichCardDetailActivity.class)
                .putExtra(RichCardDetailOptions.MESSAGE_DB_ID, stored.getLocalDbId());
        Activity detail = Robolectric.buildActivity(RichCardDetailActivity.class, intent).setup().get();

        withText(content(detail), "Label 62").performClick();

        TestSupport.idleUntil(() -> event("Button Click") != null);
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void theBannerShowsTheCurrentMessageWithItsImageMovesOnAndOpensItsDetail() throws Exception {
        final Dispatcher inbox = serve(backend, message(71), message(72).put("card_url", backend.server.url("/images/72.png").toString()));
        backend.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return request.getPath().startsWith("/images/") ? new MockResponse().setBody(png()) : inbox.dispatch(request);
            }
        });
        backend.reply(CHECK_STATE, 200, state("71:0", "72:0"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RichCardBannerFragment()).commit();

        TestSupport.idleUntil(() -> withText(content(host), "Subject 72") != null);
        assertTrue(find(content(host), ImageView.class).get(0).getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(RichCardBannerOptions.bannerAnimationTimeSeconds));
        View item = withText(content(host), "Subject 71");
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(RichCardDetailActivity.class.getName(), detail.getComponent().getClassName());
        RichMessage seventyOne = RichInboxTest.byId(new RichMessageUtility(host).getAll(), 71);
        assertEquals(seventyOne.getLocalDbId(), detail.getIntExtra(RichCardDetailOptions.MESSAGE_DB_ID, -1));
        assertEquals("Ticker View", detail.getStringExtra(RichCardDetailOptions.SOURCE_VIEW));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBannerImageThatIsNotAnImageDoesNotHoldTheBannerBack() throws Exception {
        final Dispatcher inbox = serve(backend, message(73).put("card_url", backend.server.url("/images/73.png").toString()));
        backend.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return request.getPath().startsWith("/images/") ? new MockResponse().setBody("<html>moved</html>")
                        : inbox.dispatch(request);
            }
        });
        backend.reply(CHECK_STATE, 200, state("73:0"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RichCardBannerFragment()).commit();

        TestSupport.idleUntil(() -> withText(content(host), "Subject 73") != null);
    }

    @Test
    public void reloadsThatOverlapLeaveOneRotation() throws Exception {
        serve(backend, message(81), message(82), message(83));
        backend.reply(CHECK_STATE, 200, state("81:0", "82:0", "83:0"));
        final AtomicInteger updates = new AtomicInteger();
        TestSupport.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter(RichCardBannerManager.NEW_MESSAGE_BROADCAST));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RichCardBannerFragment()).commit();
        TestSupport.idleUntil(() -> updates.get() == 1);

        host.sendBroadcast(new Intent("com.pribelix.android.sdk.SESSION_STARTED"));
        host.sendBroadcast(new Intent("com.pribelix.android.sdk.TRACKING_ID_CHANGED"));

        TestSupport.idleUntil(() -> updates.get() == 3);
        List<RichMessage> messages = new RichMessageUtility(host).getAll();
        RichCardBannerManager manager = RichCardBannerManager.getInstance(host);
        assertEquals(messages.get(0).getMessageId(), manager.getCurrentMessage().getMessageId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(RichCardBannerOptions.bannerAnimationTimeSeconds));
        assertEquals(messages.get(1).getMessageId(), manager.getCurrentMessage().getMessageId());
    }

    private static Buffer png() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", bytes);
            return new Buffer().write(bytes.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
