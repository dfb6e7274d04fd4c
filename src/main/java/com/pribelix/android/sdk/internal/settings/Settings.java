/*
 * Keeps the SDK's device, app and session settings, most of them in one private SharedPreferences
 * file and the rest in fields of a single shared instance. getInstance creates that instance once
 * from the application context. The constructor opens the preferences, decides whether this launch
 * is a quick launch and configures the endpoints. Per-session values (session id, previous
 * tracking ids, phash and the two flags) are cleared together by updateSettingsForSessionEnd.
 * Scheduled local notifications are stored as one JSON string that each add or remove reads,
 * changes and writes back whole.
 */
package com.pribelix.android.sdk.internal.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.notification.local.LocalNotificationBroadcastReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    /**
     * Width of the window, in hours, within which a new launch counts as a quick launch; see
     * calculateQuickLaunch.
     */
    private final static int QUICK_LAUNCH_HOURS = 12;

    private static final String OL_INTERNAL_PREFS_FILE_NAME = "OL_PREFERENCES_KEY";
    private static final String AMAZON_MANUFACTURER = "amazon";
    private static final String KINDLE_PLATFORM = "kindle";
    private static final String ANDROID_PLATFORM = "android";
    private static final String PRIBELIX_GENERATED_TRACKING_ID_PREFIX = "@OL@";
    private static final String APP_KEY_KEY = "OL_APP_KEY";
    private static final String TRACKING_ID_KEY = "OL_TRACKING_ID";
    private static final String PORTFOLIO_APP_KEY_KEY = "OL_PORTFOLIO_APP_KEY";
    private static final String PREVIOUS_TRACKING_ID_KEY = "OL_PREVIOUS_TRACKING_ID";
    private static final String DEVICE_UUID_KEY = "OL_DEVICE_UUID";
    private static final String PORTFOLIO_TRACKING_ID_KEY = "OL_PORTFOLIO_TRACKING_ID";
    private static final String SCHEDULED_LOCAL_NOTIFICATIONS_KEY = "OL_SCHEDULED_LOCAL_NOTIFICATIONS";
    private static final String DEVICE_TOKEN_KEY = "OL_DEVICE_TOKEN";
    private static final String PREV_DEVICE_TOKEN_KEY = "OL_PREV_DEVICE_TOKEN";
    private static final String SESSION_COUNT_KEY = "OL_SESSION_COUNT";
    private static final String TOTAL_SESSION_LENGTH_KEY = "OL_TOTAL_SESSION_LENGTH";
    private static final String LIBRARY_INSTALL_DATE_KEY = "OL_LIBRARY_INSTALL_DATE";
    private static final String APP_ICON_KEY = "OL_APP_ICON_KEY";
    private static final String APP_ICON_BACKGROUND_KEY = "OL_APP_ICON_BACKGROUND_COLOR_SKEY";
    private static final String NOTIFICATION_ACTIVITY_KEY = "OL_NOTIFICATION_ACTIVITY_KEY";
    private static final String APPLICATION_LAST_LAUNCH_KEY = "OL_APPLICATION_LAST_LAUNCH_KEY";


    private String osName;
    /**
     * Starts as "" and goes back to "" at each session end.
     */
    private String phash = "";
    private String prevPortfolioTrackingId;
    private Activity currentActivity;
    private String appVersion;
    private String appName;
    /**
     * Zero means not yet read from the package manager; getAppCleanInstallTime fills it on first
     * use.
     */
    private long appCleanInstallTime;
    /**
     * Zero means not yet loaded; getLibraryInstallTime fills it from preferences or the clock.
     */
    private long libraryInstallTime;
    /**
     * Lives only in memory, so a new process starts with a new id even if the session did not end.
     */
    private String mSessionId;
    private boolean pushMessageOpened;
    private boolean appOpenInterstitialShown;

    public boolean isQuickLaunch() {
        return quickLaunch;
    }

    /**
     * Set once by the constructor and not changed afterwards by any code here.
     */
    private boolean quickLaunch = false;

    private SharedPreferences preferences;

    private Context context;

    /**
     * Created lazily by getInstance and then returned on every call.
     */
    private static Settings instance = null;

    private static final String CONTAINER_NAME = "CONTAINER_NAME";
    private static final String CONTAINER_VERSION = "CONTAINER_VERSION";
    private static final String CONTAINER_OL_SDK_VERSION = "CONTAINER_OL_SDK_VERSION";
    /**
     * Reported by getLibraryVersion when no container has been stored.
     */
    private static final String SDK_VERSION_NUMBER = "1.3.10.2";

    public long getApplicationLastLaunch() {
        // Returns 0 before any launch has been recorded, which always falls outside the
        // quick-launch window.
        return preferences.getLong(APPLICATION_LAST_LAUNCH_KEY, 0L);
    }

    public void setApplicationLastLaunch(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(APPLICATION_LAST_LAUNCH_KEY, time);
        editor.apply();
    }

    public int getAppIcon() {
        return preferences.getInt(APP_ICON_KEY, 0);
    }

    public void setAppIcon(int appIcon) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(APP_ICON_KEY, appIcon);
        editor.apply();
    }

    @ColorInt
    public int getIconBackgroundColor() {
        // Stored as "#RRGGBB" by setIconBackgroundColor, so the parsed value is always fully
        // opaque.
        String sColor = preferences.getString(APP_ICON_BACKGROUND_KEY, null);
        if (sColor != null) {
            return Color.parseColor(sColor);
        } else {
            // -1 is returned when no color has been stored.
            return -1;
        }
    }

    public void setIconBackgroundColor(@ColorInt int appIconBackgroundColor) {
        /**
         * Drops the alpha value of the Color integer; since the color is parsed again later
         * as #RRGGBB this ensures that we always parse an opaque color
         */
        final String strColor = String.format("#%06X", (0xFFFFFF & appIconBackgroundColor));

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(APP_ICON_BACKGROUND_KEY, strColor);
        editor.apply();
    }

    public String getNotificationActivity() {
        return preferences.getString(NOTIFICATION_ACTIVITY_KEY, null);
    }

    public void setNotificationActivity(String notificationActivity) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(NOTIFICATION_ACTIVITY_KEY, notificationActivity);
        editor.apply();
    }

    /**
     * Synchronized so that two threads can't each build an instance; the application context is
     * kept instead of the caller's, so a passed Activity is not held.
     */
    public synchronized static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context.getApplicationContext());
        }
        return instance;
    }

    protected Settings(Context context) {
        this.context = context;
        // The preferences must be opened before calculateQuickLaunch, which reads and writes them.
        this.preferences = context.getSharedPreferences(OL_INTERNAL_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        calculateQuickLaunch();
        PribelixEndpoints.configureEndpoints(context);
    }

    /**
     * Compares the stored last launch with now minus 12 hours. Older (or 0 on a first run) means a
     * normal launch, and now is stored. Otherwise it is a quick launch and the timestamp is left
     * alone, so the window keeps counting from the last normal launch. Example: last normal launch
     * 10 hours ago gives quickLaunch true, 13 hours ago gives false and a new timestamp.
     */
    private void calculateQuickLaunch(){
        long lastLaunchTime = getApplicationLastLaunch();

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, -QUICK_LAUNCH_HOURS);

        if(lastLaunchTime<cal.getTimeInMillis()) {
            quickLaunch = false;
            setApplicationLastLaunch(System.currentTimeMillis());
        } else {
            quickLaunch = true;
        }
    }

    public void setDeviceUuidKey(String clientsOwnDeviceUuid) {
        // The conversion takes the app key stored at call time, so the result depends on setAppKey
        // having run before.
        clientsOwnDeviceUuid = DeviceUuidService.convertClientsOwnDeviceUuid(clientsOwnDeviceUuid, getAppKey());

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DEVICE_UUID_KEY, clientsOwnDeviceUuid);
        editor.apply();
        // Logs the preference key name, not the device id itself.
        Logger.d("OlAndroidLibrary: Modified version of Client Device Id - " + DEVICE_UUID_KEY);
    }


    /**
     * Once generated, the hashed UUID is stored and returned from then on, unless setDeviceUuidKey
     * writes that key.
     */
    public String getDeviceUuid() {
        String deviceUuid = preferences.getString(DEVICE_UUID_KEY, null);

        /*
         * If the return from preferences is null, generate a hashed UUID, store it in the settings and return it.
         */
        if (deviceUuid == null) {
            // The generated value depends on the app key stored at the time of this first call.
            deviceUuid = DeviceUuidService.generateHashDeviceUUID(getAppKey(), getContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(DEVICE_UUID_KEY, deviceUuid);
            editor.apply();
        }

        return deviceUuid;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return preferences.getString(APP_KEY_KEY, null);
    }

    public void setAppKey(String newAppKey) {
        // Stored in normalized form, so later reads and validation see the same string.
        newAppKey = normalizeAppKey(newAppKey);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(APP_KEY_KEY, newAppKey);
        editor.apply();

    }

    /**
     * Trims, lowercases and removes inner spaces. Example: " AbC 12 " becomes "abc12". A null
     * argument throws a NullPointerException at trim.
     */
    public static String normalizeAppKey(String newAppKey) {
        newAppKey = newAppKey.trim();
        newAppKey = newAppKey.toLowerCase();
        newAppKey = newAppKey.replaceAll(" ", "");
        return newAppKey;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    public void setPhash(String phash) {
        this.phash = phash;
    }

    public String getPhash() {
        return this.phash;
    }

    public String getPlatform() {
        // Same value as getOsName, "kindle" or "android".
        return getOsName();
    }

    /**
     * Returns the first two letters of the default locale's language, or "" for a shorter code.
     */
    public String getLanguage() {
        String languageCode = Locale.getDefault().getLanguage();
        if ((languageCode != null) && (languageCode.length() > 1)) {
            return languageCode.substring(0, 2).toLowerCase();
        }

        return "";
    }

    /**
     * Returns the device's current offset from GMT in minutes with a leading sign, daylight saving
     * included. Example: ZONE_OFFSET 3600000 plus DST_OFFSET 3600000 gives 7200000 ms, 120
     * minutes, "+120"; a -18000000 ms total gives -300, negated to 300, "-300". A zero total takes
     * the else branch and gives "-0".
     */
    public String getTimeZoneOffSetFromGMT() {
        TimeZone deviceTimeZone = TimeZone.getDefault();
        Calendar calendar = new GregorianCalendar(deviceTimeZone, Locale.getDefault());
        Integer offSetFromGMT = calendar.get(Calendar.ZONE_OFFSET);
        Integer offSetDayLightSavings = calendar.get(Calendar.DST_OFFSET);

        String timeZoneOffSet;
        Integer offSetInMinutes;

        // the sign follows the total offset, daylight saving included
        if (offSetFromGMT + offSetDayLightSavings > 0) {
            timeZoneOffSet = "+";
            offSetInMinutes = (offSetFromGMT + offSetDayLightSavings) / 60000;
        } else {
            timeZoneOffSet = "-";
            offSetInMinutes = (offSetFromGMT + offSetDayLightSavings) / 60000;
            offSetInMinutes = offSetInMinutes * -1;
        }
        timeZoneOffSet = timeZoneOffSet + Integer.toString(offSetInMinutes);
        return timeZoneOffSet;
    }

    public String getTrackingId() {
        // contains rather than a null check, so any stored value, even "", is kept and only a
        // missing key triggers generation.
        if (!preferences.contains(TRACKING_ID_KEY)) {
            // create the Pribelix tracking Id
            String uuid = UUID.randomUUID().toString().replace("-", "");
            // replace the start with the Pribelix marker
            uuid = PRIBELIX_GENERATED_TRACKING_ID_PREFIX +
                    uuid.substring(PRIBELIX_GENERATED_TRACKING_ID_PREFIX.length());


            setTrackingId(uuid);
        }

        return preferences.getString(TRACKING_ID_KEY, "");
    }


    public void setTrackingId(String newTrackingId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TRACKING_ID_KEY, newTrackingId);
        editor.apply();

    }

    public void resetTrackingId() {
        if (preferences.contains(TRACKING_ID_KEY)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(TRACKING_ID_KEY);
            editor.apply();
        }
    }

    public String getPreviousTrackingId() {
        return preferences.getString(PREVIOUS_TRACKING_ID_KEY, "");
    }

    public void setPreviousTrackingId(String currentTrackingId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREVIOUS_TRACKING_ID_KEY, currentTrackingId);
        editor.apply();
    }

    /**
     * Called at session end, so the previous tracking id lasts only for one session.
     */
    private void resetPreviousTrackingId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREVIOUS_TRACKING_ID_KEY);
        editor.apply();
    }

    public String getOsName() {
        // Cached after the first call; the manufacturer is lowercased by getManufacturer, and
        // equalsIgnoreCase also allows for any case.
        if (null == osName) {

            if (getManufacturer().equalsIgnoreCase(AMAZON_MANUFACTURER)) {
                osName = KINDLE_PLATFORM;
            } else {
                osName = ANDROID_PLATFORM;
            }
        }

        return osName;
    }

    public String getManufacturer() {
        try {
            String manufacturer = Build.MANUFACTURER;
            // Null and empty both become "unknown", so callers such as getOsName always get a
            // non-null string.
            if (manufacturer == null) {
                manufacturer = "unknown";
            }
            if (manufacturer.length() == 0) {
                manufacturer = "unknown";
            }
            manufacturer = manufacturer.toLowerCase();
            return manufacturer;
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting Device Manufacturer: ", e);
        }
        return "unknown";
    }

    public String getOsVersion() {
        try {
            String osVersion = Build.VERSION.RELEASE;
            if (osVersion == null) {
                osVersion = "unknown";
            }
            if (osVersion.length() == 0) {
                osVersion = "unknown";
            }
            osVersion = osVersion.toLowerCase();
            // Example: a release string "7_1" is returned as "7.1".
            osVersion = osVersion.replace("_", ".");
            return osVersion;
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting OS Version: ", e);
        }
        return "unknown";
    }

    public String getDeviceType() {
        try {
            return Build.MODEL;
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting Device Type: ", e);
        }
        return "unknown";
    }

    public String getDeviceVersion() {
        try {
            return Build.PRODUCT;
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting Device Version: ", e);
        }
        return "unknown";

    }

    /**
     * Throws to the caller if the package lookup fails; nothing is cached in that case, so the
     * next call tries again.
     */
    public long getAppCleanInstallTime() throws PackageManager.NameNotFoundException {
        if (0 == appCleanInstallTime) {
            appCleanInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        }

        return appCleanInstallTime;
    }


    /**
     * The first call ever stores the current time in preferences, so the value is when this method
     * first ran for this install and stays fixed across restarts.
     */
    public long getLibraryInstallTime() {
        if (0 == libraryInstallTime) {
            libraryInstallTime = preferences.getLong(LIBRARY_INSTALL_DATE_KEY, 0);

            if (0 == libraryInstallTime) {
                libraryInstallTime = System.currentTimeMillis();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(LIBRARY_INSTALL_DATE_KEY, libraryInstallTime);
                editor.apply();
            }
        }

        return libraryInstallTime;
    }

    /**
     * Created lazily and reused until resetSessionId clears it at session end.
     */
    public String getSessionId() {
        if (mSessionId == null) {
            mSessionId = UUID.randomUUID().toString();
        }
        return mSessionId;
    }

    /**
     * Clears the in-memory session state and the persisted previous tracking id; the tracking id,
     * session count and total length stay stored.
     */
    public void updateSettingsForSessionEnd() {
        resetSessionId();
        resetPrevPortfolioTrackingId();
        resetPreviousTrackingId();
        appOpenInterstitialShown = false;
        pushMessageOpened = false;
        setPhash("");
    }

    void resetPrevPortfolioTrackingId() {
        prevPortfolioTrackingId = null;
    }

    void resetSessionId() {
        mSessionId = null;
    }

    public void setPortfolioAppKey(String portfolioAppKey) {
        // Empty keys and keys equal to the stored one are not written; a null key throws at
        // length().
        if ((0 < portfolioAppKey.length()) && (!portfolioAppKey.equals(getPortfolioAppKey()))) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PORTFOLIO_APP_KEY_KEY, portfolioAppKey);
            editor.apply();
        }
    }

    public String getPortfolioAppKey() {
        return preferences.getString(PORTFOLIO_APP_KEY_KEY, null);
    }

    public void resetPortfolioAppKey() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PORTFOLIO_APP_KEY_KEY);
        editor.apply();
    }


    public void setPortfolioTrackingId(String portfolioTrackingId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PORTFOLIO_TRACKING_ID_KEY, portfolioTrackingId);
        editor.apply();
    }

    public String getPortfolioTrackingId() {
        return preferences.getString(PORTFOLIO_TRACKING_ID_KEY, "");
    }

    public String getPrevPortfolioTrackingId() {
        return prevPortfolioTrackingId;
    }

    public void setPrevPortfolioTrackingId(String prevPortfolioTrackingId) {
        // An empty id is ignored and the earlier value kept; only updateSettingsForSessionEnd
        // clears it.
        if (!prevPortfolioTrackingId.equals("")) {
            this.prevPortfolioTrackingId = prevPortfolioTrackingId;
        }
    }

    public String getAppVersion() {
        // Cached after the first lookup; a failed lookup caches "1.0" and is not retried.
        if (null == appVersion) {
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                appVersion = "1.0";
                Logger.d("OlAndroidLibrary: ###ERROR### - Problems getting App Version Name");
            }
        }

        return appVersion;
    }

    /**
     * Unlike getAppVersion this reads the package info on every call and turns a failed lookup
     * into a RuntimeException.
     */
    public String getAppVersionName() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public String getAppName() {
        if (appName == null) {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(context.getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            }
            // Cached; when the application info can't be found the name is "(unknown)".
            appName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        }

        return appName;
    }

    /**
     * Adds a scheduled local notification to a JSONObject and then saves it to SharedPreferences
     * under SCHEDULED_LOCAL_NOTIFICATIONS_KEY key
     */
    public void addScheduledLocalNotificationId(Intent i) {
        final JSONObject localNotifications = getScheduledLocalNotifications();

        try {
            JSONObject scheduledLocalNotification = new JSONObject();
            Bundle extras = i.getExtras();
            // Copies every extra of the intent into the notification's JSON object.
            Iterator<String> keys = extras.keySet().iterator();
            while (keys.hasNext()){
                String extrasKey = keys.next();
                scheduledLocalNotification.put(extrasKey, extras.get(extrasKey));
            }
            // The NOTIFICATION_ID extra is the map key, so adding an intent with an id already
            // stored replaces that entry.
            String localNotificationId = (String) extras.get(LocalNotificationBroadcastReceiver.NOTIFICATION_ID);

            localNotifications.put(localNotificationId, scheduledLocalNotification);

        } catch (JSONException e) {
            Logger.e("addScheduledLocalNotificationId json error", e);
        }


        // Runs even after a JSON error, writing back the map as far as it was built.
        setScheduledLocalNotifications(localNotifications);
    }

    /**
     * Saves a JSONObject with scheduled local notifications to SharedPreferences
     * under SCHEDULED_LOCAL_NOTIFICATIONS_KEY key
     */
    void setScheduledLocalNotifications(JSONObject localNotifications) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SCHEDULED_LOCAL_NOTIFICATIONS_KEY, localNotifications.toString());
        editor.apply();

    }

    public JSONObject getScheduledNotification(String localNotificationId) throws JSONException{
        JSONObject scheduledLocalNotifications = getScheduledLocalNotifications();
        // JSONObject.get throws JSONException when no entry has this id.
        return (JSONObject) scheduledLocalNotifications.get(localNotificationId);
    }
    /**
     * Retrieves a JSONObject with scheduled local notifications from SharedPreferences
     * under SCHEDULED_LOCAL_NOTIFICATIONS_KEY key
     * If no entries are stored, or the stored data is corrupted, an empty one is returned
     */
    public JSONObject getScheduledLocalNotifications() {
        JSONObject scheduledLocalNotifications = null;

        try {
            scheduledLocalNotifications =
                    new JSONObject(preferences.getString(SCHEDULED_LOCAL_NOTIFICATIONS_KEY, "{}"));
        } catch (JSONException e) {
            Logger.e("Scheduled local notifications data corrupted, reseting it's data.");
            scheduledLocalNotifications = new JSONObject();
            // Overwrites the unreadable data with "{}", so the error is logged only once.
            setScheduledLocalNotifications(scheduledLocalNotifications);
        }

        return scheduledLocalNotifications;
    }

    /**
     * Clears all the scheduled local notifications from SharedPreferences, that are stored
     * under SCHEDULED_LOCAL_NOTIFICATIONS_KEY key
     */
    public void clearAllScheduledLocalNotifications() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(SCHEDULED_LOCAL_NOTIFICATIONS_KEY);
        editor.apply();
    }


    public void removeScheduledLocalNotification(String notificationId) {

        final JSONObject notifications = getScheduledLocalNotifications();

        // Removing an id that is not stored leaves the map unchanged, and it is written back as
        // before.
        notifications.remove(notificationId);

        setScheduledLocalNotifications(notifications);
    }


    public boolean isPushMessageOpened() {
        return pushMessageOpened;
    }

    public boolean isAppOpenInterstitialShown() {
        return appOpenInterstitialShown;
    }

    public void setPushMessageOpened( boolean pushMessageOpened ) {
        this.pushMessageOpened = pushMessageOpened;
    }

    public void setAppOpenInterstitialShown( boolean appOpenInterstitialShown ) {
        this.appOpenInterstitialShown = appOpenInterstitialShown;
    }

    public int getSessionCount() {
        return preferences.getInt(SESSION_COUNT_KEY, 0);
    }

    public void incrementSessionCount() {
        SharedPreferences.Editor editor = preferences.edit();
        // Reads the stored count and writes count plus one; starts from 0 when nothing is stored.
        editor.putInt(SESSION_COUNT_KEY, getSessionCount() + 1);
        editor.apply();
    }

    public int getTotalSessionLength() {
        return preferences.getInt(TOTAL_SESSION_LENGTH_KEY, 0);
    }

    /**
     * The argument is in seconds, and the stored total is a running sum of all sessions.
     */
    public void incrementTotalSessionLength(int secondsInSession) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(TOTAL_SESSION_LENGTH_KEY, getTotalSessionLength() + secondsInSession);
        editor.apply();
    }

    public String getDeviceToken() {
        return preferences.getString(DEVICE_TOKEN_KEY, "");
    }


    public void setDeviceToken(String deviceToken) {
        // A previous token is saved only when a token was already stored and differs from the new
        // one. Example: storing "A" and then "B" leaves previous "A"; the first token ever, or
        // storing "B" again, leaves previous unchanged.
        if( preferences.contains(DEVICE_TOKEN_KEY) ) {
            String currentDeviceToken = getDeviceToken();
            if( !currentDeviceToken.equals(deviceToken) ) {
                Logger.d("OlAndroidLibrary: Old registration Id is: " + currentDeviceToken);
                setPreviousDeviceToken(currentDeviceToken);
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DEVICE_TOKEN_KEY, deviceToken);
        editor.apply();
    }

    public String getPreviousDeviceToken() {
        return preferences.getString(PREV_DEVICE_TOKEN_KEY, "");
    }

    private void setPreviousDeviceToken( String previousDeviceToken ) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREV_DEVICE_TOKEN_KEY, previousDeviceToken);
        editor.apply();
    }

    public String getLibraryVersion() {
        // Once a container name is stored, the result is "sdkVersion-name-version"; example:
        // setContainer("1.2", "cont", "2") gives "1.2-cont-2".
        if( null != preferences.getString(CONTAINER_NAME, null) ) {
            return preferences.getString(CONTAINER_OL_SDK_VERSION, null) + "-" +
                    preferences.getString(CONTAINER_NAME, null) + "-" +
                    preferences.getString(CONTAINER_VERSION, null);
        }
        return SDK_VERSION_NUMBER;
    }

    public void setContainer(String containerOlSdkVersion, String containerName, String containerVersion) {

        // All three values go through one editor, so they are applied together.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CONTAINER_NAME, containerName);
        editor.putString(CONTAINER_VERSION, containerVersion);
        editor.putString(CONTAINER_OL_SDK_VERSION,containerOlSdkVersion);
        editor.apply();

    }
}
