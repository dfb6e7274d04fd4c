package com.pribelix.android.sdk.internal.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBuilder {
    public final static String SOUND_KEY = "sound";
    public final static String BIG_PICTURE_KEY = "big_picture";
    public final static String INBOX_KEY = "inbox";
    
    private Class<? extends Activity> overrideActivity;
    public void setOverrideActivity(Class<? extends Activity> overrideActivity) {
        this.overrideActivity = overrideActivity;
    }
	private final Settings settings;
	private final Resources resources;
	private final HttpClient client;
	
	public MessageBuilder(Settings settings, HttpClient client) {
		this.settings = settings;
		this.resources = settings.getContext().getResources();
		this.client = client;
	}
	
	static final Integer pCodeLength = 5;
    /**
     * Builds a message from the bundle - typically from a GCM message
     * @param extras - push payload; keys other than the hash and text become metadata
     */
    public void buildMessage(Bundle extras){
    	String pHash = null;
    	JSONObject metaData=new JSONObject();
    	String messageText = null;
        try {
            for (String key : extras.keySet()) {
            	// The "p" value becomes the hash only when it is longer than pCodeLength
            	// characters; a shorter or equal "p" falls through and is kept as metadata. A
            	// missing string value here throws, which the catch below logs, leaving the rest
            	// of the keys unread.
            	if(key.compareToIgnoreCase("p")==0 && extras.getString(key).length()>pCodeLength){
            		pHash = extras.getString(key); // Extract hash from other data
            	} else if(key.compareToIgnoreCase("payload")==0 && extras.getString(key).length()>0){
            		messageText=extras.getString(key); // Extract message from other data
            	} else {
            		metaData.put(key, extras.get(key));
            	}
            }
        } catch (Exception e) {
            Logger.e("Error with push payload",e);
        }

        buildMessage(messageText, metaData, pHash);
    }
    
	
	/**
	 * Builds a message from the given text and metadata - typically from a local notification
	 * @param metaDataString - potentially JSON formated
	 */
	public void buildMessage(String pushText, String metaDataString, String phash){

		// Only string-convertible values are copied; a key whose value getString rejects is
		// skipped silently, so nested values arrive flattened to strings or not at all.
		JSONObject metaData=new JSONObject();
		try { 
			if (metaDataString!=null && metaDataString.length()!=0){
				JSONObject mdata = null;
				try {
					mdata = new JSONObject(metaDataString);
				} catch (JSONException ex) {
					Logger.e("Json error in launch local notification", ex);
				}
				if (mdata != null) {
					Iterator<String> iter = mdata.keys();
					while(iter.hasNext()){
					    String key = iter.next();
					    try {
					    	String value = mdata.getString(key);
					        metaData.put(key, value);
					    } catch (JSONException e) {

					    }
					}
				}
			}
		} catch (Exception e) {
			Logger.e("Error with push payload",e);
		}
		
        
		buildMessage(pushText, metaData, phash);
	}
	
	public void buildMessage(final String pushText, final JSONObject metadata, final String phash){
		// Building may download a big picture, so on the main thread the work moves to an
		// AsyncTask; on any other thread it runs inline and blocks the caller.
		if(Looper.myLooper()==Looper.getMainLooper()){
			//A UI thread can't make image network calls so pass it to background thread to build
			AsyncTask<Void, Void,NotificationCompat.Builder> task = new AsyncTask<Void,Void,NotificationCompat.Builder>(){

				@Override
				protected NotificationCompat.Builder doInBackground(Void... params) {
					buildMessageSync(pushText, metadata, phash);
					return null;
				}
				
			};
			task.execute();
		}else {
			buildMessageSync(pushText, metadata, phash);
		}
	}
	
    /**
     * Builds and shows an android notification
     * @param pushText
     * @param metadata
     * @param phash
     */
    public void buildMessageSync(String pushText, JSONObject metadata, String phash) {
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(settings.getContext())
                .setContentTitle(settings.getAppName())
                .setContentText(pushText)
                .setSmallIcon(settings.getAppIcon());
        
        int backgroundColor = settings.getIconBackgroundColor();
        // A value of -1 means no background color is configured, so the builder keeps its default
        // color.
        if (backgroundColor!=-1) {
            mBuilder.setColor(backgroundColor);
        }

        mBuilder.setAutoCancel(true);
        int notificationDefaults = Notification.DEFAULT_VIBRATE | // Must be requested in manifest
                Notification.DEFAULT_LIGHTS;
        // A custom sound replaces the default one; vibration and lights stay default either way.
        if (!assignSoundToNotification(metadata, mBuilder)) {
            notificationDefaults |= Notification.DEFAULT_SOUND;
        }
        mBuilder.setDefaults(notificationDefaults);

        assignStyle(metadata, mBuilder, pushText);

        // Creates an explicit intent for an Activity in your app
        Class notificationContentIntentClass=null;
        // An override activity takes precedence over the activity named in settings. If the named
        // class is missing, the class stays null and the intent is still created, without one.
        if(overrideActivity!=null){
            notificationContentIntentClass = overrideActivity;
        } else {
            try {
                notificationContentIntentClass = Class.forName(settings.getNotificationActivity());
            } catch (ClassNotFoundException e) {
                Logger.e("Failed to create activity for notification intent", e);
            }
        }
        
        Intent notificationContentIntent = notificationContentIntentClass != null
                ? new Intent(settings.getContext(), notificationContentIntentClass) : new Intent();
        // The hash is always put under "p", even when null; a metadata key "p" written below
        // overwrites it.
        notificationContentIntent.putExtra("p", phash);
        
        // Add meta data to intent
        if(metadata!=null){
        	Iterator<String> iter = metadata.keys();
			while(iter.hasNext()){
			    String key = iter.next();
			    try {
			    	String value = metadata.getString(key);
			        notificationContentIntent.putExtra(key, value);
			    } catch (JSONException e) {

			    }
			}
        }

        // The id is the current time truncated to int, so two notifications built in the same
        // millisecond replace each other.
        int messageId = (int) System.currentTimeMillis();

        // Need to set flags for retrieving intent data; the id as request code keeps each
        // notification's extras apart.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(settings.getContext(), messageId, notificationContentIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) settings.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotificationManager.notify(messageId, mBuilder.build());
    }

	private boolean assignSoundToNotification(JSONObject metadata, NotificationCompat.Builder builder) {
		if (metadata == null) {
			return false;
		}
		String sound = metadata.optString(SOUND_KEY);
		// An empty or missing sound key leaves the default sound in place.
		if (sound.length() < 1) {
			return false;
		}
		// getIdentifier returns 0 when no raw resource has this name; the URI is still built and
		// set with that id.
		int soundResourceId = resources.getIdentifier(sound, "raw", settings.getContext().getPackageName());
		Uri soundResource = Uri.parse("android.resource://" + settings.getContext().getPackageName() + "/" + soundResourceId);
		builder.setSound(soundResource);

		return true;
	}

	private void assignStyle(JSONObject metadata, NotificationCompat.Builder builder, String text) {
		if (metadata == null) {
			return;
		}
		String bigPicture = metadata.optString(BIG_PICTURE_KEY);
		if (bigPicture.length() < 1) {
			return;
		}
		try {
			Bitmap bitMap = client.loadBitMap(bigPicture);
			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			style.setBigContentTitle(settings.getAppName());
			style.bigPicture(bitMap);
			style.setSummaryText(text);
			builder.setStyle(style);
		} catch (IOException e) {
			Logger.e("Failed to load image", e);
		}
	}
    
}
