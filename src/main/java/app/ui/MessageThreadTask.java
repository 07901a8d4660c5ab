/*
 * Runs one of three thread actions on a background thread, chosen by kind, and applies its result
 * on the UI thread. Loading reads the peer's messages for the current server from the thread
 * helper and fills both the activity's message list and the adapter. A key request emits a "dm"
 * packet over the app socket and reports the outcome in a toast. Deleting removes the peer's rows
 * for that server and then calls loadMessages to refresh the screen. Each failure is logged and
 * turned into an empty list, FALSE or null, so onPostExecute gets a value of the kind it expects.
 */
package app.ui;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

import net.jalrimex.android.pttclient.MessageThreadActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;

/**
 * Thread work off the UI thread: 0 load the messages of the peer, 1 send a key request to the
 * peer, 2 delete every message with the peer.
 */
public final class MessageThreadTask extends AsyncTask {
    public final MessageThreadActivity activity;
    public final int kind;

    public MessageThreadTask(MessageThreadActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        MessageThreadActivity activity = this.activity;
        PTTClientApplication app = (PTTClientApplication) activity.getApplication();
        // The server URL scopes rows as system_id, and a missing URL becomes "", so loading and
        // deleting match rows on the same key.
        String systemId = app.serverUrl != null ? app.serverUrl : "";
        switch (this.kind) {
            case 0:
                try {
                    return activity.threadHelper.getMessages(activity.peerDni, systemId);
                } catch (Exception e) {
                    Log.e("MessageThreadActivity", "loadMessages failed", e);
                    // An empty list lets onPostExecute clear the thread rather than fail on a null
                    // result.
                    return new ArrayList();
                }
            case 1:
                try {
                    // The request carries a fresh random seed; the peer stores it as the row body.
                    byte[] seed = new byte[32];
                    new SecureRandom().nextBytes(seed);
                    JSONObject packet = new JSONObject();
                    packet.put("to", activity.peerDni);
                    packet.put("from", app.getGroupId());
                    packet.put("msgid", UUID.randomUUID().toString());
                    // The timestamp is in whole seconds, so 1234567 ms is sent as 1234.
                    packet.put("ts", System.currentTimeMillis() / 1000L);
                    packet.put("msgtype", "key_request");
                    packet.put("body", Base64.encodeToString(seed, Base64.NO_WRAP));
                    app.socket.emit("dm", packet);
                    return Boolean.TRUE;
                } catch (Exception e) {
                    Log.e("MessageThreadActivity", "requestKey failed", e);
                    return Boolean.FALSE;
                }
            default:
                try {
                    // Only rows for this peer and this server are removed; rows for the same peer
                    // under another system_id stay.
                    activity.threadHelper.getWritableDatabase().delete("textmessages",
                            "peer_address = ? AND system_id = ?", new String[]{activity.peerDni, systemId});
                } catch (Exception e) {
                    Log.e("MessageThreadActivity", "deleteConversation failed", e);
                }
                return null;
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        MessageThreadActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                ArrayList list = (ArrayList) result;
                // The activity list and the adapter items are both replaced from the same result,
                // which keeps the two copies in step.
                activity.messages.clear();
                activity.messages.addAll(list);
                activity.messageAdapter.items.clear();
                activity.messageAdapter.items.addAll(list);
                activity.messageAdapter.notifyDataSetChanged();
                // The send button is enabled once a load has completed, including a load that
                // failed and returned an empty list.
                activity.sendButton.setEnabled(true);
                // The kept selection is shown again when it is still a row, else the newest row.
                int index = activity.selectedIndex;
                // A kept selection of 7 with 5 rows falls back to row 4. With no rows the index
                // becomes -1, and no selection is set.
                if (index < 0 || index >= list.size()) index = list.size() - 1;
                if (index >= 0) activity.messageList.setSelection(index);
                return;
            }
            case 1:
                Toast.makeText(activity, Boolean.TRUE.equals(result) ? "Key request sent." : "Key request failed.", Toast.LENGTH_SHORT).show();
                return;
            default:
                // This reload runs whether or not the delete succeeded, so the screen shows what
                // the database now holds.
                activity.loadMessages();
                return;
        }
    }
}
