package app.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import app.compat2.RosterBuilder;
import app.data.ContactRecord;
import net.jalrimex.android.pttclient.ContactsActivity;

/**
 * Shows the popup menu of a call history entry.
 */
public final class ContactMenuPresenter {

    /**
     * Reference to the host activity provider.
     */
    public final Fragment host;

    public ContactMenuPresenter(Fragment host) {
        this.host = host;
    }

    /**
     * Shows a popup menu for the given history entry, anchored at the given view.
     * Group entries also get scan list and transmit key items.
     *
     * @param view       the anchor view for the popup menu
     * @param contact    the entry the menu acts on
     */
    public void showContextMenu(View view, RosterBuilder contact) {
        Activity rawActivity = host.getActivity();
        ContactsActivity activity = rawActivity != null ? (ContactsActivity) rawActivity : null;
        // A detached host shows no menu.
        if (activity == null) {
            return;
        }

        PopupMenu popup = new PopupMenu(activity, view);
        String formattedTime = ContactsActivity.formatLastContact(contact.lastSeen);
        Menu menu = popup.getMenu();

        // Ids 1, 2, 3 and 5 tell the click listener which action was chosen. Each item repeats the
        // last-contact time.
        menu.add(0, 1, 0, "Select \u00b7 " + formattedTime);

        // Scan list item, group entries only
        int nextIndex = 1;
        if (!contact.isPrivate) {
            int groupIndex = contact.groupIndex;

            // Resolve the scan-list state: cached record first, then the two lookups of the activity.
            ContactRecord cached = contact.owner;
            // The cached owner record is used first, then findRecord, then findGroupRecord; if all
            // three miss, the item offers Add.
            ContactRecord resolved = (cached != null) ? cached : activity.contactListAdapter.getTalkgroup(groupIndex);
            if (resolved == null) {
                resolved = activity.contactListAdapter.findTalkgroup(groupIndex);
            }

            String scanLabel = (resolved != null && resolved.isScan)
                    ? "Remove from Scan List"
                    : "Add to Scan List";
            popup.getMenu().add(0, 2, nextIndex++, scanLabel + " \u00b7 " + formattedTime);
        }

        menu.add(0, 3, nextIndex++, "Remove from history \u00b7 " + formattedTime);

        // Transmit key item, group entries only
        if (!contact.isPrivate) {
            menu.add(0, 5, nextIndex++, "Select Transmit Key \u00b7 " + formattedTime);
        }

        popup.setOnMenuItemClickListener(new MenuClickListener2(activity, contact, 0));
        popup.show();
    }
}
