/*
 * Reads the message's local database id and source view from the launching intent. It marks the
 * message opened through RichMessageUtility and sets the grid card view built by
 * RichCardDetailUtils as the content.
 */
package com.pribelix.android.sdk.rich.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;

/**
 * Opens the rich message given in the intent and shows it in the grid card view.
 */
public class RichCardDetailActivity extends Activity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// A missing extra gives -1. If no message is found, the activity gets no content view.
		int richMessageDbId = intent.getIntExtra( RichCardDetailOptions.MESSAGE_DB_ID, -1 );
		String sourceView = intent.getStringExtra( RichCardDetailOptions.SOURCE_VIEW );

		RichMessageUtility richMessageUtil = new RichMessageUtility( this );  
		
		RichMessage richMessage = richMessageUtil.getMessageForDisplay( richMessageDbId );
		
		if ( richMessage != null ) {
			richMessageUtil.openMessage( sourceView, richMessage );
			LinearLayout topLayout = new RichCardDetailUtils().buildGridCardView(this, richMessage);
			setContentView(topLayout);
		}
		
	}

}
