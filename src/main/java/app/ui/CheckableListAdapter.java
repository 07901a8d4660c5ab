/*
 * Shows one text row per label, each with a check box whose state comes from a SparseBooleanArray
 * keyed by data position. The check box never changes that state itself: listeners flip entries in
 * the array and call notifyDataSetChanged, and getView copies the state back into the box.
 */
package app.ui;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import net.jalrimex.android.pttclient.R;

/** Text rows with a check box whose state is kept in a shared SparseBooleanArray. */
public final class CheckableListAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList items;
    public final SparseBooleanArray checked;

    public CheckableListAdapter(Context context, ArrayList items, SparseBooleanArray checked) {
        this.context = context;
        this.items = items;
        this.checked = checked;
    }

    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int i) { return items.get(i); }
    /**
     * Ids are plain positions, so a row's id shifts when rows are inserted before it.
     */
    @Override public long getItemId(int i) { return i; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) v = LayoutInflater.from(context).inflate(R.layout.checkable_list_item, parent, false);
        CheckBox cb = v.findViewById(R.id.checkbox);
        ((TextView) v.findViewById(android.R.id.text1)).setText((CharSequence) items.get(position));
        // Positions never put into the array read as unchecked, and a recycled row is reset here
        // so it doesn't keep another row's tick.
        cb.setChecked(checked.get(position, false));
        return v;
    }
}
