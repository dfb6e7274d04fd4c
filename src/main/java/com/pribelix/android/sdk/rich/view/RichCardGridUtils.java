/*
 * Builds a GridView of rich-message cards that fills in asynchronously. It first shows a single
 * spinner cell and requests messages from RichMessageUtility. On success it swaps the adapter for
 * a single no-content text cell or for one card button per message. Padding, spacing and card
 * sizes come from the static RichCardGridOptions, either derived from the screen size or taken as
 * fixed pixels. Each card loads its image in the background as a top compound drawable, and on
 * click starts the given detail activity with the message's ids as intent extras. On failure the
 * spinner stays and only a log entry is written.
 */
package com.pribelix.android.sdk.rich.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;
import com.pribelix.android.sdk.rich.RichMessagesResponseHandler;

import java.util.List;

	/**
	 * Holds no state; all configuration is read from the static RichCardGridOptions at the time
	 * each view is built.
	 */
	public class RichCardGridUtils {
		
		/**
		 * Returns the grid at once with the loading adapter in place. The real adapter is set
		 * later by the response handler, which captures context, gridView and detailActivity.
		 */
		public GridView buildCardGridView(final Activity context, final Class detailActivity) {
			
			// Create grid view and center its content
			final GridView gridView = new GridView(context);
			gridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// gridBackgroundColour must be a colour Color.parseColor accepts, or this call throws.
			// The same option is parsed again by the loading and no-content cells.
			gridView.setBackgroundColor(Color.parseColor(RichCardGridOptions.gridBackgroundColour));
			gridView.setGravity(Gravity.CENTER);
			// Columns stretch to share the width left after padding and spacing.
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			
			// Show loading message whilst waiting for result from server
			gridView.setAdapter(new LoadingAdapter(context));
			
			// Get messages from Pribelix
			RichMessageUtility utils = new RichMessageUtility(context);
			// The adapter swap happens only in this callback, so the grid keeps showing the
			// spinner until a response arrives.
			utils.getMessagesFromPribelix(new RichMessagesResponseHandler() {
				@Override
				public void onSuccess(List<RichMessage> messages) {
					// Show "no content" message if there are no messages to display
					if (messages.isEmpty()) {
						// An empty list replaces the spinner with a single centred text cell, and
						// no grid layout is applied.
						NoContentAdapter noContentAdapter = new NoContentAdapter(context);
						gridView.setAdapter(noContentAdapter);
					// Otherwise build and display grid
					} else {
						// Columns, padding and spacing are set just before the card adapter is
						// installed, so the single loading and no-content cells are laid out with
						// the grid's defaults.
						applyGridLayout(context, gridView);
						CardGridAdapter adapter = new CardGridAdapter(messages, context, detailActivity);
						gridView.setAdapter(adapter);
					}
				}
				
				@Override
				public void onFailure(String cause) {
					// The loading adapter is left in place, so the user keeps seeing the spinner.
					Logger.e("Failed to get messages for rich grid view: " + cause);
				}
			});
			
			return gridView;
			
		}
		
		/**
		 * Sets column count and spacing. In auto mode it derives them from the screen size;
		 * otherwise it applies the fixed pixel options.
		 */
		private void applyGridLayout(final Activity context, final GridView gridView) {
			
			// Set number of columns
			gridView.setNumColumns(RichCardGridOptions.gridColumns);
			
			// If user wants auto-layout grid
			if (RichCardGridOptions.autoLayoutGrid) {
				// Get device display size
				Display display = context.getWindowManager().getDefaultDisplay();
				// For example, a 1080x1920 display gives integer-divided values of 1080/34 = 31 px
				// side padding, 1920/29 = 66 px top and bottom padding, and 1920/25 = 76 px
				// between rows.
				Point screenSize = ScalingUtilities.getDisplaySize(display);
				
				// Calculate padding based on screen size
				int horizontalPadding = screenSize.x / 34;
				int verticalPadding = screenSize.y / 29;
				int cardVerticalPadding = screenSize.y / 25;
				
				// Set padding, spacing
				gridView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
				gridView.setVerticalSpacing(cardVerticalPadding);
				// Horizontal spacing is zero in auto mode; the gaps come from each card being
				// narrower than its stretched column.
				gridView.setHorizontalSpacing(0);
			// Otherwise user has manually set layout options
			} else {
				// Set padding, spacing
				gridView.setPadding(RichCardGridOptions.gridPaddingLeft, RichCardGridOptions.gridPaddingTop, RichCardGridOptions.gridPaddingRight, RichCardGridOptions.gridPaddingBottom);
				gridView.setVerticalSpacing(RichCardGridOptions.cardVerticalSpacing);
				gridView.setHorizontalSpacing(RichCardGridOptions.cardHorizontalSpacing);
			}
		}
		
		/**
		 * Single-cell adapter shown while messages are being fetched.
		 */
		private class LoadingAdapter extends BaseAdapter {
			private Activity context;
			
			private LoadingAdapter(Activity activity) {
				this.context = activity;
			}
			
			@Override
			public int getCount() {
				return 1; // always 1 element
			}
			
			@Override
			public Object getItem(int i) {
				return null; // no impact
			}
			
			@Override
			public long getItemId(int i) {
				return 0; // no impact
			}
			
			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				// A new spinner is built on every call and the recycled view is ignored, which
				// costs little for a single cell.
				ProgressBar progressBar = new ProgressBar(this.context);
				progressBar.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
				progressBar.setBackgroundColor(Color.parseColor(RichCardGridOptions.gridBackgroundColour));
				Display display = this.context.getWindowManager().getDefaultDisplay();
				Point screenSize = ScalingUtilities.getDisplaySize(display);
				// Top padding of a third of the screen height pushes the spinner down toward the
				// middle.
				progressBar.setPadding(0, (screenSize.y / 3), 0, 0);
				return progressBar;
			}
		}
		
		/**
		 * Single-cell adapter shown when the server returns no messages; it displays noContentText
		 * in black.
		 */
		private class NoContentAdapter extends BaseAdapter {
			private Activity context;
			
			public NoContentAdapter(Activity context) {
				this.context = context;
			}
			
			@Override
			public int getCount() {
				return 1; // always 1 element
			}
			
			@Override
			public Object getItem(int i) {
				return null; // no impact
			}
			
			@Override
			public long getItemId(int i) {
				return 0; // no impact
			}
			
			@Override
			public View getView(int i, View contentView, ViewGroup viewGroup) {
				TextView text = new TextView(this.context);
				text.setLayoutParams(new GridView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				Display display = this.context.getWindowManager().getDefaultDisplay();
				Point screenSize = ScalingUtilities.getDisplaySize(display);
				text.setPadding(0, (screenSize.y / 3), 0, 0);
				text.setBackgroundColor(Color.parseColor(RichCardGridOptions.gridBackgroundColour));
				// The one-argument setTextSize interprets the value as sp.
				text.setTextSize(RichCardGridOptions.cardTextFontSize);
				text.setTextColor(Color.parseColor("#000000"));
				text.setText(RichCardGridOptions.noContentText);
				return text;
			}
		}
		
		/**
		 * One square button per message. It holds the list it is given, so item positions follow
		 * that list's order.
		 */
		private class CardGridAdapter extends BaseAdapter {
			private List<RichMessage> messages;
			private Activity activity;
			private Class detailActivity;
			
			public CardGridAdapter(List<RichMessage> messages, Activity activity, Class detailActivity) {
				this.messages = messages;
				this.activity = activity;
				this.detailActivity = detailActivity;
			}
			
			@Override
			public int getCount() {
				return this.messages.size();
			}
			
			@Override
			public Object getItem(int i) {
				return this.messages.get(i);
			}
			
			@Override
			public long getItemId(int i) {
				// Every item reports id 0.
				return 0; // no impact
			}
			
			@Override
			public View getView(int i, View contentView, ViewGroup viewGroup) {
				// Build individual cards for grid, linked to desired message
				final RichMessage richMessage = this.messages.get(i);
				String label = richMessage.getSubjectLine();
				
				final Button button = new Button(this.activity);
				
				// Load card colours
				int backgroundColour = Color.parseColor("#ffffff");
				// A bad background colour falls back to white.
				try {
					backgroundColour = Color.parseColor(richMessage.getCardBackgroundColour());
				} catch (Exception e) {}
				int foregroundColour = Color.parseColor("#000000");
				String borderColour = "";
				// On a parse failure, borderColour is reset to "#000000" so that addAlpha and the
				// stroke parse below still get a valid colour.
				try {
					borderColour = richMessage.getCardForegroundColour();
					foregroundColour = Color.parseColor(borderColour);
				} catch (Exception e) {
					borderColour = "#000000";
				}
				
				// Card general styling
				button.setId(richMessage.getMessageId());
				button.setBackgroundColor(backgroundColour);
				button.setTextColor(foregroundColour);
				button.setText(label);
				button.setTextSize(RichCardGridOptions.cardTextFontSize);
				// Clearing the transformation method shows the subject as written, not in the
				// capitals that themes with textAllCaps apply to buttons.
				button.setTransformationMethod(null);
				
				// Get device display size
				Display display = this.activity.getWindowManager().getDefaultDisplay();
				Point screenSize = ScalingUtilities.getDisplaySize(display);
				
				// Set card size
				int width = (screenSize.x / RichCardGridOptions.gridColumns) - (screenSize.x / 9);
				int height = width; // square grid tile
				GridView.LayoutParams layoutParams;
				// If user wants auto-layout grid
				if (RichCardGridOptions.autoLayoutGrid) {
					// The computed square size applies only in auto mode; otherwise the fixed
					// cardWidth and cardHeight pixels are used.
					layoutParams = new GridView.LayoutParams(width, height);
				// Otherwise user has manually set layout options
				} else {
					layoutParams = new GridView.LayoutParams(RichCardGridOptions.cardWidth, RichCardGridOptions.cardHeight);
				}
				button.setLayoutParams(layoutParams);
				
				// Set shape, colours of grid buttons
				GradientDrawable gdDefault = new GradientDrawable();
				// The border uses the foreground colour at half transparency, while the text keeps
				// it fully opaque.
				borderColour = addAlpha(borderColour);
				gdDefault.setColor(backgroundColour);
				gdDefault.setCornerRadius(10);
				gdDefault.setStroke(2, Color.parseColor(borderColour));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					button.setBackground(gdDefault);
				} else {
					button.setBackgroundDrawable(gdDefault);
				}
				
				// Load image from URL (if card has an image)
				if (richMessage.getCardImageUrl() != null && !"".equals(richMessage.getCardImageUrl())) {
					CardImageRetriever retriever = new CardImageRetriever(new CardImageRetriever.ImageHandler() {
						@Override
						public void onReceivedImage(Bitmap result) {
							if (result != null) {
								// Resize image to fit the card
								if (RichCardGridOptions.autoLayoutGrid) {
									// In auto mode the image is fitted to the card width less 20
									// px and half the card height. A 420 px card, for example,
									// gets a 400x210 target.
									result = ScalingUtilities.createScaledBitmap(result, width-20, height/2, ScalingUtilities.ScalingLogic.FIT);
								} else {
									result = ScalingUtilities.createScaledBitmap(result, RichCardGridOptions.cardImageWidth, RichCardGridOptions.cardImageHeight, ScalingUtilities.ScalingLogic.FIT);
								}
								// The image is set as the button's top compound drawable, so it
								// sits above the subject text at its own intrinsic size.
								Drawable buttonImage = new BitmapDrawable(button.getResources(), result);
								button.setCompoundDrawablesWithIntrinsicBounds(null, buttonImage, null, null);
							}
						}
					});
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						retriever.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, richMessage.getCardImageUrl());
					} else {
						retriever.execute(richMessage.getCardImageUrl());
					}
				}
				
				// Add listener to card button to link to detail activity
				button.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// The detail activity gets both the local database id and the server
						// message id, plus a fixed source-view label. This click handler builds a
						// new intent each time it runs.
						Intent openMessage = new Intent(CardGridAdapter.this.activity, CardGridAdapter.this.detailActivity);
						openMessage.putExtra(RichCardGridOptions.MESSAGE_DB_ID, richMessage.getLocalDbId());
						openMessage.putExtra(RichCardGridOptions.MESSAGE_ID, richMessage.getMessageId());
						openMessage.putExtra(RichCardGridOptions.SOURCE_VIEW, "Tile View");
						CardGridAdapter.this.activity.startActivity(openMessage);
					}
				});
				
				// Return card view to add to grid
				return button;
			}
			
			// Add transparency to hex value
			private String addAlpha(String borderColour) {
				// Inserts alpha 0x80 after the leading "#", so "#000000" becomes "#80000000", a
				// half-transparent border; other forms parseColor takes, such as "red" or
				// "#ff000000", get the same alpha on their colour.
				if (borderColour.indexOf("#") == 0 && borderColour.length() == 7) {
					borderColour = "#80" + borderColour.substring(1);
				} else {
					// The mask drops any alpha the parsed colour had, and %06X pads to six
					// upper-case hex digits. For example, "red" parses to 0xFFFF0000 and becomes
					// "#80FF0000".
					borderColour = String.format("#80%06X", Color.parseColor(borderColour) & 0xFFFFFF);
				}
				return borderColour;
			}
			
		}
	}
