/*
 * Receiver for an open message thread, with kind selecting the broadcast it handles. Delivery
 * updates patch the status of matching rows in place and redraw, send failures for this peer show
 * a toast and reload, PTT-up starts a private call, and new messages for this peer reload the
 * thread and mark it read in the background.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.data.MessageRecord;
import net.jalrimex.android.pttclient.MessageThreadActivity;

/**
 * Broadcasts seen by an open thread: 0 "sdm_delivery_update", 1 "sdm_send_failed", 2 PTT key
 * down/up, 3 "sdm_new_message".
 */
public final class MessageThreadReceiver extends BroadcastReceiver {
    public final MessageThreadActivity activity;
    public final int kind;

    public MessageThreadReceiver(MessageThreadActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MessageThreadActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                // The row with this msgid takes the new state: 1 server ack, 2 delivered.
                String msgId = intent.getStringExtra("msgid");
                int status = intent.getIntExtra("status", 0);
                // A missing msgid or an adapter not yet created drops the update.
                if (msgId == null || activity.messageAdapter == null) return;
                for (Object item : activity.messageAdapter.items) {
                    MessageRecord record = (MessageRecord) item;
                    // Every row with this msgid is updated, not only the first.
                    if (msgId.equals(record.msgId)) {
                        record.status = status;
                    }
                }
                // Redraws the whole list even when no row matched.
                activity.messageAdapter.notifyDataSetChanged();
                return;
            }
            case 1: {
                String peer = intent.getStringExtra("peerDni");
                // A failure without peerDni is still shown; one for another peer is ignored.
                if (peer != null && !peer.equals(activity.peerDni)) return;
                String code = intent.getStringExtra("code");
                Toast.makeText(activity, code != null ? "Message not sent: " + code : "Message not sent", Toast.LENGTH_SHORT).show();
                activity.loadMessages();
                return;
            }
            case 2:
                // The private call starts on the release, as with the hardware key.
                if (activity.keyBindings.pttUpAction != null && activity.keyBindings.pttUpAction.equals(intent.getAction())) {
                    activity.startPrivateCall();
                }
                return;
            // Every kind above 2 lands here, not only 3.
            default: {
                String peer = intent.getStringExtra("peerDni");
                // Unlike the failure case, a message without peerDni is ignored.
                if (peer == null || !peer.equals(activity.peerDni)) return;
                activity.loadMessages();
                // A null serverUrl is passed as an empty string, so only rows whose system_id is
                // empty would be marked read.
                String serverUrl = ((net.jalrimex.android.pttclient.PTTClientApplication) activity.getApplication()).serverUrl;
                new MarkReadTask(activity, peer, serverUrl != null ? serverUrl : "").execute(new Void[0]);
                return;
            }
        }
    }
}
