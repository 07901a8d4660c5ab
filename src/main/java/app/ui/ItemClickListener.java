package app.ui;

import android.view.View;

import app.compat2.RosterBuilder;
import net.jalrimex.android.pttclient.ContactsActivity;

/**
 * Click listener for history list items and their overflow icons.
 */
public final class ItemClickListener implements View.OnClickListener {

    /**
     * Click action type: 0 = select the entry, otherwise show its popup menu.
     */
    public final int kind;

    /**
     * Adapter that created this listener.
     */
    public final ContactListAdapter owner;

    /**
     * Entry shown by the clicked view.
     */
    public final RosterBuilder contact;

    public ItemClickListener(ContactListAdapter owner, RosterBuilder contact, int kind) {
        this.kind = kind;
        this.contact = contact;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // kind 0 handles the row click and any other kind the overflow icon; both read the helper
        // from the owner at click time, so a helper that is still null makes the click do nothing.
        switch (kind) {
            case 0: {
                ContactMenuPresenter helper = (ContactMenuPresenter) owner.menuHelper;
                if (helper != null) {
                    android.app.Activity rawActivity = helper.host.getActivity();
                    // getActivity can return null once the host is detached, and the click is then
                    // dropped.
                    ContactsActivity activity = rawActivity != null ? (ContactsActivity) rawActivity : null;
                    if (activity != null) {
                        activity.affiliateChannelItem(contact);
                    }
                }
                break;
            }
            default: {
                ContactMenuPresenter presenter = (ContactMenuPresenter) owner.presenter;
                if (presenter != null) {
                    presenter.showContextMenu(view, contact);
                }
                break;
            }
        }
    }
}
