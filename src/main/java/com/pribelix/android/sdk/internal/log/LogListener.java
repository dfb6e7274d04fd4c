/*
 * Receives log entries one at a time as they are logged.
 */
package com.pribelix.android.sdk.internal.log;

public interface LogListener {
    void onLog(LogContent log);
}
