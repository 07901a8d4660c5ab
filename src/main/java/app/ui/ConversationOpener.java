/*
 * Opens the message thread for a conversation picked in the list screen, passing the peer's id as
 * the "peerDni" extra.
 */
package app.ui;

import android.content.Intent;

import app.data.MessageRecord;
import net.jalrimex.android.pttclient.MessageListActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;

public final class ConversationOpener {
    public final MessageListActivity activity;

    public ConversationOpener(MessageListActivity activity) {
        this.activity = activity;
    }

    public void openConversation(MessageRecord msg) {
        // Records the row's position in pendingCount (-1 when the message is not in the list);
        // BackgroundTask3 mode 3 decrements this value after a deletion.
        this.activity.pendingCount = this.activity.messages.indexOf(msg);
        String peerAddr = msg.getPeerId();
        Intent intent = new Intent(this.activity, MessageThreadActivity.class);
        intent.putExtra("peerDni", peerAddr);
        this.activity.startActivity(intent);
    }
}
