/*
 * Follows the same flow as the detail activity inside a fragment. The message id and source view
 * come from the host activity's intent, and the built card view becomes the fragment's view.
 */
package com.pribelix.android.sdk.rich.view;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;

/**
 * Opens the rich message given in the activity's intent and shows it in the grid card view.
 */
public class RichCardDetailFragment extends Fragment {

	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState ) {

		// Uses the host activity's intent rather than fragment arguments, so it only finds a
		// message when that activity was launched with these extras.
		Intent intent = getActivity().getIntent();

		int richMessageDbId = intent.getIntExtra( RichCardDetailOptions.MESSAGE_DB_ID, -1 );
		String sourceView = intent.getStringExtra( RichCardDetailOptions.SOURCE_VIEW );

		RichMessageUtility richMessageUtil = new RichMessageUtility( getActivity() );

		RichMessage richMessage = richMessageUtil.getMessageForDisplay( richMessageDbId );

		if ( richMessage != null ) {
			richMessageUtil.openMessage( sourceView, richMessage );
			return new RichCardDetailUtils().buildGridCardView( getActivity(), richMessage );
		}

		Logger.e( "No rich message found for id: " + richMessageDbId );
		// Returning null leaves the fragment without a view; the failure is only logged.
		return null;
	}

}
