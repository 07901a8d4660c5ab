/*
 * Reacts to selection changes in lists and drop-downs according to the mode. Modes 0 to 2 record
 * the selected position on the matching activity, and mode 0 also rebuilds its options menu. Mode
 * 3 treats the target as a DropDownPreference and stores the chosen entry value. Only mode 0
 * reacts when the selection is cleared.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import androidx.preference.DropDownPreference;
import androidx.preference.ListPreference;

import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;
import net.jalrimex.android.pttclient.ProfileListActivity;

public final class ItemSelectedDispatcher implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final Object target;

    public ItemSelectedDispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (this.mode) {
            case 0: {
                KeyInventoryActivity keyActivity = (KeyInventoryActivity) this.target;
                keyActivity.selectedPosition = position;
                // The options menu is rebuilt, so items that depend on selectedPosition are
                // refreshed.
                keyActivity.invalidateOptionsMenu();
                return;
            }

            case 1:
                ((MessageThreadActivity) this.target).selectedIndex = position;
                return;

            case 2:
                ((ProfileListActivity) this.target).selectedPosition = position;
                return;

            case 3:
                // Negative positions, such as the invalid position of -1, are skipped.
                if (position >= 0) {
                    ListPreference dropDownPreference = (DropDownPreference) this.target;
                    // The position indexes the entry values, so the displayed items must be in the
                    // same order as getEntryValues.
                    String str = dropDownPreference.getEntryValues()[position].toString();
                    // Re-selecting the current entry does not store the same value again.
                    if (!str.equals(dropDownPreference.getValue())) {
                        dropDownPreference.setValue(str);
                    }
                }
                return;

            default:
                return;
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        switch (this.mode) {
            case 0:
                ((KeyInventoryActivity) this.target).invalidateOptionsMenu();
                return;
            default:
                return;
        }
    }
}
