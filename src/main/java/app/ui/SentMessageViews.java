/*
 * Holds the text, time and status views of an outgoing message row; MessageThreadAdapter stores it
 * as the row's tag.
 */
package app.ui;

import android.widget.TextView;

public final class SentMessageViews {
    public TextView statusView;
    public TextView textView;
    public TextView timeView;

    public SentMessageViews() {
    }
}
