package com.pribelix.android.sdk.rich;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RichMessage Class is the core object that stores an individual message. RichMessageUtility methods will return collections of these objects
 *
 */
public class RichMessage {

	/**
	 * The id as stored in the local DB (not Pribelix Servers)
	 */
	private int localDbId;
	/**
	 * The message subject line
	 */
	private String subjectLine;
	/**
	 * The message body HTML. Only load this code into a browser view or web view. Never load inside an activity or view without sanitising it first
	 */
	private String contentHtml;
	/**
	 * Text that will be placed inside the CTA button when rendered
	 */
	private String ctaButtonText;
	/**
	 * The url to open when the CTA button is tapped
	 */
	private String ctaButtonUrl;
	/**
	 * The message read status
	 */
	private boolean readStatus; // Is message read?  true=READ false=UNREAD
	/**
	 * Every message has a hash for internal reporting
	 */
	private String phash;
	/**
	 * Time in milliseconds when message should disappear
	 */
	private long expiry;
	private long createdAt;
	private int messageId; //This is what is used internally by Pribelix; not what's stored locally
	private String cardImageUrl;
	private String cardBackgroundColour;
	private String cardForegroundColour;
	
	/**
	 * Instantiate a RichMessage Object explicitly setting all parameters
	 * @param id
	 * @param subject_line
	 * @param content_html
	 * @param button_label
	 * @param button_url
	 * @param card_image_url
	 * @param bg_color_hex
	 * @param fg_color_hex
	 * @param oid
	 * @param phash_db
	 * @param read_int
	 * @param ts_expiry
	 * @param ts_created
	 */
	public RichMessage(int id, String subject_line, String content_html, String button_label, String button_url, String card_image_url, String bg_color_hex, String fg_color_hex, int oid, String phash_db, int read_int, int ts_expiry, int ts_created){
		localDbId = id;
		subjectLine = subject_line;
		contentHtml = content_html;
		ctaButtonText = button_label;
		ctaButtonUrl = button_url;
		cardImageUrl = card_image_url;
		cardBackgroundColour = bg_color_hex;
		cardForegroundColour = fg_color_hex;
		messageId = oid;
		phash = phash_db;
		// Any non-zero value counts as read.
		readStatus = read_int != 0;
		// Seconds are widened to long by the long factor, so values past about 2.1 million seconds
		// do not overflow int; e.g. 1500000000 becomes 1500000000000 ms.
		expiry = ts_expiry * 1000L;
		createdAt = ts_created * 1000L;
	}

	/**
	 * Instantiate a RichMessage Object using the JSON Response from the server
	 * @param msgJSON
	 * @throws JSONException
	 */
	public RichMessage(JSONObject msgJSON) throws JSONException{
		// -1 marks a message not yet stored locally; the local DB id comes only from the other
		// constructor.
		localDbId = -1;
		subjectLine = msgJSON.getString("sline");

    	// The server sends the body URI-encoded; e.g. "%3Cp%3E" becomes "<p>".
    	contentHtml = Uri.decode(msgJSON.getString("content"));
    	ctaButtonText =  msgJSON.getString("blbl");
    	ctaButtonUrl = msgJSON.getString("burl");
    	
    	// Optional card fields get defaults here, so the getters never return null for them: empty
    	// image URL, white background, black foreground.
    	if (msgJSON.has("card_url")) cardImageUrl = msgJSON.getString("card_url");
    	else cardImageUrl = "";

    	if (msgJSON.has("bg_color")) cardBackgroundColour = getSafeColour(msgJSON, "bg_color");
    	else cardBackgroundColour = "#FFFFFF";
    	
    	if (msgJSON.has("fg_color")) cardForegroundColour = getSafeColour(msgJSON, "fg_color");
    	else cardForegroundColour = "#000000";
    	
		messageId = msgJSON.getInt("id");
		phash = msgJSON.getString("phash");
		// A missing "read" key means unread; present keys must be integers or getInt throws.
		if (msgJSON.has("read") && msgJSON.getInt("read") != 0) {
			readStatus = true;
		} else {
			readStatus = false; 
		}
		// getLong throws if "end" or "created" is missing, so the whole message is rejected.
		expiry = msgJSON.getLong("end") * 1000L;  // Convert unix timestamp in seconds into milliseconds
		createdAt = msgJSON.getLong("created") * 1000L;  // Convert unix timestamp in seconds into milliseconds
	}

	/**
	 * Returns a safe colour for Android usage; adds # if missing
	 * @param msgJSON
	 * @param key
	 * @return
	 * @throws JSONException
	 */
	private String getSafeColour(JSONObject msgJSON, String key) throws JSONException {
		String unsafeColour = msgJSON.getString(key);
		// Prefixes "#" unless the value already starts with it; e.g. "FF0000" becomes "#FF0000".
		// The hex digits themselves are not checked.
		if (unsafeColour.indexOf("#") != 0) unsafeColour = "#" + unsafeColour;
		return unsafeColour;
	}

	/**
	 * Return localDbId which is used by developers to retrieve this message from the RichMessageUtility
	 * @return
	 */
	public int getLocalDbId() {
		return localDbId;
	}

	/**
	 * Return the subject line of this message
	 * @return
	 */
	public String getSubjectLine() {
		return subjectLine;
	}

	/**
	 * Return the Call to Action Button text that has been set by the message editor
	 * @return
	 */
	public String getCtaButtonText() {
		return ctaButtonText;
	}

	/**
	 * Return the Call to Action Button URL that will be loaded when the CTA is tapped
	 * @return
	 */
	public String getCtaButtonUrl() {
		return ctaButtonUrl;
	}

	/**
	 * Return the message body. Only load this code into a browser view or web view. Never load inside an activity or view without sanitising it first
	 * @return
	 */
	public String getContentHtml() {
		return contentHtml;
	}

	/**
	 * Return the read status of the message
	 * @return
	 */
	public boolean isReadStatus() {
		return readStatus;
	}

	/**
	 * Return the hash of this campaign. Same hash makes it easier to analyse engagement across devices
	 * @return
	 */
	public String getPhash() {
		return phash;
	}

	/**
	 * Return the message creation timestamp
	 * @return
	 */
	public Long getCreatedAt() {
		// Boxes the long value; callers comparing two results with == compare objects, not times.
		return createdAt;
	}
	
	/**
	 * Return the Pribelix message ID
	 * @return
	 */
	public int getMessageId() {
		return messageId;
	}
	
	/**
	 * Return the expiry timestamp
	 * @return
	 */
	public long getExpiry() {return expiry;}
	
	/**
	 * Return the URL of the card image, or an empty string if there is none
	 * @return
	 */
	public String getCardImageUrl() {
		return cardImageUrl;
	}
	
	public String getCardBackgroundColour(){
		return cardBackgroundColour;
	}
	
	public String getCardForegroundColour(){
		return cardForegroundColour;
	}
}
