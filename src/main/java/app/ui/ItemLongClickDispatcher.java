package app.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;

import app.base.BaseActivity;
import app.keys.KeyEntry;
import app.messages.MessageRecord;

/**
 * Mode 0 opens key details, and any other mode treats the target as a message thread. Both consume
 * the long click.
 */
public final class ItemLongClickDispatcher implements AdapterView.OnItemLongClickListener {
    public final int mode;
    public final BaseActivity target;

    public ItemLongClickDispatcher(BaseActivity target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        switch (this.mode) {
            case 0: {
                KeyInventoryActivity keyActivity = (KeyInventoryActivity) target;
                keyActivity.selectedPosition = position;
                keyActivity.showKeyDetail((KeyEntry) ((ArrayList) keyActivity.keyAdapter.items).get(position));
                return true;
            }

            default: {
                MessageThreadActivity threadActivity = (MessageThreadActivity) target;
                threadActivity.selectedPosition = position;
                MessageAdapter adapter = threadActivity.messageAdapter;
                MessageRecord message;
                // Positions the adapter does not hold give no message, so no reply dialog opens.
                if (!adapter.hasPosition(position)) {
                    message = null;
                } else {
                    message = (MessageRecord) adapter.messages.get(position);
                }
                if (message != null) {
                    threadActivity.showReplyDialog(message);
                }
                return true;
            }
        }
    }
}
