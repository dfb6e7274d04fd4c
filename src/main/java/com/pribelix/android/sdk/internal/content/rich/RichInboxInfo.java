package com.pribelix.android.sdk.internal.content.rich;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote ids of rich messages deleted on this device, kept in preferences as a JSON object
 * string mapping each id to true, e.g. {"12":true,"15":true}.
 */
public class RichInboxInfo {

    private static final String PREFS_FILE_NAME = "OL_RICH_INBOX_PREFERENCES";
    private static final String FLAGGED_DELETIONS_KEY = "OL_RICH_FLAGGED_DELETIONS";

    private SharedPreferences preferences;

    /**
     * The flags are kept in their own preferences file, so settings is not needed here.
     */
    public RichInboxInfo(Context context, Settings settings) {
        this.preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean isFlaggedForDeletion(int messageId) {
        // Only an explicit true counts. An unknown id or a corrupted store reads as not flagged.
        return getFlaggedDeletions().optBoolean(String.valueOf(messageId), false);
    }

    public void flagForDeletion(int messageId) {
        // Reads the whole set, adds the id and writes the whole set back. Flagging an id twice
        // leaves a single entry.
        JSONObject flaggedDeletions = getFlaggedDeletions();
        try {
            flaggedDeletions.put(String.valueOf(messageId), true);
        } catch (JSONException e) {
            Logger.e("OLRichLibrary: Could not flag message for deletion: " + e);
            return;
        }
        setFlaggedDeletions(flaggedDeletions);
    }

    /**
     * Replaces the whole stored set with the given one.
     */
    public void setFlaggedDeletions(JSONObject flaggedDeletions) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FLAGGED_DELETIONS_KEY, flaggedDeletions.toString());
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        editor.apply();
    }

    /**
     * An empty set when nothing is stored or the stored data is corrupted.
     */
    private JSONObject getFlaggedDeletions() {
        try {
            // Nothing stored reads as the empty set "{}".
            return new JSONObject(preferences.getString(FLAGGED_DELETIONS_KEY, "{}"));
        } catch (JSONException e) {
            Logger.e("OLRichLibrary: Flagged deletions data corrupted, ignoring it.");
            return new JSONObject();
        }
    }
}
