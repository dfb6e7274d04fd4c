package com.pribelix.android.sdk.rich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.Options;
import com.pribelix.android.sdk.TestSupport;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichInboxTest {

    public static final String CHECK_STATE = "/richInboxCheckStateUrl";
    public static final String GET_MESSAGE = "/richInboxGetMessageUrl";
    public static final String MARK_READ = "/richInboxMarkReadUrl";
    public static final String MARK_DELETED = "/richInboxMarkDeleteUrl";

    private TestSupport.Backend backend;

    /** Inits the SDK for tracking id "user-1" against a fresh backend. */
    public static TestSupport.Backend startInbox() throws Exception {
        TestSupport.Backend backend = TestSupport.startBackend();
        Options options = TestSupport.options();
        options.trackingId = "user-1";
        options.disableAutoActivityTracking = true;
        OlAndroidLibrary.init(TestSupport.app(), options);
        return backend;
    }

    /** A get-notification message in the server's format, expiring in 2033. */
    public static JSONObject message(int id) throws Exception {
        return new JSONObject()
                .put("id", id)
                .put("sline", "Subject " + id)
                .put("content", Uri.encode("<p>Body " + id + "</p>"))
                .put("blbl", "Label " + id)
                .put("burl", "https://example.com/offer/" + id)
                .put("bg_color", "112233")
                .put("fg_color", "#445566")
                .put("phash", "phash" + id)
                .put("read", 0)
                .put("end", 2000000000L)
                .put("created", 1700000000L + id);
    }

    /** The check-state reply listing "id:read" entries. */
    public static String state(String... entries) throws Exception {
        JSONArray messages = new JSONArray();
        for (String entry : entries) {
            String[] parts = entry.split(":");
            messages.put(new JSONObject().put("id", parts[0]).put("read", Integer.parseInt(parts[1]))
                    .put("delivered_at", 1700000100L));
        }
        return new JSONObject().put("messages", messages).toString();
    }

    /** Lets the backend answer get-notification with the given messages, by the id posted. */
    public static Dispatcher serve(final TestSupport.Backend backend, JSONObject... messages) {
        final Map<String, JSONObject> byId = new HashMap<String, JSONObject>();
        for (JSONObject message : messages) {
            byId.put(message.optString("id"), message);
        }
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse reply = backend.dispatch(request);
                if (!request.getPath().startsWith(GET_MESSAGE)) {
                    return reply;
                }
                try {
                    JSONObject message = byId.get(TestSupport.json(request).getString("id"));
                    return message == null ? new MockResponse().setResponseCode(404)
                            : new MockResponse().setBody(new JSONObject().put("message", message).toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        backend.server.setDispatcher(dispatcher);
        return dispatcher;
    }

    /** Syncs the inbox the way an app does and returns what the handler got. */
    public static List<RichMessage> sync() {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        new RichMessageUtility(TestSupport.app()).getMessagesFromPribelix(new RichMessagesResponseHandler() {
            public void onSuccess(List<RichMessage> messages) {
                result.set(messages);
            }

            public void onFailure(String cause) {
                result.set(cause);
            }
        });
        TestSupport.idleUntil(() -> result.get() != null);
        if (!(result.get() instanceof List)) {
            throw new AssertionError("sync failed: " + result.get());
        }
        @SuppressWarnings("unchecked")
        List<RichMessage> messages = (List<RichMessage>) result.get();
        return messages;
    }

    public static RichMessage byId(List<RichMessage> messages, int id) {
        for (RichMessage message : messages) {
            if (message.getMessageId() == id) {
                return message;
            }
        }
        throw new AssertionError("no message " + id + " in " + ids(messages));
    }

    static List<Integer> ids(List<RichMessage> messages) {
        List<Integer> ids = new ArrayList<Integer>();
        for (RichMessage message : messages) {
            ids.add(message.getMessageId());
        }
        return ids;
    }

    private List<JSONObject> posted(String path) throws Exception {
        List<JSONObject> payloads = new ArrayList<JSONObject>();
        for (RecordedRequest request : backend.to(path)) {
            payloads.add(TestSupport.json(request));
        }
        return payloads;
    }

    private void awaitCount(final String path, final int count) {
        TestSupport.idleUntil(() -> backend.to(path).size() >= count);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Before
    public void setUp() throws Exception {
        backend = startInbox();
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    @Test
    public void syncStoresNewDropsGoneDeletesFlaggedAndMovesReadTowardRead() throws Exception {
        serve(backend, message(10), message(11), message(12), message(13), message(14));
        backend.reply(CHECK_STATE, 200, state("10:0", "11:0", "12:0", "13:0"));

        List<RichMessage> first = sync();

        assertEquals(Arrays.asList(13, 12, 11, 10), ids(first));
        RichMessage eleven = byId(first, 11);
        assertEquals("Subject 11", eleven.getSubjectLine());
        assertEquals("<p>Body 11</p>", eleven.getContentHtml());
        assertEquals("#112233", eleven.getCardBackgroundColour());
        JSONObject check = posted(CHECK_STATE).get(0);
        assertEquals("user-1", check.getString("user_id"));
        assertEquals(TestSupport.APP_KEY, check.getString("app_key"));
        assertEquals(md5("{}"), check.getString("hash"));
        assertEquals(1700000100L, posted(GET_MESSAGE).get(0).getLong("delivered_at"));

        RichMessageUtility utility = new RichMessageUtility(TestSupport.app());
        utility.openMessage(byId(first, 12));
        utility.deleteMessageFromDB(byId(first, 13));
        awaitCount(MARK_READ, 1);
        awaitCount(MARK_DELETED, 1);
        backend.reply(CHECK_STATE, 200, state("11:1", "12:0", "13:0", "14:0"));

        List<RichMessage> second = sync();

        assertEquals(md5("{\"10\":0,\"11\":0,\"12\":1}"), posted(CHECK_STATE).get(1).getString("hash"));
        assertEquals(Arrays.asList(14, 12, 11), ids(second));
        assertTrue(byId(second, 11).isReadStatus());
        assertTrue(byId(second, 12).isReadStatus());
        assertEquals(5, backend.to(GET_MESSAGE).size());
        assertEquals("14", posted(GET_MESSAGE).get(4).getString("id"));
        awaitCount(MARK_DELETED, 2);
        awaitCount(MARK_READ, 2);
        assertEquals(13, posted(MARK_DELETED).get(1).getInt("id"));
        assertEquals(12, posted(MARK_READ).get(1).getInt("id"));
    }

    @Test
    public void anUnchangedInboxGivesTheStoredMessagesAndAnErrorGivesFailure() throws Exception {
        serve(backend, message(21));
        backend.reply(CHECK_STATE, 200, state("21:0"));
        sync();

        backend.reply(CHECK_STATE, 304, "");
        assertEquals(Arrays.asList(21), ids(sync()));
        assertEquals(1, backend.to(GET_MESSAGE).size());

        backend.reply(CHECK_STATE, 500, "{}");
        final AtomicReference<String> failure = new AtomicReference<String>();
        new RichMessageUtility(TestSupport.app()).getMessagesFromPribelix(new RichMessagesResponseHandler() {
            public void onSuccess(List<RichMessage> messages) {
                failure.set("success");
            }

            public void onFailure(String cause) {
                failure.set(cause);
            }
        });
        TestSupport.idleUntil(() -> failure.get() != null);
        assertTrue(failure.get(), failure.get().contains("500"));
        assertEquals(Arrays.asList(21), ids(new RichMessageUtility(TestSupport.app()).getAll()));
    }

    @Test
    public void openingReadsOnTheServerAndDeletingRemovesAndFlags() throws Exception {
        serve(backend, message(31), message(32), message(33));
        backend.reply(CHECK_STATE, 200, state("31:0", "32:0", "33:0"));
        List<RichMessage> stored = sync();
        RichMessageUtility utility = new RichMessageUtility(TestSupport.app());
        assertEquals(3, RichMessageUtility.getUnreadCount(TestSupport.app()));

        utility.openMessage(byId(stored, 31));
        utility.openMessage(utility.getMessageForDisplay(byId(stored, 31).getLocalDbId()));
        assertEquals(byId(stored, 33).getLocalDbId(), utility.getLatestMessageId());
        utility.deleteMessageFromDB(byId(stored, 32));

        assertEquals(Arrays.asList(33, 31), ids(utility.getAll()));
        assertEquals(0, RichMessageUtility.getUnreadCount(TestSupport.app()));
        awaitCount(MARK_READ, 2);
        awaitCount(MARK_DELETED, 1);
        awaitCount("/appEventUrl", 3);
        JSONObject read = posted(MARK_READ).get(0);
        assertEquals(31, read.getInt("id"));
        assertEquals("user-1", read.getString("user_id"));
        assertEquals(32, posted(MARK_DELETED).get(0).getInt("id"));
        List<String> events = new ArrayList<String>();
        for (JSONObject event : posted("/appEventUrl")) {
            events.add(event.getString("event_type") + " " + event.getString("phash"));
        }
        assertEquals(new HashSet<String>(Arrays.asList("Read phash31", "Re-Read phash31", "Delete phash32")),
                new HashSet<String>(events));
    }

    @Test
    public void removeExpiredMessagesKeepsUnexpiredAndNeverExpiringOnes() throws Exception {
        serve(backend, message(41).put("end", 1600000000L), message(42).put("end", 0), message(43));
        backend.reply(CHECK_STATE, 200, state("41:0", "42:0", "43:0"));
        sync();

        RichMessageUtility utility = new RichMessageUtility(TestSupport.app());
        utility.removeExpiredMessages();

        assertEquals(Arrays.asList(43, 42), ids(utility.getAll()));
    }
}
