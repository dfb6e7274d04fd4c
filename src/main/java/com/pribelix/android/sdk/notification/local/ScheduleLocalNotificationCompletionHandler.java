package com.pribelix.android.sdk.notification.local;

/**
 * Callback for a local notification once it has been scheduled, receiving its identifier.
 */
public interface ScheduleLocalNotificationCompletionHandler {
    /** 
     * Called when the local notification was scheduled.
     * 
     * @param identifier The given identifier to the local notification.
     */
    void onCompletion(String identifier);
}
