/*
 * Reads and writes text messages in the textmessages table, scoped by peer address and server,
 * using database handles from the PttDatabase base class. getMessages maps each row with
 * readMessage, whose column indexes follow the SELECT order in getMessages. insert fills the same
 * columns from a MessageRecord and substitutes empty strings for null ids. isDuplicate checks for
 * a msgid within one system, and updateStatus changes delivery_status by msgid alone.
 */
package app.model;

import app.compat2.PttDatabase;

import app.core.AppContextHolder;

import app.data.MessageRecord;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.jalrimex.android.pttclient.PTTClientApplication;

public final class TextMessageStore extends PttDatabase {
    public TextMessageStore(ContextWrapper contextWrapper, AppContextHolder appContextHolder) {
        super(contextWrapper, appContextHolder, 0);
    }

    // Column 10 (system_id) is not copied into the record
    public static MessageRecord readMessage(Cursor cursor) {
        // Indexes must match the column list in the SELECT in getMessages; NULL text columns
        // become empty strings, while numeric columns are read directly.
        MessageRecord messageRecord = new MessageRecord();
        messageRecord.id = cursor.getInt(0);
        // Column 1, peer, holds the thread id, mirroring insert, which writes threadId into peer.
        messageRecord.threadId = cursor.getInt(1);
        messageRecord.direction = cursor.getInt(2);
        messageRecord.body = cursor.isNull(3) ? "" : cursor.getString(3);
        messageRecord.iv = cursor.isNull(4) ? "" : cursor.getString(4);
        messageRecord.timestamp = cursor.getLong(5);
        messageRecord.readIndicator = cursor.getInt(6);
        messageRecord.msgType = cursor.isNull(7) ? "" : cursor.getString(7);
        messageRecord.priority = cursor.getInt(8);
        messageRecord.setPeer(cursor.isNull(9) ? "" : cursor.getString(9));
        messageRecord.msgId = cursor.isNull(11) ? "" : cursor.getString(11);
        messageRecord.keyEnvelope = cursor.isNull(12) ? "" : cursor.getString(12);
        messageRecord.status = cursor.getInt(13);
        messageRecord.emailMsgId = cursor.isNull(14) ? "" : cursor.getString(14);
        return messageRecord;
    }

    /**
     * Returns the conversation with one peer on one server in ascending timestamp order, or an
     * empty list when nothing matches; the cursor is closed in finally even if a row fails to map.
     */
    public final ArrayList getMessages(String peerAddress, String systemId) {
        ArrayList messages = new ArrayList();
        SQLiteDatabase readableDatabase = getReadableDatabase();
        String[] args = {peerAddress, systemId};
        Cursor cursor = readableDatabase.rawQuery("SELECT id, peer, direction, message, iv, timestamp, readindicator, msgtype, msgpriority, peer_address, system_id, msgid, key_envelope, delivery_status, email_msg_id FROM textmessages WHERE peer_address = ? AND system_id = ? ORDER BY timestamp ASC", args);
        try {
            if (cursor.moveToFirst()) {
                do {
                    messages.add(TextMessageStore.readMessage(cursor));
                } while (cursor.moveToNext());
            }
            return messages;
        } finally {
            cursor.close();
        }
    }

    public final void insert(MessageRecord messageRecord) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("peer", Integer.valueOf(messageRecord.threadId));
        contentValues.put("direction", Integer.valueOf(messageRecord.direction));
        contentValues.put("message", messageRecord.body);
        contentValues.put("iv", messageRecord.iv);
        contentValues.put("timestamp", Long.valueOf(messageRecord.timestamp));
        contentValues.put("readindicator", Integer.valueOf(messageRecord.readIndicator));
        contentValues.put("msgtype", messageRecord.msgType);
        contentValues.put("msgpriority", Integer.valueOf(messageRecord.priority));
        contentValues.put("peer_address", messageRecord.getPeerId());
        // One empty string serves as the default for several columns; it is overwritten for
        // email_msg_id only when one is set, which is why that column is filled last.
        String empty = "";
        AppContextHolder holder = this.pttClientApplication;
        String systemId;
        // system_id comes from the holder's serverUrl after a cast to PTTClientApplication,
        // falling back to empty when either is null.
        if (holder == null || (systemId = ((PTTClientApplication) holder).serverUrl) == null) {
            systemId = empty;
        }
        contentValues.put("system_id", systemId);
        String msgId = messageRecord.msgId;
        if (msgId == null) {
            msgId = empty;
        }
        contentValues.put("msgid", msgId);
        String keyEnvelope = messageRecord.keyEnvelope;
        if (keyEnvelope == null) {
            keyEnvelope = empty;
        }
        contentValues.put("key_envelope", keyEnvelope);
        contentValues.put("delivery_status", Integer.valueOf(messageRecord.status));
        String emailMsgId = messageRecord.emailMsgId;
        if (emailMsgId != null) {
            empty = emailMsgId;
        }
        contentValues.put("email_msg_id", empty);
        writableDatabase.insert("textmessages", null, contentValues);
    }

    /**
     * Returns true when any message on systemId already carries msgId; LIMIT 1 stops the query at
     * the first match.
     */
    public final boolean isDuplicate(String msgId, String systemId) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        String[] args = {msgId, systemId};
        Cursor cursor = readableDatabase.rawQuery("SELECT id FROM textmessages WHERE msgid = ? AND system_id = ? LIMIT 1", args);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Matches on msgid alone without system_id, so every stored message with that id gets the new
     * status, whatever its server.
     */
    public final void updateStatus(int status, String msgId) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("delivery_status", Integer.valueOf(status));
        writableDatabase.update("textmessages", contentValues, "msgid = ?", new String[]{msgId});
    }
}
