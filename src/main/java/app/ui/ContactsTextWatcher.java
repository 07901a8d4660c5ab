/*
 * Listens to a ContactsActivity text field and refreshes the activity's tabs after every edit;
 * only afterTextChanged acts.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import net.jalrimex.android.pttclient.ContactsActivity;

/**
 * Reloads the tabs when the dial field (0) or the search field (1) changes.
 */
public final class ContactsTextWatcher implements TextWatcher {
    public final ContactsActivity activity;
    public final int mode;

    public ContactsTextWatcher(ContactsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Runs once per edit, so typing several characters refreshes the tabs once per character.
        this.activity.refreshTabs();
    }
}
