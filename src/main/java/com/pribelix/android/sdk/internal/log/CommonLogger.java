/*
 * Logging sink contract: each level takes a tag and message; errors may carry a throwable.
 */
package com.pribelix.android.sdk.internal.log;

public interface CommonLogger {

    void error(String tag, String log);
    void error(String tag, String log, Throwable tr);

    void info(String tag, String log);

    void debug(String tag, String log);

    void warning(String tag, String log);

    void verbose(String tag, String log);
}
