package com.pribelix.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.pribelix.android.sdk.internal.config.ConfigService;
import com.pribelix.android.sdk.internal.location.geo.LocationMonitor;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.rich.view.RichCardBannerManager;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: resets the SDK's process-wide singletons, and stands a MockWebServer in
 * for the backend, answering each path with a reply set by the test (default 200 "{}") and
 * recording every request.
 */
public final class TestSupport {

    public static final String APP_KEY = "abcdefghij0123456789abcdefghij";

    public static class Backend extends Dispatcher {
        public final MockWebServer server = new MockWebServer();
        /**
         * dispatch runs on MockWebServer's threads while tests read on the test thread, hence the
         * concurrent collections.
         */
        public final List<RecordedRequest> requests = new CopyOnWriteArrayList<RecordedRequest>();
        private final Map<String, MockResponse> replies = new ConcurrentHashMap<String, MockResponse>();

        public void reply(String pathPrefix, int code, String body) {
            replies.put(pathPrefix, new MockResponse().setResponseCode(code).setBody(body));
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            requests.add(request);
            String best = null;
            for (String prefix : replies.keySet()) {
                // The longest matching prefix wins. TAG_PATH + "missing" beats TAG_PATH, so
                // per-tag replies override a general one.
                if (request.getPath().startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            // A path with no reply set gets 200 with "{}".
            return best == null ? new MockResponse().setBody("{}") : replies.get(best);
        }

        /** The requests received so far whose path starts with the prefix. */
        public List<RecordedRequest> to(String pathPrefix) {
            List<RecordedRequest> matching = new java.util.ArrayList<RecordedRequest>();
            for (RecordedRequest request : requests) {
                if (request.getPath().startsWith(pathPrefix)) {
                    matching.add(request);
                }
            }
            return matching;
        }

        /** Waits, running the main looper, until a request to the path arrives. */
        public RecordedRequest await(final String pathPrefix) {
            idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !to(pathPrefix).isEmpty();
                }
            });
            // Returns the earliest matching request. Later ones are read through to().
            return to(pathPrefix).get(0);
        }
    }

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears every singleton the SDK keeps, so each test starts from a fresh install. */
    public static void reset() throws Exception {
        // Each class must declare a static field named "instance", or getDeclaredField throws and
        // the test fails in setup.
        Class<?>[] holders = {Settings.class, HttpClient.class, ConfigService.class, LocationMonitor.class,
                OlAndroidLibrary.class, RichCardBannerManager.class};
        for (Class<?> holder : holders) {
            Field field = holder.getDeclaredField("instance");
            field.setAccessible(true);
            // The null target is allowed because the field is static.
            field.set(null, null);
        }
    }

    /** Starts a backend and points every endpoint at it, as a host app would. */
    public static Backend startBackend() throws Exception {
        // The reset comes first, so the Settings created below and all later singletons start
        // fresh.
        reset();
        Backend backend = new Backend();
        backend.server.setDispatcher(backend);
        backend.server.start();
        Settings.getInstance(app());
        String base = backend.server.url("").toString().replaceAll("/$", "");
        for (Field field : PribelixEndpoints.class.getFields()) {
            // Each public String field becomes the base plus its own name, which is why tests
            // await paths named after the endpoint fields.
            if (field.getType() == String.class) {
                field.set(null, base + "/" + field.getName());
            }
        }
        return backend;
    }

    public static Options options() {
        Options options = new Options();
        options.appKey = APP_KEY;
        options.notificationActivity = Activity.class;
        return options;
    }

    /** Initialises the SDK as an app's Application would, and returns the library. */
    public static OlAndroidLibrary init(Options options) {
        OlAndroidLibrary.init(app(), options);
        return OlAndroidLibrary.getInstance(app());
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("condition not met in time");
                }
                shadowOf(Looper.getMainLooper()).idle();
                // The sleep lets background request threads progress between runs of the looper.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets in-flight requests and their callbacks finish. */
    public static void settle() {
        // A fixed wait of about 300 ms with no condition. It suits checks that something did not
        // happen.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // On interruption the wait ends early instead of failing.
                return;
            }
        }
    }

    /** The JSON of a request: the form field "payload", or the raw JSON body. */
    public static JSONObject json(RecordedRequest request) throws Exception {
        // Reading a clone leaves the recorded body intact, so the same request can be parsed
        // again.
        String body = request.getBody().clone().readUtf8();
        // Form posts send "payload=" followed by URL-encoded JSON. Raw JSON bodies are parsed
        // unchanged.
        if (body.startsWith("payload=")) {
            body = URLDecoder.decode(body.substring("payload=".length()), "UTF-8");
        }
        return new JSONObject(body);
    }
}
