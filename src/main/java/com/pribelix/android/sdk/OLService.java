/*
 * Runs the SDK's background work in a started Android service. onStartCommand passes each intent
 * to onHandleIntent, which looks up the intent's action in the static serviceMap, creates a new
 * instance of the mapped ServiceHandler and queues it on a fixed thread pool owned by this service
 * instance. The wake lock that came with the intent is released through
 * ServiceReceiver.completeWakefulIntent. The queued task releases it in its finally block; when
 * nothing was queued, onHandleIntent releases it directly.
 */
package com.pribelix.android.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pribelix.android.sdk.internal.handlers.BootHandler;
import com.pribelix.android.sdk.internal.handlers.GCMServiceHandler;
import com.pribelix.android.sdk.internal.handlers.LocalNotificationHandler;
import com.pribelix.android.sdk.internal.handlers.ServiceHandler;
import com.pribelix.android.sdk.internal.handlers.SessionServiceHandler;
import com.pribelix.android.sdk.internal.handlers.geo.GeoPollAlarmReceiver;
import com.pribelix.android.sdk.internal.handlers.geo.GeoSignificantDistanceHandler;
import com.pribelix.android.sdk.internal.handlers.geo.GeoSignificantTimeHandler;
import com.pribelix.android.sdk.internal.handlers.geo.GeoTransitionHandler;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started, not bound: work arrives only through onStartCommand, and onBind hands out no binder.
 */
public class OLService extends Service {
    
    /**
     * These action strings are the keys of serviceMap, so an intent is handled only when its
     * action equals one of them exactly.
     */
    public static final String SESSION_ACTION = "com.pribelix.action.session";
    public static final String LOCAL_ACTION = "com.pribelix.action.local";
    /**
     * OlAndroidLibrary.init also passes this action to Utils.checkForReceiver, and only logs a
     * warning when no receiver for it is found.
     */
    public static final String GCM_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    
    public static final String GEO_TRANSITION_ACTION = "com.pribelix.android.sdk.location.geo.transition";
    public static final String GEO_SIGNIFICANT_DISTANCE_ACTION = "com.pribelix.android.sdk.location.geo.significantdistance";
    public static final String GEO_POLL_ALARM_ACTION = "com.pribelix.android.sdk.location.geo.alarm";
    public static final String GEO_SIGNIFICANT_TIME_ACTION = "com.pribelix.android.sdk.location.geo.significanttime";
    
    /**
     * The system boot broadcast action, routed to BootHandler like the SDK's own actions.
     */
    public static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    
    /** Contains the service handlers for actions that this service responds to */
    public static final Map<String, Class<? extends ServiceHandler>> serviceMap = new HashMap<String, Class<? extends ServiceHandler>>();

    static {
        // An action with no entry here is ignored.
        serviceMap.put(SESSION_ACTION, SessionServiceHandler.class);
        serviceMap.put(GCM_ACTION, GCMServiceHandler.class);
        serviceMap.put(LOCAL_ACTION, LocalNotificationHandler.class);
        serviceMap.put(GEO_TRANSITION_ACTION, GeoTransitionHandler.class);
        serviceMap.put(GEO_SIGNIFICANT_DISTANCE_ACTION, GeoSignificantDistanceHandler.class);
        // Because the map's value type is Class<? extends ServiceHandler>, GeoPollAlarmReceiver
        // must extend ServiceHandler even though it is named as a receiver.
        serviceMap.put(GEO_POLL_ALARM_ACTION, GeoPollAlarmReceiver.class);
        serviceMap.put(GEO_SIGNIFICANT_TIME_ACTION, GeoSignificantTimeHandler.class);
        serviceMap.put(BOOT_ACTION, BootHandler.class);
    }
    
    @Override
    public void onCreate() {
       super.onCreate();
    }
    
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // We don't really provide a binder
        return null;
    }
    
    /**
     * The handler runs on the pool, so this returns at once. START_NOT_STICKY keeps the system
     * from recreating the service with a null intent after the process is killed, and
     * onHandleIntent reads intent.getAction() without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        onHandleIntent(intent);
        return START_NOT_STICKY;
    }

    /**
     * Read once when the class loads. On a 4-core device each OLService runs at most 4 handlers at
     * a time, and further intents wait in the pool's queue.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * The pool is per service instance, so each new OLService builds its own threads; they end
     * when the service is destroyed.
     */
    final ExecutorService executorService =  Executors.newFixedThreadPool(NUMBER_OF_CORES);

    @Override
    public void onDestroy() {
        // Queued handlers still run; the idle threads then end.
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * The task is queued in a fixed order: action lookup, handler creation, then the execute call.
     * The wake lock is left to the task only after execute has accepted it.
     */
    protected void onHandleIntent(final Intent intent) {
        boolean queued = false;
        try {
            final String action = intent.getAction();

            Logger.v("OLService Called with action " + action);
            if (action != null) {
                final Class<? extends ServiceHandler> klass = serviceMap.get(action);
                if (klass != null) {
                    try {
                        // A fresh handler is made for every intent, so handlers keep no state
                        // between intents. The mapped class needs an accessible no-argument
                        // constructor; if that constructor or execute throws, the catch below logs
                        // it and queued stays false.
                        final ServiceHandler handler = klass.newInstance();
                        Runnable command = new Runnable() {
                            public void run() {
                              try {
                                // Runs on a pool thread with the service as the Context, so
                                // handleIntent must not assume it is on the main thread.
                                handler.handleIntent(OLService.this, intent);
                              } finally {
                                ServiceReceiver.completeWakefulIntent(intent);
                              }
                            }
                          };
                        executorService.execute(command);
                        // Set only after execute returns. A task the pool rejects therefore still
                        // has its wake lock released by the outer finally.
                        queued = true;
                    } catch (Exception e) {
                        Logger.e("Error running service handler:", e);
                    }
                }
            }
        } finally {
            // A queued handler releases the wake lock when it finishes; otherwise it is released
            // here.
            if (!queued) {
                ServiceReceiver.completeWakefulIntent(intent);
            }
        }
    }
}
