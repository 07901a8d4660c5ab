/*
 * Lets DPAD centre or Enter toggle the selected row's tick in the shared array, matching what a
 * tap does through the click listener.
 */
package app.ui;

import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/** Toggles the checked state of the selected row on DPAD center / Enter. */
public final class KeyToggleListener implements View.OnKeyListener {
    public final ListView listView;
    public final int headerCount;
    public final ArrayList items;
    public final SparseBooleanArray checked;
    public final CheckableListAdapter adapter;

    public KeyToggleListener(ListView listView, int headerCount, ArrayList items,
                             SparseBooleanArray checked, CheckableListAdapter adapter) {
        this.listView = listView;
        this.headerCount = headerCount;
        this.items = items;
        this.checked = checked;
        this.adapter = adapter;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false;
        // Only the first uncancelled down event toggles, so holding the key doesn't flip the row
        // over and over.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && !event.isCanceled()) {
            // With nothing selected the position is INVALID_POSITION (-1), which stays below zero
            // after the subtraction and is skipped.
            int pos = listView.getSelectedItemPosition() - headerCount;
            if (pos >= 0 && pos < items.size()) {
                checked.put(pos, !checked.get(pos, false));
                adapter.notifyDataSetChanged();
                return true;
            }
        }
        // The matching up event is reported as handled; down events that toggled nothing, and
        // repeats, are passed on to the list.
        return event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
    }
}
