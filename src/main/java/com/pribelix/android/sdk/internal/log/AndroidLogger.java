package com.pribelix.android.sdk.internal.log;

import android.util.Log;

/**
 * Writes every entry to Android's log; Logger registers it when it first loads.
 */
public class AndroidLogger implements CommonLogger {

    /**
     * Tags and messages go to Log unchanged; no level filtering happens here.
     */
    public void error(String tag, String log) {
        Log.e(tag, log);
    }

    /**
     * Android writes the throwable's stack trace after the message.
     */
    public void error(String tag, String log, Throwable tr) {
        Log.e(tag, log, tr);
    }

    public void info(String tag, String log) {
        Log.i(tag, log);
    }

    public void debug(String tag, String log) {
        Log.d(tag, log);
    }

    public void warning(String tag, String log) {
        Log.w(tag, log);
    }

    public void verbose(String tag, String log) {
        Log.v(tag, log);
    }
}
