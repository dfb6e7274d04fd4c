package com.pribelix.android.sdk.internal.notification.local;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.pribelix.android.sdk.ServiceReceiver;
import com.pribelix.android.sdk.internal.Utils;
import com.pribelix.android.sdk.internal.handlers.LocalNotificationHandler;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local notification API for generating notifications on a mobile device.
 *
 */

public class LocalNotificationService {

    private Settings settings;

    public LocalNotificationService(Settings settings){
		this.settings = settings;
	}


	/**
     * Schedule a local notification message.
     * @param notification The user-visible message send with the notification.
     * @param campaign Campaign token will be returned with the notification payload
	 * @param delayInMilliseconds The delay, expressed in milliseconds after a notification is to be sent to the user
     * @return The id of the scheduled local notification
     */
	public String scheduleLocalNotification(String notification, String campaign, long delayInMilliseconds) {
		// Passes -1 as the icon id, which the scheduling method treats as no custom icon because
		// only ids above zero are stored.
		return scheduleLocalNotification(notification, campaign, delayInMilliseconds, null, -1);
	}
	
	/**
     * Schedule a local notification message.
     * @param notification The user-visible message send with the notification.
     * @param campaign Campaign token will be returned with the notification payload
	 * @param delayInMilliseconds The delay, expressed in milliseconds after a notification is to be sent to the user
	 * @param activityOnNotificationOpen Activity to be opened when the incoming local notification is opened on the phone. 
     * @return The id of the scheduled local notification
     */
	public String scheduleLocalNotification(String notification, String campaign, long delayInMilliseconds, Class<? extends Activity> activityOnNotificationOpen, int smallIconId) {
		return scheduleLocalNotification(notification, campaign, delayInMilliseconds, null, activityOnNotificationOpen, smallIconId);
	}
	
	/**
     * Schedule a local notification message with custom metadata.
     * @param notification The user-visible message send with the notification.
     * @param campaign Campaign token will be returned with the notification payload
	 * @param delayInMilliseconds The delay, expressed in milliseconds after a notification is to be sent to the user
     * @param metadata Custom metadata (special fields include 'sound')
	 * @param activityOnNotificationOpen Activity to be opened when the incoming local notification is opened on the phone. 
     * If not null, this activity will open instead of the default activity in the AndroidManifest.
     * @return The id of the scheduled local notification, or an empty string if the receiver is missing
     */
	public String scheduleLocalNotification(String notification, String campaign, long delayInMilliseconds, String metadata, Class<? extends Activity> activityOnNotificationOpen, int smallIconId) {
    	try {
			// Scheduling only happens when ServiceReceiver is declared in the manifest; otherwise
			// an empty id is returned and nothing is scheduled.
			if (Utils.validateReceiverInManifest(settings.getContext().getApplicationContext(), ServiceReceiver.class)) {
				Intent localNotificationIntent = new Intent(settings.getContext(), ServiceReceiver.class);
				return scheduleLocalNotification(localNotificationIntent, notification, campaign, delayInMilliseconds, metadata, activityOnNotificationOpen, smallIconId);
			}
			Logger.e("The expected local notification broadcast receiver doesn't exist in the manifest: " + ServiceReceiver.class.toString());
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(e.toString());
		}
		return "";
    }
	
	
	/**
     * Schedule a local notification message with custom metadata and the ability to pass in different broadcast receivers.
     * This version is typically used to allow external broadcast receivers to be called to process the local notifications click event.
	 * @param localNotificationIntent localNotification intent click to trigger external broadcast receivers
     * @param pushText The user-visible message send with the notification.
     * @param campaign Campaign token will be returned with the notification payload
	 * @param delayInMilliseconds The delay, expressed in milliseconds after a notification is to be sent to the user
     * @param metadata Custom metadata (special fields include 'sound')
	 * @param activityOnNotificationOpen Activity to be opened when the incoming local notification is opened on the phone. 
     * If not null, this activity will open instead of the default activity in the AndroidManifest.
     * @return The id of the scheduled local notification
     */
	public String scheduleLocalNotification(Intent localNotificationIntent, String pushText, String campaign, long delayInMilliseconds, String metadata, Class<? extends Activity> activityOnNotificationOpen, int smallIconId) {
    	//record unique id to link canceling by id functionality
    	int uniqueID = (int) (new Date().getTime());
    	// The id is the current time truncated to int and doubles as the PendingIntent request
    	// code, so cancel and reschedule parse it back to the same int. Two calls in the same
    	// millisecond get the same id and the later one overwrites the earlier alarm.
    	String scheduledLocalNotificationId = Integer.toString(uniqueID);

    	//assign payload to the notification

    	localNotificationIntent.putExtra(LocalNotificationHandler.PUSH_TEXT, pushText);
    	localNotificationIntent.putExtra(LocalNotificationHandler.CAMPAIGN, campaign);
    	localNotificationIntent.putExtra(LocalNotificationHandler.NOTIFICATION_ID, scheduledLocalNotificationId);
    	// Only positive icon ids are stored, so 0 and -1 leave the extra absent.
    	if(smallIconId>0) localNotificationIntent.putExtra(LocalNotificationHandler.SMALL_ICON_ID, smallIconId);
    	localNotificationIntent.putExtra(LocalNotificationHandler.METADATA, metadata);
    	if (activityOnNotificationOpen != null) localNotificationIntent.putExtra(LocalNotificationHandler.ACTIVITY_ON_NOTIFICATION_OPEN, activityOnNotificationOpen.getName());
    	scheduleIntent(uniqueID, localNotificationIntent, delayInMilliseconds);

    	return scheduledLocalNotificationId;
    }
	
	/**
	 * schedule a unique id local notification to be fired 
	 * @param uniqueID
	 * @param i
	 * @param delayInMilliseconds
	 */
	public void scheduleIntent(int uniqueID, Intent i, long delayInMilliseconds){
    	// The action must match the one set in cancel and reschedule; PendingIntent matching
    	// compares action and component, so a different action would make cancel miss this alarm.
    	i.setAction("com.pribelix.action.local");
    	
    	PendingIntent pi = PendingIntent.getBroadcast(settings.getContext(),
    			uniqueID, i, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	// Elapsed realtime counts time since boot including sleep, so the delay is unaffected by
    	// wall-clock changes. For example a delay of 60000 fires one minute from now.
    	long triggerAtMillis = SystemClock.elapsedRealtime() + delayInMilliseconds;
    	AlarmManager mgr = (AlarmManager) settings.getContext().getSystemService(Context.ALARM_SERVICE);

    	mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pi);
    	// The stored copy of the intent is what reschedule later restores extras from.
    	settings.addScheduledLocalNotificationId(i);
    }
	
	/**
     * Reschedule a delayed local notification message.
     * 
     * @param scheduledLocalNotificationId Id of the previously scheduled local notification event through the normal scheduledLocalNotification calls.
     * @param delay The delay, expressed in milliseconds after a notification is to be sent to the user
     */
	public void rescheduleLocalNotification(String scheduledLocalNotificationId, long delay){
    	Intent localNotificationIntent = new Intent(settings.getContext(), ServiceReceiver.class);
    	localNotificationIntent.setAction("com.pribelix.action.local");
    	rescheduleLocalNotification(scheduledLocalNotificationId, localNotificationIntent, delay);
    }
	
	/**
	 * Reschedule a previously scheduled local notification with a new delay
	 * @param scheduledLocalNotificationId
	 * @param localNotification localNotification to clone
	 * @param delay time in milliseconds to reprocess
	 */
	public void rescheduleLocalNotification(String scheduledLocalNotificationId, Intent localNotification, long delay){
		try {
			//first rebuild the intent from a locally stored json copy
			restoreLocalNotification(scheduledLocalNotificationId, localNotification);

			//cancel previous instance prior to rescheduling the new delay
			cancelScheduledLocalNotification(scheduledLocalNotificationId, localNotification);
			// Reusing the original id as the request code keeps the notification cancelable by the
			// same id after rescheduling.
			scheduleIntent(Integer.parseInt(scheduledLocalNotificationId), localNotification, delay);
			Logger.v("Rescheduled notification id:" + scheduledLocalNotificationId
					+ "to notify in " +delay + " milliseconds.");
		} catch (JSONException e) {
			Logger.w("There was an error restoring the scheduled local notification for reschedule:" + e.toString());
		}
	}
	
	/**
	 * This function will rebuild an intent to be broadcasted on alarmManager.set
	 * @param scheduledLocalNotificationId
	 * @param localNotification the local notification to repopulate based on the scheduledLocalNotificationId
	 * @throws JSONException
	 */
	private void restoreLocalNotification(String scheduledLocalNotificationId, Intent localNotification) throws JSONException {
		//fetch previously scheduled local notification
		JSONObject restoredScheduledLocalNotification = settings.getScheduledNotification(scheduledLocalNotificationId);
		Iterator<String> keys = restoredScheduledLocalNotification.keys();
		
		//reassign all entries to the rebuilt intent passed into this function.
		while(keys.hasNext()){
			String key = keys.next();
			Object value=restoredScheduledLocalNotification.get(key); //assign the new key
    		// Only strings and Integers keep their type; every other value, including longs and
    		// booleans, is re-put as its string form.
    		if(value instanceof String) localNotification.putExtra(key, (String) value);
    		else if(value instanceof Integer) localNotification.putExtra(key, (Integer) value);
    		else localNotification.putExtra(key, value.toString());

		}
	}
    
    /**
     * Cancel scheduled local notification which has not gone off yet
     * 
     * @param localNotificationId id of the scheduled local notification
     */
	public void cancelScheduledLocalNotification(String localNotificationId) {
    	Intent localNotificationIntent = new Intent(settings.getContext(), ServiceReceiver.class);
    	localNotificationIntent.setAction("com.pribelix.action.local");
    	cancelScheduledLocalNotification(localNotificationId, localNotificationIntent);
    }
    
	/**
     * Cancels specific scheduled notification added by external broadcast receiver service
     * @param localNotificationId id of the scheduled local notification
     * @param updateServiceIntent Intent used to schedule the broadcast
     */
	public void cancelScheduledLocalNotification(String localNotificationId, Intent updateServiceIntent) {
    	AlarmManager alarmManager = (AlarmManager)settings.getContext().getSystemService(Context.ALARM_SERVICE);
    	// Throws NumberFormatException if the id is not an int string, such as the empty string
    	// returned when the receiver is missing.
    	int requestCode = Integer.parseInt(localNotificationId);
    	// Requesting with FLAG_UPDATE_CURRENT creates the PendingIntent if none exists, so cancel
    	// always has an object to pass to the alarm manager.
    	PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(settings.getContext(), requestCode, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	try {
    		// This is a no-op if pendingUpdateIntent is not in the alarmManager list of pending alarms.
    		alarmManager.cancel(pendingUpdateIntent);
    	} catch (Exception e) {
    		
    		Logger.d("Local notification was not canceled. " + e.toString());
    	}

    	//we must also clear the id from the stored scheduled notifications
    	settings.removeScheduledLocalNotification(localNotificationId);
    }

	/**
	 * Cancels any pending local notifications which have been previously scheduled, and any already displayed notifications.
	 */
	public void clearAllPendingNotifications() {
	    cancelAllScheduledLocalNotifications(getDefaultLocalNotificationIntent());
    }
	
	/**
     * Cancels pending or already displayed scheduled local notification added by external broadcast receiver service
     * @param localNotification Intent used to schedule the broadcast
     */
    public void cancelAllScheduledLocalNotifications(Intent localNotification){
    	clearAllScheduledLocalNotifications(localNotification);
		cancelAlreadyDisplayedNotifications();
    }
    
    /**
     * Cancels pending scheduled local notifications added by this SDK directly
     */
    public void cancelAllScheduledLocalNotifications(){
		// Unlike the overload taking an intent, this leaves notifications already on screen in
		// place.
		clearAllScheduledLocalNotifications(getDefaultLocalNotificationIntent());
    }
    
    /**
	 * Removes all notifications currently shown by this app
	 */
	void cancelAlreadyDisplayedNotifications() {
		NotificationManager nMgr = (NotificationManager) settings.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    	nMgr.cancelAll();
	}

	/**
     * Will clear all local notifications scheduled locally
     * 
     * @param localNotification Intent used to schedule the broadcast
     */
	public void clearAllScheduledLocalNotifications(Intent localNotification) {
    	//get the stored scheduled notifications
    	JSONObject localNotifications = settings.getScheduledLocalNotifications();

    	//iterate through and cancel on alarm manager each notification
    	Iterator<String> keys = localNotifications.keys();
    	// cancelScheduledLocalNotification removes each entry from settings while this loop
    	// iterates; the keys come from the object fetched before the loop, and the store is
    	// cleared afterwards anyway.
    	while(keys.hasNext()){
			String localNotificationId=keys.next();
			cancelScheduledLocalNotification(localNotificationId, localNotification);
    	}

    	//clear the stored scheduled notifications
    	settings.clearAllScheduledLocalNotifications();
    }

    
    //------------------------------------------------
    //Private API Methods
    //------------------------------------------------


	/**
	 * @return a default intent bound to this API
	 */
	private Intent getDefaultLocalNotificationIntent() {
		return new Intent(settings.getContext(), ServiceReceiver.class).setAction("com.pribelix.action.local");
	}
	
}
