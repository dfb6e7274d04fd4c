package com.pribelix.android.sdk.rich.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;
import com.pribelix.android.sdk.rich.RichMessagesResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared owner of the banner message list and the timer that rotates the current message.
 */
public class RichCardBannerManager {
	
	/** package broadcast available to prompt the current banner for refresh */
	public static final String NEW_MESSAGE_BROADCAST = "OL_NEWBANNERMESSAGE";
	
	private static RichCardBannerManager instance;
	
	public static synchronized RichCardBannerManager getInstance(Context context) {
		if ( instance == null ) {
			// The application context of the first caller is kept for the life of the process and
			// used for every broadcast, so no activity is held.
			instance = new RichCardBannerManager(context.getApplicationContext());
		}
		return instance;
	}
	
	public boolean isNoMessages() {
		return noMessages;
	}

	/**
	 * Index into currentMessages; -1 means no message is chosen yet.
	 */
	private int currentMessageIndex = -1;
	private boolean noMessages = false;

	// the messages the banner cycles through
	private List<RichMessage> currentMessages = new ArrayList<RichMessage>();
	
	// timer that moves the banner on to the next message
	private CountDownTimer messageTimer;
	
	private BroadcastReceiver trackingIdChangedReceiver;
	private Context context;
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Number of resumed banner fragments; it can go negative if pause calls outnumber resume
	 * calls.
	 */
	private int numberOfBanners = 0;
	
	public void fragmentResume() {
		synchronized( this ) {
			numberOfBanners = numberOfBanners + 1;
		}
	}
	
	public void fragmentPause() {
		synchronized( this ) {
			numberOfBanners = numberOfBanners - 1;
		}
	}
	
	protected RichCardBannerManager(Context context) {
		
		this.setContext(context);
		loadMessages();
		
		trackingIdChangedReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive( Context context, Intent intent ) {
				
				loadMessages();
				
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( "com.pribelix.android.sdk.TRACKING_ID_CHANGED" );
		intentFilter.addAction( "com.pribelix.android.sdk.SESSION_STARTED" );
		// Messages are reloaded whenever the tracking id changes or a session starts.
		context.registerReceiver( trackingIdChangedReceiver, intentFilter );
		
	}

	private void stop() {
		if ( messageTimer != null ) {
			messageTimer.cancel();
			messageTimer = null;
		}
		
	}
	
	/**
	 * Shows the first message at once, then moves on every bannerAnimationTimeSeconds; with the
	 * default 5 that is every 5000 ms.
	 */
	private void start() {
		
		// A rotation left from an earlier load is cancelled, so only one timer runs.
		stop();
		currentMessageIndex = -1;
		this.displayNextBannerItem();
		
		int millisInFuture = RichCardBannerOptions.bannerAnimationTimeSeconds * 1000;
		
		messageTimer = new CountDownTimer( millisInFuture, millisInFuture) {
			
			@Override
			public void onTick( long millisUntilFinished ) {
				
				
			}
			
			@Override
			public void onFinish() {
				
				if ( numberOfBanners > 0 ) {
					// only display banners if there is a listener
					RichCardBannerManager.this.displayNextBannerItem();
				}
				// restart this timer
				start();
			}
		};
		
		messageTimer.start();
		
	}
	
	private void displayNextBannerItem() {

		currentMessageIndex = currentMessageIndex + 1;
		
		// Wraps to 0, so with 3 messages the index runs 0, 1, 2, 0.
		if ( currentMessageIndex >= currentMessages.size() ) {
			currentMessageIndex = 0;
		}
		
		Logger.v( "Update RichMessage Banners" );
		final Intent intent = new Intent( NEW_MESSAGE_BROADCAST );
		context.sendBroadcast( intent );
	}
	
	public RichMessage getCurrentMessage() {
		
		if ( currentMessages.size() < 1 ) {
			return null;
		}
		
		if ( currentMessageIndex < 0 ) {
			currentMessageIndex = 0;
		}
		
		return currentMessages.get( currentMessageIndex );
	}
	
	private void preLoadMessageImages( final List<RichMessage> messages ) {
		
		if ( messages == null || messages.size() == 0 ) {
			// May store null, so getCurrentMessage would throw on currentMessages.size(); the
			// banner checks isNoMessages first.
			currentMessages = messages;
			noMessages = true;
			final Intent intent = new Intent( NEW_MESSAGE_BROADCAST );
			context.sendBroadcast( intent );
			return;
		}
		
		List<RichMessage> loadList = new ArrayList<RichMessage>();
		
		for ( RichMessage message : messages ) {
			if ( message.getCardImageUrl() != null && !"".equals( message.getCardImageUrl() ) ) {
				loadList.add( message );
			}
		}
		
		// No images to fetch, so rotation starts at once.
		if ( loadList.size() == 0 ) {
			currentMessages = messages;
			this.start();
			return;
		}
		
		RichMessage[] toLoad = loadList.toArray( new RichMessage[loadList.size()] );
		
		CardImageRetrieverPreLoad imagePreloader = new CardImageRetrieverPreLoad( new CardImageRetrieverPreLoad.ImagePreloadHandler() {
			
			@Override
			public void onPreLoad() {

				// The new list is only published after the images are loaded, so the banner does
				// not show cards before their images exist.
				currentMessages = messages;
				
				RichCardBannerManager.this.start();
				
			}
		}, context);
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			// execute() runs tasks sequentially by default
			imagePreloader.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR , toLoad );
		} else {
			imagePreloader.execute( toLoad );
		}
		
	}
	
	/**
	 * Gets the messages from the server then starts.
	 * If that fails the stored messages are used.
	 */
	private void loadMessages() {
		
		noMessages = false;
		currentMessageIndex = -1;
		
		final RichMessageUtility richMessageUtility = new RichMessageUtility(context);
		
		// Cancels the old timer so two rotations never run at once.
		stop();
		// clear existing timer

		richMessageUtility.getMessagesFromPribelix(new RichMessagesResponseHandler() {
			@Override
			public void onSuccess( List<RichMessage> messages ) {

				synchronized (RichCardBannerManager.this ) {

					preLoadMessageImages(messages);

				}

			}

			@Override
			public void onFailure( String errorMessage ) {

				synchronized (RichCardBannerManager.this ) {

					// fall back to the stored messages
					List<RichMessage> messages = richMessageUtility.getAll();

					preLoadMessageImages(messages);

				}

			}

		});
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		try {
		    // Unregistering may throw if the receiver is already gone; it is ignored so
		    // finalization cannot crash the app.
		    context.unregisterReceiver(trackingIdChangedReceiver);
		} catch ( Exception e ) {
			// we just need to avoid app crashes
		}
		
	}
	
}
