/*
 * Flips the tick of a tapped row in the shared SparseBooleanArray and redraws the list.
 */
package app.ui;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/** Toggles the checked state of the clicked row, skipping header rows. */
public final class ItemToggleListener implements AdapterView.OnItemClickListener {
    public final int headerCount;
    public final ArrayList items;
    public final SparseBooleanArray checked;
    public final CheckableListAdapter adapter;

    public ItemToggleListener(int headerCount, ArrayList items, SparseBooleanArray checked,
                              CheckableListAdapter adapter) {
        this.headerCount = headerCount;
        this.items = items;
        this.checked = checked;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // ListView positions count header rows, so subtracting headerCount gives the data index;
        // with one header, tapping position 3 toggles index 2, while the header and footer fall
        // outside the range and are ignored.
        int pos = position - headerCount;
        if (pos >= 0 && pos < items.size()) {
            checked.put(pos, !checked.get(pos, false));
            adapter.notifyDataSetChanged();
        }
    }
}
