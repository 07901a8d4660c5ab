/*
 * Dispatches the tapped item of a contact action dialog to ContactsFragment2; what each index does
 * depends on whether the entry was shown as a thread contact.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.data.ContactEntry;
import net.jalrimex.android.pttclient.MessageThreadActivity;

/**
 * Callback context for the action-selection dialog.
 * Handles menu actions for a ContactEntry.
 */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final ContactsFragment2 fragment;
    public final boolean isThread;
    public final ContactEntry item;
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ContactEntry entry = item;
        boolean isThread = this.isThread;
        ContactsFragment2 fragment = this.fragment;
        // Thread entries: index 0 assigns a label, 1 opens the message thread with the entry value
        // as peerDni, and any other index asks to remove the contact.
        if (isThread) {
            String dni = entry.value;
            if (which == 0) {
                ContactsFragment2.showAssignLabelDialog(fragment, dni);
            } else if (which == 1) {
                Intent intent = new Intent(fragment.getContext(), MessageThreadActivity.class);
                intent.putExtra("peerDni", dni);
                fragment.startActivity(intent);
            } else {
                ContactsFragment2.showRemoveContactDialog(fragment, entry);
            }
        } else {
            // Other entries have two actions: 0 edits the group label and any other index asks to
            // remove the entry.
            if (which == 0) {
                ContactsFragment2.showLabelGroupDialog(fragment, entry);
            } else {
                ContactsFragment2.showRemoveContactDialog(fragment, entry);
            }
        }
    }


    public ConfirmDialogListener(ContactsFragment2 fragment, boolean isThread, ContactEntry entry) {
        this.fragment = fragment;
        this.isThread = isThread;
        this.item = entry;
    }
}
