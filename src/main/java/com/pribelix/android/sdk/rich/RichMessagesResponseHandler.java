package com.pribelix.android.sdk.rich;

import java.util.List;

/** 
 * Callback interface for receiving rich messages. 
 *
 */
public interface RichMessagesResponseHandler {

	/**
	 * API Call was a success; delivers the list of rich messages
	 * @param richMessages
	 */
    public abstract void onSuccess(List<RichMessage> richMessages);

	/**
	 * API Call failed in some way
	 * @param errorMessage
     */
	public abstract void onFailure(String errorMessage);
}
