/*
 * Reports the end of a session. The start date, end date and phash come in as intent extras. They
 * are turned into a session length in seconds and an average length, then sent with a device JSON
 * object through the session service. extractExtras fills the fields that the later steps read, so
 * it must run first.
 */
package com.pribelix.android.sdk.internal.handlers;

import android.content.Context;
import android.content.Intent;

import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.internal.tracking.session.SessionUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SessionServiceHandler implements ServiceHandler {

    public static String START_SESSION_DATE = "START_SESSION_DATE";
    public static String END_SESSION_DATE = "END_SESSION_DATE";
    public static String PHASH = "PHASH";

    private String phash;
    private Date startSessionDate;
    private Date endSessionDate;

    @Override
    public void handleIntent(Context context, Intent intent) {
        Settings settings = Settings.getInstance(context);
        extractExtras(intent);

        int sessionLength = getSessionLength(startSessionDate, endSessionDate);
        int averageSessionLength = SessionUtils.getAverageSessionLength(settings, startSessionDate, endSessionDate);

        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject device = payloadBuilder.constructDeviceJsonObject();

        SessionService sessionService = SessionService.sessionService(context);
        sessionService.sessionEnd(device, phash, sessionLength, averageSessionLength);
    }

    private void extractExtras(Intent intent) {
        // A missing date extra defaults to -1, giving a Date one millisecond before the epoch.
        startSessionDate = new Date(intent.getLongExtra(START_SESSION_DATE, -1));
        endSessionDate = new Date(intent.getLongExtra(END_SESSION_DATE, -1));
        phash = intent.getStringExtra(PHASH);
    }

    private int getSessionLength(Date startSessionDate, Date endSessionDate) {
        // The millisecond difference is truncated to whole seconds: a start of 1000 and an end of
        // 66500 give 65500 ms, which becomes 65.
        long diffInMillies = endSessionDate.getTime() - startSessionDate.getTime();
        return (int) TimeUnit.SECONDS.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }
}
