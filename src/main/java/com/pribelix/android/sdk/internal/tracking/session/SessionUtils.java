package com.pribelix.android.sdk.internal.tracking.session;

import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SessionUtils {

    /**
     * Counts the session and adds its whole seconds to the stored total, then returns the average
     * over all counted sessions, e.g. sessions of 10 s and 20 s give 15.
     */
    public static int getAverageSessionLength(Settings settings, Date startSessionDate, Date endSessionDate) {
        long diffInMillies = endSessionDate.getTime() - startSessionDate.getTime();
        // Truncates to whole seconds, e.g. 1999 ms counts as 1 s.
        int seconds = (int) TimeUnit.SECONDS.convert(diffInMillies, TimeUnit.MILLISECONDS);

        settings.incrementTotalSessionLength(seconds);
        settings.incrementSessionCount();

        // Dividing after the increment avoids a zero count when the count started at zero. Integer
        // division truncates: 35 s over 2 sessions gives 17.
        return settings.getTotalSessionLength() / settings.getSessionCount();
    }
}
