package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings.Secure;

import com.pribelix.android.sdk.internal.settings.DeviceUuidService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.tracking.tag.TagType;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tags, app events and device ids, each checked by what reaches the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsAndEventsTest {

    /**
     * TestSupport maps the tagUrl endpoint to "/tagUrl". The app key and the tracking id set in
     * setUp follow it, and a single tag's request appends its encoded name.
     */
    private static final String TAG_PATH = "/tagUrl/apps/" + TestSupport.APP_KEY + "/tracking/user-1/tag/";

    private TestSupport.Backend backend;
    private OlAndroidLibrary library;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        Options options = TestSupport.options();
        options.trackingId = "user-1";
        options.disableAutoActivityTracking = true;
        library = TestSupport.init(options);
        // Set after init, so every payload that gets no explicit phash carries this one.
        Settings.getInstance(TestSupport.app()).setPhash("phash-1");
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    /**
     * Only onSuccess is overridden, so a reply that triggers nothing else leaves the list
     * untouched.
     */
    private OLAndroidAsyncResponseHandler collectInto(final List<String> values) {
        return new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(String value) {
                values.add(value);
            }
        };
    }

    @Test
    public void setTagValuePostsOneTagWithTheIds() throws Exception {
        library.setTagValue("colour", "red", TagType.STRING);

        RecordedRequest request = backend.await("/tagTrackingUpdateUrl");
        assertEquals("POST", request.getMethod());
        JSONObject payload = TestSupport.json(request);
        assertEquals(TestSupport.APP_KEY, payload.getString("app_key"));
        assertEquals("user-1", payload.getString("tracking_id"));
        assertEquals("phash-1", payload.getString("phash"));
        JSONObject tag = payload.getJSONArray("tags").getJSONObject(0);
        assertEquals("colour", tag.getString("name"));
        assertEquals("red", tag.getString("value"));
        assertEquals("string", tag.getString("type"));
    }

    @Test
    public void batchSetTagPostsTheWholeListAtOnce() throws Exception {
        JSONObject size = new JSONObject().put("name", "size").put("value", "3").put("type", "numeric");
        JSONObject seen = new JSONObject().put("name", "seen").put("value", "2024-01-01").put("type", "timestamp");

        library.batchSetTag(Arrays.asList(size, seen));

        JSONObject payload = TestSupport.json(backend.await("/tagTrackingUpdateUrl"));
        assertEquals("user-1", payload.getString("tracking_id"));
        assertEquals("phash-1", payload.getString("phash"));
        JSONArray tags = payload.getJSONArray("tags");
        assertEquals(2, tags.length());
        assertEquals("3", tags.getJSONObject(0).getString("value"));
        assertEquals("timestamp", tags.getJSONObject(1).getString("type"));
        assertEquals(1, backend.to("/tagTrackingUpdateUrl").size());
    }

    @Test
    public void getTagValueAsksForTheEncodedNameAndHandsOnTheValue() {
        backend.reply(TAG_PATH, 200, "{\"value\":\"red\"}");
        final List<String> values = new ArrayList<String>();

        library.getTagValue("fav colour/2", collectInto(values));

        // getTagValue answers asynchronously, so the main looper runs until the handler has been
        // called.
        TestSupport.idleUntil(() -> !values.isEmpty());
        assertEquals("GET", backend.to(TAG_PATH).get(0).getMethod());
        // The space becomes %20 and the slash %2F. An unencoded slash would add a path segment.
        assertEquals(TAG_PATH + "fav%20colour%2F2", backend.to(TAG_PATH).get(0).getPath());
        assertEquals(Arrays.asList("red"), values);
    }

    @Test
    public void aTagReplyWithoutValueOrAnHttpErrorCallsNothing() {
        // "missing" answers 200 without a value field, and "broken" has a value but answers 500.
        // Neither may reach the handler.
        backend.reply(TAG_PATH + "missing", 200, "{\"name\":\"missing\"}");
        backend.reply(TAG_PATH + "broken", 500, "{\"value\":\"red\"}");
        final List<String> values = new ArrayList<String>();

        library.getTagValue("missing", collectInto(values));
        library.getTagValue("broken", collectInto(values));

        TestSupport.idleUntil(() -> backend.to(TAG_PATH).size() == 2);
        // Both requests having arrived does not mean their callbacks have run, so the looper gets
        // more time before the empty check.
        TestSupport.settle();
        assertTrue(values.isEmpty());
    }

    @Test
    public void deleteAllTagsDeletesEveryTagOfTheUser() {
        library.deleteAllTags();

        RecordedRequest request = backend.await(TAG_PATH);
        assertEquals("DELETE", request.getMethod());
        // "*" in place of a tag name addresses every tag of the tracking id.
        assertEquals(TAG_PATH + "*", request.getPath());
    }

    @Test
    public void registerAppEventPostsTheEventWithTheStoredOrGivenPhash() throws Exception {
        library.registerAppEvent("purchase", "basket");
        JSONObject stored = TestSupport.json(backend.await("/appEventUrl"));
        assertEquals("purchase", stored.getString("event_type"));
        assertEquals("basket", stored.getString("event_label"));
        assertEquals("phash-1", stored.getString("phash"));
        assertEquals(library.getDeviceId(), stored.getString("device_uuid"));

        // The four-argument form sends the given phash instead of the stored one.
        library.registerAppEvent("purchase", "basket", "phash-2");
        TestSupport.idleUntil(() -> backend.to("/appEventUrl").size() == 2);
        assertEquals("phash-2", TestSupport.json(backend.to("/appEventUrl").get(1)).getString("phash"));
    }

    @Test
    public void registerAppEventForDeviceReportsTheClientsIdBoundToTheAppKey() throws Exception {
        String generated = library.getDeviceId();
        // The converted id depends on both the client's id and the app key.
        String converted = DeviceUuidService.convertClientsOwnDeviceUuid("client-1", TestSupport.APP_KEY);

        library.registerAppEventForDevice("client-1", "login", "form");
        JSONObject first = TestSupport.json(backend.await("/appEventUrl"));
        assertEquals(converted, first.getString("device_uuid"));
        assertEquals("phash-1", first.getString("phash"));
        assertEquals("login", first.getString("event_type"));
        assertNotEquals(generated, converted);
        // Once a client id has been used, getDeviceId returns the converted id instead of the
        // generated one.
        assertEquals(converted, library.getDeviceId());

        library.registerAppEventForDevice("client-1", "login", "form", "phash-2");
        TestSupport.idleUntil(() -> backend.to("/appEventUrl").size() == 2);
        JSONObject second = TestSupport.json(backend.to("/appEventUrl").get(1));
        assertEquals("phash-2", second.getString("phash"));
        assertEquals(converted, second.getString("device_uuid"));
    }

    @Test
    public void anEmptyOrMissingClientIdSendsNothingAndKeepsTheId() {
        String before = library.getDeviceId();

        library.registerAppEventForDevice("", "login", "form");
        // Empty and null client ids are both refused: nothing is posted and the device id is
        // unchanged.
        library.registerAppEventForDevice(null, "login", "form", "phash-2");
        TestSupport.settle();

        assertTrue(backend.to("/appEventUrl").isEmpty());
        assertEquals(before, library.getDeviceId());
    }

    @Test
    public void deviceIdsAreStableHashesThatDependOnTheSeed() {
        String olid = library.getOLID(TestSupport.app());
        String deviceId = library.getDeviceId();

        assertEquals(olid, library.getOLID(TestSupport.app()));
        // The device id is reproducible from the app key and the context alone.
        assertEquals(deviceId, DeviceUuidService.generateHashDeviceUUID(TestSupport.APP_KEY, TestSupport.app()));
        assertNotEquals(olid, deviceId);
        // Lowercase hex in the 8-4-4-4-12 UUID layout.
        assertTrue(olid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));

        // Changing ANDROID_ID changes the OLID, so the OLID is derived from it.
        Secure.putString(TestSupport.app().getContentResolver(), Secure.ANDROID_ID, "another-device");
        assertNotEquals(olid, library.getOLID(TestSupport.app()));
    }
}
