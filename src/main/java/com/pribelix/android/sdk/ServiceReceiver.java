/*
 * Sends every broadcast it receives on to the app's OLService, starting that service under a wake
 * lock, and then marks the broadcast result as OK.
 */
package com.pribelix.android.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ServiceReceiver extends WakefulBroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		
		// The package comes from the receiving context, so the target is always this app's own
		// OLService, whoever sent the broadcast.
		ComponentName comp = new ComponentName(context.getPackageName(), OLService.class.getName());
		
		// Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
		
	}
	
}
