package com.pribelix.android.sdk.rich.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

	/**
	 * An activity for displaying grid views of rich content, a card for each rich message pushed via Pribelix.
	 * <p>
	 * The grid view includes a card/button for each message received, each includes the rich image (if set), subject line and if user clicks, a 
	 * detailed view of the message (by launching a RichCardDetailActivity). You can customise how the grid is displayed (as well as the cards and
	 * card detail views) via the RichCardGridOptions and RichCardDetailOptions objects.
	 *
	 */
	public class RichCardGridActivity extends Activity {
		
		/**
		 * Shows the card grid and opens RichCardDetailActivity for each card, whatever
		 * RichCardGridOptions.richDetailActivity is set to.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Build card grid view
			GridView gridView = new RichCardGridUtils().buildCardGridView(this, RichCardDetailActivity.class);
			setContentView(gridView);
		}
		
	}
