package com.pribelix.android.sdk.internal.location.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.ServiceReceiver;
import com.pribelix.android.sdk.internal.Utils;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.List;

/**
 * Responsible for interacting with the Google GeoFencing API
 */
public class GeofenceRequester {

    private final Context context;

    public GeofenceRequester(Context context) {
        this.context = context;
    }

    /**
     * Handle request to update geofence
     *
     * @param geofencesToRemove the list of ids for geofences that need to be removed from monitoring
     * @param geofencesToAdd    the list of geofences that should be added to monitoring
     */
    public void refreshGeofenceMonitoring(final List<String> geofencesToRemove, final List<Geofence> geofencesToAdd) {
        // Work runs only once Google location services connect; nothing is done if they never do.
        GeoHelper.connectLocationServices(context, this, new GeoHelper.GoogleApiWrapper() {

            @Override
            public void connected(GoogleApiClient googleApiClient) {
                updateGeofences(googleApiClient, geofencesToRemove, geofencesToAdd);
            }
        });
    }

    /**
     * @param googleApiClient   the google api client
     * @param geofencesToRemove list of ids for geofences that need to be removed from monitoring
     * @param geofencesToAdd    the list of geofences that should be added to monitoring
     */
    void updateGeofences(final GoogleApiClient googleApiClient, final List<String> geofencesToRemove, final List<Geofence> geofencesToAdd) {
        try {
            // Get rid of existing geofences
            if (geofencesToAdd.size() == 0) {
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, getTransitionPendingIntent()).setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(Status status) {
                        Logger.d(status + "after clearing all geofences, since there are no geofences to add.");
                    }
                });
            } else if (geofencesToRemove.size() == 0) {
                Logger.d("Skipped removing geofences from monitoring, since there were none to remove.");
                addGeofences(googleApiClient, geofencesToAdd);
            } else {
                // Add is chained inside the remove callback so new fences are registered only
                // after old ones are removed, whatever the status.
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofencesToRemove).setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(Status status) {
                        Logger.d(status + " after removing old geofences with ids:" + geofencesToRemove);
                        // Runs later, outside the try below, so it needs its own.
                        try {
                            addGeofences(googleApiClient, geofencesToAdd);
                        } catch (SecurityException securityException) {
                            Logger.e("Exception when adding geofences:" + Log.getStackTraceString(securityException));
                        }
                    }
                });
            }
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            Logger.e("Exception when removing geofences:" + Log.getStackTraceString(securityException));
        }
    }

    /**
     * @param googleApiClient the google api client
     * @param geofencesToAdd  the list of geofences that should be added to monitoring
     */
    void addGeofences(GoogleApiClient googleApiClient, final List<Geofence> geofencesToAdd) {
        // Add new geofences with a callback reporting the status of the request
        final GeofencingRequest geofencingRequest = new GeofencingRequest.Builder().addGeofences(geofencesToAdd).build();

        LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, getTransitionPendingIntent()).setResultCallback(new ResultCallback<Status>() {

            @Override
            public void onResult(Status status) {
                Logger.d(status + " after adding " + geofencingRequest.getGeofences().size() + " geofences:" + geofencingRequest.getGeofences());
            }
        });
    }

    /**
     * Get pending intent for receiver to handle geofence transitions
     *
     * @return {@link android.app.PendingIntent}
     */
    private PendingIntent getTransitionPendingIntent() {
        // Remove-all and add both use this same intent, so remove-all drops exactly the fences
        // added here.
        return Utils.createPendingIntent(context, "com.pribelix.android.sdk.location.geo.transition", ServiceReceiver.class);
    }
}
