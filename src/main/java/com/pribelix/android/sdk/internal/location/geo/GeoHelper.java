package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.Calendar;

public class GeoHelper {

    /**
     * Receives the client once it has connected; the callee owns it and must disconnect it.
     */
    public interface GoogleApiWrapper {
        void connected(GoogleApiClient googleApiClient);
    }

    public static GoogleApiClient buildGoogleApiClient(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        return new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(LocationServices.API)
                .build();
    }


    /**
     * The calling object is used only for its class name in log messages.
     */
    public static void connectLocationServices(Context context, final Object callingObject, final GoogleApiWrapper connectedCallback) {

        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        logOnConnectionFailed(callingObject.getClass().getSimpleName(), connectionResult);
                    }
                })
                .addApi(LocationServices.API)
                .build();

        // Callbacks are registered after build so onConnected can pass the final client variable.
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                logOnConnected(callingObject.getClass().getSimpleName());
                connectedCallback.connected(googleApiClient);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                logOnConnectionSuspended(callingObject.getClass().getSimpleName(),cause);
            }
        });

        googleApiClient.connect();

    }

    public static void logOnConnected(String clientName)
    {
        Logger.v(clientName + " connected");
    }

    public static void logOnConnectionSuspended(String clientName, int cause)
    {
        Logger.v(clientName + " connection suspended, error code:"+cause);
    }

    public static void logOnConnectionFailed(String clientName, ConnectionResult connectionResult)
    {
        Logger.d(clientName + " connection failed:"+connectionResult);
    }

    /**
     * Counts a fix as fresh if it is under 5 seconds old. From API 17 it uses elapsed realtime,
     * which is not affected by wall-clock changes; older devices compare wall-clock milliseconds.
     */
    private static boolean isFreshLocation(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long eventTime = location.getElapsedRealtimeNanos();
            long systemTime = SystemClock.elapsedRealtimeNanos();
            Logger.v("Location age " + (systemTime - eventTime) / 1000000000L + " seconds old");
            return systemTime < eventTime + 5000000000L;
        } else {
            long eventTime = location.getTime();
            long nowTime = Calendar.getInstance().getTimeInMillis();
            return nowTime < eventTime + 5000L;
        }
    }

    /**
     * Delivers null if the connection fails. getLastLocation may also return null, and that null
     * is passed on.
     */
    public static void getLastLocation(Context context, final LocationCallback callback) {

        // have to use a single-value array here so closure has a mutable reference
        final GoogleApiClient[] client = new GoogleApiClient[1];

        client[0] = buildGoogleApiClient(context, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(client[0]);
                callback.onLocation(lastLocation);
                client[0].disconnect();
            }

            @Override
            public void onConnectionSuspended(int i) {
                // no callback
            }
        }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // The client is not disconnected here.
                callback.onLocation(null);
            }
        });

        client[0].connect();
    }

    public static void getAccurateLocation(Context context, final LocationCallback callback) {

        // have to use a single-value array here so closure has a mutable reference
        final GoogleApiClient[] client = new GoogleApiClient[1];

        client[0] = buildGoogleApiClient(context, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Asks for 1-second updates at high accuracy for up to 60 s. If no fix passes the
                // checks in that time, the client is disconnected and null is delivered.
                final Handler expiry = new Handler(Looper.getMainLooper());
                expiry.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        client[0].disconnect();
                        callback.onLocation(null);
                    }
                }, 60000);

                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(1000);
                locationRequest.setFastestInterval(1000);
                locationRequest.setExpirationDuration(60000);

                LocationServices.FusedLocationApi.requestLocationUpdates(client[0], locationRequest, new com.google.android.gms.location.LocationListener() {

                    @Override
                    public void onLocationChanged(final Location location) {
                        if (!isFreshLocation(location)) return;
                        // Fixes worse than 66 m of accuracy are ignored.
                        if (location.getAccuracy() > 66) return;

                        // The client is disconnected and the result delivered only after the
                        // listener removal completes, so one qualifying fix is reported once.
                        expiry.removeCallbacksAndMessages(null);
                        PendingResult<Status> result = LocationServices.FusedLocationApi.removeLocationUpdates(client[0], this);

                        result.setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                client[0].disconnect();
                                callback.onLocation(location);
                            }
                        });

                    }
                });
            }

            @Override
            public void onConnectionSuspended(int i) {
                // no callback
            }
        }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                callback.onLocation(null);
            }
        });

        client[0].connect();
    }

    public interface LocationCallback
    {
        void onLocation(Location location);
    }

}
