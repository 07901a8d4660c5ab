/*
 * Applies the text typed into a dialog to a KeyEntry, saves it through activity.keys.updateKey and
 * reloads the screen with refresh. The entry object is changed in memory before the save, so a
 * failed update only shows a toast and leaves the in-memory change in place. The two constructors
 * differ only in parameter order, and that order sets the mode.
 */
package app.ui;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import app.keys.KeyEntry;

import net.jalrimex.android.pttclient.KeyInventoryActivity;

// Mode 0 renames the key, mode 1 sets its expiry in days from now (0 or less clears it).
public final class KeyEditListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final KeyInventoryActivity activity;
    public final KeyEntry key;
    public final EditText input;

    /**
     * The order activity, key, input selects the rename.
     */
    public KeyEditListener(KeyInventoryActivity activity, KeyEntry key, EditText input) {
        this.mode = 0;
        this.activity = activity;
        this.key = key;
        this.input = input;
    }

    /**
     * The order activity, input, key selects the expiry edit, so swapping the last two arguments
     * changes the behaviour.
     */
    public KeyEditListener(KeyInventoryActivity activity, EditText input, KeyEntry key) {
        this.mode = 1;
        this.activity = activity;
        this.input = input;
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        KeyEntry keyEntry;
        switch (this.mode) {
            case 0:
                keyEntry = key;
                KeyInventoryActivity activity = this.activity;
                try {
                    String name = input.getText().toString().trim();
                    // The trimmed text replaces the label, and an empty label is accepted.
                    keyEntry.label = name != null ? name : "";
                    if (!activity.keys.updateKey(keyEntry)) {
                        Toast.makeText(activity, "Update failed", 0).show();
                    }
                    activity.refresh();
                    return;
                } catch (Exception exc) {
                    Log.e("KeyInventory", "rename", exc);
                    return;
                }

            default:
                activity = this.activity;
                try {
                    int days = Integer.parseInt(input.getText().toString().trim());
                    // The cast to long comes before the multiplication, because 25 days is already
                    // 2,160,000,000 ms, which is past the int maximum; for example, 30 days adds
                    // 2,592,000,000 ms to the current time.
                    long expiryMillis = days > 0 ? System.currentTimeMillis() + ((long) days) * 24 * 60 * 60 * 1000L : 0L;
                    keyEntry = key;
                    keyEntry.expiresAt = expiryMillis;
                    if (!activity.keys.updateKey(keyEntry)) {
                        Toast.makeText(activity, "Update failed", 0).show();
                    }
                    activity.refresh();
                    return;
                } catch (Exception exc) {
                    Toast.makeText(activity, "Invalid number", 0).show();
                    return;
                }
        }
    }
}
