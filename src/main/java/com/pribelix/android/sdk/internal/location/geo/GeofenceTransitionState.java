package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Keeps the last transition type and per-direction timestamps for each geofence id in a private
 * preferences file, so repeated or rapid transitions are not processed twice.
 */
public class GeofenceTransitionState 
{	
	final String GEOFENCE_TRANSITION_STATE_FILE = "GEOFENCE_TRANSITION_STATE_FILE";
	
	Context mContext;
	SharedPreferences mPrefs;

	
	public GeofenceTransitionState(Context context)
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
	 * Returns true only when the transition differs from the stored one, the same direction has
	 * not fired within transitionIgnorePeriod, and the geofence is started and not expired. A poll
	 * result does not store the new state; the caller must call setTransition.
	 */
	boolean isPollWithTransition( String       	geofenceId,
            					  int        		transition, 
            					  Map<String, SimpleGeofence> geofences)
	{
		boolean isPollWithTransition = false;
		
		int lastTransition = getLastTransitionForGeofence(geofenceId);
		if (transition != lastTransition)
		{
			// True when the last time for this direction is older than the ignore period or was
			// never stored.
			boolean isOutsideIgnorePeriod = isTransitionOutsideOfTimeThreshold(geofenceId, transition);
			if (isOutsideIgnorePeriod)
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
				// A change that arrives inside the ignore period is stored without polling, so the
				// next identical transition is treated as a repeat.
				Logger.v("Updating transition state without polling:" + transitionAsString(lastTransition));
				setTransition(geofenceId, transition);
			}
		}
		
		if (!isPollWithTransition)
		{
			Logger.v("Not polling for geofence with id:" + geofenceId);
			Logger.v("Last transition was :" + transitionAsString(lastTransition));
			Logger.v("New transition is:" + transitionAsString(transition));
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
				Logger.v("Geofence has expired, start time: " + geofenceStartTime + ", duration: " + geofenceDuration);
			}
		}
		
		return isGeofenceStillActive;
	}
	
	/**
	 * A start time of zero or less means no start constraint and counts as started.
	 */
	boolean isGeofenceStarted(long geofenceStartTime)
	{
		boolean isGeofenceStarted = false;
		
		if (0 < geofenceStartTime)
		{

			//test if the start time is less then now
			isGeofenceStarted = geofenceStartTime < System.currentTimeMillis();
			if (!isGeofenceStarted)
			{
				Logger.v("Geofence is not yet active :" + geofenceStartTime);
			}
		}
		else
		{
			isGeofenceStarted = true;
		}
		
		return isGeofenceStarted;
	}
	
	/**
	 * Example: with a 300 second period at 12:10:00, a stored time before 12:05:00 passes, and
	 * 12:06:00 is ignored as flapping.
	 */
	boolean isTransitionOutsideOfTimeThreshold( String geofenceId, int transition)
	{	
		boolean isOutsideOfTransitionIgnoreTime = false;
		
		Calendar transitionTimeThreshold =  Calendar.getInstance();
		Logger.v("Time zone:" + transitionTimeThreshold.getTimeZone());
		Logger.v("Current time:" + transitionTimeThreshold);
		Logger.v("Current ignore period:" + transitionIgnorePeriod);
		transitionTimeThreshold.add(Calendar.SECOND, -transitionIgnorePeriod);			
		Logger.v("Time after offset:" + transitionTimeThreshold);
		
		long lastTriggerTime = getLastTransitionTimeForGeofence(geofenceId, transition);
		if (Long.MAX_VALUE != lastTriggerTime)
		{
			isOutsideOfTransitionIgnoreTime = lastTriggerTime < transitionTimeThreshold.getTimeInMillis();
			if (!isOutsideOfTransitionIgnoreTime)
			{
				Logger.d("Geofence: " + geofenceId + " transition state flapping, so ignored (" 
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
	final String TransitionTimeEntry = "TransitionTimeEntry";
	final String TransitionTimeExit = "TransitionTimeExit";
	private String transitionTimeKey(int transition) {
		String timeKey = null;
		if(transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
			timeKey = TransitionTimeExit;
		} else {
			timeKey = TransitionTimeEntry;
		}
		return timeKey;
	}
	
	
	/**
	 *Set the geofence transition state
	 */
	void setTransition(String geofenceId, int transition)
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(geofenceId + TransitionType, transition);
		editor.putLong(geofenceId + transitionTimeKey(transition), System.currentTimeMillis());
		// Commit the changes
		editor.apply(); 
	}
	
	/**
	 *Get the last transitions value for a given geofence
	 */
	int getLastTransitionForGeofence(String geofenceId)
	{
		// With no stored state the default is EXIT, so a first EXIT for an unseen geofence is
		// treated as a repeat and never polls, while a first ENTER does.
		return mPrefs.getInt(geofenceId + TransitionType, Geofence.GEOFENCE_TRANSITION_EXIT);
	}
	
	/**
	 * Get the last time a transition has occurred
	 */
	long getLastTransitionTimeForGeofence(String geofenceId, int transition)
	{
		// Long.MAX_VALUE marks "never stored" and is what the threshold check tests for.
		return mPrefs.getLong(geofenceId + transitionTimeKey(transition), Long.MAX_VALUE);
	}
	
	/**
	 * Removes every stored key whose derived geofence id is no longer in newGeofences. Keys are
	 * gathered first and removed in a single edit.
	 */
	void clearTransitionsNotPresentForMonitoring(Map<String, SimpleGeofence> newGeofences)
	{
		ArrayList<String> geofenceTransitionsToRemove = new ArrayList<String>();
		
		Map<String,?> keys = mPrefs.getAll();
		for(Map.Entry<String,?> entry : keys.entrySet())
		{
			String existingGeofenceId = getGeofenceId(entry.getKey());
			if (false == newGeofences.containsKey(existingGeofenceId))
			{
				Logger.v("removing: " + entry.getKey());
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
	 * Splits a stored key on any of the three suffixes; "abcTransitionType" gives "abc". An id
	 * that itself contains a suffix string would be cut short.
	 */
	String getGeofenceId(String entryKey)
	{
		// Build a regex matching the key suffixes
        String regEx = TransitionTimeEntry + "|" + TransitionTimeExit + "|" + TransitionType;

        // Split the key on the suffixes
        String[] geofenceIdTokens = entryKey.split(regEx);
 
        // The first token is the geofence id
        return geofenceIdTokens[0];
	}

	/**
	 * Returns true when the last trigger for this direction is outside the ignore period or
	 * absent.
	 */
	public boolean isOutsideTransitionIgnorePeriod(String geofenceId, int transition) {
		getLastTransitionForGeofence(geofenceId);
		return isTransitionOutsideOfTimeThreshold(geofenceId, transition);
	}

	public void updateTransitionStateForRegion(String geofenceId, int transition) {
		setTransition(geofenceId, transition);
	}
}
