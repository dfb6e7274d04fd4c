/*
 * Shows the current message of the shared RichCardBannerManager as a tappable banner in a
 * LinearLayout that the fragment creates. While resumed, it listens for the manager's
 * NEW_MESSAGE_BROADCAST. On each broadcast and on resume it rebuilds the banner: a plain text row
 * when the manager reports no messages, otherwise a RichBannerItem with the card image, subject
 * and colours. bannerDisplayed makes the optional RichCardBannerHandler hear willDisplayBanner and
 * bannerDidDisplay around the first display after creation or after onStop. Tapping the item opens
 * the detail or grid activity set in RichCardBannerOptions.
 */
package com.pribelix.android.sdk.rich.view;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;

@TargetApi( Build.VERSION_CODES.HONEYCOMB )
public class RichCardBannerFragment extends Fragment {

	/**
	 * Set in onAttach; it is the context for the manager singleton and the activity used to start
	 * the card activities.
	 */
	private Activity currentActivity;
	private BroadcastReceiver bannerChangedReceiver;
	
	private RichCardBannerHandler richCardBannerHandler;
	
	/**
	 * True once the handler callbacks have run for the current display; onStop clears it so the
	 * next display calls them again.
	 */
	private boolean bannerDisplayed = false;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		bannerChangedReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive( Context context, Intent intent ) {
				
				bannerHasUpdated();
				
			}
		};
	}
	
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	@Override
	public void onResume() {
		super.onResume();
		// Registration is tied to resume and pause, so the banner is only redrawn while the
		// fragment is in the foreground.
		getActivity().registerReceiver( bannerChangedReceiver, new IntentFilter( RichCardBannerManager.NEW_MESSAGE_BROADCAST ) );
		// Counts this banner as visible: the manager's timer only moves to the next message while
		// this count is above zero, so each resume must be matched by the pause below.
		RichCardBannerManager.getInstance(currentActivity).fragmentResume();
		// Draws at once rather than waiting for the next broadcast, so a returning fragment shows
		// the current message straight away.
		bannerHasUpdated();
	}
	
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	@Override
	public void onPause() {
		super.onPause();
		
		RichCardBannerManager.getInstance(currentActivity).fragmentPause();
		
		try {
			// unregisterReceiver throws if the receiver is not registered; any exception here is
			// ignored.
			getActivity().unregisterReceiver( bannerChangedReceiver );
		} catch ( Exception e ) {
			// ignore
		}
		
	}

	@Override
	public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container,
	                          @Nullable Bundle savedInstanceState ) {

		// The container starts empty; bannerHasUpdated fills it and replaces its child on each
		// update.
		LinearLayout bannerView = new LinearLayout( inflater.getContext() );
		// enable the animation on the linear layout
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			// Gives the container the platform's default change animations for its children.
			bannerView.setLayoutTransition( new LayoutTransition() );
		}
		bannerView.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT ));
		
		return bannerView;
		
	}
	
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		bannerDisplayed = false;
	}
	
	@Override
	public void onAttach( Activity context ) {
		super.onAttach( context );
		currentActivity = context;
	}
	
	public void setRichCardBannerHandler( RichCardBannerHandler richCardBannerHandler ) {
		this.richCardBannerHandler = richCardBannerHandler;
	}
	
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	private void bannerHasUpdated() {
		
		// This is the root built in onCreateView, so the cast holds; getView is null once the view
		// has been destroyed.
		LinearLayout topView = (LinearLayout) getView();
		
		FragmentActivity activity = getActivity();
		
		// handle a no message
		if ( RichCardBannerManager.getInstance( currentActivity ).isNoMessages() ) {
		
			// The handler hears willDisplayBanner only if no banner has been shown since creation
			// or the last onStop.
			if ( !bannerDisplayed && richCardBannerHandler != null ) {
				richCardBannerHandler.willDisplayBanner();
			}
			
			topView.removeAllViewsInLayout();
			TextView noContentTextView = new TextView( activity );
			// Height is converted from dp, as for the message item.
			noContentTextView.setHeight( ScalingUtilities.dpToPx( RichCardBannerOptions.bannerHeight, activity ) );
			noContentTextView.setBackgroundColor( Color.parseColor( "#FFFFFF" ) );
			noContentTextView.setTextSize( RichCardBannerOptions.bannerTextFontSize );
			noContentTextView.setTextColor( Color.parseColor( "#000000" ) );
			noContentTextView.setText( RichCardBannerOptions.noContentText );
			
			topView.addView( noContentTextView );
			
			if ( !bannerDisplayed && richCardBannerHandler != null ) {
				richCardBannerHandler.bannerDidDisplay();
				bannerDisplayed = true;
			}
			// Set even when there is no handler, so a handler added later gets no callbacks for
			// this session.
			bannerDisplayed = true;
			
			return;
		}
		
		// The manager turns a negative index into 0 and returns null only when its message list is
		// empty.
		RichMessage currentMessage = RichCardBannerManager.getInstance( currentActivity ).getCurrentMessage();
		
		if ( currentMessage == null ) {
			return;
		}
		
		// Building the item loads any stored image for the message and scales it.
		RichBannerItem bannerItem = new RichBannerItem( activity, topView, currentMessage );

		if ( topView == null ) {
			return;
		}
		// removeAllViewsInLayout drops the previous item without asking for a layout pass; the
		// addView below asks for one.
		topView.removeAllViewsInLayout();
		
		if ( !bannerDisplayed && richCardBannerHandler != null ) {
			richCardBannerHandler.willDisplayBanner();
		}
		
		topView.addView( bannerItem );
		
		// Unlike the no-message branch, bannerDisplayed stays false here when there is no handler.
		if ( !bannerDisplayed && richCardBannerHandler != null ) {
			richCardBannerHandler.bannerDidDisplay();
			bannerDisplayed = true;
		}
		
	}

	/**
	 * One banner row: the image on the left and bold subject text on the right, both on the
	 * message's background colour, with a click that opens the message.
	 */
	class RichBannerItem extends LinearLayout {
		
		public RichBannerItem( final Context context, LinearLayout topView, final RichMessage richMessage ) {
			super( context );
			
			// get the screen dpi and calculate the height.
			int scaledBannerHeight = ScalingUtilities.dpToPx( RichCardBannerOptions.bannerHeight, context );
			
			int bkgdColor = Color.parseColor( "#ffffff" );
			try {
				// Falls back to white when the colour string is null or in a form Color.parseColor
				// rejects, since it throws then.
				bkgdColor = Color.parseColor( richMessage.getCardBackgroundColour() );
			} catch ( Exception e ) {
				//use the default
			}

			int textColor = Color.parseColor("#000000");
			try {
				textColor = Color.parseColor( richMessage.getCardForegroundColour() );
			} catch ( Exception e ) {
				//use the default
			}
			
			this.subject = richMessage.getSubjectLine();
			
			this.setOnClickListener( new OnClickListener() {

				@Override
				public void onClick( View v ) {
					
					Intent openCard;
					
					// The detail activity opens the single message and tags the source as the
					// ticker; the grid activity gets the same message ids.
					if ( RichCardBannerOptions.forwardToDetail ) {
						openCard = new Intent( context, RichCardBannerOptions.richDetailActivity );
						openCard.putExtra( "SOURCE_VIEW", "Ticker View" );
						
					} else {
						openCard = new Intent( context, RichCardBannerOptions.richGridActivity );
					}
					
					openCard.putExtra( RichCardBannerOptions.MESSAGE_DB_ID, richMessage.getLocalDbId() );
					openCard.putExtra( RichCardBannerOptions.MESSAGE_ID, richMessage.getMessageId() );
					// Started from the attached activity rather than from the view's context.
					currentActivity.startActivity( openCard );
				}
			});
			
			this.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
																 scaledBannerHeight ) );
			
			this.setBackgroundColor( bkgdColor );
			this.setOrientation( LinearLayout.HORIZONTAL );
			
			LinearLayout imageLayout = new LinearLayout( context );
			// Both children are MATCH_PARENT wide in a horizontal row, so the weights share out a
			// negative remainder. The image takes 1/2.8 of the width (about 36%) and the text
			// takes 1.8/2.8 (about 64%).
			imageLayout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
																	  LinearLayout.LayoutParams.MATCH_PARENT, 1.8f ) );
			imageLayout.setGravity( Gravity.CENTER );
			this.addView( imageLayout );
			
			ImageView bannerImage = new ImageView( context );
			bannerImage.setBackgroundColor( bkgdColor );
			imageLayout.addView( bannerImage );
			bannerImage.setPadding( 0, 0, 10, 0 );
			
			/** load the image if there is one */
			if ( richMessage.getCardImageUrl() != null && !"".equals( richMessage.getCardImageUrl() ) ) {

				RichMessageUtility richMessageUtil = new RichMessageUtility( context );
				// Only an image already stored for the message is shown. Nothing is downloaded
				// here, so a missing image leaves the ImageView empty.
				Bitmap resultBitmap = richMessageUtil.getImageForMessage( richMessage );

				if ( resultBitmap != null ) {
					Display display = currentActivity.getWindowManager().getDefaultDisplay();
					Point screenSize = ScalingUtilities.getDisplaySize( display );

					if ( RichCardBannerOptions.autoScaleImage ) {
						// a third of the screen width, less some padding
						resultBitmap = ScalingUtilities.createScaledBitmap( resultBitmap, screenSize.x / 3 - 10,
								scaledBannerHeight - 10, ScalingUtilities.ScalingLogic.FIT );
					} else {

						// use the configured sizes

						int imageWidth = ScalingUtilities.dpToPx( RichCardBannerOptions.bannerImageWidth, context );
						// The configured sizes are in dp and are converted to pixels, like the
						// banner height.
						int imageHeight = ScalingUtilities.dpToPx( RichCardBannerOptions.bannerImageHeight, context );

						resultBitmap = ScalingUtilities.createScaledBitmap( resultBitmap, imageWidth, imageHeight,
								ScalingUtilities.ScalingLogic.FIT );

					}

					bannerImage.setImageBitmap( resultBitmap );
				} // end of bitmap != null
			}

			// add a view for the text
			LinearLayout textLayout = new LinearLayout( context );
			textLayout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f ) );

			textLayout.setVerticalGravity( Gravity.CENTER );
			textLayout.setHorizontalGravity( Gravity.START );
			this.addView( textLayout );

			TextView title = new TextView( context );
			// set the text and style
			textLayout.addView( title );
			title.setPadding( 10, 0, 0, 0 );
			
			title.setText( richMessage.getSubjectLine() );
			title.setBackgroundColor( bkgdColor );
			title.setTextColor( textColor );
			
			// The size is given in sp; the no-content row uses the one-argument setTextSize, which
			// also takes sp.
			title.setTextSize( TypedValue.COMPLEX_UNIT_SP, RichCardBannerOptions.bannerTextFontSize );
			title.setTypeface( null, Typeface.BOLD );
		}

		/**
		 * Used only by toString.
		 */
		String subject;

		@Override
		public String toString() {
			return "RichBannerItem{" + "subject='" + subject + '\'' + '}';
		}
	}
	
}
