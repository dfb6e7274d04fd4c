/*
 * Keeps the app's remote configuration as one JSON object in memory, fetched over HTTP for the app
 * key and SDK version. It is also mirrored to shared preferences as a fallback cache. The single
 * shared instance tries the cache when it is built, and loadConfig then fetches from the network;
 * on a failure, an error reply or an unparsable body it falls back to the cache, and otherwise
 * reports ConfigError. Each network outcome sets configStatus, calls the caller's handler and then
 * releases any handlers queued through waitForConfigToLoad. serviceEnabled and serviceConfig read
 * the "services" and "configs" sections, keyed by the ConfigServiceType names.
 */
package com.pribelix.android.sdk.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigService {

    /**
     * Lazily creates the single instance. The settings and client from the first call are kept,
     * and those passed in later calls are ignored.
     */
    public static synchronized ConfigService getInstance(Settings settings, HttpClient client) {
        if (ConfigService.instance == null) {
            ConfigService.instance = new ConfigService(settings.getContext(), settings, client);
        }

        return ConfigService.instance;
    }

    /**
     * Each constant carries the key used for it inside the config's "services" and "configs"
     * objects.
     */
    public enum ConfigServiceType
    {
        GEO("geo_regions"),
        BEACON("ibeacon"),
        PERMISSION("permission");

        private String serviceName;

        ConfigServiceType(String serviceName) {
            this.serviceName = serviceName;
        }
    }

    public enum ConfigCompletionStatus
    {
        ConfigNotLoaded,
        ConfigLoaded,
        ConfigLoadedFromCache,
        ConfigError
    }

    public interface ConfigCompletionHandler {
        /**
         * Called once the config has been loaded or has failed to load
         * @param status status of the completion
         */
        public void completedWithStatus(ConfigCompletionStatus status);
    }

    /**
     * Field initialisers run before this body, so the queue already exists. When a cached config
     * is found, the status leaves ConfigNotLoaded at once, and later waiters are called
     * immediately instead of being queued.
     */
    protected ConfigService(Context context, Settings settings, HttpClient client) {
        this.context = context;
        this.settings = settings;
        this.client = client;

        this.preferences = context.getSharedPreferences(ConfigService.PREFERENCE_NAME, Context.MODE_PRIVATE);

        this.configStatus = ConfigCompletionStatus.ConfigNotLoaded;

        if(this.loadConfigFromFile()){
            this.configStatus = ConfigCompletionStatus.ConfigLoadedFromCache;
            this.flushServiceQueue();
        }
    }

    /**
     * When noNetwork is set and the cache loads, the handler is called straight away and the queue
     * is not flushed. When noNetwork is set but there is no cache, the request still goes to the
     * network.
     */
    public void loadConfig(final ConfigCompletionHandler completionHandler, boolean noNetwork) {
        if(noNetwork && this.loadConfigFromFile()) {
            this.configStatus = ConfigCompletionStatus.ConfigLoadedFromCache;
            completionHandler.completedWithStatus(this.configStatus);
            return;
        }

        String url = PribelixEndpoints.configServiceUrl + "/config/application/android/" + settings.getAppKey() + "?sdkVersion=" + settings.getLibraryVersion();

        Logger.v("Load config from " + url);

        client.httpGet(
            url,
            new HttpResponseHandler() {
                @Override
                public void onFailure(IOException e) {
                    Logger.e("Could not load config", e);

                    // A failed request falls back to the cached config, and the status tells the
                    // caller which source was used.
                    if(loadConfigFromFile()) {
                        configStatus = ConfigCompletionStatus.ConfigLoadedFromCache;
                        completionHandler.completedWithStatus(configStatus);
                    } else {
                        configStatus = ConfigCompletionStatus.ConfigError;
                        completionHandler.completedWithStatus(ConfigCompletionStatus.ConfigError);
                    }

                    flushServiceQueue();
                }

                @Override
                public void onError(String result, int statusCode) {
                    Logger.d("Could not load config " + result);
                    if(loadConfigFromFile()) {
                        configStatus = ConfigCompletionStatus.ConfigLoadedFromCache;
                        completionHandler.completedWithStatus(configStatus);
                    } else {
                        configStatus = ConfigCompletionStatus.ConfigError;
                        completionHandler.completedWithStatus(configStatus);
                    }

                    flushServiceQueue();
                }

                @Override
                public void onResponse(String result) {
                    Logger.d("Config loaded from server");

                    Logger.v("Config data " + result);

                    try {
                        configJSON = new JSONObject(result);
                    } catch (JSONException e) {
                        Logger.e("Error parsing JSON config", e);
                        // An unreadable config is handled as an error reply: the cached one, if
                        // any, is used.
                        onError(result, HttpURLConnection.HTTP_OK);
                        return;
                    }

                    // Saved before the status is set, so the cache always holds the newest config
                    // that parsed successfully.
                    saveConfigToFile();

                    configStatus = ConfigCompletionStatus.ConfigLoaded;
                    completionHandler.completedWithStatus(configStatus);

                    flushServiceQueue();
                }
            }
        );
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * loadConfigFromFile sees the new value straight away.
     */
    public void saveConfigToFile() {
        Logger.d("Save config to file");

        if(configJSON == null) {
            Logger.d("Can't save null config");
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        // Add the config object to the shared preferences
        editor.putString(ConfigService.CONFIG_VALUE_KEY, configJSON.toString());

        editor.apply();
    }

    /**
     * configJSON is replaced only when parsing succeeds. On a missing or unparsable string it
     * keeps its previous value, and false is returned.
     */
    public boolean loadConfigFromFile() {
        Logger.d("Load config from file");

        String configString = preferences.getString(ConfigService.CONFIG_VALUE_KEY, null);

        Logger.v("Config String " + configString);

        if(configString == null) {
            Logger.d("No config found");
            return false;
        }

        try {
            configJSON = new JSONObject(configString);
            return true;
        } catch (JSONException e) {
            Logger.e("Error saving JSON config", e);

            return false;
        }
    }

    /**
     * A missing "services" object throws JSONException, while a missing key gives false. For
     * example, {"services":{"ibeacon":true}} gives true for BEACON and false for GEO.
     */
    public boolean serviceEnabled(ConfigServiceType serviceType) throws JSONException {
        if(configJSON == null) {
            return false;
        } else {
            return configJSON.getJSONObject("services").optBoolean(serviceType.serviceName, false);
        }
    }

    /**
     * Returns null when there is no config or no "configs" section. A missing or non-object entry
     * for the service throws JSONException.
     */
    public JSONObject serviceConfig(ConfigServiceType serviceType) throws JSONException {
        Logger.d("Load server " + serviceType.name());

        if(configJSON == null || !configJSON.has("configs")) {
            Logger.d("Config is null or missing 'configs element'");

            return null;
        } else {
            return configJSON.getJSONObject("configs").getJSONObject(serviceType.serviceName);
        }
    }

    /**
     * Handlers run while the queue lock is held, so each one is told the status that has just been
     * set.
     */
    private void flushServiceQueue() {
        Logger.v("Flush service queue");

        // The queue is cleared after, so a handler added once is called once.
        synchronized(serviceCompletionQueue) {
            for(ConfigCompletionHandler completionHandler : serviceCompletionQueue) {
                completionHandler.completedWithStatus(configStatus);
            }
            serviceCompletionQueue.clear();
        }
    }

    /**
     * Only ConfigNotLoaded queues the handler. ConfigError and both loaded states count as
     * finished, so the handler is called at once, and the status never goes back to
     * ConfigNotLoaded.
     */
    public void waitForConfigToLoad(ConfigCompletionHandler completionHandler) {
        if(configStatus == ConfigCompletionStatus.ConfigNotLoaded) {
            Logger.d("Config not loaded, adding to queue");

            synchronized (serviceCompletionQueue) {
                serviceCompletionQueue.add(completionHandler);
            }
        } else {
            Logger.d("Config already loaded");

            completionHandler.completedWithStatus(this.configStatus);
        }
    }

    /**
     * Guarded by its own monitor, both when handlers are added and when the queue is flushed.
     */
    private List<ConfigCompletionHandler> serviceCompletionQueue = new ArrayList<>();

    private static ConfigService instance;
    /**
     * Preferences file and key under which the config JSON is cached as a single string.
     */
    private static final String PREFERENCE_NAME = "CONFIGPREFERENCE";
    private static final String CONFIG_VALUE_KEY = "CONFIGKEY";

    private ConfigCompletionStatus configStatus;
    private SharedPreferences preferences;
    private JSONObject configJSON;
    final HttpClient client;
    private Context context;
    private Settings settings;
}
