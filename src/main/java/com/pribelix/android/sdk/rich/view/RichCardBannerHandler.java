package com.pribelix.android.sdk.rich.view;

/**
 * Callbacks for the first time a banner is displayed after it starts.
 */
public interface RichCardBannerHandler {
	
	/**
	 * Called before the banner is first displayed.
	 * You can use this to trigger other layout changes
	 */
	void willDisplayBanner();
	
	/**
	 * Called after the banner's first content has been added to the view.
	 */
	void bannerDidDisplay();

}
