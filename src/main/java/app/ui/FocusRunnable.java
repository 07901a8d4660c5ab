/*
 * Moves focus inside a ContactsActivity. When inSearchMode is set, focus goes to searchField.
 * Otherwise it goes to contactSearchInput, with the caret placed after the last character. Mode 0
 * and every other mode value do the same thing; only the order of the checks differs.
 */
package app.ui;

import android.widget.EditText;

import net.jalrimex.android.pttclient.ContactsActivity;

public final class FocusRunnable implements Runnable {
    /**
     * Any value other than 0 takes the default branch, which gives the same result.
     */
    public final int mode;
    public final ContactsActivity activity;

    public FocusRunnable(ContactsActivity contactsActivity, int i) {
        this.mode = i;
        this.activity = contactsActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                ContactsActivity contactsActivity = this.activity;
                if (!contactsActivity.inSearchMode) {
                    contactsActivity.contactSearchInput.requestFocus();
                    // setSelection at the text length puts the caret at the end. Any exception
                    // from it is swallowed, and the focus request still stands.
                    try {
                        EditText editText = contactsActivity.contactSearchInput;
                        editText.setSelection(editText.getText().length());
                        return;
                    } catch (Exception unused) {
                        return;
                    }
                }
                contactsActivity.searchField.requestFocus();
                return;
            default:
                ContactsActivity contactsActivity2 = this.activity;
                if (contactsActivity2.inSearchMode) {
                    contactsActivity2.searchField.requestFocus();
                    return;
                }
                // Same caret-to-end step as mode 0, with failures also ignored.
                contactsActivity2.contactSearchInput.requestFocus();
                try {
                    EditText editText2 = contactsActivity2.contactSearchInput;
                    editText2.setSelection(editText2.getText().length());
                    return;
                } catch (Exception unused2) {
                    return;
                }
        }
    }
}
