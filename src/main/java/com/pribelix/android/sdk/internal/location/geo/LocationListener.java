/*
 * Receives location fixes from the Google Play services location API and forwards each one, with
 * the context given at construction, to the GeoLocationService's receivedLocation.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;

import com.pribelix.android.sdk.internal.log.Logger;

public class LocationListener implements com.google.android.gms.location.LocationListener
{
	final String TAG = getClass().getName();
	Context mContext;
	GeoLocationService mCommonLocation;
	PollLocation mPollLocation;

	public LocationListener(Context context, GeoLocationService commonLocation, PollLocation pollLocation)
	{
		mContext = context;
		mCommonLocation = commonLocation;
		mPollLocation = pollLocation;
	}
	
	@Override
	public void onLocationChanged(Location location) 
	{	
		Logger.v(TAG ,": onLocationChanged (Google GMS Location)");
		Logger.v(TAG ,"Location : " + location.toString());
		
		// Any exception thrown while handling the fix is logged as a warning and not rethrown, so
		// it never reaches the caller of onLocationChanged.
		try
		{
			mCommonLocation.receivedLocation(mContext, location);		
		}
		catch (Exception ex)
		{
			Logger.w(TAG ,"Exception caught in the poll gps location listener: " + ex);
		}
	}
}
