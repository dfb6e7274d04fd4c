package com.pribelix.android.sdk.internal.notification.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Basic AlarmManager broadcast receiver
 * This isn't currently configured to receive scheduled notifications, 
 * this is being done by sending the intent directly to the ServiceReceiver 
 *
 */
public class AlarmManagerHandler extends BroadcastReceiver {

	/**
	 * Receives nothing; scheduled notifications are delivered to ServiceReceiver instead.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
