package com.pribelix.android.sdk.rich.view;

/**
 * Global settings for the card detail screens.
 */
public class RichCardDetailOptions {
	
	/**
	 * Must match the keys RichCardBannerOptions writes so banner clicks open the right message.
	 */
	static final String MESSAGE_DB_ID = "MESSAGE_DB_ID";
	static final String MESSAGE_ID = "MESSAGE_ID";
	static final String SOURCE_VIEW = "SOURCE_VIEW";
	
	/**
	 * Sets the type size in SPs, by default the size is 21
	 */
	public static int cardSubjectFontSize = 21;
	
	/**
	 * Default is true if turned to false the next 2 options apply to configure the images size in DPs
	 */
	public static boolean autoScaleImage = true;
	
	/**
	 * Hard coded image width default is 400.
	 */
	public static int cardImageWidth = 400;
	
	/**
	 * Hard coded image height default is 280.
	 */
	public static int cardImageHeight = 280;

}
