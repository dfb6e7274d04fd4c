/*
 * Serves as the SDK's public entry point. init validates the application and options, then builds
 * a static instance whose constructor wires the internal services around shared Settings and
 * HttpClient objects. init then stores the options in Settings, checks the manifest, loads remote
 * config, and depending on the options registers for push, the app-open interstitial and activity
 * lifecycle callbacks. Almost every public method forwards to one of the session, tag, event,
 * notification, interstitial or geo services. getInstance needs an app key already stored in
 * Settings, so init must run first, and the geo methods need a geo service that exists only when
 * location updates were enabled.
 */
package com.pribelix.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.android.sdk.exception.InvalidOptionsException;
import com.pribelix.android.sdk.exception.LibraryException;
import com.pribelix.android.sdk.exception.LibraryInitialisationException;
import com.pribelix.android.sdk.internal.Utils;
import com.pribelix.android.sdk.internal.config.ConfigService;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.location.geo.LocationSettings;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.local.LocalNotificationService;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.DeviceUuidService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.settings.Validation;
import com.pribelix.android.sdk.internal.tracking.event.EventService;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.internal.tracking.tag.TagService;
import com.pribelix.android.sdk.tracking.tag.TagType;

import java.util.List;

import org.json.JSONObject;

public class OlAndroidLibrary {

    /**
     * checkIfTestMode loads this class by name. Test mode is on only when the class exists and the
     * given context is an instance of it.
     */
    public static final String TEST_CONTEXT_CLASS_NAME = "com.pribelix.android.sdk.test.TestContext";

    /**
     * Every init call replaces this instance. getInstance fills it only when it is still null.
     */
    private static OlAndroidLibrary instance;

    /**
     * In test mode, init skips the GCM receiver check, and registerResume and registerPause always
     * forward to the session service.
     */
    private boolean testMode = false;
    /**
     * Copied from the options in init before the lifecycle-callback decision. While it is true,
     * init registers no callbacks and the manual resume and pause calls forward.
     */
    public boolean disableAutoActivityTracking;

    private InterstitialService interstitialService;
    /**
     * Stays null unless the options passed to the constructor had locationUpdatesEnabled set. This
     * includes every instance built by getInstance, which passes no options.
     */
    private GeoLocationService geoService;
    private SessionService sessionService;
    private RemoteNotificationService remoteNotificationService;
    private LocalNotificationService localNotificationService;
    private TagService tagService;
    private EventService eventService;
    private ConfigService configService;

    public String getVersion(Context context) {
        Settings settings = Settings.getInstance(context);
        return settings.getLibraryVersion();
    }

    

    /**
     * The order matters. The session service is built with the interstitial service, and the
     * remote notification and tag services are built with the session service, so each dependency
     * is created before the service that takes it.
     */
    private OlAndroidLibrary(final Context context, Options options) {
        String libraryVersion = getVersion(context);

        Logger.d("OLAndroidLibrary Version: " + "OLAL-" + libraryVersion);

        // Must run before anything reads testMode, because testMode starts false and is only ever
        // set here.
        checkIfTestMode(context);
        logDeviceInfo();


        final Settings settings = Settings.getInstance(context);
        HttpClient httpClient = HttpClient.getInstance(context);

        interstitialService = new InterstitialService(settings, httpClient);

        // we only want to setup geoService if it has been enabled
        if (options != null && options.locationUpdatesEnabled) {
            geoService = GeoLocationService.geoLocationService(context);
        }

        sessionService = new SessionService(settings, httpClient, interstitialService);
        remoteNotificationService = new RemoteNotificationService(settings, httpClient, sessionService);
        localNotificationService = new LocalNotificationService(settings);
        tagService = new TagService(settings, httpClient, sessionService);
        eventService = new EventService(settings, httpClient);

        // Obtained through ConfigService.getInstance rather than constructed here, unlike the
        // other services.
        configService = ConfigService.getInstance(settings, HttpClient.getInstance(context));
    }

    /**
     * opts must be non-null: its appKey is read right after the application check, with no null
     * test. Each call builds a new instance and rewrites the stored settings.
     */
    public static void init(final Application application, Options opts) throws LibraryException {
        Logger.d("OlAndroidLibrary: Initialising library with options...");
        // check if options are correct
        if (application == null) {
            throw new InvalidOptionsException("Application cannot be null.");
        }

        // Validation is done before the instance is built, so a bad key leaves any earlier
        // instance in place.
        if (!Validation.isValidAppKey(opts.appKey)) {
            throw new InvalidOptionsException("App key is empty or invalid length.");
        }

        final Context applicationContext = application.getApplicationContext();

        // Make sure that we instantiate our main instance
        instance = new OlAndroidLibrary(applicationContext, opts);
        // instance was assigned just above, before the manifest checks. If one of those checks
        // throws, isInitialised still returns true.
        final Settings settings = Settings.getInstance(applicationContext);

        // Storing the key here is what lets getInstance succeed later, because getInstance only
        // tests whether Settings holds an app key.
        settings.setAppKey(opts.appKey);

        // Check the service receiver
        try {
            // A missing ServiceReceiver declaration is fatal, and a NameNotFoundException is
            // rethrown as LibraryException carrying its text.
            if (!Utils.validateReceiverInManifest(applicationContext, ServiceReceiver.class)) {
                throw new LibraryException("The \"ServiceReceiver\" receiver was not found in the manifest: "
                        + ServiceReceiver.class.getName());
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new LibraryException(e.toString());
        }

        // Check the service
        try {
            // The same rule holds for OLService, which receives the work that ServiceReceiver
            // starts.
            if (!Utils.validateServiceInManifest(applicationContext, OLService.class)) {
                throw new LibraryException("The \"OLService\" service was not found in the manifest: "
                        + OLService.class.getName());
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new LibraryException(e.toString());
        }

        try {
            // we don't perform this check on a test
            if (!instance.testMode){
                // A missing GCM receiver only logs a warning, and the check is skipped entirely in
                // test mode.
                boolean foundReceiver = Utils.checkForReceiver(applicationContext, OLService.GCM_ACTION, application.getPackageName());
                if(!foundReceiver){
                    Logger.w( "No GCM Receiver found in application.");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new LibraryException(e.toString());
        }

        // Icon choice works like this. With appIcon -1 and a positive silhouette on API 21 or
        // later, the silhouette is used. The same options on API 19 keep -1, which is negative, so
        // the application icon is used instead.
        int resource = opts.appIcon;

        // version info for Lollipop
        final boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // check if we should use a custom user defined icon        
        if (isLollipop && opts.appIconSilhouette > 0) {
            resource = opts.appIconSilhouette;
        }

        // Only negative values fall back, so a resource of 0 is stored as given.
        if (resource < 0) {
            // Try to use the application icon if none was supplied
            resource = Utils.getApplicationIcon(applicationContext);
            Logger.v("Using application app icon");
            if (isLollipop) {
                Logger.d( "Using application icon for lollipop");
            }
        }
        settings.setAppIcon(resource);

        // -1 means no colour was supplied, and the stored background colour is then left
        // unchanged.
        if (opts.appIconBackgroundColor != -1) {
            settings.setIconBackgroundColor(opts.appIconBackgroundColor);
        }

        // An explicit activity class is stored by its class name. Otherwise the default activity
        // is looked up, and failing to find it aborts init.
        String activity = null;
        if (opts.notificationActivity != null) {
            activity = opts.notificationActivity.getName();
        } else {
            try {
                activity = Utils.getDefaultActivity(applicationContext);
            } catch (PackageManager.NameNotFoundException e) {
                throw new LibraryException(e.toString());
            }
        }
        settings.setNotificationActivity(activity);

        try {
            Utils.getDefaultActivity(applicationContext);
        } catch (PackageManager.NameNotFoundException e) {
            throw new LibraryException(e.toString());
        }

        // The completion handler receives the load status. The second argument is the stored
        // quick-launch flag, which also stops device registration further below.
        instance.configService.loadConfig(new ConfigService.ConfigCompletionHandler() {
            @Override
            public void completedWithStatus(ConfigService.ConfigCompletionStatus status) {
                // On any status other than ConfigError, the GEO section is assigned, saved and
                // followed by a location-update registration. Any exception, including the one
                // thrown when geoService is null because location updates were not enabled, is
                // only logged as a warning.
                if (status != ConfigService.ConfigCompletionStatus.ConfigError) {
                    try {
                        LocationSettings locationSettings = instance.geoService.getLocationSettings();
                        JSONObject geoObj = instance.configService.serviceConfig(ConfigService.ConfigServiceType.GEO);
                        locationSettings.assignGeoDataConfig(geoObj);
                        //save Geo Data Config
                        locationSettings.saveGeoDataConfig(geoObj);
                        //send request to Registered Location Service
                        instance.registerLocationUpdates(true);

                    } catch (Exception ex) {
                        Logger.w("Exception caught in geo config: " + ex);
                    }
                }
                Logger.d( "Loaded config with status " + status);
            }
        }, settings.isQuickLaunch());

        // only set PAK if it was supplied
        if (opts.portfolioAppKey != null) {
            // The stored portfolio app key is reset before the new one is set, and it is left
            // untouched when none is supplied.
            settings.resetPortfolioAppKey();
            settings.setPortfolioAppKey(opts.portfolioAppKey);
        }

        // only set app tracking id if it was supplied
        if (opts.trackingId != null) {
            settings.setTrackingId(opts.trackingId); 
        }

        // only set portfolio tracking id if it was supplied
        if (opts.portfolioTrackingId != null) {
            settings.setPortfolioTrackingId(opts.portfolioTrackingId);
        }

        // now do stuff that requires a senderId
        if (opts.gcmSenderId != null && !"".equals(opts.gcmSenderId) && !settings.isQuickLaunch()) {
            // Push registration runs only with a non-empty sender id and only when quick launch is
            // off. Any supplied registration tags go along with it.
            instance.registerDevice(opts.gcmSenderId, opts.registrationTags);
        }

        // An app-open interstitial is registered only when the options carry an intent for it.
        if (opts.appOpenInterstitialIntent != null) {
            instance.registerForAppOpenInterstitial(opts.appOpenInterstitialIntent);
        }

        // This must be set before the API check below, which reads the flag to decide whether
        // lifecycle callbacks are registered.
        instance.setDisableAutoActivityTracking(opts.disableAutoActivityTracking);

        int currentApiVersion = Build.VERSION.SDK_INT;

        // Callbacks are registered on API 14 and later unless auto tracking is disabled.
        // registerResume and registerPause forward in the opposite cases, and also in test mode.
        if (currentApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !instance.isDisableAutoActivityTracking()) {
            application.registerActivityLifecycleCallbacks(new OlActivityLifecycleCallbacks());
        }

        Logger.d("OlAndroidLibrary: Library has been initialised.");
    }

    /**
     * Throws LibraryInitialisationException when Settings holds no app key. If a key is stored but
     * no instance exists, it builds one with null options, so geoService stays null and the geo
     * methods cannot be used on that instance.
     */
    public static OlAndroidLibrary getInstance(final Context context) {

        Settings settings = Settings.getInstance(context);
        if (settings.getAppKey() == null) {
            throw new LibraryInitialisationException("Please initialise the library before accessing it.");
        }

        if (instance == null) {
            // Create an instance without options if none exists yet
            instance = new OlAndroidLibrary(context, null);
        }

        return instance;
    }

    /**
     * A ClassNotFoundException is the normal outcome outside tests and leaves testMode false. A
     * null context also leaves it false.
     */
    private void checkIfTestMode(Context context) {

        // Check if we are running in test mode
        try {
            Class contextClass = Class.forName(TEST_CONTEXT_CLASS_NAME);
            if (context != null && contextClass.isInstance(context)) {
                testMode = true;
            }
        } catch (ClassNotFoundException e) {
            // Expected when not running in test mode
        }
    }

    /**
     * This only checks that an instance exists, so it is also true for one that getInstance
     * created or one left by an init call that threw after building it.
     */
    public static boolean isInitialised() {
        return OlAndroidLibrary.instance != null;
    }

    public void registerForAppOpenInterstitial(Intent intent) {
        interstitialService.registerForAppOpen(intent);
    }

    public void displayInterstitial(final Placement placement, final Intent callbackIntent, final Activity currentActivity) {
        interstitialService.usePlacement(placement, callbackIntent, currentActivity);
    }

    /* geo location updates */
    public void geoLocationUpdate(Location location) {
        // Goes through getMode1Service, and like registerLocationUpdates it needs geoService,
        // which exists only when location updates were enabled.
        geoService.getMode1Service().geoLocationUpdate(location);
    }

    public void registerLocationUpdates(boolean capture) {
        geoService.registerLocationUpdates(capture);
    }

    /* remote notification */
    public void registerDevice(final String senderId) {
        // The one-argument form is the same as registering with a null tag list.
        remoteNotificationService.registerDevice(senderId, null);
    }
    public void registerDevice(final String senderId, final List<JSONObject> tags) {
        remoteNotificationService.registerDevice(senderId, tags);
    }

    public void unregisterDevice() {
        // Passes null as the device ID, while unregisterDeviceWithToken passes the given one, and
        // both reach the same unregisterUser call.
        remoteNotificationService.unregisterUser(null);
    }

    public void registerDeviceWithToken(String token) {
        remoteNotificationService.registerDeviceForToken(token);
    }

    public void registerDeviceWithToken(String token, List<JSONObject> tags) {
        remoteNotificationService.registerDeviceForToken(token, tags);
    }

    public void unregisterDeviceWithToken(String deviceID) {
        remoteNotificationService.unregisterUser(deviceID);
    }

    /**
     * Runs a split test for a notification. Delegated to RemoteNotificationService.
     * @param notificationMsgText the Text Message for the notification to use as a split test
     * @param campaignToken the campaign token
     * @param responseHandler the Response Handler to run the return callback on
     */
    public void splitTestNotification(String notificationMsgText, String campaignToken, OLAndroidAsyncResponseHandler responseHandler) {
        // The outcome reaches the caller only through responseHandler, because this method returns
        // nothing.
        remoteNotificationService.splitTestNotification(notificationMsgText, campaignToken, responseHandler);
    }
    
    /* local notifications */
    public String scheduleLocalNotification(String notificationText, String pushHashKey, long delayInMilliseconds) {
        // The shortest overload passes a null activity and a small icon id of -1 to the service.
        // Every scheduling overload returns the String that the service gives back.
        return localNotificationService.scheduleLocalNotification(notificationText, pushHashKey, delayInMilliseconds, null, -1);
    }

    public String scheduleLocalNotification(String notificationText, String pushHashKey, long delayInMilliseconds, Class<? extends Activity> activityToOpenOnNotificationClick, int smallIconId) {
        return localNotificationService.scheduleLocalNotification(notificationText, pushHashKey, delayInMilliseconds, activityToOpenOnNotificationClick, smallIconId);
    }

    public String scheduleLocalNotification(String notificationText, String pushHashKey, long delayInMilliseconds, String params, Class<? extends Activity> activityOnNotificationOpen, int smallIconId) {
        return localNotificationService.scheduleLocalNotification(notificationText, pushHashKey, delayInMilliseconds, params, activityOnNotificationOpen, smallIconId);
    }

    public String scheduleLocalNotification(Intent updateServiceIntent, String notificationText, String pushHashKey, long delayInMilliseconds, String params, Class<? extends Activity> activityOnNotificationOpen, int smallIconId) {
        return localNotificationService.scheduleLocalNotification(updateServiceIntent, notificationText, pushHashKey, delayInMilliseconds, params, activityOnNotificationOpen, smallIconId);
    }

    public void rescheduleLocalNotification(final String localNotificationIdToCancel, long delayInMillisecondsToReschedule) {
        localNotificationService.rescheduleLocalNotification(localNotificationIdToCancel, delayInMillisecondsToReschedule);
    }

    public void rescheduleLocalNotification(final String localNotificationIdToCancel, Intent updateServiceIntent, long delayInMillisecondsToReschedule) {
        localNotificationService.rescheduleLocalNotification(localNotificationIdToCancel, updateServiceIntent, delayInMillisecondsToReschedule);
    }

    public void cancelScheduledLocalNotification(String localNotificationId) {
        localNotificationService.cancelScheduledLocalNotification(localNotificationId);
    }

    public void cancelScheduledLocalNotification(String localNotificationId, Intent updateServiceIntent) {
        localNotificationService.cancelScheduledLocalNotification(localNotificationId, updateServiceIntent);
    }

    public void clearAllPendingNotifications() {
        localNotificationService.clearAllPendingNotifications();
    }

    public void cancelAllScheduledLocalNotifications(Intent updateServiceIntent) {
        localNotificationService.cancelAllScheduledLocalNotifications(updateServiceIntent);
    }

    public void cancelAllScheduledLocalNotifications() {
        localNotificationService.cancelAllScheduledLocalNotifications();
    }

    public void clearAllScheduledLocalNotifications(Intent updateServiceIntent) {
        localNotificationService.clearAllScheduledLocalNotifications(updateServiceIntent);
    }

    /* session resume / pause */
    public void registerResume(Activity activity) {
        // With auto tracking active on API 14 or later and outside test mode, this does nothing,
        // so manual calls never add to what the registered callbacks report.
        int currentApiVersion = Build.VERSION.SDK_INT;

        if (testMode || currentApiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH || isDisableAutoActivityTracking()) {
            sessionService.registerResume(activity);
        }
    }
    
    /**
     * This uses the same rule as registerResume, so resume and pause calls are forwarded or
     * dropped together.
     */
    public void registerPause(Activity activity) {
        int currentApiVersion = Build.VERSION.SDK_INT;

        if (testMode || currentApiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH || isDisableAutoActivityTracking()) {
            sessionService.registerPause(activity);
        }
    }
    
    /* registerTracking */
    public void setTrackingIdWithPortfolioTrackingId(String trackingId, String portfolioTrackingId) {
        sessionService.setTrackingIdWithPortfolioTrackingId(trackingId, portfolioTrackingId);
    }

    public void setTrackingID(String trackingId) {
        sessionService.setTrackingId(trackingId);
    }

    public void appSessionStart(String pushHash) {
        sessionService.appSessionStart(pushHash);
    }

    public void appSessionEnd() {
        sessionService.appSessionEnd();
    }

    public void pushPhashForTracking(String pushHashKey) {
        sessionService.pushPhashForTracking(pushHashKey);
    }

    public void trackLastPhashOpen() {
        sessionService.trackLastPhashOpen();
    }

    /* intent service */
    public void registerIntent(Intent intent) {
        sessionService.registerIntent(intent);
    }

    public boolean isDisableAutoActivityTracking() {
        return disableAutoActivityTracking;
    }

    /**
     * Changing this after init does not add or remove lifecycle callbacks. It only changes whether
     * registerResume and registerPause forward.
     */
    public void setDisableAutoActivityTracking(boolean disableAutoActivityTracking) {
        this.disableAutoActivityTracking = disableAutoActivityTracking;
    }

    /* misc getters */
    public boolean isSessionInProgress() {
        return sessionService.isSessionInProgress();
    }

    /**
     * These getters read through the session service rather than straight from Settings.
     */
    public String getAppKey() {
        return sessionService.getAppKey();
    }

    public String getTrackingId() {
        return sessionService.getTrackingId();
    }

    public String getPortfolioAppKey() {
        return sessionService.getPortfolioAppKey();
    }

    public String getPortfolioTrackingId() {
        return sessionService.getPortfolioTrackingId();
    }

    public String getDeviceId() {
        return sessionService.getDeviceId();
    }

    public String getDeviceToken() {
        return sessionService.getDeviceToken();
    }

    /* tagging */
    public void getTagValue(final String tagName, OLAndroidAsyncResponseHandler handler) {
        tagService.getTagValue(tagName, handler);
    }

    public void deleteAllTags() {
         tagService.deleteTagAll();
    }

    public void setTagValue(final String tagName, final String tagValue, final TagType tagType) {
        tagService.setTagValue(tagName, tagValue, tagType);
    }

    public void batchSetTag(final List<JSONObject> tags) {
        tagService.batchSetTag(tags);
    }

    //register app event
    public void registerAppEvent(String category, String action) {
        eventService.registerAppEvent(category, action);
    }

    public void registerAppEvent(String category, String action, String pHashValue) {
        eventService.registerAppEvent(category, action, pHashValue);
    }

    public void registerAppEventForDevice(String uuid, String category, String action) {
        eventService.registerAppEventForDevice(uuid, category, action);
    }

    public void registerAppEventForDevice(String uuid, String category, String action, String pHashValue) {
        eventService.registerAppEventForDevice(uuid, category, action, pHashValue);
    }

    /**
     * Called once per construction and logs at debug level, so it runs again each time init or
     * getInstance builds an instance.
     */
    private void logDeviceInfo() {
        Logger.d("OlAndroidLibrary: ----------- Device Info -------------");
        Logger.d("OlAndroidLibrary: Device Board:" + Build.BOARD);
        Logger.d("OlAndroidLibrary: Device Bootloader:" +Build.BOOTLOADER);
        Logger.d("OlAndroidLibrary: Device Brand:" + Build.BRAND);
        Logger.d("OlAndroidLibrary: Device CPU ABI:" +Build.CPU_ABI);
        Logger.d("OlAndroidLibrary: Device Name:" + Build.DEVICE);
        Logger.d("OlAndroidLibrary: Device Display:" + Build.DISPLAY);
        Logger.d("OlAndroidLibrary: Device Fingerprint:" + Build.FINGERPRINT);
        Logger.d("OlAndroidLibrary: Device Hardware:" + Build.HARDWARE);
        Logger.d("OlAndroidLibrary: Device HOST:" + Build.HOST);
        Logger.d("OlAndroidLibrary: Device Build ID:" + Build.ID);
        Logger.d("OlAndroidLibrary: Device Manufacturer:" + Build.MANUFACTURER);
        Logger.d("OlAndroidLibrary: Device Model:" + Build.MODEL);
        Logger.d("OlAndroidLibrary: Device Product:" + Build.PRODUCT);
        Logger.d("OlAndroidLibrary: Device Tags:" + Build.TAGS);
        Logger.d("OlAndroidLibrary: Device Type:" + Build.TYPE);
        Logger.d("OlAndroidLibrary: Device User:" + Build.USER);
        Logger.d("OlAndroidLibrary: Device Code Name:" + Build.VERSION.CODENAME);
        Logger.d("OlAndroidLibrary: Device Release:" + Build.VERSION.RELEASE);
        Logger.d("OlAndroidLibrary: ----------- Device Info -------------");
    }

    /**
     * These getters are package-private and expose the services built in the constructor, so other
     * code in the same package can reach them. getGeoService can return null.
     */
    InterstitialService getInterstitialService() {
        return interstitialService;
    }

    GeoLocationService getGeoService() {
        return geoService;
    }

    SessionService getSessionService() {
        return sessionService;
    }

    RemoteNotificationService getRemoteNotificationService() {
        return remoteNotificationService;
    }

    TagService getTagService() {
        return tagService;
    }

    LocalNotificationService getLocalNotificationService() {
        return localNotificationService;
    }

    EventService getEventService() {
        return eventService;
    }

    /**
     * This uses none of the services held by the instance, and its result depends only on
     * DeviceUuidService and the given context.
     */
    public String getOLID(Context context) {
        return DeviceUuidService.generateHashDeviceUUID("", context);
    }
}
