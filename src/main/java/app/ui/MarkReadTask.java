/*
 * Background task that sets readindicator to 1 on every textmessages row matching one peer address
 * and one system id, writing through the activity's thread database helper.
 */
package app.ui;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import net.jalrimex.android.pttclient.MessageThreadActivity;

/**
 * Marks every message of one peer on one system as read.
 */
public final class MarkReadTask extends AsyncTask {
    public final MessageThreadActivity activity;
    public final String peerDni;
    public final String serverUrl;

    public MarkReadTask(MessageThreadActivity activity, String peerDni, String serverUrl) {
        this.activity = activity;
        this.peerDni = peerDni;
        this.serverUrl = serverUrl;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        try {
            ContentValues values = new ContentValues();
            values.put("readindicator", 1);
            // Both values are bound as selection arguments; a peer with no matching rows updates
            // nothing.
            this.activity.threadHelper.getWritableDatabase().update("textmessages", values,
                    "peer_address = ? AND system_id = ?", new String[]{this.peerDni, this.serverUrl});
        } catch (Exception e) {
            // Any failure, including opening the database, is logged and swallowed; the task
            // returns null either way, so the caller gets no result.
            Log.e("MessageThreadActivity", "markRead failed", e);
        }
        return null;
    }
}
