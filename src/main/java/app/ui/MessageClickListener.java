/*
 * Handles a tap on a message row when the application is not in debug mode. It marks the message
 * read in the database and in memory, then opens a menu whose picks go to DialogClickHandler with
 * kind 5, its default text-menu branch.
 */
package app.ui;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.data.MessageRecord;

import net.jalrimex.android.pttclient.PTTClientApplication;

/** Marks a message as read and opens its action menu. */
public final class MessageClickListener implements View.OnClickListener {
    public final TextMessageAdapter adapter;
    public final int position;
    public final MessageRecord message;
    public final ViewGroup parent;

    public MessageClickListener(TextMessageAdapter adapter, int position, MessageRecord message,
                                ViewGroup parent) {
        this.adapter = adapter;
        this.position = position;
        this.message = message;
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        Log.d("setOnClickListener", position + "|" + message.id);

        // The adapter's context is cast to the application class, so the adapter must be built
        // with the application context.
        if (((PTTClientApplication) adapter.context).debugMode != true) {
            try {
                // helper is set only once getView has run; a NullPointerException here skips the
                // read marking but still shows the menu.
                try {
                    adapter.helper.markMessageRead(message.id);
                    message.readIndicator = 1;
                    adapter.notifyDataSetChanged();
                } catch (NullPointerException ignore) {
                }
                // These labels are matched as strings by DialogClickHandler's default branch;
                // CANCEL has no action there, so picking it only closes the menu.
                final String[] colors = {"DELETE", "PTT CALL", "CANCEL"};

                AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
                builder.setTitle("Select a text size");
                builder.setItems(colors, new DialogClickHandler(this, colors, 5));
                builder.show();
            } catch (NumberFormatException ignore) {
            }
        }
    }
}
