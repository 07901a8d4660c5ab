/*
 * Save-button listener of the group label dialog. It cancels pending debounce work, trims the
 * entered text, writes one row keyed by system and group ID into group_contacts_system, then
 * reloads the fragment's contacts.
 */
package app.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import app.compat2.CompatHolder;
import app.compat2.ProfileDatabaseHelper;
import app.data.ContactEntry;

/**
 * Saves (or clears) the label of a group for the current system.
 */
public final class GroupLabelSaveListener implements DialogInterface.OnClickListener {

    public final ContactsFragment2 fragment;
    public final TypingDebouncer dialogHelper;
    public final EditText input;
    public final String systemId;
    public final ContactEntry contact;

    public GroupLabelSaveListener(ContactsFragment2 fragment, TypingDebouncer dialogHelper, EditText input, String systemId, ContactEntry contact) {
        this.fragment = fragment;
        this.dialogHelper = dialogHelper;
        this.input = input;
        this.systemId = systemId;
        this.contact = contact;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.dialogHelper.cancelPending();
        String label = this.input.getText().toString().trim();
        CompatHolder holder = CompatHolder.getInstance(this.fragment.requireContext());
        String systemId = this.systemId;
        String groupId = this.contact.value;
        // Empty or whitespace-only input becomes null, which stores a NULL label rather than an
        // empty string.
        if (label.length() <= 0) {
            label = null;
        }

        // Locks the shared CompatHolder so this write cannot interleave with other code that
        // synchronizes on the same holder.
        synchronized (holder) {
            SQLiteDatabase database = ((ProfileDatabaseHelper) holder.value).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("system_id", systemId);
            values.put("group_id", groupId);
            if (label != null && label.length() != 0) {
                values.put("label", label);
            } else {
                values.putNull("label");
            }

            // Stored in whole seconds; for example, 12,345 ms becomes 12.
            values.put("updated_at", Long.valueOf(System.currentTimeMillis() / 1000L));
            // Conflict mode 5 is SQLiteDatabase.CONFLICT_REPLACE, so a conflicting existing row is
            // replaced instead of the insert failing.
            database.insertWithOnConflict("group_contacts_system", null, values, 5);
        }

        this.fragment.refreshContacts();
    }
}
