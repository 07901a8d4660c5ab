/*
 * Adapter over the MessageRecord rows of the conversation list; it binds each row's name, time,
 * preview and unread badge and attaches click and long-click dispatchers. A dm preview is not
 * shown directly: the first bind of an uncached id shows "..." and starts one MessageDecryptTask,
 * and later binds read the text from decryptedCache. pendingDecrypts keeps further binds of that
 * id from starting another task.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.compat2.CompatHolder;
import app.data.MessageRecord;
import net.jalrimex.android.pttclient.MessageListActivity;
import net.jalrimex.android.pttclient.R;

/**
 * Conversation list of MessageListActivity: one row per peer with its newest message; dm previews
 * are decrypted by MessageDecryptTask mode 0 and cached by message id.
 */
public final class MessageStore extends RecyclerView.Adapter<ConversationViewHolder> {
    public final MessageListActivity activity;
    public final Context context;
    public final RecyclerView recyclerView;
    public final ArrayList<MessageRecord> items = new ArrayList<>();
    /**
     * Decrypted preview text keyed by message id; this class only reads it.
     */
    public final HashMap<Long, String> decryptedCache = new HashMap<>();
    /**
     * Ids whose decrypt task has been started; add() returning false is what stops a second task.
     */
    public final HashSet<Long> pendingDecrypts = new HashSet<>();
    /**
     * Opens the conversation of a tapped row; the long press reaches the activity through it too.
     */
    public ConversationOpener pendingHolder;

    public MessageStore(MessageListActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.context = activity;
        this.recyclerView = recyclerView;
        // One opener is created per adapter and shared by all rows.
        this.pendingHolder = new ConversationOpener(activity);
    }

    public static PublicKey decodePublicKey(String str) {
        return MessageThreadAdapter.decodePublicKey(str);
    }

    public final MessageRecord getMessageForHolder(ConversationViewHolder holder) {
        // A holder no longer bound to a row reports NO_POSITION (-1), so this returns null instead
        // of throwing.
        int position = holder.getAdapterPosition();
        if (position < 0 || position >= this.items.size()) {
            return null;
        }
        return this.items.get(position);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_conversation, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(ConversationViewHolder holder, int position) {
        MessageRecord record = this.items.get(position);
        String peer = record.getPeerId();
        long id = record.id;
        holder.conversationId = id;
        // The click handler reads the peer of the row from here.
        holder.lastPreview = peer;
        holder.nameView.setText(CompatHolder.getInstance(this.context).getDisplayName(peer));
        holder.timeView.setText(MessageThreadAdapter.formatTimestamp(record.timestamp));
        String type = record.msgType;
        // Preview by type: alert shows a warning label, key_delivery and key_request show the type
        // name, dm or a null or empty type goes through decryption, and any other type shows the
        // stored body.
        if ("alert".equals(type)) {
            holder.previewView.setText("\u26a0 ALERT");
        } else if ("key_delivery".equals(type) || "key_request".equals(type)) {
            holder.previewView.setText(type);
        } else if ("dm".equals(type) || type == null || type.isEmpty()) {
            if (this.decryptedCache.containsKey(id)) {
                holder.previewView.setText(this.decryptedCache.get(id));
            } else {
                holder.previewView.setText("...");
                // Example: two binds of id 42 before its text is cached start one task, because
                // the second add() returns false.
                if (this.pendingDecrypts.add(id)) {
                    new MessageDecryptTask(this, record, id, 0).execute(new Void[0]);
                }
            }
        } else {
            holder.previewView.setText(record.body);
        }
        // Unread incoming rows carry the badge.
        boolean unread = record.direction == 0 && record.readIndicator == 0;
        // Read rows and outgoing rows get an empty, gone badge, so a recycled view does not keep
        // an earlier row's dot.
        holder.badgeView.setText(unread ? "\u2022" : "");
        holder.badgeView.setVisibility(unread ? View.VISIBLE : View.GONE);
        // Listeners are replaced on every bind, so a recycled view never keeps the previous row's
        // handlers.
        holder.itemView.setOnClickListener(new ClickDispatcher(this, holder, 1));
        holder.itemView.setOnLongClickListener(new ItemLongClickListener(this, holder, 2));
    }
}
