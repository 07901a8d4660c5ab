/*
 * Receives the ContactEntry of a tapped contact row; ClickDispatcher mode 0 calls it when the
 * adapter has one set.
 */
package app.ui;

import app.data.ContactEntry;

public interface ItemSelectListener {
    void onItemSelected(ContactEntry contactEntry);
}
