/*
 * Runs location polls through Google Play services' fused location provider, limited by a daily
 * poll count and a back-off list kept in LocationSettings. Connecting the start client requests
 * high-accuracy updates for the listener stored by the latest poll, and connecting the stop client
 * removes those updates from the start client. After removal, or when the start client fails to
 * connect, the next poll is set as a repeating alarm on ServiceReceiver using the current back-off
 * seconds. A startup poll skips the back-off lookup and that rescheduling; the isStartupPoll flag
 * carries this into the later callbacks.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.ServiceReceiver;
import com.pribelix.android.sdk.internal.Utils;
import com.pribelix.android.sdk.internal.log.Logger;

/**
 * Provides polling of the GPS.
 * Can be stopped by calling stopLocationRequest.
 *
 */
public class StandardLocation {

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    /**
     * Half the update interval, so 500 ms, the fastest rate at which updates may be delivered.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private LocationSettings locationSettings;
    private Context context;

    /**
     * Set by every doPoll and read later in the asynchronous connection and removal callbacks, so
     * it reflects only the most recent poll.
     */
    private boolean isStartupPoll;

    private GoogleApiClient startUpdatesClient;
    private GoogleApiClient stopUpdatesClient;
    /**
     * Kept so removeUpdates unregisters the same listener instance that was registered.
     */
    private com.google.android.gms.location.LocationListener mLocListener;

    public StandardLocation(Context context, LocationSettings settings) {
        this.context = context;
        this.locationSettings = settings;

        String START_LOCATION_UPDATES_TAG = "startLocationUpdates";
        startUpdatesClient = GeoHelper.buildGoogleApiClient(
            context, new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    GeoHelper.logOnConnected(START_LOCATION_UPDATES_TAG);
                    // A poll made while this client was disconnected gets its update request here,
                    // once the connection completes.
                    requestLocationUpdates();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    GeoHelper.logOnConnectionSuspended(START_LOCATION_UPDATES_TAG, cause);
                }
            }, new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    GeoHelper.logOnConnectionFailed(START_LOCATION_UPDATES_TAG, result);
                    // A failed normal poll still schedules the next one, so polling goes on; a
                    // startup poll gets no retry.
                    if (!isStartupPoll) {
                        schedulePoll();
                    }
                }
            });

        String STOP_LOCATION_UPDATES_TAG = "stopLocationUpdates";
        stopUpdatesClient = GeoHelper.buildGoogleApiClient(
            context, new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    GeoHelper.logOnConnected(STOP_LOCATION_UPDATES_TAG);
                    removeUpdates();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    GeoHelper.logOnConnectionSuspended(STOP_LOCATION_UPDATES_TAG, cause);
                }
            }, new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    GeoHelper.logOnConnectionFailed(STOP_LOCATION_UPDATES_TAG, result);
                }
            });
    }

    /**
     * Begins listening for a location.
     */
    public void start(com.google.android.gms.location.LocationListener locationListener) {
        // Restarts the back-off sequence at its first entry.
        locationSettings.setPollBackOffIndex(0);

        poll(locationListener);
    }

    public void continuePolling(com.google.android.gms.location.LocationListener locationListener){
    	poll(locationListener);
    }
    
    /**
     * Checks if a poll is allowed through and executes it if so.
     */
    private void poll(com.google.android.gms.location.LocationListener locationListener) {
        // The index is read before incrementPolls advances it. Example with pollingBackoff [30,
        // 60, 120]: start uses 30 s and moves the index to 1, the next continuePolling uses 60 s
        // and moves it to 2, and each later poll uses 120 s because the index stops at the last
        // entry.
        int pollbackoffIndex = locationSettings.getPollBackOffIndex();
        assignCurrentPollbackoff(pollbackoffIndex);
        Logger.d("Current poll back off index:" + pollbackoffIndex + " with value:" + locationSettings.currentPollBackOffSeconds);

         doPoll(locationListener, false);
    }

    /**
     * Unlike poll, this leaves the current back-off seconds as they were, though the poll still
     * counts toward the daily limit and advances the back-off index.
     */
    void startupPoll(com.google.android.gms.location.LocationListener locationListener) {
    	//We use this on the startup of the polling service to assure that we have at least
    	//one try to get a valid location
        doPoll(locationListener, true);
    }
    
    private void doPoll(com.google.android.gms.location.LocationListener locationListener, boolean startupPoll) {
    	this.isStartupPoll = startupPoll;
    	
        int pollsToday = locationSettings.getPollsToday();

        // The new count and back-off index are stored even when the limit below then refuses the
        // poll.
        pollsToday = incrementPolls(pollsToday);

        // The count is raised before this check, so with a limit of 3 the polls taking the count
        // to 1 and 2 run, and the one reaching 3 is refused.
        if (pollsToday < locationSettings.maxGpsRequestsPerDay) {
            mLocListener = locationListener;
            if (startUpdatesClient.isConnected()) {
                requestLocationUpdates();
            } else if (!startUpdatesClient.isConnecting()) {
                // Skipped while a connection is pending; its onConnected will request updates with
                // the listener just stored.
                startUpdatesClient.connect();
            }
        }
    }

    private void removeUpdates() {
        // Uses the start client, since the updates were registered on it; the stop client only
        // triggers this call. Nothing was requested if the start client never connected.
        if (startUpdatesClient.isConnected() && mLocListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(startUpdatesClient, mLocListener);
        }

        // After a startup poll nothing is scheduled here.
        if(!isStartupPoll) {
            schedulePoll();
        }
    }

    /**
     * Stops the current location poll request.
     */
    public void stopLocationRequest() {
        // The stop client only triggers removal: if it is connected, removal runs directly,
        // otherwise its onConnected callback runs it.
        if (stopUpdatesClient.isConnected()) {
            removeUpdates();
        } else if (!stopUpdatesClient.isConnecting()) {
            stopUpdatesClient.connect();
        }
    }

    /**
     * With an empty list, size minus one is -1, so this is false for any index from zero up.
     */
    boolean isLessThanLastPollingIndex(int pollBackoffIndex) {
        return pollBackoffIndex < locationSettings.pollingBackoff.size() - 1;
    }

    void assignCurrentPollbackoff(int pollbackoffIndex) {
        // Indexes past the end clamp to the last entry and that index is stored back; with an
        // empty list the current back-off is left unchanged.
        if (pollbackoffIndex  < locationSettings.pollingBackoff.size()) {
            locationSettings.currentPollBackOffSeconds = locationSettings.pollingBackoff.get(pollbackoffIndex);
        } else if (0 < locationSettings.pollingBackoff.size()) {
            int lastPollingbackoffIndex = locationSettings.pollingBackoff.size() - 1;

            locationSettings.currentPollBackOffSeconds = locationSettings.pollingBackoff.get(lastPollingbackoffIndex);
            locationSettings.setPollBackOffIndex(lastPollingbackoffIndex);
        }
    }

    int incrementPolls(int pollsToday) {
        int pollBackoffIndex = locationSettings.getPollBackOffIndex();

        if (isLessThanLastPollingIndex(pollBackoffIndex)) pollBackoffIndex++;

        locationSettings.setPollBackOffIndex(pollBackoffIndex);

        pollsToday++;

        locationSettings.setCurrentNumberOfPolls(pollsToday);

        Logger.d("Current number of polls for today: " + pollsToday + " / " + locationSettings.maxGpsRequestsPerDay);

        return pollsToday;
    }

    /**
     * Example: a back-off of 60 seconds sets a repeating alarm every 60000 ms; once location
     * updates are no longer registered in settings, the alarm is cancelled instead.
     */
    synchronized void schedulePoll() {
        if (locationSettings.isLocationUpdatesRegistered()) {
            Utils.delayRepeatingExecution(context,
                    "com.pribelix.android.sdk.location.geo.alarm",
                    ServiceReceiver.class,
                    locationSettings.currentPollBackOffSeconds * 1000,
                    new Bundle());
        } else {
            deschedulePoll();
        }
    }

    /**
     * Uses the same action and receiver as schedulePoll, so both must stay in step for the cancel
     * to match.
     */
    void deschedulePoll() {
        Utils.unregisterDelayedExecution(context,
                "com.pribelix.android.sdk.location.geo.alarm",
                ServiceReceiver.class);
    }

    void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // No updates are requested without the fine location permission
            return;
        }

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // Registered on the start client with the listener stored by doPoll; removeUpdates removes
        // it from that same client.
        LocationServices.FusedLocationApi.requestLocationUpdates(startUpdatesClient,
                locationRequest, mLocListener);
    }

}
