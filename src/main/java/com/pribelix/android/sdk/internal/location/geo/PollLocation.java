/*
 * Requests single high-accuracy location readings on a back-off schedule, limited to a number of
 * requests per day. poll reads the stored back-off index and sets the current back-off from it.
 * doPoll then counts the poll, requests a reading if the count is under the daily limit, and
 * schedules the next poll alarm. startupPoll skips both the back-off lookup and the scheduling.
 * The reading is requested at once if the client is connected; otherwise it is requested from
 * onConnected, using the listener saved by the last doPoll.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.location.geo.PollAlarmReceiver;

public class PollLocation implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener {

    final String TAG = this.getClass().getName();

    private LocationClient mLocationClient;

    private Context mContext;
    private LocationSettings mLocSettings;
    private LocationListener mLocListener;

    public PollLocation(Context context, LocationSettings locSettings) {
        mContext = context;
        mLocSettings = locSettings;
        mLocationClient = new LocationClient(context, this, this);
    }

    void poll(LocationListener locationListener) {
        //To provide for variance in back off we need to make sure index does not exceed size of list
    	//If it exceeds size then assign current back off to last item, and index to last item
        int pollbackoffIndex = mLocSettings.getPollBackOffIndex();
        // Uses the index before incrementPolls advances it. With back-off list [60, 300, 900] and
        // index 0, this poll waits 60 s and leaves index 1; the next waits 300 s, and every poll
        // after that waits 900 s.
        assignCurrentPollbackoff(pollbackoffIndex);

        Logger.d(TAG, "Current poll back off index:" + pollbackoffIndex +
                " with value:" + mLocSettings.currentPollBackOffSeconds);

        doPoll(locationListener, false);
    }

    void startupPoll(LocationListener locationListener) {
        doPoll(locationListener, true);
    }

    private void doPoll(LocationListener locationListener, boolean isStartupPoll) {
        //See if we have exceeded number of polls for today
        int pollsToday = mLocSettings.getPollsToday();

        // The poll is counted before the limit check, and startup polls are counted too. With a
        // limit of 2000, at most 1999 readings are requested per day.
        pollsToday = incrementPolls(pollsToday);

        //Only request a location while under the daily limit
        if (pollsToday < mLocSettings.maxGpsRequestsPerDay) {
            // Kept so onConnected can make the request after an asynchronous connect.
            mLocListener = locationListener;

            if (mLocationClient.isConnected()) {
                requestLocationUpdates();
            } else if (!mLocationClient.isConnecting()) {
                // If the client is already connecting, nothing is done here, since onConnected
                // will make the request.
                mLocationClient.connect();
            }
        }

        if (!isStartupPoll)
        {
           // Should schedule even if limit is exceeded since the number of polls resets on a new day
           schedulePoll();
        }
    }

    boolean isLessThanLastPollingIndex(int pollBackoffIndex) {
        // False for an empty list and for the unset MAX_VALUE index, so the index then stays where
        // it is.
        return pollBackoffIndex < (mLocSettings.pollingBackoff.size() -1);
    }



    public void onConnected(Bundle dataBundle) {
        // Display the connection status
        Logger.v(TAG, ": onConnected (Google GMS Location)");
        requestLocationUpdates();
    }

    void assignCurrentPollbackoff(int pollbackoffIndex) {
        // An index within the list selects its entry. An index past the end is clamped to the last
        // entry, and the clamped index is stored. An empty list leaves currentPollBackOffSeconds
        // unchanged.
        if (pollbackoffIndex < mLocSettings.pollingBackoff.size()) {
            mLocSettings.currentPollBackOffSeconds = mLocSettings.pollingBackoff.get(pollbackoffIndex).longValue();
        } else if (0 < mLocSettings.pollingBackoff.size()) {

            int lastPollingbackoffIndex = mLocSettings.pollingBackoff.size() - 1;
            mLocSettings.currentPollBackOffSeconds = mLocSettings.pollingBackoff.get(lastPollingbackoffIndex).longValue();

            mLocSettings.setPollBackOffIndex(lastPollingbackoffIndex);
        }
    }

    int incrementPolls(int pollsToday) {
        //increment poll index
        int pollBackoffIndex = mLocSettings.getPollBackOffIndex();
        if (isLessThanLastPollingIndex(pollBackoffIndex)) {
            pollBackoffIndex++;
        }

        mLocSettings.setPollBackOffIndex(pollBackoffIndex);

        pollsToday++;
        mLocSettings.setCurrentNumberOfPolls(pollsToday);

        Logger.d(TAG, "Current number of polls for today: " + pollsToday +
                " / " + mLocSettings.maxGpsRequestsPerDay);

        return pollsToday;
    }

    synchronized void schedulePoll() {
    	// With location updates unregistered, any pending poll alarm is cancelled instead, which
    	// ends the polling cycle.
    	if (mLocSettings.isLocationUpdatesRegistered()) {
    		GeoLocationService.delayExecution(mContext, PollAlarmReceiver.class, mLocSettings.currentPollBackOffSeconds * 1000);
        } else {
    		deschedulePoll();
        }
    }

    void deschedulePoll() {
        GeoLocationService.unregisterDelayedExecution(mContext, PollAlarmReceiver.class);
    }


    void requestLocationUpdates() {
        // No updates are requested without the fine location permission
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Only one reading is requested, and the request lapses after 60 seconds if none arrives.
        mLocationRequest.setNumUpdates(1);
        mLocationRequest.setExpirationDuration(60000L);

        // Request location updates using static settings
        mLocationClient.requestLocationUpdates(mLocationRequest, mLocListener);
    }

    public void onDisconnected() {
        // Display the connection status
        Logger.d(TAG, ": onDisconnected (Google GMS Location)");
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.d(TAG, ": onConnectionFailed (Google GMS Location)");
    }
}
