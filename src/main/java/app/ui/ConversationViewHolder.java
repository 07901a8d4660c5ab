/*
 * Holds the views of one conversation row, looked up once by ID, together with the conversation ID
 * that MessageDecryptTask compares against msgId when it patches in a decrypted preview.
 * conversationId starts at -1 and lastPreview starts empty.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of the conversation list.
 */
public final class ConversationViewHolder extends RecyclerView.ViewHolder {

    public final TextView nameView;
    public final TextView previewView;
    public final TextView timeView;
    public final TextView badgeView;
    public final ImageView avatarView;
    public long conversationId;
    public String lastPreview;

    public ConversationViewHolder(View view) {
        super(view);
        this.nameView = (TextView) view.findViewById(2131296825);
        this.previewView = (TextView) view.findViewById(2131296826);
        this.timeView = (TextView) view.findViewById(2131296837);
        this.badgeView = (TextView) view.findViewById(2131296838);
        this.avatarView = (ImageView) view.findViewById(2131296524);
        this.conversationId = -1L;
        this.lastPreview = "";
    }
}
