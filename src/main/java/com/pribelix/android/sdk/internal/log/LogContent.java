package com.pribelix.android.sdk.internal.log;

/**
 * One entry kept by InMemoryLogger; tr is null when no exception was logged.
 */
public class LogContent {

    /**
     * The fields are public and final, so an entry cannot be reassigned after it is made.
     */
    public final LogLevel level;
    public final String tag;
    public final String log;
    public final Throwable tr;

    public LogContent(LogLevel level, String tag, String log, Throwable tr) {
        this.level = level;
        this.tag = tag;
        this.log = log;
        this.tr = tr;
    }
}
