/*
 * Handles dialog clicks for one contact entry. Kind 0 confirms removal, and every other kind
 * treats the clicked index as a choice from the contact's action menu. Removal deletes from two
 * stores, a profile-database table and the matching PttDatabase talkgroup record, then shows a
 * toast and refreshes the fragment's list. The menu opens a message thread, affiliates the contact
 * through the host activity, assigns a label, or opens the remove dialog.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.compat2.ContactDirectory;
import app.compat2.ProfileDatabaseHelper;
import app.compat2.PttDatabase;
import app.core.AppContextHolder;
import app.data.ContactEntry;
import app.data.ContactRecord;
import app.util2.AppUtils;
import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;

public final class ContactActionListener implements DialogInterface.OnClickListener {
    /**
     * 0 selects removal; every other value selects the action menu.
     */
    public final int kind;
    public final ContactsFragment2 fragment;
    public final ContactEntry contact;

    public ContactActionListener(ContactsFragment2 fragment, ContactEntry contact, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.contact = contact;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ContactsFragment2 fragment = this.fragment;
        switch (this.kind) {
            case 0: {
                PTTClientApplication app = (PTTClientApplication) fragment.requireActivity().getApplication();
                ContactEntry contact = this.contact;
                String value = contact.value;
                // Kind-1 entries are keyed by a DNI, whose extracted digits drive both deletions;
                // other kinds are handled as groups keyed by id.
                if (contact.kind == 1) {
                    ContactDirectory ack = ContactDirectory.of(fragment.requireContext());
                    // An empty value skips the deletions, but the "Removed" toast and the refresh
                    // still run.
                    if (value.length() != 0) {
                        String digits = AppUtils.extractDigits(value);
                        Context context = (Context) ack.context;
                        ProfileDatabaseHelper helper = new ProfileDatabaseHelper(context, 0);
                        helper.getWritableDatabase().delete("dni_contacts_global", "dni = ?", new String[]{digits});
                        // A fresh helper is opened for each click, so it is closed right after its
                        // delete.
                        helper.close();
                        AppContextHolder holder = ack.appContext;
                        String systemId = "";
                        if (holder != null) {
                            String u = ((PTTClientApplication) holder).serverUrl;
                            if (u != null) systemId = u;
                        }
                        PttDatabase db = new PttDatabase(context);
                        db.setSystemId(systemId);
                        ContactRecord rec = db.findTalkgroupByUuid(digits);
                        // The talkgroup record is deleted only if one is found for these digits
                        // under the current system id.
                        if (rec != null) db.deleteTalkgroup(rec);
                    }
                    Toast.makeText(fragment.getContext(), "Removed", 0).show();
                    fragment.refreshContacts();
                    break;
                } else {
                    ContactDirectory ack = ContactDirectory.of(fragment.requireContext());
                    String systemId = app.getServerUrl();
                    if (value.length() != 0) {
                        Context context = (Context) ack.context;
                        ProfileDatabaseHelper helper = new ProfileDatabaseHelper(context, 0);
                        helper.getWritableDatabase().delete(
                                "group_contacts_system",
                                "system_id = ? AND group_id = ?",
                                new String[]{systemId, value}
                        );
                        helper.close();
                        PttDatabase db = new PttDatabase(context);
                        db.setSystemId(systemId);
                        try {
                            // A group id that is not an integer skips the talkgroup lookup; by
                            // then the profile-table row has already been deleted.
                            ContactRecord rec = db.getTalkgroup(Integer.parseInt(value));
                            if (rec != null) db.deleteTalkgroup(rec);
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    Toast.makeText(fragment.getContext(), "Removed", 0).show();
                    fragment.refreshContacts();
                    break;
                }
            }

            default: {
                ContactEntry d = this.contact;
                String value = d.value;
                // which is the menu position: 0 messages, 1 affiliates, 2 assigns a label, 3 asks
                // to remove; other positions do nothing.
                switch (which) {
                    case 0: {
                        Intent intent = new Intent(fragment.getContext(), MessageThreadActivity.class);
                        intent.putExtra("peerDni", value);
                        fragment.startActivity(intent);
                        break;
                    }
                    case 1: {
                        ContactsActivity host = (ContactsActivity) fragment.getActivity();
                        // Skipped when the fragment is no longer attached to an activity.
                        if (host != null) host.affiliateContact(d);
                        break;
                    }
                    case 2:
                        ContactsFragment2.showAssignLabelDialog(fragment, value);
                        break;
                    case 3:
                        ContactsFragment2.showRemoveContactDialog(fragment, d);
                        break;
                }
                break;
            }
        }
    }
}
