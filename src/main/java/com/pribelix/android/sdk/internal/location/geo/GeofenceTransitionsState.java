package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Same preferences file as GeofenceTransitionState but with a single shared timestamp key, so both
 * classes read and write the same "TransitionType" entries.
 */
public class GeofenceTransitionsState 
{	
	final String TAG = getClass().getName();
	
	final String GEOFENCE_TRANSITION_STATE_FILE = "GEOFENCE_TRANSITION_STATE_FILE";
	
	
	Context mContext;
	SharedPreferences mPrefs;

	
	public GeofenceTransitionsState(Context context)
	{
		mContext = context;
		mPrefs = context.getSharedPreferences(GEOFENCE_TRANSITION_STATE_FILE, Context.MODE_PRIVATE);
	}
	
	/**
	 * 
	 *Look at the last transition and compare it with the current one to determine if it should be processed.
	 *
	 * For now we look only for state changes and ignore transitions that would bypass states
	 * (i.e. enter followed by enter (GPS updated region)
	 */
	int transitionIgnorePeriod = 300; //seconds: 5 mins
	
	/**
	 * A repeated transition or a change within the ignore period is logged and rejected without
	 * updating stored state. The caller stores the new state after a true result.
	 */
	boolean isPollWithTransition( String       	geofenceId,
            					  int        		transition, 
            					  Map<String, SimpleGeofence> geofences)
	{
		boolean isPollWithTransition = false;
		
		int lastTransition = getLastTransitionForGeofence(geofenceId);
		if (transition != lastTransition 
			&& isTransitionOutsideOfTimeThreshold(geofenceId))
		{	
			//okay transition is good we care, now we need to determine if the area of the geofence is active
			SimpleGeofence geofence = geofences.get(geofenceId);
		
			//we're good we care about the transition state 
			long startTime = geofence.getStartTime();
			if (isGeofenceStarted(startTime)
				&&isGeofenceStillActive(startTime, (int)geofence.getExpirationDuration()))
			{
				isPollWithTransition = true;
			}
		}
		else
		{
			Logger.v(TAG ,"Not polling for geofence with id:" + geofenceId);
			Logger.v(TAG ,"Last transition was :" + transitionAsString(lastTransition));
			Logger.v(TAG ,"New transition is:" + transitionAsString(transition));
		}
		
		
		return isPollWithTransition;
	}
	
	
	/**
	 *Translate a transition type to a human readable string 
	 */
	public static String transitionAsString(int transition)
	{
		String transitionAsString = null;
		
		switch(transition)
		{
			case Geofence.GEOFENCE_TRANSITION_ENTER:
				transitionAsString = "ENTER";
				break;
			case Geofence.GEOFENCE_TRANSITION_EXIT:
				transitionAsString = "EXIT";
				break;
			case Geofence.GEOFENCE_TRANSITION_DWELL:
				transitionAsString = "DWELL";
				break;
				default:
					transitionAsString = "UNKNOWN";
					break;
		}
		
		return transitionAsString;
	}
	
	/**
	 * Check if the geofence has expired
	 * @param geofenceStartTime
	 * @param geofenceDuration
	 * @return
	 */
	boolean isGeofenceStillActive(long geofenceStartTime, int geofenceDuration)
	{	
		boolean isGeofenceStillActive = false;
		
		if (Geofence.NEVER_EXPIRE == geofenceDuration)
		{
			isGeofenceStillActive = true;
		}
		else
		{
			Calendar geofenceEndTime =  Calendar.getInstance();
			geofenceEndTime.setTimeInMillis(geofenceStartTime);
			geofenceEndTime.add(Calendar.SECOND, geofenceDuration);			
			
			isGeofenceStillActive = System.currentTimeMillis() < geofenceEndTime.getTimeInMillis();
			if (!isGeofenceStillActive)
			{
				Logger.v(TAG ,"Geofence has expired, start time: " + geofenceStartTime + ", duration: " + geofenceDuration);
			}
		}
		
		return isGeofenceStillActive;
	}
	
	boolean isGeofenceStarted(long geofenceStartTime)
	{
		boolean isGeofenceStarted = false;
		
		if (0 < geofenceStartTime)
		{

			//test if the start time is less then now
			isGeofenceStarted = geofenceStartTime < System.currentTimeMillis();
			if (!isGeofenceStarted)
			{
				Logger.v(TAG ,"Geofence is not yet active :" + geofenceStartTime);
			}
		}
		else
		{
			isGeofenceStarted = true;
		}
		
		return isGeofenceStarted;
	}
	
	/**
	 * The threshold uses the last time of any transition, not per direction, so an EXIT soon after
	 * an ENTER is ignored too.
	 */
	boolean isTransitionOutsideOfTimeThreshold( String geofenceId)
	{	
		boolean isOutsideOfTransitionIgnoreTime = false;
		
		long lastTriggerTime = getLastTransitionTimeForGeofence(geofenceId);
		if (Long.MAX_VALUE != lastTriggerTime)
		{
			Calendar transitionTimeThreshold =  Calendar.getInstance();
			transitionTimeThreshold.add(Calendar.SECOND, -transitionIgnorePeriod);			
			
			isOutsideOfTransitionIgnoreTime = lastTriggerTime < transitionTimeThreshold.getTimeInMillis();
			if (!isOutsideOfTransitionIgnoreTime)
			{
				Logger.v(TAG ,"Geofence: " + geofenceId + " transition state flapping, so ignored (" 
			+ lastTriggerTime + " > " + transitionTimeThreshold + ")");
			}
		}
		else
		{
			isOutsideOfTransitionIgnoreTime = true;
		}
		
		return isOutsideOfTransitionIgnoreTime;
	}

	
	final String TransitionType = "TransitionType";
	final String TransitionTime = "TransitionTime";
	
	
	/**
	 *Set the geofence transition state
	 */
	void setTransition(String geofenceId, int transition)
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(geofenceId + TransitionType, transition);
		editor.putLong(geofenceId + TransitionTime, System.currentTimeMillis());
		// Commit the changes
		editor.apply(); 
	}
	
	/**
	 *Get the last transitions value for a given geofence
	 */
	int getLastTransitionForGeofence(String geofenceId)
	{
		// Default EXIT means an unseen geofence starts as outside.
		return mPrefs.getInt(geofenceId + TransitionType, Geofence.GEOFENCE_TRANSITION_EXIT);
	}
	
	/**
	 * Get the last time a transition has occurred
	 */
	long getLastTransitionTimeForGeofence(String geofenceId)
	{
		// Long.MAX_VALUE marks a geofence that has never stored a transition time.
		return mPrefs.getLong(geofenceId + TransitionTime, Long.MAX_VALUE);
	}
	
	void clearTransitionsNotPresentForMonitoring(Map<String, SimpleGeofence> newGeofences)
	{
		ArrayList<String> geofenceTransitionsToRemove = new ArrayList<String>();
		
		Map<String,?> keys = mPrefs.getAll();
		for(Map.Entry<String,?> entry : keys.entrySet())
		{
			String existingGeofenceId = getGeofenceId(entry.getKey());
			if (false == newGeofences.containsKey(existingGeofenceId))
			{
				Logger.v(TAG ,"removing: " + entry.getKey());
				geofenceTransitionsToRemove.add(entry.getKey());
			}
		}
		
		
		if (0 < geofenceTransitionsToRemove.size())
		{
			
			SharedPreferences.Editor editor = mPrefs.edit();
			for (String fenceTransitionKey : geofenceTransitionsToRemove)
			{
				editor.remove(fenceTransitionKey);
			}
			editor.apply(); 
		}
		
	}
	
	/**
	 * Strips a "TransitionTime" or "TransitionType" suffix to recover the geofence id used in the
	 * stored key.
	 */
	String getGeofenceId(String entryKey)
	{
		// Build a regex matching the key suffixes
        String regEx = TransitionTime + "|" + TransitionType;

        // Split the key on the suffixes
        String[] geofenceIdTokens = entryKey.split(regEx);
 
        // The first token is the geofence id
        return geofenceIdTokens[0];
	}
}
