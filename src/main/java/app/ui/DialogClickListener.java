/*
 * One click listener serves three dialogs, and kind decides both the action and the type payload
 * must have. Kind 0 sends a PTT alert for a peer. Kind 1 starts a message thread task. Any other
 * kind records a single-choice selection.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.state.SelectionState;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;

/**
 * Dialog button and item click listener shared by several dialogs.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Which dialog this listener was created for.
     */
    public final int kind;

    /**
     * Object the dialog acts on.
     */
    public final Object payload;

    public DialogClickListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // Here payload is a MenuClickListener2 whose payload is the peer id string and whose
            // host is a MainActivity. The alert broadcast is sent first, then a confirmation tone
            // is played and a toast is shown. The index of the clicked button is ignored.
            case 0: {
                Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.SEND_PTT_ALERT");
                MenuClickListener2 data = (MenuClickListener2) payload;
                intent.putExtra("peerDni", (String) data.payload);
                ((MainActivity) data.host).sendBroadcast(intent);
                ((MainActivity) data.host).playToneFeedback(25, 150, "TONE_ALERT_TX_CONFIRM");
                Toast.makeText((MainActivity) data.host, "Alert Sent", Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                MessageThreadActivity activity = (MessageThreadActivity) payload;
                new MessageThreadTask(activity, 2).execute(new Void[0]);
                break;
            }
            // The clicked index is stored as the confirmed choice, the pending index is reset to
            // -1, and the dialog is closed.
            default: {
                SelectionState state = (SelectionState) payload;
                state.selectedIndex = which;
                state.pendingIndex = -1;
                dialog.dismiss();
                break;
            }
        }
    }
}
