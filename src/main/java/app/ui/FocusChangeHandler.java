package app.ui;

import android.view.View;
import android.widget.EditText;

import net.jalrimex.android.pttclient.ContactsActivity;

/**
 * Dial field focus: on gaining focus the caret goes to the end of the digits.
 */
public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final int mode;
    public final ContactsActivity activity;

    public FocusChangeHandler(int mode, ContactsActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) return;
        try {
            EditText editText = this.activity.contactSearchInput;
            editText.setSelection(editText.getText().length());
        } catch (Exception unused) {
        }
    }
}
