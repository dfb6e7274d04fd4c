/*
 * Tracks app sessions from activity resume and pause calls and posts session start and session end
 * payloads. A counter of resumed activities drives the timer: when pauses bring it to zero, a
 * delayed action is scheduled for ServiceReceiver after 10000 ms, carrying the start date, end
 * date and pHash. A resume inside that window cancels it. A resume after it starts a new session,
 * and a resume that arrives while a session is running more than 20 s after the last activity
 * closes the old session first. The pHash in the settings is saved and restored around these
 * steps, and a push intent can replace it with its own pHash. Tracking ID changes post to the
 * tracking endpoint, re-register the device token and send a broadcast.
 */
package com.pribelix.android.sdk.internal.tracking.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.ServiceReceiver;
import com.pribelix.android.sdk.internal.Utils;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.handlers.SessionServiceHandler;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Tracks app sessions from activity resume/pause calls and reports session start and end to
 * Pribelix.
 */
public class SessionService {

    /**
     * Broadcast after the tracking ID or portfolio tracking ID changes from a non-empty value; it
     * carries the current tracking ID under "TRACKINGID".
     */
    public static final String TRACKING_ID_CHANGED_BROADCAST_NAME = "com.pribelix.android.sdk.TRACKING_ID_CHANGED";
    /**
     * Broadcast with no extras, sent each time startSession runs and before the start request is
     * posted.
     */
    public static final String SESSION_STARTED_BROADCAST_NAME = "com.pribelix.android.sdk.SESSION_STARTED";

    private Context context;
    private Settings settings;
    private HttpClient httpClient;

    private InterstitialService interstitialService;
    /**
     * pHash to restore when a resume continues the current session; it is cleared to empty when a
     * session starts without a push.
     */
    private String lastpHash = "";
    /**
     * Millis of the last pause or session start. While it is null, the 20 s quick-resume check is
     * skipped.
     */
    private Long lastActivityTimestamp;
    private boolean timerInProgress = false;
    private boolean openedFromPush = false;
    /**
     * Resumes minus pauses. A pause that brings it to zero or below schedules the end-session
     * timer.
     */
    private int counter = 0;
    private int startedSessions = 0;
    /**
     * Millis when the last end-session timer was scheduled. While it is null,
     * startSecondNewSession only bumps the counter and marks the session active.
     */
    private Long timerInProgressTimestamp;
    private Date startSessionDate;
    private Date endSessionDate;
    private boolean sessionInProgress = false;

    /**
     * Shared builder, used only by sessionStart and sessionEnd; the other methods build fresh
     * ones.
     */
    private PayloadBuilder payloadBuilder;
    
    public static SessionService sessionService(Context context) {
        Settings settings = Settings.getInstance(context);
        HttpClient httpClient = HttpClient.getInstance(context);
        InterstitialService interstitialService = new InterstitialService(settings,httpClient);
        return new SessionService(settings,httpClient,interstitialService);
    }

    public SessionService(Settings settings, HttpClient httpClient, InterstitialService interstitialService) {
        context = settings.getContext();
        this.settings = settings;
        this.httpClient = httpClient;
        this.interstitialService = interstitialService;
        payloadBuilder = new PayloadBuilder(settings);
    }
    
    
    /**
     * The activity is stored first so that the device JSON and the app-open interstitial both see
     * it.
     */
    public void registerResume(Activity currentActivity) {
        settings.setCurrentActivity(currentActivity);
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject deviceJsonObject = payloadBuilder.constructDeviceJsonObject();
        handleOnResume(deviceJsonObject);
    }

    public void registerPause(Activity currentActivity) {
        handleOnPause();
    }

    public void setTrackingIdWithPortfolioTrackingId(String trackingId, String portfolioTrackingId) {
        setTrackingId(trackingId);
        setPortfolioTrackingId(portfolioTrackingId);
    }
    
    /**
     * An empty pHash is rejected by pushPhashForTracking, but a session start is still posted,
     * using whatever pHash the settings already hold.
     */
    public void appSessionStart(String sessionpHash) {
        pushPhashForTracking(sessionpHash);
        trackLastPhashOpen();
    }
    
    /**
     * The length is measured from startSessionDate, so a session must have been started before
     * this is called.
     */
    public void appSessionEnd() {
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject deviceJsonObject = payloadBuilder.constructDeviceJsonObject();
        endSessionDate = new Date();
        int sessionLength = getSessionLength();
        int averageSessionTime = SessionUtils.getAverageSessionLength(settings,startSessionDate,endSessionDate);
        sessionEnd(deviceJsonObject, settings.getPhash(), sessionLength, averageSessionTime);
    }

    /**
     * pHash must be non-null, because length() is called on it. The previous pHash is kept in
     * lastpHash before it is replaced.
     */
    public void pushPhashForTracking(String pHash) {
        if(pHash.length() > 0) {
            lastpHash = settings.getPhash();
            settings.setPhash(pHash);
        } else {
            Logger.e("OlAndroidLibrary: pHash empty or nil Error: pHash must not be nil or empty ");
        }
    }

    public void trackLastPhashOpen() {
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject deviceJsonObject = payloadBuilder.constructDeviceJsonObject();
        int sessionLength = 0;
        int averageTime = 0;
        startSession(deviceJsonObject,sessionLength,averageTime);
    }
    
    /**
     * Marks a push as opened, which suppresses the app-open interstitial, and saves the current
     * pHash. It then reads extra "p". A "p" value that is not a String throws ClassCastException,
     * which is caught and logged. The same intent is returned.
     */
    public Intent registerIntent(Intent intent) {
        settings.setPushMessageOpened(true);
        if (settings.getPhash().length() > 0) {
            lastpHash = settings.getPhash();
        }
        try {
            Bundle extras = intent.getExtras();
            String pushPhash = "";
            if (extras != null) {
                if (extras.get("p") != null) {
                    pushPhash = (String) extras.get("p");
                    // For example, "abc" has length 3, so it is discarded. An empty pHash is still
                    // stored and openedFromPush is still set.
                    if (pushPhash.length() < 6) {                                      
                        Logger.e("OlAndroidLibrary: ###ERROR### - InValid PHash Length - Discarding it - PHash=" + pushPhash);
                        pushPhash = "";
                    } else {
                        Logger.v("OlAndroidLibrary: Phash Found in Push - Phash=" + pushPhash);
                    }
                    settings.setPhash(pushPhash);                    
                    openedFromPush = true;                
                } else {
                    Logger.d("OlAndroidLibrary: NO PHASH FOUND IN THE PUSH");
                }
            }
        }
        catch (Exception e) {                        
            Logger.e("OlAndroidLibrary: Exception Caught - " , e);
        }

        return intent;
    }
    
    public String getAppKey() {
        return settings.getAppKey();
    }

    public String getTrackingId() {
        return settings.getTrackingId();
    }

    public String getPortfolioAppKey() {
        return settings.getPortfolioAppKey();
    }
    public String getPortfolioTrackingId() {
        return settings.getPortfolioTrackingId();
    }
    
    public String getDeviceId() {
        return settings.getDeviceUuid();
    }
    
    public String getDeviceToken() {
        return settings.getDeviceToken();
    }
    
    public boolean isSessionInProgress() {
        return sessionInProgress;
    }
    
    /**
     * A change triggers the change handling only when the previous value was non-empty, so the
     * first assignment neither posts nor broadcasts. The stored value must be non-null, because
     * equals is called on it.
     */
    public void setPortfolioTrackingId(String portfolioTrackingId) {
        String prevPortfolioTrackingId = settings.getPortfolioTrackingId();
        
        if (!prevPortfolioTrackingId.equals(portfolioTrackingId)) {
            
            settings.setPortfolioTrackingId(portfolioTrackingId);

            if (0 < prevPortfolioTrackingId.length()) {
                /* previously set, portfolio tracking ID was changed. */
                settings.setPrevPortfolioTrackingId(prevPortfolioTrackingId);
                trackingIdWasChanged();
            }
        } 
    }
    
    /**
     * A null or empty ID is ignored, and the first non-empty ID is stored without triggering the
     * change handling.
     */
    public void setTrackingId(String trackingId) {
        
        if (isTrackingIdChanged(trackingId)) {
            
            String previousTrackingId = settings.getTrackingId();
            
            /*
             * update Tracking ID
             */
            settings.setTrackingId(trackingId);
            
            if (0 < previousTrackingId.length()) {
                /*
                 * previously set, tracking ID was changed.
                 */
                settings.setPreviousTrackingId(previousTrackingId);
                trackingIdWasChanged();
            }
        }
    }
	
    /**
     * Settings are updated for the session end only when the post returns without an exception.
     */
    public void sessionEnd(JSONObject deviceJsonObject, String phash, int sessionLength, int averageSessionTime) {
        JSONObject payload = payloadBuilder.constructPayloadObject(deviceJsonObject, phash, sessionLength, averageSessionTime);
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.sessionEndUrl, payload);
            settings.updateSettingsForSessionEnd();
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: sessionEnd exception caught",e);
        }
    }
    
	/**
	 * The start date is set before the broadcast and the post, so getSessionLength and the timer
	 * extras measure from this point.
	 */
	private void startSession(JSONObject deviceJsonObject, int sessionLength, int averageSessionTime) {        
        
        startSessionDate = new Date();
        broadcastSessionStart();
        sessionStart(deviceJsonObject, settings.getPhash(), sessionLength, averageSessionTime);
        startedSessions++;
    }
    
    /**
     * Example: two activities resumed give a counter of 2. The first pause brings it to 1 and
     * nothing is scheduled; the second brings it to 0 and the timer starts. The timerInProgress
     * check keeps a second timer from being scheduled.
     */
    private void handleOnPause() {
        counter--;
        Logger.d("OlAndroidLibrary: SESSION STOP");
        lastActivityTimestamp = new Date().getTime();
        if (counter <= 0 && !timerInProgress) {
            startEndSessionTimer();
        }
    }

	/**
	 * startSessionDate must be set, because its time is read. Setting sessionInProgress to false
	 * while the timer is pending sends the next resume to startSecondNewSession. The receiver gets
	 * the dates and the pHash through the extras rather than through this instance.
	 */
	private void startEndSessionTimer() {
        Logger.d("OlAndroidLibrary: STARTING TIMER - Session will close if inactive for 10 secs.");
        /* store the new end date.*/
        endSessionDate = new Date();
        
        Bundle extras = new Bundle();
        extras.putLong(SessionServiceHandler.START_SESSION_DATE, startSessionDate.getTime());
        extras.putLong(SessionServiceHandler.END_SESSION_DATE, endSessionDate.getTime());
        extras.putString(SessionServiceHandler.PHASH, settings.getPhash());
        
        Utils.delayExecution(context, "com.pribelix.action.session", ServiceReceiver.class, 10000L, extras);
        
        timerInProgress = true;
        sessionInProgress = false;
        timerInProgressTimestamp = new Date().getTime();		
        openedFromPush = false;
        lastpHash = settings.getPhash();
    }

	/**
	 * Returns true only when a quick resume keeps the current session.
	 */
	private boolean handleOnResume(JSONObject deviceJsonObject) {
		
		// show the app-open interstitial once, unless the app was opened from a push message
		if (!settings.isAppOpenInterstitialShown() && !settings.isPushMessageOpened() ) {
		    interstitialService.appOpenInterstitialPlacement(settings.getCurrentActivity());
            settings.setAppOpenInterstitialShown(true);
		}
		
        // This check applies only while a session is running with no timer pending, for example
        // after a pause that left the counter above zero.
        if (sessionInProgress && lastActivityTimestamp != null && !timerInProgress) {
            Long curTimestamp = new Date().getTime();
            
            // Example: a resume 15000 ms after the last activity keeps the session. At 25000 ms,
            // endPreviousSession clears both flags, so the branch below starts a fresh session.
            if (curTimestamp - lastActivityTimestamp <= 20000L) {
            	/* 
            	 * the user re-opened very quickly; keep the current session.
                 */

    			Logger.v("OlAndroidLibrary: "
    					+ "Last Session still active. Not starting new session.");
            	
            	lastActivityTimestamp = new Date().getTime();
            	settings.setPhash(lastpHash);
            	return true;
            } else {
                /* 
                 * if Session is in progress and the Session delta time has drifted out-of-range, end the previous
                 * session.
                 */
                endPreviousSession(deviceJsonObject);
            }
        }
        
        // Also reached just after endPreviousSession, since it clears both flags.
        if (!sessionInProgress && !timerInProgress) {
            /* 
             * Session exists not and timer is not running - Start a new session. 
             */
            startFirstNewSession(deviceJsonObject);

		} else {
		    /* 
		     * session or end-session timer still active - continue it or start a new one
		     */
		    startSecondNewSession(deviceJsonObject);

		    // The push path of startSecondNewSession may already have cleared the flag and
		    // cancelled the timer.
		    if (timerInProgress) {
		        /* 
		         * cancel the pending end-of-session timer
		         */
		        resetTimer();
		    }
		}
		return false;
	}

	/**
	 * The end is posted with the pHash currently in the settings. The counter is then reset, both
	 * flags are cleared and any scheduled end-session action is cancelled.
	 */
	private void endPreviousSession(JSONObject deviceJsonObject) {
		Logger.d("OlAndroidLibrary: Closing previous session (if any).");
		endSessionDate = new Date();
		int sessionLength = getSessionLength();
		int averageSessionTime = SessionUtils.getAverageSessionLength(settings,startSessionDate,endSessionDate);
		sessionEnd(deviceJsonObject, settings.getPhash(), sessionLength,averageSessionTime);
		counter = 0;
		sessionInProgress = false;
		timerInProgress = false;
		Utils.unregisterDelayedExecution(context, "com.pribelix.action.session", ServiceReceiver.class);
	}

	/**
	 * Reached when a session is running or a timer is pending. Elapsed time is measured from when
	 * the timer was scheduled, against the 10000 ms timer delay.
	 */
	private void startSecondNewSession(JSONObject deviceJsonObject) {
		counter++;
		sessionInProgress = true;

		if (timerInProgressTimestamp != null) {
		    Long curTimestamp = new Date().getTime();

		    // Example: timer scheduled at t=0. A resume at 12 s starts a new session; a resume at
		    // 8 s stays in the current one.
		    if ((curTimestamp - timerInProgressTimestamp) > 10000L) {
		        int sessionLength = 0;
		        int averageSessionTime = 0;
		        
		        if (!openedFromPush) {
		            Logger.v("OlAndroidLibrary: STARTING SESSION (2)");
		            lastActivityTimestamp = new Date().getTime();
		            // The pHash is cleared before startSession, so the start is posted with an
		            // empty pHash.
		            lastpHash = "";
		            settings.setPhash(lastpHash);
		            startSession(deviceJsonObject, sessionLength,averageSessionTime);
		        } else {
		            Logger.v("OlAndroidLibrary: STARTING SESSION (2) WITH NOTIFICATION");
		            lastActivityTimestamp = new Date().getTime();
		            // The push pHash is still in the settings, so it goes out with the start and
		            // is then remembered for later quick resumes.
		            startSession(deviceJsonObject, sessionLength,averageSessionTime);																	
		            lastpHash = settings.getPhash();
		        }
		    } else {
		        /* 
		         * within the timer window: keep the session, or if opened from a push,
		         * end the session for the original pHash and start a new one
		         */
		        if (!openedFromPush) {
		            Logger.v("OlAndroidLibrary: NO NEED TO START NEW SESSION");
		            // Restores the pHash saved when the timer started.
		            settings.setPhash(lastpHash);
		        } else {
		            Logger.d("OlAndroidLibrary: Closing previous session (if any).");
		            endSessionDate = new Date();
		            int sessionLength = getSessionLength();
		            int averageSessionTime = SessionUtils.getAverageSessionLength(settings,startSessionDate,endSessionDate);
		            // The push pHash is saved around sessionEnd, so the old session ends under
		            // lastpHash and the new one starts under the push pHash.
		            String pushPhash = settings.getPhash();
		            sessionEnd(deviceJsonObject, lastpHash, sessionLength,averageSessionTime);
		            settings.setPhash(pushPhash);
		            counter = 0;
		            timerInProgress = false;
		            Utils.unregisterDelayedExecution(context, "com.pribelix.action.session", ServiceReceiver.class);                             
		            Logger.d("OlAndroidLibrary: STARTING NEW SESSION (2) WITH NOTIFICATION");
		            lastActivityTimestamp = new Date().getTime();
		            sessionLength = 0;
		            averageSessionTime = 0;
		            startSession(deviceJsonObject, sessionLength, averageSessionTime);
		            lastpHash = settings.getPhash();
		        }
		    }
		}
	}

	/**
	 * The pHash is cleared after the start post, so it applies only to that start request. Any
	 * scheduled end-session action is cancelled.
	 */
	private void startFirstNewSession(JSONObject deviceJsonObject) {
		counter++;
		Logger.d("OlAndroidLibrary: STARTING NEW SESSION");
		lastActivityTimestamp = new Date().getTime();
		int sessionLength = 0;
		int averageSessionTime = 0;
		startSession(deviceJsonObject, sessionLength, averageSessionTime);
		sessionInProgress = true;
		timerInProgress = false;
		Utils.unregisterDelayedExecution(context, "com.pribelix.action.session", ServiceReceiver.class);
		lastpHash = "";
		settings.setPhash(lastpHash);
	}

	/**
	 * timerInProgressTimestamp is left as it was.
	 */
	private void resetTimer() {
		Logger.d("OlAndroidLibrary: TIMER CANCELLED");
		timerInProgress = false;
		Utils.unregisterDelayedExecution(context, "com.pribelix.action.session", ServiceReceiver.class);
	}
	
    /**
     * Whole seconds, truncated; for example, 65900 ms gives 65. Both dates must be non-null.
     */
    private int getSessionLength() {
        long diffInMillies = endSessionDate.getTime() - startSessionDate.getTime();
        return (int) TimeUnit.SECONDS.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    private void sessionStart(JSONObject deviceJsonObject, String phash, int sessionLength, int averageSessionTime) {
        JSONObject payload = payloadBuilder.constructPayloadObject(deviceJsonObject, phash, sessionLength, averageSessionTime);
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.sessionStartUrl, payload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: sessionStart exception caught",e);
        }
    }

    /**
     * False for null or empty; otherwise true only when the ID differs from the stored one.
     */
    private boolean isTrackingIdChanged(String newTrackingId) {

        boolean isTrackingIdChanged = false;
        
        if (null != newTrackingId && 0 < newTrackingId.length()) {
            String currentTrackingId = settings.getTrackingId();
            if (!newTrackingId.equals(currentTrackingId)) {
                isTrackingIdChanged = true;
            }            
        }

        return isTrackingIdChanged;
        
    }
    
    /**
     * The change is posted, then the device is re-registered, then listeners are notified.
     */
    private void trackingIdWasChanged() {
        postTrackingIdChange();
        registerDeviceForTrackingIdChange();
        broadcastTrackingIdChanged();
    }
    
    private void broadcastTrackingIdChanged() {
        Intent broadcastIntent = new Intent(TRACKING_ID_CHANGED_BROADCAST_NAME);
        broadcastIntent.putExtra("TRACKINGID", getTrackingId());
        context.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastSessionStart() {
        Intent broadcastIntent = new Intent(SESSION_STARTED_BROADCAST_NAME);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Posted with zero length values and the current pHash.
     */
    private void postTrackingIdChange() {
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject deviceJsonObject = payloadBuilder.constructDeviceJsonObject();
        int sessionLength = 0;
        int averageSessionTime = 0;
        
        JSONObject payload = payloadBuilder.constructPayloadObject(deviceJsonObject, settings.getPhash(), sessionLength, averageSessionTime);

        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.trackingIdUrl, payload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: Exception Caught",e);
        }

    }
        
    /**
     * Skipped when no device token is stored.
     */
    private void registerDeviceForTrackingIdChange() {
        // Re-register device on changing of tracking ID
        String deviceToken = settings.getDeviceToken();
        if (deviceToken != null && !deviceToken.isEmpty()) {
            OlAndroidLibrary.getInstance(context).registerDeviceWithToken(deviceToken);

        }
    }

}
