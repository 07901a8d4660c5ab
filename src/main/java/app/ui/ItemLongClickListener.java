/*
 * Handles long presses for three kinds of list. Kind 0 opens the history popup, kind 1 opens a
 * contact action dialog chosen from the fragment mode and the contact kind, and any other kind
 * selects a message. The return value tells Android whether the press was consumed. It is false
 * when the presenter, router or record needed for the action is missing.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.compat2.RosterBuilder;
import app.data.ContactEntry;
import app.data.ContactRecord;
import app.data.MessageRecord;
import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.MessageListActivity;

/**
 * Long-click listener for history, contact and message list items.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {

    /**
     * Long-press action type (0 = history popup menu, 1 = contact dialog, otherwise message selection).
     */
    public final int kind;

    /**
     * Adapter that created this listener.
     */
    public final RecyclerView.Adapter owner;

    /**
     * Item shown by the long-pressed view.
     */
    public final Object item;

    /**
     * What owner and item must be depends on kind. For kinds 0 and 1, owner is a
     * ContactListAdapter. Otherwise it is a MessageStore and item is a ConversationViewHolder.
     */
    public ItemLongClickListener(RecyclerView.Adapter owner, Object item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View view) {
        switch (kind) {
            case 0: {
                ContactMenuPresenter presenter = (ContactMenuPresenter) ((ContactListAdapter) owner).presenter;
                boolean handled = presenter != null;
                if (handled) {
                    presenter.showContextMenu(view, (RosterBuilder) item);
                }
                return handled;
            }
            case 1: {
                // For kind 1, the adapter's untyped presenter field must hold a
                // NotificationRouter.
                NotificationRouter router = (NotificationRouter) ((ContactListAdapter) owner).presenter;
                boolean handled = router != null;
                if (!handled) {
                    return false;
                }
                ContactsFragment2 fragment = router.fragment;
                ContactEntry contact = (ContactEntry) item;
                // Here handled is reused to mean "contact is kind 1". Mode 2 with a non-kind-1
                // contact gets the group dialog. Mode 3 with a kind-1 contact gets the private
                // contact dialog. Every other combination gets the label-and-remove list, with
                // "Send message" added for kind 1. For example, mode 2 with a kind-1 contact gets
                // three options.
                handled = contact.kind == 1;
                int effectiveMode = fragment.mode;
                if (effectiveMode == 2 && !handled) {
                    ContactsActivity activity = (ContactsActivity) fragment.getActivity();
                    // When the fragment has no activity, no dialog is shown, but the press still
                    // counts as consumed.
                    if (activity != null) {
                        ContactRecord record = activity.resolveContact(contact);
                        // The toggle reads "Remove from Scan List" only when a record resolves and
                        // has isScan set.
                        String label1 = record == null || !record.isScan ? "Add to Scan List" : "Remove from Scan List";
                        String[] options = new String[]{
                                "Select Group",
                                label1,
                                "Select Transmit Key",
                                "Assign label",
                                "Remove from contacts"
                        };
                        new AlertDialog.Builder(fragment.getContext())
                                .setItems(options, new DialogPopupPresenter(fragment, activity, contact, record, 0))
                                .show();
                    }
                } else if (effectiveMode == 3 && handled) {
                    String[] options = new String[]{
                            "Send message",
                            "Call (Private)",
                            "Assign label",
                            "Remove from contacts"
                    };
                    new AlertDialog.Builder(fragment.getContext())
                            .setItems(options, new ContactActionListener(fragment, contact, 1))
                            .show();
                } else {
                    String[] options = handled
                            ? new String[]{"Assign label", "Send message", "Remove from contacts"}
                            : new String[]{"Assign label", "Remove from contacts"};
                    new AlertDialog.Builder(fragment.getContext())
                            .setItems(options, new ConfirmDialogListener(fragment, handled, contact))
                            .show();
                }
                return true;
            }
            default: {
                MessageStore store = (MessageStore) owner;
                // If the holder maps to no message record, the press is not consumed.
                MessageRecord record = store.getMessageForHolder((ConversationViewHolder) item);
                if (record == null) {
                    return false;
                }
                ConversationOpener presenter = store.pendingHolder;
                if (presenter != null) {
                    MessageListActivity activity = presenter.activity;
                    // The selected index is set to the record's position in the activity's list
                    // before selectMessage runs. indexOf gives -1 if the record is not in the
                    // list.
                    activity.selectedIndex = activity.messages.indexOf(record);
                    activity.selectMessage(record);
                    return true;
                }
                return false;
            }
        }
    }
}
