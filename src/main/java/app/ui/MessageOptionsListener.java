/*
 * Click listener for message list dialogs. In mode 0, option 0 opens a delete confirmation whose
 * Delete button is a new instance of this class in mode 1. Option 1 opens the label dialog, wired
 * to DialogPopupPresenter mode 4, DismissClickListener and ProfileActionListener. Any other mode
 * starts BackgroundTask3 mode 3 for the entry, which runs when the confirmation's Delete is
 * pressed.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import app.compat2.CompatHolder;
import app.data.MessageRecord;
import net.jalrimex.android.pttclient.MessageListActivity;

/**
 * Handles the conversation options (mode 0) and the delete confirmation (other modes).
 */
public final class MessageOptionsListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MessageListActivity activity;
    public final MessageRecord entry;

    public MessageOptionsListener(MessageListActivity activity, MessageRecord entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MessageRecord entry = this.entry;
        switch (this.mode) {
            case 0:
                {
                    MessageListActivity activity = this.activity;
                    if (which == 0) {
                        // The confirmation names the peer by its display name from CompatHolder.
                        new AlertDialog.Builder(activity).setTitle("Delete conversation").setMessage("Delete all messages with " + CompatHolder.getInstance(activity).getDisplayName(entry.getPeerId()) + "?").setPositiveButton("Delete", new MessageOptionsListener(activity, entry, 1)).setNegativeButton("Cancel", null).show();
                    } else if (which == 1) {
                        String peerId = entry.getPeerId();
                        EditText input = new EditText(activity);
                        // Plain text input, so the soft keyboard is shown.
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        // Prefills the field with the current label and puts the cursor at its
                        // end.
                        String label = CompatHolder.getInstance(activity).getGlobalLabel(peerId);
                        if (label != null) {
                            input.setText(label);
                            input.setSelection(label.length());
                        }

                        input.setHint("Enter label");
                        input.setSingleLine(true);
                        // The debouncer runs on the activity's handler. Save cancels it and stores
                        // the trimmed label, Cancel only cancels it, and Clear label goes to
                        // ProfileActionListener with the peer ID.
                        TypingDebouncer debouncer = TypingDebouncer.attach(input, activity.handler);
                        new AlertDialog.Builder(activity).setTitle("Assign label").setMessage("DNI: " + peerId).setView(input).setPositiveButton("Save", new DialogPopupPresenter(activity, debouncer, input, peerId, 4)).setNegativeButton("Cancel", new DismissClickListener(debouncer, 2)).setNeutralButton("Clear label", new ProfileActionListener(activity, debouncer, peerId, 0)).show();
                    }
                    return;
                }
            default:
                {
                    // Runs off the main thread, with the activity and this message as its inputs.
                    new BackgroundTask3(this.activity, entry, 3).execute(new Void[0]);
                    return;
                }
        }
    }
}
