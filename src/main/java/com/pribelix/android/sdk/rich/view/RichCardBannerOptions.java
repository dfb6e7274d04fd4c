package com.pribelix.android.sdk.rich.view;

/**
 * Global settings read by the banner each time it builds a view; changes apply to views built
 * afterwards.
 */
public class RichCardBannerOptions {

	/**
	 * These intent keys share their string values with RichCardDetailOptions so the detail screens
	 * can read extras the banner writes.
	 */
	static final String MESSAGE_DB_ID = "MESSAGE_DB_ID";
	static final String MESSAGE_ID = "MESSAGE_ID";
	static final String SOURCE_VIEW = "SOURCE_VIEW";
	
	/**
	 * Defines the behaviour on clicking a banner message. Defaults to true
	 * When true the detail define view is called, otherwise the grid
	 * view action is fired.
	 */
	public static boolean forwardToDetail = true;
	
	/**
	 * Banner height in DP that would normally be displayed in the PXs of the screen density.
	 * technically needs to be converted but this is does not have to scale to screens in the same
	 * way as the content does.
	 * Default is 50
	 */
	public static int bannerHeight = 50;
	
	/**
	 * Default is 12
	 */
	public static int bannerTextFontSize = 12;
	
	/**
	 * Default 5
	 */
	public static int bannerAnimationTimeSeconds = 5;
	
	/**
	 * Set to to false to use a hard coded size
	 * Defaults to true
	 */
	public static boolean autoScaleImage = true;
	
	/**
	 * Default is 100 (can only be used in hard code scaling mode)
	 */
	public static int bannerImageWidth = 100;

	/**
	 * Default is 50 (can only be used in hard code scaling mode)
	 */
	public static int bannerImageHeight = 50;
	
	/**
	 * The card detail activity to fire when a banner or a card is clicked, for example:
	 * com.foo.rich.CardDetail.class (this should implement RichCardDetailOptions parameters)
	 * 
	 * Default to RichCardDetailActivity
	 */
	public static Class richDetailActivity = RichCardDetailActivity.class;
	
	/**
	 * The activity which fires when a grid view badge is clicked, default is RichCardGridActivity
	 */
	public static Class richGridActivity = RichCardGridActivity.class;
	
	
	/**
	 * The text displayed when no rich messages are available
	 */
	public static String noContentText = "No offers available at this time";
	
}
