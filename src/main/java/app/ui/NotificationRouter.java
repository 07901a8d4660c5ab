/*
 * Routes a contact chosen in ContactsFragment2 to the screen that matches the fragment's mode and
 * the entry's kind.
 */
package app.ui;

import android.content.Intent;

import app.data.ContactEntry;
import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;

/**
 * Routes a contact selected in ContactsFragment2. In picker mode (2) the entry is handed to
 * ContactsActivity; otherwise a message thread (kind 1) or the group in MainActivity is opened.
 */
public final class NotificationRouter implements ItemSelectListener {
    public final ContactsFragment2 fragment;

    public NotificationRouter(ContactsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(ContactEntry entry) {
        // In mode 2 the entry goes only to ContactsActivity; no screen is started, and nothing
        // happens when the fragment has no activity.
        if (this.fragment.mode == 2) {
            ContactsActivity activity = (ContactsActivity) this.fragment.getActivity();
            if (activity != null) {
                activity.affiliateContact(entry);
            }
            return;
        }
        int kind = entry.kind;
        String dni = entry.value;
        if (kind == 1) {
            Intent intent = new Intent(this.fragment.getContext(), MessageThreadActivity.class);
            intent.putExtra("peerDni", dni);
            this.fragment.startActivity(intent);
        } else {
            Intent intent = new Intent(this.fragment.getContext(), MainActivity.class);
            // FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_CLEAR_TOP
            intent.setFlags(603979776);
            intent.putExtra("net.jalrimex.android.pttclient.EXTRA_SELECT_GROUP_ID", dni);
            this.fragment.startActivity(intent);
        }
    }
}
