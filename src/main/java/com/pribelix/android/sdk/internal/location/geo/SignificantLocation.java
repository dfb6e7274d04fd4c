/*
 * Registers two standing fused-location requests whose results are delivered by PendingIntent to
 * ServiceReceiver. One is gated by the smallest displacement significantDistanceMeters; the other
 * runs on an interval of significantTimeSeconds. Each request has its own GoogleApiClient, and
 * that client's onConnected configures it, so connectIfNotConnected either configures at once or
 * waits for the connection. Configuring first removes earlier updates for the same PendingIntent.
 * Once removal completes, it requests again only if LocationSettings reports updates as
 * registered, so with registration off it just removes them.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.ServiceReceiver;
import com.pribelix.android.sdk.internal.Utils;

/**
 * A class for setting the location listener based upon distance and time travelled since last polled for location.
 */
public class SignificantLocation {

    private static final String SIGNIFICANT_DISTANCE_TAG = "SignificantDistance";
    private static final String SIGNIFICANT_TIME_TAG = "SignificantTime";

    Context context;
    LocationSettings locationSettings;

    private GoogleApiClient significantDistanceClient;
    private GoogleApiClient significantTimeClient;

    public SignificantLocation(Context context, LocationSettings locationSettings) {

        this.locationSettings = locationSettings;
        this.context = context;

        // Connection callbacks only log, except onConnected, which applies the distance request;
        // this client is used only for that request.
        significantDistanceClient = GeoHelper.buildGoogleApiClient(context,
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        GeoHelper.logOnConnected(SIGNIFICANT_DISTANCE_TAG);
                        configureSignificantDistanceUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        GeoHelper.logOnConnectionSuspended(SIGNIFICANT_DISTANCE_TAG, cause);
                    }
                }, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        GeoHelper.logOnConnectionFailed(SIGNIFICANT_DISTANCE_TAG, result);
                    }
                });

        // Mirrors the distance client but is bound to the time request.
        significantTimeClient = GeoHelper.buildGoogleApiClient(context, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                GeoHelper.logOnConnected(SIGNIFICANT_TIME_TAG);
                configureSignificantTimeUpdates();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                GeoHelper.logOnConnectionSuspended(SIGNIFICANT_TIME_TAG, cause);
            }
        }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                GeoHelper.logOnConnectionFailed(SIGNIFICANT_TIME_TAG, result);
            }
        });

    }

    void connectIfNotConnected() {
        // Connect the Google API clients if not previously connected, otherwise configure the updates
        if (significantDistanceClient.isConnected()) {
            configureSignificantDistanceUpdates();
        } else if (!significantDistanceClient.isConnecting()) {
            significantDistanceClient.connect();
        }

        if (significantTimeClient.isConnected()) {
            configureSignificantTimeUpdates();
        } else if (!significantTimeClient.isConnecting()) {
            significantTimeClient.connect();
        }
    }

    /**
    * Setup PendingIntent that will receive significantDistance updates
    */
    void configureSignificantDistanceUpdates() {

    	// Without fine location permission, neither the removal nor a new request happens, so any
    	// earlier request stays registered.
    	final int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (perm != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The removal and the new request use this same PendingIntent, so the new request takes
        // the place of the removed one.
        final PendingIntent sigDistanceReceiverIntent = Utils.createPendingIntent(context,
                "com.pribelix.android.sdk.location.geo.significantdistance",
                ServiceReceiver.class);

        // The request is issued only inside the removal's result callback, which orders the
        // removal strictly before it.
        PendingResult<Status> result =
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    significantDistanceClient, sigDistanceReceiverIntent);
        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // Read when removal finishes, so the registration state at that moment decides,
                // not the state when configure was called.
                if (locationSettings.isLocationUpdatesRegistered()) {
                    LocationRequest significantDistanceRequest = LocationRequest.create();
                    // Balanced power with no interval set. Delivery is gated by the smallest
                    // displacement below, the long metre value widened to float, e.g. the default
                    // 1000 m.
                    significantDistanceRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                    // This is the actual significant distance preferred by the app.
                    significantDistanceRequest.setSmallestDisplacement(locationSettings.significantDistanceMeters);

                    LocationServices.FusedLocationApi
                            .requestLocationUpdates(significantDistanceClient, significantDistanceRequest,
                                    sigDistanceReceiverIntent);
                }
            }
        });
    }

    /**
     * Setup PendingIntent that will receive significantTime updates
     */
    void configureSignificantTimeUpdates() {

    	// Same permission gate as the distance path: without it, earlier time updates stay
    	// registered.
    	final int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (perm != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        final PendingIntent sigTimeReceiverIntent = Utils.createPendingIntent(context,
                "com.pribelix.android.sdk.location.geo.significanttime",
                ServiceReceiver.class);

        // As in the distance path, the new request is sent only after this removal finishes, so
        // the removal cannot cancel it.
        LocationServices.FusedLocationApi
        .removeLocationUpdates(
                significantTimeClient, sigTimeReceiverIntent).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (locationSettings.isLocationUpdatesRegistered()) {

                    LocationRequest significantTimeRequest = LocationRequest.create();
                    significantTimeRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

                    // Seconds become milliseconds in long arithmetic, so the default 86400 s gives
                    // 86,400,000 ms. Setting the fastest interval to the same value keeps updates
                    // from arriving more often than that.
                    significantTimeRequest.setInterval(locationSettings.significantTimeSeconds * 1000);
                    significantTimeRequest.setFastestInterval(locationSettings.significantTimeSeconds * 1000);

                    LocationServices.FusedLocationApi
                    .requestLocationUpdates(significantTimeClient, significantTimeRequest,
                    		sigTimeReceiverIntent);
                }
            }
        });
    }

}
