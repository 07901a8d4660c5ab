/*
 * Cancel-button listener for the label dialogs: every mode cancels the given TypingDebouncer's
 * pending work, so the mode value does not change the behaviour.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Cancels the pending debounce when a dialog's cancel button is pressed.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final TypingDebouncer dialog;

    public DismissClickListener(TypingDebouncer dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                this.dialog.cancelPending();
                return;
            case 1:
                this.dialog.cancelPending();
                return;
            default:
                this.dialog.cancelPending();
                return;
        }
    }
}
