package com.pribelix.android.sdk.internal.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Logger routing to Android's log and the in-memory buffer, buffer trimming, and concurrent
 * logging.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void logsGoToAndroidLogAndToTheInMemoryLoggerWithItsListeners() {
        try {
            Logger.registerLogger(InMemoryLogger.class);
        } catch (RuntimeException alreadyRegisteredInThisSandbox) {
            // Logger is process-wide; another test may have registered it first
        }
        final List<LogContent> heard = Collections.synchronizedList(new ArrayList<LogContent>());
        InMemoryLogger.registerListener(new LogListener() {
            public void onLog(LogContent log) {
                heard.add(log);
            }
        });
        IllegalStateException failure = new IllegalStateException("boom");

        Logger.w("careful");
        Logger.e("broken", failure);

        boolean inAndroidLog = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches the exact throwable instance, not just the message.
            inAndroidLog |= item.type == android.util.Log.ERROR && "broken".equals(item.msg) && item.throwable == failure;
        }
        assertTrue(inAndroidLog);
        assertEquals(2, heard.size());
        assertEquals(LogLevel.WARNING, heard.get(0).level);
        assertSame(failure, heard.get(1).tr);
        List<LogContent> errors = InMemoryLogger.getLogs(LogLevel.ERROR);
        assertEquals("broken", errors.get(errors.size() - 1).log);

        // Writing 20 lines past the buffer size forces trimming.
        for (int i = 0; i < InMemoryLogger.MAX_LINES_BUFFER + 20; i++) {
            Logger.d("line " + i);
        }
        // The size stays bounded and the newest line ("line MAX + 19") is kept last.
        assertTrue(InMemoryLogger.getLogs().size() <= InMemoryLogger.MAX_LINES_BUFFER + 1);
        assertEquals("line " + (InMemoryLogger.MAX_LINES_BUFFER + 19),
                InMemoryLogger.getLogs().get(InMemoryLogger.getLogs().size() - 1).log);
    }

    @Test
    public void threadsLoggingTogetherKeepEveryEntry() throws Exception {
        try {
            Logger.registerLogger(InMemoryLogger.class);
        } catch (RuntimeException alreadyRegisteredInThisSandbox) {
            // Logger is process-wide; another test may have registered it first
        }
        int buffer = InMemoryLogger.MAX_LINES_BUFFER;
        // Raised so that none of the 20000 lines is trimmed. The old value is restored after the
        // threads finish.
        InMemoryLogger.MAX_LINES_BUFFER = 100000;
        final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        int before = InMemoryLogger.getLogs().size();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 5000; i++) {
                        Logger.d("line " + i);
                        if (i % 100 == 0) {
                            // Reading while other threads write exercises concurrent access to the
                            // buffer.
                            InMemoryLogger.getLogs(LogLevel.ERROR);
                        }
                    }
                } catch (Throwable failure) {
                    failures.add(failure);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Restored before any assert, so a failing check does not leave the large buffer for later
        // tests.
        InMemoryLogger.MAX_LINES_BUFFER = buffer;

        assertEquals(new ArrayList<Throwable>(), failures);
        // 4 threads × 5000 lines = 20000 new entries.
        assertEquals(before + 20000, InMemoryLogger.getLogs().size());
        InMemoryLogger.getLogs().clear();
    }

    @Test(expected = RuntimeException.class)
    public void refusesAClassThatIsNotACommonLogger() {
        // String is not a logger class, so registration throws.
        Logger.registerLogger(String.class);
    }
}
