/*
 * Checks device ids and app keys passed in before they are used, logging an error and returning
 * false when a value is rejected. App keys are normalized with Settings.normalizeAppKey before
 * their length is measured.
 */
package com.pribelix.android.sdk.internal.settings;

import com.pribelix.android.sdk.internal.log.Logger;

public class Validation {

    public static boolean isValidDeviceUuid(String clientsOwnDeviceUuid) {
        boolean isValidDeviceUuid = false;

        // Null and empty strings are rejected; any other string passes.
        if ((null != clientsOwnDeviceUuid) && (0 < clientsOwnDeviceUuid.length())) {
            isValidDeviceUuid = true;
        } else {
            Logger.e( "OlAndroidLibrary: ###ERROR###: Device Id not passed with function call." );
        }

        return isValidDeviceUuid;
    }

    public static boolean isValidAppKey(String appKey) {
        boolean isValidAppKey = false;

        if (null != appKey) {

        appKey = Settings.normalizeAppKey(appKey);
        // if the AppKey is of a reasonable length
            if ((30 <= appKey.length()) && (appKey.length() <= 36)) {
                isValidAppKey = true;
            } else {
                Logger.e("OlAndroidLibrary: ###ERROR### - InValid Length of App Key - Discarding it - AppKey=" + appKey);
            }
        } else {
            Logger.e("OlAndroidLibrary: ###ERROR### - APP KEY IS NULL");
        }
        return isValidAppKey;
    }

}
