/*
 * Builds the detail screen for one rich message as a vertical layout split into two halves. The
 * top half shows the card's image, bold subject and bordered action button in the card's colours.
 * The bottom half is a JavaScript-enabled WebView that renders the message's HTML body. The image
 * is fetched in the background by CardImageRetriever and scaled when it arrives, so the layout is
 * returned before the image appears. Whenever page content asks for a custom view, the WebView's
 * chrome client places a full-screen frame on top of the layout.
 */
package com.pribelix.android.sdk.rich.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.rich.RichMessage;

	/**
	 * Holds no state, so each call to its method builds a fresh, independent view tree.
	 */
	public class RichCardDetailUtils {
		
		/**
		 * Always returns the outer layout; the child views are added only when a message is given.
		 * Images and web content fill in after the method returns.
		 */
		@SuppressLint("SetJavaScriptEnabled")
		public LinearLayout buildGridCardView(final Activity activity, final RichMessage richMessage) {
			// Build view
			final LinearLayout parentLayout = new LinearLayout(activity);
			parentLayout.setOrientation(LinearLayout.VERTICAL);
			parentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// A null message yields an empty vertical layout, not an exception.
			if (richMessage != null) {
				// Load card colours
				int backgroundColour = Color.parseColor("#ffffff");
				// Any failure to parse the message's colour, such as a null or malformed string,
				// keeps the white default. The foreground colour below falls back to black the
				// same way.
				try {
					backgroundColour = Color.parseColor(richMessage.getCardBackgroundColour());
				} catch (Exception e) {}
				int foregroundColour = Color.parseColor("#000000");
				try {
					foregroundColour = Color.parseColor(richMessage.getCardForegroundColour());
				} catch (Exception e) {}
				
				// Add layouts to view
				final LinearLayout topLayout = new LinearLayout(activity);
				parentLayout.addView(topLayout);
				// topLayout and bottomLayout are both MATCH_PARENT with equal weight 1, so the
				// vertical parent splits its height into equal halves: card area above, web view
				// below.
				topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
				topLayout.setPadding(10, 10, 10, 10);
				topLayout.setOrientation(LinearLayout.VERTICAL);
				topLayout.setGravity(Gravity.CENTER);
				topLayout.setBackgroundColor(backgroundColour);
				final RelativeLayout cardLayout = new RelativeLayout(activity);
				topLayout.addView(cardLayout);
				cardLayout.setGravity(Gravity.CENTER);
				cardLayout.setBackgroundColor(backgroundColour);
				cardLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				final LinearLayout bottomLayout = new LinearLayout(activity);
				parentLayout.addView(bottomLayout);
				bottomLayout.setOrientation(LinearLayout.VERTICAL);
				bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
				
				// Card image
				final ImageView cardImage = new ImageView(activity);
				// The id is set so the subject's RelativeLayout BELOW rule can refer to this
				// image.
				cardImage.setId(1111111111);
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				cardLayout.addView(cardImage, imageParams);
				cardImage.setLayoutParams(imageParams);
				cardImage.setBackgroundColor(backgroundColour);
				// Only a non-null, non-empty URL starts a download; otherwise the image view stays
				// empty and takes no space.
				if (richMessage.getCardImageUrl() != null && !"".equals(richMessage.getCardImageUrl())) {
					final CardImageRetriever retriever = new CardImageRetriever(new CardImageRetriever.ImageHandler() {
						@Override
						public void onReceivedImage(Bitmap result) {
							if (result != null) {
								// Get device display size
								Display display = activity.getWindowManager().getDefaultDisplay();
								Point screenSize = ScalingUtilities.getDisplaySize(display);
								
								// Resize
								if (RichCardDetailOptions.autoScaleImage) {
									// Auto-scaling targets the screen width less 50 px and a third
									// of the screen height less 50 px. For example, a 1080x1920
									// display gives 1030x590, passed with ScalingLogic.FIT.
									result = ScalingUtilities.createScaledBitmap(result, (screenSize.x-50), (screenSize.y/3)-50, ScalingUtilities.ScalingLogic.FIT);
								} else {
									// With auto-scaling off, the fixed pixel sizes from
									// RichCardDetailOptions are used whatever the screen size.
									result = ScalingUtilities.createScaledBitmap(result, RichCardDetailOptions.cardImageWidth, RichCardDetailOptions.cardImageHeight, ScalingUtilities.ScalingLogic.FIT);
								}
								cardImage.setImageBitmap(result);
							}
						}
					});
					// From Honeycomb on, the thread-pool executor lets this download run in
					// parallel with other tasks instead of queuing behind them on AsyncTask's
					// serial default.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						retriever.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, richMessage.getCardImageUrl());
					} else {
						retriever.execute(richMessage.getCardImageUrl());
					}
				}
				
				// Add text to view
				final TextView cardSubject = new TextView(activity);
				cardLayout.addView(cardSubject);
				RelativeLayout.LayoutParams subjectParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Positions the subject directly under the image, using the id set on it above.
				subjectParams.addRule(RelativeLayout.BELOW, cardImage.getId());
				subjectParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				cardSubject.setLayoutParams(subjectParams);
				cardSubject.setGravity(Gravity.CENTER);
				cardSubject.setText(richMessage.getSubjectLine());
				cardSubject.setBackgroundColor(backgroundColour);
				cardSubject.setTextColor(foregroundColour);
				cardSubject.setTextSize(TypedValue.COMPLEX_UNIT_SP, RichCardDetailOptions.cardSubjectFontSize);
				// A null typeface keeps the default family and only applies the bold style.
				cardSubject.setTypeface(null, Typeface.BOLD);
				
				// Add card button
				final Button cardButton = new Button(activity);
				cardLayout.addView(cardButton);
				RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// The button is pinned to the bottom of the card area, full width, so image and
				// subject sit above it.
				buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				cardButton.setLayoutParams(buttonParams);
				cardButton.setBackgroundColor(backgroundColour);
				cardButton.setTextColor(foregroundColour);
				cardButton.setText(richMessage.getCtaButtonText());
				
				// Set shape/colours of card button
				GradientDrawable gdDefault = new GradientDrawable();
				gdDefault.setColor(backgroundColour);
				// Corner radius and stroke width are raw pixels. The drawable replaces the flat
				// background colour set just above.
				gdDefault.setCornerRadius(10);
				gdDefault.setStroke(2, foregroundColour);
				// setBackground exists only from Jelly Bean; older versions use the deprecated
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					cardButton.setBackground(gdDefault);
				} else {
					cardButton.setBackgroundDrawable(gdDefault);
				}
				
				// Add click listener to button
				cardButton.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(android.view.View v) {
		    			// The event is registered before the URL is opened, so the click is
		    			// recorded even when no activity can handle the URL.
		    			OlAndroidLibrary.getInstance(activity).registerAppEvent("Button Click", "Card Action Button Clicked", richMessage.getPhash());
		    			try {
		    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(richMessage.getCtaButtonUrl()));
		    				activity.startActivity(browserIntent);
		    			} catch (NullPointerException | ActivityNotFoundException e) {
		    				// No URL, or no app on the device to open it
		    				Logger.e("Could not open the card's action URL", e);
		    			}
		    		}
		    	});
				
				// Add web view to layout
				final WebView browser = new WebView(activity);
				bottomLayout.addView(browser);
				browser.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// JavaScript is on for the message HTML, while file-system access is switched off.
				// The two cross-file-URL flags are set only where the API provides them (Jelly
				// Bean and later).
				browser.getSettings().setJavaScriptEnabled(true);
				browser.getSettings().setAllowFileAccess(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					browser.getSettings().setAllowFileAccessFromFileURLs(false);
					browser.getSettings().setAllowUniversalAccessFromFileURLs(false);
				}
				browser.setWebChromeClient(new WebChromeClient());
		        
		        // Enable full-screen viewing of vids
		        final FrameLayout fullScreenView = new FrameLayout(activity);
		        fullScreenView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		        fullScreenView.setVisibility(View.GONE);
		        // Single-element arrays let the anonymous chrome client below read and replace the
		        // current custom view and callback, which it could not do with final locals.
		        final View[] customView = new View[1];
		        final WebChromeClient.CustomViewCallback[] customViewCallback = new WebChromeClient.CustomViewCallback[1];
		        browser.setWebChromeClient(new WebChromeClient() {
		            @Override
					public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		                // Only one custom view is shown at a time; a second request is dismissed
		                // at once through its own callback.
		                if (customView[0] != null)
		                    callback.onCustomViewHidden();
		                else {
		                    fullScreenView.setVisibility(View.VISIBLE);
		                    // The full-screen frame is added to parentLayout only while a custom
		                    // view is showing, and is brought to the front so it covers the card
		                    // and web view.
		                    parentLayout.addView(fullScreenView);
		                    fullScreenView.bringToFront();
		                    fullScreenView.addView(view);
		                    view.bringToFront();
		                    customView[0] = view;
		                    customViewCallback[0] = callback;
		                }
		            }

		            @Override
					public void onHideCustomView() {
		                // A hide with nothing shown is ignored, which also keeps the stored
		                // callback from being used when null.
		                if (customView[0] == null) return;
		                customView[0].setVisibility(View.GONE);
		                fullScreenView.removeView(customView[0]);
		                parentLayout.removeView(fullScreenView);
		                // The view is detached and the field cleared before the stored callback is
		                // told, so a show request that arrives during that call starts from a
		                // clean state.
		                customView[0] = null;
		                customViewCallback[0].onCustomViewHidden();
		                fullScreenView.setVisibility(View.GONE);
		            }
		        });
		        
		        // Insert message body as HTML
				browser.loadDataWithBaseURL("file:///android_res/raw/", richMessage.getContentHtml(), "text/html", "utf-8", null);
			}
			
			
			// Returned at once, while the image download and HTML rendering may still be in
			// progress.
			return parentLayout;
		}
		
	}
