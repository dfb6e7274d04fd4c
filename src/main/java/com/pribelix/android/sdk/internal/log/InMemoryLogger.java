package com.pribelix.android.sdk.internal.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMemoryLogger implements CommonLogger {

    public static int MAX_LINES_BUFFER = 250;

    /**
     * Static, so all instances share one buffer and one listener list; loggers on any thread
     * change the buffer while holding its lock, and the listener list is copied on write.
     */
    private static List<LogContent> logs = Collections.synchronizedList(new ArrayList<LogContent>());
    private static List<LogListener> logListeners = new CopyOnWriteArrayList<LogListener>();

    public void error(String tag, String log) {
        log(LogLevel.ERROR, tag, log);
    }

    public void error(String tag, String log, Throwable tr) {
        log(LogLevel.ERROR, tag, log, tr);
    }

    public void info(String tag, String log) {
        log(LogLevel.INFO, tag, log);
    }

    public void debug(String tag, String log) {
        log(LogLevel.DEBUG, tag, log);
    }

    public void warning(String tag, String log) {
        log(LogLevel.WARNING, tag, log);
    }

    public void verbose(String tag, String log) {
        log(LogLevel.VERBOSE, tag, log);
    }

    private void log(LogLevel level, String tag, String log) {
        log(level, tag, log, null);
    }

    private void log(LogLevel level, String tag, String log, Throwable tr) {
        LogContent logContent = new LogContent(level, tag, log, tr);

        // Trims only once the size exceeds the limit, so the buffer holds up to MAX_LINES_BUFFER +
        // 1 entries, e.g. 251 with 250.
        synchronized (logs) {
            if(logs.size() > MAX_LINES_BUFFER) {
                logs.remove(0);
            }

            logs.add(logContent);
        }

        // Listeners run on the calling thread, in order, after the entry is stored.
        for(LogListener logListener : logListeners) {
            logListener.onLog(logContent);
        }
    }

    /**
     * Returns the live list, so callers see later additions and removals; a caller iterating it
     * holds its lock.
     */
    public static List<LogContent> getLogs() {
        return logs;
    }

    public static void registerListener(LogListener logListener) {
        logListeners.add(logListener);
    }

    /**
     * Returns a new list holding only entries of exactly this level, not the levels above it.
     */
    public static List<LogContent> getLogs(LogLevel level) {
        List<LogContent> filtered = new ArrayList<LogContent>();

        synchronized (logs) {
            for(LogContent log : logs) {
                if(log.level == level) {
                    filtered.add(log);
                }
            }
        }
        return filtered;
    }
}
