package app.ui;

import app.data.MessageRecord;
import net.jalrimex.android.pttclient.MessageThreadActivity;

/**
 * Posted work of the thread screen: 0 select the last row, 1 drop the unsent placeholder and put
 * the draft back, 2 end the multi-tap cycle and keep the typed text as the draft.
 */
public final class MessageThreadRunnable implements Runnable {
    public final MessageThreadActivity activity;
    public final int kind;

    public MessageThreadRunnable(MessageThreadActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MessageThreadActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                int count = activity.messageAdapter.getCount();
                if (count > 0) activity.messageList.setSelection(count - 1);
                return;
            }
            case 1: {
                // The placeholder is the last outgoing row without a msgid.
                int last = activity.messageAdapter.items.size() - 1;
                if (last >= 0) {
                    MessageRecord record = (MessageRecord) activity.messageAdapter.items.get(last);
                    if (record.direction == 1 && (record.msgId == null || record.msgId.isEmpty())) {
                        activity.messageAdapter.items.remove(last);
                        activity.messageAdapter.notifyDataSetChanged();
                    }
                }
                activity.messageInput.setText(activity.draft);
                activity.messageInput.setSelection(activity.messageInput.getText().length());
                return;
            }
            default:
                activity.pendingSelection = -1;
                activity.draft = activity.messageInput.getText().toString();
                return;
        }
    }
}
