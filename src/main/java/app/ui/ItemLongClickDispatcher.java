/*
 * Handles long presses for two screens, selected by mode. Mode 0 opens the same key detail as a
 * click, and any other mode treats the target as a message thread, records the position and opens
 * a reply dialog for the message there. Both branches report the long press as consumed.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;

import app.keys.KeyEntry;
import app.data.MessageRecord;

public final class ItemLongClickDispatcher implements AdapterView.OnItemLongClickListener {
    public final int mode;
    public final AppCompatActivity target;

    /**
     * Takes the target first and the mode second, in the reverse order of the other dispatchers.
     */
    public ItemLongClickDispatcher(AppCompatActivity target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        switch (this.mode) {
            case 0: {
                KeyInventoryActivity keyActivity = (KeyInventoryActivity) target;
                keyActivity.selectedPosition = position;
                keyActivity.showKeyDetail((KeyEntry) ((ArrayList) keyActivity.keyAdapter.source).get(position));
                return true;
            }

            default: {
                MessageThreadActivity threadActivity = (MessageThreadActivity) target;
                threadActivity.selectedIndex = position;
                MessageThreadAdapter adapter = threadActivity.messageAdapter;
                MessageRecord message;
                // The position is checked against the adapter first, so a stale position yields no
                // dialog instead of an exception.
                if (!adapter.isValidPosition(position)) {
                    message = null;
                } else {
                    message = (MessageRecord) adapter.items.get(position);
                }
                if (message != null) {
                    threadActivity.showReplyDialog(message);
                }
                return true;
            }
        }
    }
}
