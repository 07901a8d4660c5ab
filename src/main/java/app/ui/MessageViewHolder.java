/*
 * Holds the title, subtitle and detail text views and two image views of a list row. They are
 * looked up once when the holder is built, so binding does not search the view tree again.
 * formatWithDashes groups a 16-character string for display.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class MessageViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final ImageView avatarView;
    public final TextView subtitleView;
    public final TextView detailView;
    public final ImageView badgeView;

    public MessageViewHolder(View view) {
        super(view);
        this.titleView = (TextView)view.findViewById(2131296804);
        this.avatarView = (ImageView)view.findViewById(2131296522);
        this.subtitleView = (TextView)view.findViewById(2131296827);
        this.detailView = (TextView)view.findViewById(2131296829);
        this.badgeView = (ImageView)view.findViewById(2131296523);
    }

    /**
     * Only a length of exactly 16 is split, into four groups of four; for example,
     * "ABCDEFGHIJKLMNOP" becomes "ABCD-EFGH-IJKL-MNOP". Any other length is returned unchanged,
     * and a null string throws NullPointerException.
     */
    public static String formatWithDashes(String str) {
        if(str.length() != 16) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(str, 0, 4);
        sb.append("-");
        sb.append(str.substring(4, 8));
        sb.append("-");
        sb.append(str.substring(8, 12));
        sb.append("-");
        sb.append(str.substring(12, 16));
        return sb.toString();
    }
}
