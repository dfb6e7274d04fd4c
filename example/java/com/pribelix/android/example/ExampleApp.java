package com.pribelix.android.example;

import android.app.Activity;
import android.app.Application;

import com.pribelix.android.backend.StandInBackend;
import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.Options;
import com.pribelix.android.sdk.exception.LibraryException;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Map;

/**
 * A host app, as an app embeds the SDK: its Application points the SDK at the backend named by the
 * system property BACKEND_URL (when set) and initialises the SDK.
 */
public class ExampleApp extends Application {

    public static final String BACKEND_URL = "pribelix.example.backend";
    public static final String APP_KEY = "example0app0key0123456789abcdef";
    public static final String SENDER_ID = "493027519463";

    /** The app's one screen; notifications open it. */
    public static class MainActivity extends Activity {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Settings' constructor sets the built-in endpoints, so it comes first.
        Settings.getInstance(this);
        // When the property is unset, the SDK keeps the built-in endpoints that Settings put in
        // place.
        String backend = System.getProperty(BACKEND_URL);
        if (backend != null) {
            try {
                for (Map.Entry<String, String> endpoint : StandInBackend.endpoints(backend).entrySet()) {
                    // Each key must name a public static field of PribelixEndpoints, since
                    // getField only finds public fields and set(null, ...) only works on static
                    // ones.
                    PribelixEndpoints.class.getField(endpoint.getKey()).set(null, endpoint.getValue());
                }
            } catch (ReflectiveOperationException e) {
                // A bad endpoint name stops app creation instead of leaving the SDK on a mix of
                // endpoints.
                throw new IllegalStateException(e);
            }
        }

        // The SDK is initialised only after the endpoints are replaced, so its first requests
        // already go to the chosen backend.
        Options options = new Options();
        options.appKey = APP_KEY;
        options.gcmSenderId = SENDER_ID;
        options.notificationActivity = MainActivity.class;
        try {
            OlAndroidLibrary.init(this, options);
        } catch (LibraryException e) {
            throw new IllegalStateException(e);
        }
    }
}
