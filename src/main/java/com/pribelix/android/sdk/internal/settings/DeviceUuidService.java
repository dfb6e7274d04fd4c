package com.pribelix.android.sdk.internal.settings;

import android.content.Context;
import android.provider.Settings.Secure;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Device ids are name-based UUIDs (an MD5 hash), so the same input always gives the same id and
 * the input itself is not sent.
 */
public class DeviceUuidService {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Hashes this device's Android id and package with the seed; stable for one device and seed.
     */
    public static String generateHashDeviceUUID(String seed, Context context) {
        // ANDROID_ID can be null, which the concatenation turns into the text "null".
        String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        String deviceKey = androidId + ":" + context.getPackageName() + ":" + seed;
        // nameUUIDFromBytes makes a version 3 (MD5) UUID from the bytes. UTF-8 is fixed, so the id
        // does not depend on the default charset.
        return UUID.nameUUIDFromBytes(deviceKey.getBytes(UTF_8)).toString();
    }

    /**
     * The client's own id is bound to the app key, so two apps given the same id report different
     * ones.
     */
    public static String convertClientsOwnDeviceUuid(String clientsOwnDeviceUuid, String appKey) {
        String deviceKey = appKey + ":" + clientsOwnDeviceUuid;
        return UUID.nameUUIDFromBytes(deviceKey.getBytes(UTF_8)).toString();
    }
}
