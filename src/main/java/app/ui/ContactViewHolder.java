package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import net.jalrimex.android.pttclient.R;

/**
 * View holder for a history list item.
 */
public final class ContactViewHolder extends RecyclerView.ViewHolder {

    /**
     * Display name of the entry.
     */
    public final TextView nameView;

    /**
     * Time of the last contact.
     */
    public final TextView numberView;

    /**
     * Shown when the group is on the scan list.
     */
    public final TextView statusView;

    /**
     * Encryption key state of the group.
     */
    public final TextView labelView;

    /**
     * Overflow menu icon.
     */
    public final ImageView iconView;

    public ContactViewHolder(View view) {
        super(view);
        // Each view is looked up once here. A layout lacking one of these ids leaves that field
        // null, and ContactListAdapter checks only labelView for null.
        nameView = (TextView) view.findViewById(R.id.txtUserName);
        numberView = (TextView) view.findViewById(R.id.txtPhoneNumber);
        statusView = (TextView) view.findViewById(R.id.txtContactStatus);
        labelView = (TextView) view.findViewById(R.id.txtKeyMask);
        iconView = (ImageView) view.findViewById(R.id.imgOverflowMenu);
    }
}
