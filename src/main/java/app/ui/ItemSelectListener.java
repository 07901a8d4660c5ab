package app.ui;

import app.messages.ContactEntry;

/**
 * Receives the contact whose row was clicked in ContactListAdapter.
 */
public interface ItemSelectListener {
    void onItemSelected(ContactEntry contactEntry);
}
