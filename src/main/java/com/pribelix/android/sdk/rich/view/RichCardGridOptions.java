package com.pribelix.android.sdk.rich.view;

	/**
	 * This class holds the options for the rich card grid view
	 *
	 */
	public class RichCardGridOptions {
		
		/** The rich message detail activity class (default value: RichCardDetailActivity) */
		public static Class richDetailActivity = RichCardDetailActivity.class;
		/** The background colour of the entire grid view as a hex code (default value: #FFFFFF) */
		public static String gridBackgroundColour = "#FFFFFF";
		/** The text displayed when the messages list is empty (default value: "No offers available at this time") */
		public static String noContentText = "No offers available at this time";
		/** The default text size for the cards, in sp (default value: 12) */
		public static int cardTextFontSize = 12;
		/** The number of columns in the grid (default value: 2) */
		public static int gridColumns = 2;
		/** Whether the grid padding, spacing and card sizes are derived from the screen size (default value: true) */
		public static boolean autoLayoutGrid = true;
		/** If 'autoLayoutGrid' is false, this is the width of each card, in pixels (default value: 300) */
		public static int cardWidth = 300;
		/** If 'autoLayoutGrid' is false, this is the height of each card, in pixels (default value: 300) */
		public static int cardHeight = 300;
		/** If 'autoLayoutGrid' is false, this is the width of each card's image, in pixels (default value: 200) */
		public static int cardImageWidth = 200;
		/** If 'autoLayoutGrid' is false, this is the height of each card's image, in pixels (default value: 100) */
		public static int cardImageHeight = 100;
		/** If 'autoLayoutGrid' is false, this is the vertical spacing between cards, in pixels (default value: 5) */
		public static int cardVerticalSpacing = 5;
		/** If 'autoLayoutGrid' is false, this is the horizontal spacing between cards, in pixels (default value: 5) */
		public static int cardHorizontalSpacing = 5;
		/** If 'autoLayoutGrid' is false, this is the left padding for the grid, in pixels (default value: 31) */
		public static int gridPaddingLeft = 31;
		/** If 'autoLayoutGrid' is false, this is the top padding for the grid, in pixels (default value: 60) */
		public static int gridPaddingTop = 60;
		/** If 'autoLayoutGrid' is false, this is the right padding for the grid, in pixels (default value: 31) */
		public static int gridPaddingRight = 31;
		/** If 'autoLayoutGrid' is false, this is the bottom padding for the grid, in pixels (default value: 60) */
		public static int gridPaddingBottom = 60;
		
		/** The intent extra named value for the message id */
		static final String MESSAGE_ID = "MESSAGE_ID";
		/** The intent extra named value for the local database id */
		static final String MESSAGE_DB_ID = "MESSAGE_DB_ID";
		/** The intent extra named value for the id of the source rich view */
		static final String SOURCE_VIEW = "SOURCE_VIEW";
		
	}
