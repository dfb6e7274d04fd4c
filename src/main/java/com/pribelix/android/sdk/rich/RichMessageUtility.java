package com.pribelix.android.sdk.rich;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.content.rich.DatabaseHandler;
import com.pribelix.android.sdk.internal.content.rich.GetMessagesResponseHandler;
import com.pribelix.android.sdk.internal.content.rich.RichInboxInfo;
import com.pribelix.android.sdk.internal.content.rich.RichMessageService;
import com.pribelix.android.sdk.internal.content.rich.RichReturnMessage;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.rich.view.ImageCache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Class for OlAndroidLibrary Rich Messaging API. This class provides methods to manage, delete, fetch and open Rich Messages
 *
 */
public class RichMessageUtility {

	private RichInboxInfo richInboxInfo;
	private OLRichMessageAdapter richMessageAdapter;
	private Context context;
	private RichMessageService richMessageService;
	private Settings settings;


	public RichMessageUtility(Context context) {
		this.context = context;
		settings = Settings.getInstance(context);
		richInboxInfo = new RichInboxInfo(context, settings);
		richMessageService = new RichMessageService(HttpClient.getInstance(context));
	}

	/**
	 * Option to set an arrayadapter object for this utility class to automatically update on interaction with messages
	 */
	public void setArrayAdapter(OLRichMessageAdapter richMessageAdapter){
		this.richMessageAdapter = richMessageAdapter;
	}


	/**
	 * Call from Main Activity to Refresh the messages
	 */
	public void getMessagesFromPribelix() {
		getMessagesFromPribelix(null);
	}


	/**
	 * Call from Main Activity to Refresh the messages and return a list of rich messages via the responseHandler interface
	 */
	public void getMessagesFromPribelix(final RichMessagesResponseHandler responseHandler) {
		// The hash of the local table lets the server report whether the inbox changed since the
		// last sync.
		String hash = getTableHash();
		Logger.d("DB Hash is: " + hash);

		final String appKey = settings.getAppKey();
		final String userId = settings.getTrackingId();
		
		GetMessagesResponseHandler getMessagesResponseHandler = new GetMessagesResponseHandler() {
			@Override
			public void onSuccess(List<JSONObject> newMessagesFromServer) {

				final DatabaseHandler db = new DatabaseHandler(context);
				try{

					/*
					 *  Loop through the messages from the server, checking first
					 *  whether each message already exists locally.
					 */

					if (newMessagesFromServer == null) {
						if (responseHandler != null) responseHandler.onSuccess(db.getAllMessages());
					} else {

						//We want to check to see if any current msgs aren't in the new list so we can remove them
						List<Integer> currentMessages = db.getAllRemoteIds();
						JSONObject messagesMarkedForDeletion = new JSONObject();
						// One count per server message; it reaches zero only when every download
						// has succeeded or failed and every other message was handled.
						final CountDownLatch messageDownloadLatch = new CountDownLatch(newMessagesFromServer.size());

						for(JSONObject message:newMessagesFromServer){
							handleMessageFromServer(db, currentMessages, messagesMarkedForDeletion, message, messageDownloadLatch);
						}

						// Runs before downloads finish, so it removes only messages the server no
						// longer lists, not ones still arriving.
						for(Integer id: currentMessages){
							RichMessage msg = db.getMessageUsingRemoteId(id);
							db.deleteMessage(msg);
						}

						if (richMessageAdapter != null) {
							richMessageAdapter.refresh(db.getAllMessages());
							richMessageAdapter.notifyDataSetChanged();
						}

						if (responseHandler != null) {
							//If we're on the main thread, we need to create an async task to wait for latch
							if(Looper.getMainLooper().equals(Looper.myLooper())){
								AsyncTask<Void, Void, Integer> getWhenMessagesDownloaded = new AsyncTask<Void, Void, Integer>() {

									@Override
									protected void onPostExecute(Integer integer) {
										super.onPostExecute(integer);

										DatabaseHandler db = new DatabaseHandler(context);
										responseHandler.onSuccess(db.getAllMessages());
										db.close();
									}

									@Override
									protected Integer doInBackground(Void... params) {
										try {
											// Waits at most 30 seconds; on timeout or interrupt
											// the handler still gets whatever is stored by then.
											messageDownloadLatch.await(30, TimeUnit.SECONDS);
										}
										catch (InterruptedException e) {
										}
										return 0;
									}
								};

								// From API 11 tasks run serially by default; the thread pool keeps
								// this wait from queuing behind other AsyncTasks.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
									getWhenMessagesDownloaded.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}else{
									getWhenMessagesDownloaded.execute();
								}

							} else {
								//If on background thread, go ahead and wait inline
								try {
									messageDownloadLatch.await(30, TimeUnit.SECONDS);
								}
								catch (InterruptedException e) {
								}

								DatabaseHandler messageDb = new DatabaseHandler(context);
								responseHandler.onSuccess(messageDb.getAllMessages());
								messageDb.close();
							}
						}

						// Replaces the stored deletion flags with only those ids the server still
						// listed, so flags for ids the server dropped are cleared.
						richInboxInfo.setFlaggedDeletions(messagesMarkedForDeletion);
					}
				} finally {
					db.close();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
				if (responseHandler != null) responseHandler.onFailure(errorMessage);
			}

			private void handleMessageFromServer(DatabaseHandler db, List<Integer> currentMessages, JSONObject messagesMarkedForDeletion, JSONObject message, final CountDownLatch messageDownloadLatch){
				try {
					String messageIdString = message.getString("id");
					// A non-numeric id throws NumberFormatException, which the JSONException catch
					// below does not handle.
					int messageId = Integer.valueOf(messageIdString);
					RichMessage dbMessage = db.getMessageUsingRemoteId(messageId);
					boolean downloadingNewMessage = false;

					//We only need to fetch new messages that are not already in the DB
					if (dbMessage == null) {

						// A message deleted locally but still on the server is deleted on the
						// server again instead of being downloaded.
						if(richInboxInfo.isFlaggedForDeletion(messageId)){
							richMessageService.deleteMessage(messageId, userId, appKey);
							messagesMarkedForDeletion.put(messageIdString, true);
						}else {
							downloadingNewMessage = true;
							//Add the new message to the DB
							richMessageService.richMessageGet(messageIdString, message.optLong("delivered_at", -1), userId, appKey, new RichReturnMessage(){

								@Override
								public void onFail() {
									messageDownloadLatch.countDown();

								}

								@Override
								public void onSuccess(RichMessage downloadedMessage) {
									// Counted down after the insert, so a waiting handler reads
									// the DB with this message added.
									DatabaseHandler messageDb = new DatabaseHandler(context);
									try{
										messageDb.addMessage(downloadedMessage);
										if(richMessageAdapter != null){
											richMessageAdapter.refresh(messageDb.getAllMessages());
											richMessageAdapter.notifyDataSetChanged();
										}
									}finally{
										messageDb.close();
										messageDownloadLatch.countDown();
									}
								}
							});
						}

					} else {
						//Remove this from the list of the old messages that used to be there
						currentMessages.remove(Integer.valueOf(dbMessage.getMessageId()));

						// Read on the server wins locally; read locally but not on the server is
						// pushed up, so read status only moves toward read.
						if (message.getInt("read") != 0) {
							//This message has been marked as read on the server, so mark it as read on local DB here
							db.setMessageAsRead(dbMessage);
						}else if(dbMessage.isReadStatus()){
							richMessageService.updateMessageReadStatus(messageId, userId, appKey);
						}
					}
					// New downloads count down in their own callbacks; every other path counts
					// down here. A JSONException skips this, leaving the latch to time out.
					if(!downloadingNewMessage) messageDownloadLatch.countDown();
				} catch (JSONException e) {
					Logger.e("OLRichLibrary: JSON Error in GetState: " + e);
				}
			}
		};

		richMessageService.richInboxGetState(userId, appKey, hash, 0, new ArrayList<Integer>(), getMessagesResponseHandler);
	}
	/*
	 * Allows deletion of a rich message directly from the message view
	 * Message will be flagged for deletion so if it's on the server still, it won't be redownloaded
	 */
	public void deleteMessageFromDB(RichMessage msg){
		deleteFromDB(msg);
		OlAndroidLibrary.getInstance(context).registerAppEvent("Delete", "Rich Message Deleted", msg.getPhash());
	}
	
	public void deleteMessageFromDB(RichMessage msg, String clientsOwnDeviceUUID){
		deleteFromDB(msg);
		OlAndroidLibrary.getInstance(context).registerAppEventForDevice(clientsOwnDeviceUUID, "Delete", "Rich Message Deleted", msg.getPhash());
	}
	
	/**
	 * Flagging the id means a later sync that still sees it on the server deletes it there instead
	 * of downloading it again.
	 */
	private void deleteFromDB(RichMessage msg){
		DatabaseHandler db = new DatabaseHandler(context);
		richMessageService.deleteMessage(msg.getMessageId(), settings.getTrackingId(), settings.getAppKey());
		db.deleteMessage(msg);
		db.close();
		richInboxInfo.flagForDeletion(msg.getMessageId());
	}

	
	/**
	 * Internal Method for updating message status to open
	 * @param msg
	 */	
	public void openMessage(String visibilityEventName, RichMessage msg) {
		if(visibilityEventName == null) visibilityEventName = "";
		richMessageService.updateMessageReadStatus(msg.getMessageId(), settings.getTrackingId(), settings.getAppKey());
		// The read status is checked before the DB is updated, so the first open logs "Read" and
		// later opens log "Re-Read".
		if (msg.isReadStatus()) {
			OlAndroidLibrary.getInstance(context).registerAppEvent("Re-Read", "Rich " + visibilityEventName + " Message Re-Read", msg.getPhash());
		} else {
			OlAndroidLibrary.getInstance(context).registerAppEvent("Read", "Rich " + visibilityEventName + " Message Opened", msg.getPhash());			
		}
		DatabaseHandler db = new DatabaseHandler(context);
		db.setMessageAsRead(msg);
		db.close();
	}

	public void openMessage(RichMessage msg){
		openMessage(null, msg);
	}
	/**
	 * Internal Method for updating message status to open and send analytics to clients own server
	 * @param msg
	 */
	public void openMessage(RichMessage msg, String clientsOwnDeviceUUID) {
		richMessageService.updateMessageReadStatus(msg.getMessageId(), settings.getTrackingId(), settings.getAppKey());
		if (msg.isReadStatus()) {
			OlAndroidLibrary.getInstance(context).registerAppEventForDevice(clientsOwnDeviceUUID, "Re-Read", "Rich Message Re-Read", msg.getPhash());
		} else {
			OlAndroidLibrary.getInstance(context).registerAppEventForDevice(clientsOwnDeviceUUID, "Read", "Rich Message Opened", msg.getPhash());			
		}
		DatabaseHandler db = new DatabaseHandler(context);
		db.setMessageAsRead(msg);
		db.close();
	}
	
	/*
	 * Gets a single message for displaying in RichMessageView View
	 * @param id DB ID of the object you want to return
	 * @return RichMessage object containing the data for the RichMessageView to display
	 */
	public RichMessage getMessageForDisplay(int id) {
		DatabaseHandler db = new DatabaseHandler(context);
		RichMessage msg = db.getMessage(id);
		db.close();
		return msg;
	}
	
	/**
	 * Marks the latest message as read and returns its local DB ID
	 * @return DB ID of latest message created
	 */
	public int getLatestMessageId() {
		DatabaseHandler db = new DatabaseHandler(context);
		// Throws NullPointerException if there are no messages, unless getLatestMessage returns a
		// non-null value.
		RichMessage msg = db.getLatestMessage();
		db.setMessageAsRead(msg); //Mark latest message as read
		db.close();
		return msg.getLocalDbId();
	}

	/**
	 * Removes expired messages from the DB
	 */
	public void removeExpiredMessages(){
		DatabaseHandler db = new DatabaseHandler(context);
		db.deleteAllExpiredMessages();
		db.close();
	}
	
	/**
	 * Get all messages for populating a listview
	 * @return List of rich message objects
	 */
	public List<RichMessage> getAll() {
		DatabaseHandler db = new DatabaseHandler(context);
		List<RichMessage> listItems = db.getAllMessages();
		db.close();
		return listItems;
	}
	
	/**
	 * Gets a hash of the message list so we can request new messages only when messages have been updated on the server
	 * @return The md5 hash of the message list 
	 */
	public String getTableHash() {
		DatabaseHandler db = new DatabaseHandler(context);
		JSONObject json = db.getAllForHash();
		db.close();
		Logger.d("OLRichLibrary: GetState JSON String: " + json.toString());
		return md5(json.toString());
	}
	
	/**
	 * Call from anywhere to get the count for the message badge
	 * @return The total amount of unread messages on local device
	 */
	public static int getUnreadCount(Context context){
        DatabaseHandler db = new DatabaseHandler(context);
        int unreadCount = db.getUnreadCount();
        db.close();
        return unreadCount;
	}
	
	public Bitmap getImageForMessage(RichMessage msg){
		// Messages without a card image have nothing to cache or load.
		if(msg.getCardImageUrl() == null || "".equals(msg.getCardImageUrl())) return null;
		
		Bitmap bitmap = ImageCache.getBitmapFromMemCache(msg.getCardImageUrl());
		if(bitmap != null) return bitmap;
		
		DatabaseHandler db = new DatabaseHandler(context);
		try{
			bitmap = db.loadImageForMessage(msg);
		}finally{
			db.close();
		}
		return bitmap;
	}
	
	public void saveImageForMessage(RichMessage msg, Bitmap bitmap){
		if(msg.getCardImageUrl() == null || "".equals(msg.getCardImageUrl())) return;

		DatabaseHandler db = new DatabaseHandler(context);
		try{
			db.addImageToMessage(msg, bitmap);
			ImageCache.addBitmapToMemoryCache(msg.getCardImageUrl(), bitmap);
		}finally{
			db.close();
		}
	}

	/**
	 * Creates a md5 hash for messages from JSON object.
	 * @param s - The string to be turned into a hash
	 * @return Hashed string
	 */
	private String md5(String s){
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			// Uses the platform default charset, so the hash could differ between devices if the
			// JSON has non-ASCII text.
			digest.update(s.getBytes());
			byte[] hashBytes = digest.digest();
			// Two hex characters per byte; MD5 gives 16 bytes, so 32 characters.
			StringBuilder sb = new StringBuilder(hashBytes.length << 1);
			for (byte hashByte : hashBytes) {
				// Writes the high nibble first; e.g. byte 0x3A gives "3a".
				sb.append(Character.forDigit((hashByte & 0xf0) >> 4, 16));
				sb.append(Character.forDigit(hashByte & 0x0f, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Logger.e("OLRichLibrary: Error Generating MD5: " + e);
		}
		// Returns null only if MD5 is unavailable; the caller then sends a null hash.
		return null;
	}
	
}
