/*
 * Text watcher bound to a NewConversationActivity that clears its error line after each edit of
 * the watched field.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import net.jalrimex.android.pttclient.NewConversationActivity;

/**
 * Text watcher; kind 1 clears the error line of NewConversationActivity when the address changes.
 */
public final class InputWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public InputWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The cast does not look at kind, so the target must be a NewConversationActivity whatever
     * kind is given, or the first edit throws ClassCastException.
     */
    @Override
    public final void afterTextChanged(Editable s) {
        ((NewConversationActivity) this.target).clearError();
    }
}
