package com.pribelix.android.sdk.internal.content.rich;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.rich.RichMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local store of rich messages. Times are kept in seconds, as RichMessage's int constructor
 * takes them; a message is addressed by its remote (Pribelix) id except in getMessage.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this drops every stored message, through onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ol_rich_messages.db";

    private static final String TABLE_MESSAGES = "messages";

    private static final String KEY_ID = "id";
    private static final String KEY_SUBJECT_LINE = "subject_line";
    private static final String KEY_CONTENT_HTML = "content_html";
    private static final String KEY_BUTTON_LABEL = "button_label";
    private static final String KEY_BUTTON_URL = "button_url";
    private static final String KEY_CARD_IMAGE_URL = "card_image_url";
    private static final String KEY_BG_COLOR = "bg_color_hex";
    private static final String KEY_FG_COLOR = "fg_color_hex";
    private static final String KEY_OID = "oid";
    private static final String KEY_PHASH = "phash";
    private static final String KEY_READ = "read_int";
    private static final String KEY_EXPIRY = "ts_expiry";
    private static final String KEY_CREATED = "ts_created";
    private static final String KEY_CARD_IMAGE = "card_image";

    /**
     * The columns read into a RichMessage, in the order of its int constructor.
     */
    private static final String[] MESSAGE_COLUMNS = {KEY_ID, KEY_SUBJECT_LINE, KEY_CONTENT_HTML,
            KEY_BUTTON_LABEL, KEY_BUTTON_URL, KEY_CARD_IMAGE_URL, KEY_BG_COLOR, KEY_FG_COLOR, KEY_OID,
            KEY_PHASH, KEY_READ, KEY_EXPIRY, KEY_CREATED};

    /**
     * Ties on the created second fall to the higher local id, so the later insert comes first.
     */
    private static final String NEWEST_FIRST = KEY_CREATED + " DESC, " + KEY_ID + " DESC";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // oid is not unique. Adding the same remote id twice gives two rows, and every delete or
        // update by remote id then hits both.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_SUBJECT_LINE + " TEXT, "
                + KEY_CONTENT_HTML + " TEXT, "
                + KEY_BUTTON_LABEL + " TEXT, "
                + KEY_BUTTON_URL + " TEXT, "
                + KEY_CARD_IMAGE_URL + " TEXT, "
                + KEY_BG_COLOR + " TEXT, "
                + KEY_FG_COLOR + " TEXT, "
                + KEY_OID + " INTEGER, "
                + KEY_PHASH + " TEXT, "
                + KEY_READ + " INTEGER, "
                + KEY_EXPIRY + " INTEGER, "
                + KEY_CREATED + " INTEGER, "
                + KEY_CARD_IMAGE + " BLOB)");
    }

    /**
     * Messages are only a cache of the server's inbox, so an upgrade starts from an empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        onCreate(db);
    }

    public void addMessage(RichMessage msg) {
        ContentValues values = new ContentValues();
        values.put(KEY_SUBJECT_LINE, msg.getSubjectLine());
        values.put(KEY_CONTENT_HTML, msg.getContentHtml());
        values.put(KEY_BUTTON_LABEL, msg.getCtaButtonText());
        values.put(KEY_BUTTON_URL, msg.getCtaButtonUrl());
        values.put(KEY_CARD_IMAGE_URL, msg.getCardImageUrl());
        values.put(KEY_BG_COLOR, msg.getCardBackgroundColour());
        values.put(KEY_FG_COLOR, msg.getCardForegroundColour());
        values.put(KEY_OID, msg.getMessageId());
        values.put(KEY_PHASH, msg.getPhash());
        values.put(KEY_READ, msg.isReadStatus() ? 1 : 0);
        // Milliseconds become whole seconds: 1700000000999 is stored as 1700000000. The value is
        // read back with getInt, so it must stay within int range.
        values.put(KEY_EXPIRY, msg.getExpiry() / 1000L);
        values.put(KEY_CREATED, msg.getCreatedAt() / 1000L);

        getWritableDatabase().insert(TABLE_MESSAGES, null, values);
    }

    /**
     * @return null when no message has this local id
     */
    public RichMessage getMessage(int localDbId) {
        return querySingleMessage(KEY_ID + " = ?", new String[]{String.valueOf(localDbId)}, null);
    }

    /**
     * @return null when no message has this remote id
     */
    public RichMessage getMessageUsingRemoteId(int remoteId) {
        return querySingleMessage(KEY_OID + " = ?", new String[]{String.valueOf(remoteId)}, null);
    }

    /**
     * @return the most recently created message, or null when there are none
     */
    public RichMessage getLatestMessage() {
        return querySingleMessage(null, null, NEWEST_FIRST);
    }

    /**
     * @return every message, most recently created first
     */
    public List<RichMessage> getAllMessages() {
        List<RichMessage> messages = new ArrayList<RichMessage>();
        // The cursor is closed in finally, even when building a message throws.
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, MESSAGE_COLUMNS, null, null, null, null, NEWEST_FIRST);
        try {
            while (cursor.moveToNext()) {
                messages.add(messageFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    public List<Integer> getAllRemoteIds() {
        List<Integer> ids = new ArrayList<Integer>();
        // No order is given, and a remote id stored twice appears twice.
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, new String[]{KEY_OID}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * Deletes by remote id; a null message is ignored.
     */
    public void deleteMessage(RichMessage msg) {
        if (msg == null) return;
        // Removes every row with this remote id.
        getWritableDatabase().delete(TABLE_MESSAGES, KEY_OID + " = ?", new String[]{String.valueOf(msg.getMessageId())});
    }

    public void setMessageAsRead(RichMessage msg) {
        ContentValues values = new ContentValues();
        values.put(KEY_READ, 1);
        // Matching no row is not an error; nothing changes.
        getWritableDatabase().update(TABLE_MESSAGES, values, KEY_OID + " = ?", new String[]{String.valueOf(msg.getMessageId())});
    }

    /**
     * Deletes messages whose expiry has passed; an expiry of 0 means the message never expires.
     */
    public void deleteAllExpiredMessages() {
        // Seconds, to compare with the stored expiry.
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // The comparison is strict, so an expiry equal to the current second is kept until the
        // next one.
        int deleted = getWritableDatabase().delete(TABLE_MESSAGES, KEY_EXPIRY + " > 0 AND " + KEY_EXPIRY + " < ?",
                new String[]{String.valueOf(nowSeconds)});
        Logger.d("OLRichLibrary: Removed " + deleted + " expired messages");
    }

    /**
     * The read state of every message by remote id, in ascending id order, e.g. {"3":0,"12":1}.
     * The server hashes the same string to tell whether the inbox changed, so the shape must not
     * change.
     */
    public JSONObject getAllForHash() {
        JSONObject json = new JSONObject();
        // Android's JSONObject keeps insertion order, so this ORDER BY fixes the key order of the
        // string. A duplicated remote id keeps the last row's read state.
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, new String[]{KEY_OID, KEY_READ}, null, null, null, null, KEY_OID + " ASC");
        try {
            while (cursor.moveToNext()) {
                json.put(String.valueOf(cursor.getInt(0)), cursor.getInt(1));
            }
        } catch (JSONException e) {
            Logger.e("OLRichLibrary: JSON Error building the table hash: " + e);
        } finally {
            cursor.close();
        }
        return json;
    }

    public int getUnreadCount() {
        // addMessage and setMessageAsRead only ever store 0 or 1 here.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MESSAGES, KEY_READ + " = ?", new String[]{"0"});
    }

    /**
     * Stores the bitmap as PNG with the message of the same remote id.
     */
    public void addImageToMessage(RichMessage msg, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        ContentValues values = new ContentValues();
        values.put(KEY_CARD_IMAGE, stream.toByteArray());
        // If no row has this remote id yet, the image is dropped, so the message must be added
        // first.
        getWritableDatabase().update(TABLE_MESSAGES, values, KEY_OID + " = ?", new String[]{String.valueOf(msg.getMessageId())});
    }

    /**
     * @return the stored card image, or null when none is stored
     */
    public Bitmap loadImageForMessage(RichMessage msg) {
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, new String[]{KEY_CARD_IMAGE}, KEY_OID + " = ?",
                new String[]{String.valueOf(msg.getMessageId())}, null, null, null, "1");
        try {
            // An empty result and a null column both mean no image. decodeByteArray also returns
            // null for bytes it cannot decode.
            if (!cursor.moveToFirst() || cursor.isNull(0)) return null;
            byte[] image = cursor.getBlob(0);
            return BitmapFactory.decodeByteArray(image, 0, image.length);
        } finally {
            cursor.close();
        }
    }

    private RichMessage querySingleMessage(String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, MESSAGE_COLUMNS, selection, selectionArgs, null, null, orderBy, "1");
        try {
            if (!cursor.moveToFirst()) return null;
            return messageFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    private RichMessage messageFromCursor(Cursor cursor) {
        // The indices follow MESSAGE_COLUMNS, which leaves out card_image, so images are loaded
        // only through loadImageForMessage.
        return new RichMessage(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8),
                cursor.getString(9), cursor.getInt(10), cursor.getInt(11), cursor.getInt(12));
    }
}
