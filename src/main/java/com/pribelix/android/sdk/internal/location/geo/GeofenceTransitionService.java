/*
 * Turns a Google geofencing event into SDK handling. Only enter and exit transitions go on; any
 * other value is logged as an error and dropped. The request ids of the triggering geofences are
 * gathered into a list, and the stored geo mode picks the path. In Mode1 the location monitor
 * updates transition states against the saved geofences, and only a true result starts a standard
 * location request whose fixes go to the Mode1 service. Every other mode passes the ids to the
 * Mode2 service, which sends entry or exit messages.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Responsible for processing geo fencing transitions
 *
 */
public class GeofenceTransitionService {

    private final GeoLocationService geoService;

    public GeofenceTransitionService(GeoLocationService geoService) {
        this.geoService = geoService;
    }

    /**
     * Process the the transition event and send message.
     *
     * @param geofencingEvent Event generated due to a device boundary crossing
     */
    public void processEvent(GeofencingEvent geofencingEvent) {
        int transition = geofencingEvent.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
            // The ids keep the order of the triggering geofences, so the joined log string and the
            // list match the event.
            String[] geofenceIds = new String[geofences.size()];
            for (int index = 0; index < geofences.size(); index++) {
                geofenceIds[index] = geofences.get(index).getRequestId();
            }

            // load our settings
            LocationSettings locSettings = geoService.getLocationSettings();
            String ids = TextUtils.join(",", geofenceIds);
            String transitionName = GeofenceTransitionState.transitionAsString(transition);
            Logger.d("Geo transition: " + transitionName + ", with ids: " + ids);

            List<String> geoFenceIdList = new ArrayList<String>(Arrays.asList(geofenceIds));
            // Any mode other than Mode1 takes the Mode2 branch.
            if (locSettings.geoMode == LocationSettings.GeoMode.Mode1) {
                Logger.d("Geo Mode 1 transition");
                final GeoMode1Service geoMode1Service = geoService.getMode1Service();
                if (geoMode1Service.getLocationMonitor().updateTransitionStates(geoFenceIdList, transition, locSettings.restoreGeofences())) {
                    geoMode1Service.getStandardLocation().start(new com.google.android.gms.location.LocationListener() {

                        @Override
                        public void onLocationChanged(Location location) {
                            geoMode1Service.receivedLocation(location, true);
                        }
                    });
                }

            } else {
                Logger.d("Geo Mode 2 transition");
                GeoMode2Service geoMode2Service = geoService.getMode2Service();
                // For each id outside its ignore period, Mode2 loads the saved geofence and posts
                // a content request. A missing geofence is only logged.
                geoMode2Service.sendMessageForTransition(transition, geoFenceIdList);
            }

        } else {
            Logger.e("An invalid transition occured:" + transition);
        }
    }

}
