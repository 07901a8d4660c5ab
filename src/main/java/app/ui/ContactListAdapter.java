/*
 * Turns a list of entries into RecyclerView rows in one of two modes fixed at construction. Mode 0
 * binds history entries (RosterBuilder) into ContactViewHolder rows, resolving display names, scan
 * state and key state. Any other mode binds ContactEntry items into MessageViewHolder rows. The
 * adapter owns one list for its whole life; setItems refills that list in place and triggers a
 * full redraw. Each bind attaches fresh listeners that keep a reference to this adapter and later
 * read its presenter or menuHelper fields. Those fields must therefore be set before taps can do
 * anything.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.compat2.CompatHolder;
import app.compat2.RosterBuilder;
import app.data.ContactEntry;
import app.keys.KeyEntry;
import app.model.GroupKeyInventory;
import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.R;

/**
 * List adapter for the call history (type 0) or the contact list (other types).
 */
public final class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * List type: 0 = call history, otherwise contacts.
     */
    public final int viewType;

    /**
     * The entries to display.
     */
    public final ArrayList items;

    /**
     * Handles long-clicks and overflow menus of the items.
     */
    public Object presenter;

    /**
     * Handles plain clicks of history items.
     */
    public Object menuHelper;

    /**
     * Both branches create the same empty list, so viewType only selects the layout and the
     * binding path. The list is final, so callers change its contents through setItems instead of
     * replacing it.
     */
    public ContactListAdapter(int viewType) {
        this.viewType = viewType;
        if (viewType == 1) {
            items = new ArrayList();
        } else {
            items = new ArrayList();
        }
    }

    @Override
    public int getItemCount() {
        // The count is the list size in both modes.
        switch (viewType) {
            case 0: return items.size();
            default: return items.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Switches on the adapter's own mode field, not on the parameter. The parameter is
        // RecyclerView's per-position type, and that is 0 by default because getItemViewType is
        // not overridden here.
        switch (this.viewType) {
            case 0: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_contacts_item, parent, false);
                // Rows can take keyboard or D-pad focus. Because they are not focusable in touch
                // mode, a tap fires the click at once instead of first moving focus to the row.
                view.setFocusable(true);
                view.setFocusableInTouchMode(false);
                return new ContactViewHolder(view);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_contact_picker_item, parent, false);
                view.setFocusable(true);
                view.setFocusableInTouchMode(false);
                return new MessageViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ArrayList items = this.items;
        switch (viewType) {
            case 0: {
                ContactViewHolder contactHolder = (ContactViewHolder) holder;
                // In mode 0, every element must be a RosterBuilder, or this cast throws.
                RosterBuilder contact = (RosterBuilder) items.get(position);
                View itemView = holder.itemView;
                Context ctx = itemView.getContext();
                PTTClientApplication app = (PTTClientApplication) ctx.getApplicationContext();
                CompatHolder compatDb = CompatHolder.getInstance(ctx);
                String serverUrl = app.getServerUrl();
                String displayName;
                boolean isPrivate = contact.isPrivate;
                int groupIndex = contact.groupIndex;
                displayName = contact.label;
                // The name defaults to the entry label. A group entry with a positive index uses
                // the server-specific group label plus the index padded to four digits, e.g. "Ops"
                // for index 42 becomes "Ops (0042)". A private entry uses the global label, but
                // only when its id is exactly 16 characters long. With no CompatHolder instance,
                // the plain label is kept.
                if (compatDb != null && !isPrivate && groupIndex > 0) {
                    String groupName = compatDb.getGroupLabel(serverUrl, String.valueOf(groupIndex));
                    if (groupName != null && groupName.length() > 0) {
                        // %04d pads to at least four digits but does not cut longer numbers, so
                        // index 12345 shows as "(12345)".
                        displayName = groupName + " (" + String.format("%04d", groupIndex) + ")";
                    }
                } else if (compatDb != null && isPrivate) {
                    String id = contact.id;
                    if (id.length() == 16) {
                        String globalLabel = compatDb.getGlobalLabel(id);
                        if (globalLabel != null && globalLabel.length() > 0) {
                            displayName = globalLabel;
                        } else {
                            displayName = contact.label;
                        }
                    } else {
                        displayName = contact.label;
                    }
                }
                contactHolder.nameView.setText(displayName);
                // The second line of the row shows the time of the last contact, formatted by
                // ContactsActivity.
                String lastSeen = ContactsActivity.formatLastContact(contact.lastSeen);
                contactHolder.numberView.setText(lastSeen);
                TextView contactStatusView = contactHolder.statusView;
                // The values 0 and 8 are View.VISIBLE and View.GONE. The scan marker shows only
                // for group entries whose cached owner record has isScan set.
                if (!isPrivate && contact.owner != null && contact.owner.isScan) {
                    contactStatusView.setVisibility(0);
                } else {
                    contactStatusView.setVisibility(8);
                }
                TextView labelView = contactHolder.labelView;
                // findViewById returns null when the inflated layout has no txtKeyMask view, so
                // the key badge is skipped in that case.
                if (labelView != null) {
                    if (!isPrivate) {
                        try {
                            // The key badge is looked up from the group index. It shows "[ENC]"
                            // when a key entry exists and has not expired at the current time. It
                            // shows "[KEY!]" when a key id is assigned but its entry is missing or
                            // expired. It is hidden when there is no key id or when the lookup
                            // throws, so a key store failure never breaks binding.
                            GroupKeyInventory voiceApp = app.getVoiceController();
                            String keyId = voiceApp.getKeyIdForTg(groupIndex);
                            if (keyId != null && keyId.length() > 0) {
                                KeyEntry keyEntry = voiceApp.getKeyEntry(keyId);
                                long now = System.currentTimeMillis();
                                if (keyEntry != null && !keyEntry.isExpired(now)) {
                                    labelView.setText("[ENC]");
                                    labelView.setVisibility(0);
                                } else {
                                    labelView.setText("[KEY!]");
                                    labelView.setVisibility(0);
                                }
                            } else {
                                labelView.setVisibility(8);
                            }
                        } catch (Exception e) {
                            labelView.setVisibility(8);
                        }
                    } else {
                        labelView.setVisibility(8);
                    }
                }
                // Listeners are rebuilt on each bind so that a recycled row acts on its current
                // entry. A row click uses kind 0 (select the entry), a long press uses kind 0
                // (popup menu), and the overflow icon uses kind 1 (popup menu).
                itemView.setOnClickListener(new ItemClickListener(this, contact, 0));
                itemView.setOnLongClickListener(new ItemLongClickListener(this, contact, 0));
                ItemClickListener menuListener = new ItemClickListener(this, contact, 1);
                contactHolder.iconView.setOnClickListener(menuListener);
                break;
            }
            default: {
                MessageViewHolder msgHolder = (MessageViewHolder) holder;
                // In modes other than 0, every element must be a ContactEntry.
                ContactEntry contactEntry = (ContactEntry) items.get(position);
                int contactType = contactEntry.kind;
                String dni = contactEntry.value;
                String label = contactEntry.label;
                ImageView avatarIcon = msgHolder.avatarView;
                TextView titleView = msgHolder.titleView;
                // Kind 2 shows a group icon. Other kinds show a letter avatar: the first
                // character, uppercased, of the trimmed label, or of the dashed form of the value
                // when the label is blank. For example, label " bob " gives "B". When both are
                // empty, "?" is shown.
                if (contactType == 2) {
                    avatarIcon.setVisibility(0);
                    avatarIcon.setImageResource(R.drawable.baseline_groups_24);
                    titleView.setVisibility(8);
                } else {
                    avatarIcon.setVisibility(8);
                    titleView.setVisibility(0);
                    String avatarText = (label != null && label.trim().length() > 0) ? label.trim() : MessageViewHolder.formatWithDashes(dni);
                    String firstLetter = avatarText.length() > 0 ? avatarText.substring(0, 1).toUpperCase() : "?";
                    titleView.setText(firstLetter);
                }
                TextView detailView = msgHolder.detailView;
                TextView subtitleView = msgHolder.subtitleView;
                ImageView statusIcon = msgHolder.badgeView;
                // Kind 1 shows the label with the dashed value below it, or only the dashed value
                // when the label is blank. Its badge is a check when active and an alert icon
                // otherwise. All other kinds show the label or the raw value, the word "Group",
                // and no badge.
                if (contactType == 1) {
                    if (label != null && label.trim().length() > 0) {
                        subtitleView.setText(label);
                        detailView.setText(MessageViewHolder.formatWithDashes(dni));
                    } else {
                        subtitleView.setText(MessageViewHolder.formatWithDashes(dni));
                        detailView.setText("");
                    }
                    statusIcon.setVisibility(0);
                    if (contactEntry.active) {
                        statusIcon.setImageResource(R.drawable.baseline_check_circle_24);
                    } else {
                        statusIcon.setImageResource(R.drawable.baseline_new_releases_24);
                    }
                } else {
                    String groupLabel = (label != null && label.length() > 0) ? label : dni;
                    subtitleView.setText(groupLabel);
                    detailView.setText("Group");
                    statusIcon.setVisibility(8);
                }
                // A long press uses ItemLongClickListener kind 1, which opens the contact action
                // dialog.
                ClickDispatcher clickListener = new ClickDispatcher(this, contactEntry, 0);
                View msgItemView = holder.itemView;
                msgItemView.setOnClickListener(clickListener);
                msgItemView.setOnLongClickListener(new ItemLongClickListener(this, contactEntry, 1));
                break;
            }
        }
    }

    /**
     * Replaces the entire item list and notifies the adapter to refresh.
     */
    public void setItems(List newItems) {
        // The list is cleared in place, and a null argument leaves it empty. Each new element is
        // cast to ContactEntry, so every element of newItems must be of that type.
        ArrayList items = this.items;
        items.clear();
        if (newItems != null) {
            for (int i = 0; i < newItems.size(); i++) {
                items.add((ContactEntry) newItems.get(i));
            }
        }
        // Redraws every row, since no finer change information is tracked.
        notifyDataSetChanged();
    }
}
