/*
 * Click handler for views of a MessageThreadActivity, with the behavior chosen by action. An
 * action of 0 opens ContactsActivity for the thread's peer, and any other value sends the current
 * message through the activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Only 0 is tested; every other value takes the send path.
     */
    public final int action;
    public final MessageThreadActivity activity;

    public ActionClickListener(MessageThreadActivity messageThreadActivity, int i) {
        this.action = i;
        this.activity = messageThreadActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MessageThreadActivity messageThreadActivity = this.activity;
        switch (this.action) {
            case 0:
                Intent intent = new Intent(messageThreadActivity, (Class<?>) ContactsActivity.class);
                // The thread's peerDni travels under the highlight extra key to the contacts
                // screen.
                intent.putExtra("net.jalrimex.android.pttclient.EXTRA_HIGHLIGHT_DNI", messageThreadActivity.peerDni);
                messageThreadActivity.startActivity(intent);
                return;
            default:
                int state = MessageThreadActivity.initialState;
                messageThreadActivity.sendMessage();
                return;
        }
    }
}
