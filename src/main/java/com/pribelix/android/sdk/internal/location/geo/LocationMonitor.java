/*
 * Ties stored location settings to a GeofenceRequester, a SignificantLocation connection and the
 * persisted GeofenceTransitionState. start and stop set the location-updates-registered flag and
 * then connect the significant location service. updateGeofencesStateWithLocation sorts the stored
 * fences into inside and outside lists by distance, and updateTransitionStates persists each
 * transition the transition state accepts.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Coordinates geofence transition state, geofence registration and significant location monitoring.
 */
public class LocationMonitor 
{
	private SignificantLocation sigLocation;
	private GeofenceRequester geofenceRequester;
	private static LocationMonitor instance;
	private LocationSettings locationSettings;
	private GeofenceTransitionState geofenceTransitionState;


    /**
     * The first call builds the instance from its arguments, and later calls ignore their
     * arguments and return that same object. synchronized keeps concurrent first calls from
     * building two instances.
     */
    public static synchronized LocationMonitor getInstance(Settings settings, LocationSettings locationSettings) {
        if (instance == null) {
            instance = new LocationMonitor(settings, locationSettings);
        }
        return instance;
    }
	
	public LocationMonitor(Settings settings, LocationSettings locationSettings){
		Context context = settings.getContext();
		this.locationSettings = locationSettings;
		// The transition state is taken from locationSettings rather than created here, so this
		// class works on the preference-backed state that object provides.
		this.geofenceTransitionState = locationSettings.getGeofenceTransitionState();

		sigLocation = new SignificantLocation(context, locationSettings);
		geofenceRequester = new GeofenceRequester(context);

	}

	/**
	 *  Clears the previous geofence request data, marks location updates as registered
	 *  and connects the significant location service.
	 */
	public void start()
	{
		Logger.v("Clearing previous geofence data location and time to make a new geofence data request.");
		locationSettings.removeGeofenceRequestLocationIfExists();
		locationSettings.clearGeofenceRequestAttemptTime();
		locationSettings.setIsLocationUpdatesRegistered(true);
		sigLocation.connectIfNotConnected();
	}
	
	/**
	 *  Stop the location monitoring LocationMonitor
	 *  
	 *  Sets the location updates registered settings to false
	 */
	public void stop()
	{
		locationSettings.setIsLocationUpdatesRegistered(false);
		sigLocation.connectIfNotConnected();
	}
	
	/**
	 * Starts the significant location monitoring service
	 */
	public void startSignificantLocationMonitoring()
	{
		sigLocation.connectIfNotConnected();
	}
	
	
	/**
	 * Removes stored transition states for geofences that are no longer monitored.
	 */
	public void clearTransitionsNotPresentForMonitoring(Map<String, SimpleGeofence> newGeofences)
	{
		geofenceTransitionState.clearTransitionsNotPresentForMonitoring(newGeofences);		
	}
	
	public void refreshGeofenceMonitoring(List<String> geofencesToRemove, List<Geofence> geofences)
	{
		geofenceRequester.refreshGeofenceMonitoring(geofencesToRemove, geofences);
	}
	
	
	/**
	 * Updates internal geofence transition state with the location data.
	 * @param location the current location
	 * @return true if any fences have transitioned
	 */
	public boolean updateGeofencesStateWithLocation(Location location)
	{
		Map<String, SimpleGeofence> geoFences = locationSettings.restoreGeofences();
		List<String> withinGeoFences = new ArrayList<String>();
		List<String> outsideGeoFences = new ArrayList<String>();
		
		for (SimpleGeofence geofence : geoFences.values())
		{
			float distance = location.distanceTo(geofence.toLocation());
			// A fence counts as entered only when the distance in metres is strictly below its
			// radius. With radius 100, a fix 99.5 m away is inside and one exactly 100 m away is
			// outside. Accuracy is only logged.
			if (distance < geofence.getRadius())
			{
				Logger.v("Manually calculated location within geofence id: " + geofence.getId() + " with accuracy: " + location.getAccuracy());
				withinGeoFences.add(geofence.getId());
			}
			else
			{
				Logger.v("Manually calculated location outside of geofence id: " + geofence.getId() + " with accuracy: " + location.getAccuracy());
				outsideGeoFences.add(geofence.getId());
			}
		}
		
		// The || short-circuits, so when any enter is accepted the outside list is skipped on this
		// call and no exit is recorded until a later location.
		if (updateTransitionStates(withinGeoFences, Geofence.GEOFENCE_TRANSITION_ENTER, geoFences)
			|| updateTransitionStates(outsideGeoFences, Geofence.GEOFENCE_TRANSITION_EXIT, geoFences))
		{
			return true;
		}
			
		return false;
		
	}
	
	public boolean updateTransitionStates(List<String> transitionedGeofenceIds, int transitionType, Map<String, SimpleGeofence> geofences)
	{
		boolean isValidTransition = false;
		// The loop continues past the first accepted fence, so every accepted transition in the
		// list is persisted, and the result is true if at least one was.
		for (int i = 0; i < transitionedGeofenceIds.size(); i++)
		{
			String geofenceId = transitionedGeofenceIds.get(i);
			if (geofenceTransitionState.isPollWithTransition(geofenceId, transitionType, geofences))
			{
				String transitionTypeString = GeofenceTransitionState.transitionAsString(transitionType);
				Logger.d("Set New transition :" + transitionTypeString + " for geofence: " + geofenceId);
				// Storing the new type and the current time means an identical repeat fails the
				// change check, and it starts the ignore window for this direction.
				geofenceTransitionState.setTransition(geofenceId, transitionType);
				isValidTransition = true;
			}
		}
		return isValidTransition;
	}

	public void updateLocationUpdatedBasedByGeoFenceData(Collection<SimpleGeofence> simpleGeofences, Location location) {
		// Keeps the largest distance from the location to any fence centre. The value is only
		// logged, and an empty collection logs 0.
		float furthestFence = 0;
		for (SimpleGeofence fence : simpleGeofences)
		{
			float distance = location.distanceTo(fence.toLocation()); 
			if ( distance > furthestFence)
			{
				furthestFence = distance;
			}
		}

		Logger.v("Geo region size " + furthestFence + "m");

	}
}
