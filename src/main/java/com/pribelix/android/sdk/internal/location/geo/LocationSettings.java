/*
 * Persists the location feature's configuration and runtime state in a private SharedPreferences
 * file, and the polling, geofence and significant-location code reads it from here. Tunable values
 * arrive as a JSON config. saveGeoDataConfig stores the raw text, and assignGeoDataConfig copies
 * it into public fields. The constructor restores it, so a stored config overrides the field
 * defaults. Counters such as the daily poll count, the back-off index and the geofence request
 * times are read and written straight through to preferences, so they outlive this object. Geo
 * regions are kept as raw JSON and rebuilt into a geofence map on every restore.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides property storage for the Location settings.
 * This includes keeping track of state, polling variables and configuration parameters.
 **/
public class LocationSettings {

    /**
     * Config geo_mode values index this enum by ordinal: 0 is Unknown, 1 Mode1 and 2 Mode2.
     * Reordering the constants changes how stored configs are read.
     */
    public enum GeoMode {
    	Unknown,
    	Mode1,
    	Mode2
    };
    public GeoMode geoMode = GeoMode.Mode1;

    public long significantDistanceMeters = 1000;	// Distance the device has to move before a location update is requested
    public long significantTimeSeconds = 86400;			// Time interval used for significant time location updates

    /**
     * Not persisted. PollLocation sets it from pollingBackoff at the stored back-off index before
     * each scheduled poll, and the alarm delay is this value times 1000.
     */
    public long currentPollBackOffSeconds = 60;			// Current polling back off in seconds

    /**
     * Compared with the daily counter after the counter has been incremented, so the call that
     * brings the count to this value already makes no request.
     */
    public int maxGpsRequestsPerDay = 2000;				// The maximum number of times we will poll per day

    private int maxLocationRequestRetry = 30; 	// this is the number of times we will try and get a fix before we give up
    private int desiredHorizontalAccuracy = 66;

    /**
     * Replaced as a whole by assignGeoDataConfig. While it is empty, the current back-off keeps
     * its last value.
     */
    public List<Long> pollingBackoff = new ArrayList<Long>();	// This list provides the back off value to use after the current polling time is complete

    private final static String LOCATION_DATA_FILE = "OL_Location_Data";
    private final static String LocationUpdatesRegisteredKey = "LocationUpdatesRegisteredKey";

    public SharedPreferences mLocPrefs;
    private GeofenceTransitionState mGeofenceTransitionState;

    public LocationSettings(Context context) {
        mLocPrefs = context.getSharedPreferences(LOCATION_DATA_FILE, Context.MODE_PRIVATE);
        // Must be created before restoreGeoDataConfig runs, because assigning the config writes
        // the transition ignore period into this object.
        mGeofenceTransitionState = new GeofenceTransitionState(context);
        restoreGeoDataConfig();
    }

    boolean isLocationUpdatesRegistered() {
    	return mLocPrefs.getBoolean(LocationUpdatesRegisteredKey, false);
	}

    void setIsLocationUpdatesRegistered(boolean isRegistered) {
        SharedPreferences.Editor locEditor = mLocPrefs.edit();
        locEditor.putBoolean(LocationUpdatesRegisteredKey, isRegistered);
        locEditor.apply();
    }

    public int getMaxLocationRequestRetry()
    {
        return maxLocationRequestRetry;
    }

    public int getDesiredHorizontalAccuracy() {
        return desiredHorizontalAccuracy;
    }

    public int getPollsToday() {
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        Logger.v("Current poll day:" + currentDay);

        int dayOfPolling = getDayOfPolling();

        int numberOfPollsToday = 0;

        // MAX_VALUE is the missing-key default, so a device that has never polled is treated as
        // starting a new day. On a new day only the day number is stored and 0 is returned; the
        // old count stays in preferences until incrementPolls overwrites it with 1.
        if ((Integer.MAX_VALUE != dayOfPolling) && (currentDay == dayOfPolling)) {
            //Still polling for that same day
            numberOfPollsToday = getCurrentNumberOfPolls();
        } else {
            //A new day has elapsed since last polling reset current poll number
            setDayOfPolling(currentDay);
        }

        return numberOfPollsToday;
    }

    final String CurrentPollNumberKey = "CurrentPollNumberKey";

    void setCurrentNumberOfPolls(int numberOfPolls) {
        SharedPreferences.Editor locEditor = mLocPrefs.edit();
        locEditor.putInt(CurrentPollNumberKey, numberOfPolls);
        locEditor.apply();
    }

    int getCurrentNumberOfPolls() {
        // Integer.MAX_VALUE when no count has been stored yet.
        return mLocPrefs.getInt(CurrentPollNumberKey, Integer.MAX_VALUE);
    }

    final String DayOfPollingKey = "ScheduledPollTimeKey";

    void setDayOfPolling(int dayOfYear) {
        SharedPreferences.Editor locEditor = mLocPrefs.edit();
        locEditor.putInt(DayOfPollingKey, dayOfYear);
        locEditor.apply();
    }

    int getDayOfPolling() {
        return mLocPrefs.getInt(DayOfPollingKey, Integer.MAX_VALUE);
    }

	private final static String DESIRED_HORIZONTAL_ACCURACY_KEY = "desired_horizontal_accuracy";
	private final static String MAX_LOCATION_REQUEST_RETRY_KEY = "max_location_request_retry";

    /**
     * Required keys use get* and throw JSONException when absent or mistyped. The catch only logs,
     * so fields assigned before the failing key keep their new values and the rest keep their
     * previous ones.
     */
    public void assignGeoDataConfig(JSONObject geoDataConfig) {
    	try {
    		// Defaults to Mode2 if not assigned
    		geoMode = GeoMode.values()[geoDataConfig.optInt("geo_mode", 2)];

    		significantTimeSeconds = geoDataConfig.getLong("significant_timeperiod_s");
            significantDistanceMeters = geoDataConfig.getLong("significant_distance_m");
            maxGpsRequestsPerDay = geoDataConfig.getInt("max_gps_requests_per_day");
            // Written into the GeofenceTransitionState held by this object rather than into a
            // field of its own.
            mGeofenceTransitionState.transitionIgnorePeriod = geoDataConfig.getInt("polling_geostatechangeignore_timeperiod_s");

            assignAccuracySettingsIfExist(geoDataConfig);

            JSONArray polling = geoDataConfig.getJSONArray("polling_backoff_timeperiods_list");
            // A fresh list is built only after getJSONArray succeeds, so a missing array leaves
            // the old list in place. An element that fails part way through leaves the new list
            // holding only the elements read before it.
            pollingBackoff = new ArrayList<Long>();
            for(int i=0; i < polling.length(); i++) {
                pollingBackoff.add(polling.getLong(i));
            }
        } catch (JSONException e) {
            Logger.e("Exception parsing geo region config json:" + e.toString());
        }
    }

    /**
     * Optional keys. Each one present overrides its field. Each one absent leaves the current
     * value (66 and 30 unless set earlier) and logs that value.
     */
    void assignAccuracySettingsIfExist(JSONObject geoDataConfig) throws JSONException {
        if (geoDataConfig.has(DESIRED_HORIZONTAL_ACCURACY_KEY)) {
            desiredHorizontalAccuracy = geoDataConfig.getInt(DESIRED_HORIZONTAL_ACCURACY_KEY);
        } else {
            Logger.d("Using default value for desired horizontal accuracy:" + desiredHorizontalAccuracy);
        }

        if (geoDataConfig.has(MAX_LOCATION_REQUEST_RETRY_KEY)) {
            maxLocationRequestRetry = geoDataConfig.getInt(MAX_LOCATION_REQUEST_RETRY_KEY);
        } else {
            Logger.d("Using default value for maximum location request retries:" + maxLocationRequestRetry);
        }
    }

	final String PollBackOffIndexKey = "PollBackOffIndexKey";

	public void setPollBackOffIndex(int index) {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
        locEditor.putInt(PollBackOffIndexKey, index);
        locEditor.apply();
	}

	public int getPollBackOffIndex() {
		// Integer.MAX_VALUE when unset. PollLocation clamps any index past the end of the list to
		// the last entry before using it.
		return mLocPrefs.getInt(PollBackOffIndexKey, Integer.MAX_VALUE);
	}

	final String LastEvaluationKey = "LastEvaluationKey";
	public void setLastEvaluation(Location location) {
		setLocation(LastEvaluationKey, location);
    }

	public Location getLastEvaluation() {
		return getLocation(LastEvaluationKey);
    }

	final String GeoFenceRequestLocation = "GeoFenceRequest";

	void setGeofenceRequestLocation(Location location) {
		setLocation(GeoFenceRequestLocation, location);
    }

	public Location getGeofenceRequestLocation() {
		return getLocation(GeoFenceRequestLocation);
	}

	final String GeofenceRequestSuccessTime = "GeofenceRequestSuccessTime";

	void setGeofenceRequestSuccessTime() {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
        locEditor.putLong(GeofenceRequestSuccessTime, System.currentTimeMillis());
        locEditor.apply();
	}

	public long getGeofenceRequestSuccessTime() {
		// Epoch milliseconds of the last success, or 0 when none has been recorded.
		return mLocPrefs.getLong(GeofenceRequestSuccessTime, 0);
	}

	final String GeofenceRequestAttemptTime = "GeofenceRequestAttemptTime";

	void setGeofenceRequestAttemptTime() {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
        locEditor.putLong(GeofenceRequestAttemptTime, System.currentTimeMillis());
        locEditor.apply();
	}

	long getGeofenceRequestAttemptTime() {
		return mLocPrefs.getLong(GeofenceRequestAttemptTime, 0);
	}

	/**
	 * After removal, getGeofenceRequestAttemptTime returns 0 again.
	 */
	void clearGeofenceRequestAttemptTime() {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
        locEditor.remove(GeofenceRequestAttemptTime);
        locEditor.apply();
	}

	void removeGeofenceRequestLocationIfExists() {
		removeLocationIfExists(GeoFenceRequestLocation);
	}

	/**
	 * The provider key marks whether a location is stored under this name, so only its presence is
	 * checked before the keys are removed.
	 */
	void removeLocationIfExists(String name) {
		String locationProvider = mLocPrefs.getString(name + LocationProvider, null);
		if (null != locationProvider) {
			SharedPreferences.Editor locEditor = mLocPrefs.edit();
	        locEditor.remove(name + LocationLat);
	        locEditor.remove(name + LocationLong);
	        locEditor.remove(name + LocationProvider);
	        locEditor.apply();
		}
	}

	final String LocationProvider = "LocationProvider";
	final String LocationLat = "LocLat";
	final String LocationLong = "LocLong";
	final String LocationAccuracy = "LocationAccuracy";

	/**
	 * Returns null unless a provider was stored under this name. Coordinates are rebuilt from the
	 * 64-bit patterns written by setLocation, so they round-trip exactly. The MAX_VALUE defaults
	 * apply only if the provider key exists without its coordinates.
	 */
	Location getLocation(String name) {
		Location location = null;

		String locationProvider = mLocPrefs.getString(name + LocationProvider, null);
		if (null != locationProvider) {
			location = new Location(locationProvider);
			location.setLongitude(Double.longBitsToDouble(mLocPrefs.getLong(name + LocationLong, Long.MAX_VALUE)));
			location.setLatitude(Double.longBitsToDouble(mLocPrefs.getLong(name + LocationLat, Long.MAX_VALUE)));
			location.setAccuracy(mLocPrefs.getFloat(name + LocationAccuracy, Float.MAX_VALUE));
		}
		return location;
	}

	/**
	 * SharedPreferences has no double type, so latitude and longitude are saved as their bit
	 * patterns via doubleToLongBits. Every key is prefixed with name, which lets several locations
	 * share the file. location must be non-null.
	 */
	void setLocation(String name, Location location) {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
        locEditor.putLong(name + LocationLat, Double.doubleToLongBits(location.getLatitude()));
        locEditor.putLong(name + LocationLong, Double.doubleToLongBits(location.getLongitude()));
        locEditor.putFloat(name + LocationAccuracy, location.getAccuracy());
        locEditor.putString(name + LocationProvider, location.getProvider());
        locEditor.apply();
    }

	final String GeoRegionsKey = "GeoRegionsKey";

	public void saveGeoRegions(JSONArray geoRegions) {
		SharedPreferences.Editor configEditor = mLocPrefs.edit();
        // Stored as raw text; nothing is parsed until restoreGeofences.
        configEditor.putString(GeoRegionsKey, geoRegions.toString());
        configEditor.apply();
	}

    /**
     * Parses every stored region on each call. Returns null when the id is absent or the stored
     * data cannot be parsed.
     */
    public SimpleGeofence loadGeoFence(String fenceId) {
        return restoreGeofences().get(fenceId);
    }

	/*
	 * Restores the saved geo regions and converts them to a map of geofences keyed by id.
	 */
	public Map<String, SimpleGeofence> restoreGeofences() {
		Map<String, SimpleGeofence> simpleGeofences = new HashMap<String, SimpleGeofence>();

		JSONArray geoRegionsJson = null;
		String geoRegionsData = mLocPrefs.getString(GeoRegionsKey, null);
		// No stored data and unparsable JSON both end in an empty map.
		if (null != geoRegionsData) {
			try {
				geoRegionsJson = new JSONArray(geoRegionsData);
			} catch (JSONException e) {
				Logger.d("Error restoring geo Regions json:" + e.toString());
			}
		}

		if (null != geoRegionsJson) {
			getGeofencesFromJson(simpleGeofences, geoRegionsJson);
		}

		return simpleGeofences;
	}

	/**
	 * Fills the given map in place. A region missing a required key, or holding a value of the
	 * wrong type, is logged and skipped while the others are still added. For regions sharing an
	 * id, the last one wins.
	 */
	void getGeofencesFromJson(Map<String, SimpleGeofence> simpleGeofences, JSONArray geoRegions) {
		for (int i=0; i < geoRegions.length(); i++) {
			SimpleGeofence simpleGeofence = null;

			try {
				JSONObject geoRegion = geoRegions.getJSONObject(i);

                String startTimeKey = "start_time";
                long startTime;
                // A null or absent start_time gives a startTime of 0.
                if (geoRegion.isNull(startTimeKey)==true)
                {
                    startTime = 0;
                }
                else
                {

                    int utcHour = geoRegion.getInt(startTimeKey);
                    // Only the hour is replaced, so today's UTC date and the current minutes and
                    // seconds remain. At 14:37 UTC, a start_time of 9 gives today 09:37 UTC in
                    // epoch milliseconds.
                    Calendar startTimeCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    startTimeCal.set(Calendar.HOUR_OF_DAY, utcHour);
                    startTime = startTimeCal.getTimeInMillis();
                }

                String endTimeKey = "end_time";
                long expirationDuration;
                if (geoRegion.isNull(endTimeKey)==true)
                {
                    // A null or absent end_time makes the fence never expire.
                    expirationDuration = com.google.android.gms.location.Geofence.NEVER_EXPIRE;
                }
                else
                {

                    int utcHour = geoRegion.getInt(endTimeKey);
                    Calendar endTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    endTimeCalendar.set(Calendar.HOUR_OF_DAY, utcHour);

                    // An end that falls before the start is moved to the next day. At 14:37 UTC
                    // with start 22 and end 2, the end becomes tomorrow 02:37, and the expiration
                    // duration, measured from now rather than as an absolute time, is 12 hours.
                    if (endTimeCalendar.getTimeInMillis() < startTime)
                    {
                        endTimeCalendar.add(Calendar.HOUR, 24);
                    }
					expirationDuration = endTimeCalendar.getTimeInMillis() - System.currentTimeMillis();
                }

				//Set default transition types will allow enter and exit transition types
				simpleGeofence = new SimpleGeofence(geoRegion.getString("id"),
						geoRegion.getString("segmentworks_id"),
						geoRegion.getString("name"),
						geoRegion.getDouble("latitude"),
						geoRegion.getDouble("longitude"),
						(float) geoRegion.getDouble("radius"),
                        startTime,
                        expirationDuration,
						Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
			} catch (JSONException e) {
				Logger.e("Error creating geo fences from geo regions json", e);
			}

			// simpleGeofence stays null when parsing threw, so a partly read region is never
			// added.
			if (null != simpleGeofence) {
				simpleGeofences.put(simpleGeofence.getId(), simpleGeofence);
			}

		}
	}

	final String GeoDataKey = "GeoDataKey";

	/**
	 * Only persists the text. The fields change when assignGeoDataConfig or restoreGeoDataConfig
	 * is called.
	 */
	public void saveGeoDataConfig(JSONObject geoDataConfig) {
		SharedPreferences.Editor configEditor = mLocPrefs.edit();
        configEditor.putString(GeoDataKey, geoDataConfig.toString());
        configEditor.apply();
	}

	/**
	 * Runs from the constructor. With no stored config, or one that cannot be parsed, the field
	 * defaults stay in force.
	 */
	public void restoreGeoDataConfig() {
		JSONObject geoConfig = null;
		String geoConfigData = mLocPrefs.getString(GeoDataKey, null);
		if (null != geoConfigData) {
			try {
				geoConfig = new JSONObject(geoConfigData);
			} catch (JSONException e) {
				Logger.d("Error restoring geo config json:" + e.toString());
			}
		}

		if (null != geoConfig) {
			assignGeoDataConfig(geoConfig);
		}

	}

    public GeofenceTransitionState getGeofenceTransitionState() {
        return mGeofenceTransitionState;
    }

}
