/*
 * Pairs an EditText with a Handler and a pending DispatchRunnable check. attach builds one of
 * these and installs a DialpadKeyListener that refers to it on the field. cancelPending removes
 * the queued check from the handler and resets lastState to -1, the value it starts with.
 */
package app.ui;

import android.os.Handler;
import android.widget.EditText;

public final class TypingDebouncer {
    public final DispatchRunnable pendingCheck;
    public final Handler handler;
    public int lastState;
    public long lastEditTime;
    public final EditText input;

    public TypingDebouncer(EditText editText, Handler handler) {
        this.lastState = -1;
        this.pendingCheck = new DispatchRunnable(2, this);
        this.input = editText;
        this.handler = handler;
    }

    /**
     * setOnKeyListener replaces any key listener the field already had.
     */
    public static TypingDebouncer attach(EditText editText, Handler handler) {
        TypingDebouncer typingDebouncer = new TypingDebouncer(editText, handler);
        editText.setOnKeyListener(new DialpadKeyListener(2, typingDebouncer));
        return typingDebouncer;
    }

    public final void cancelPending() {
        this.handler.removeCallbacks(this.pendingCheck);
        this.lastState = -1;
    }
}
