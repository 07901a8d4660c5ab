/*
 * Scrolls the message list to a row, gives the list focus and paints its background black. Every
 * kind takes the same steps, and since it touches views it has to run on the UI thread.
 */
package app.ui;

import net.jalrimex.android.pttclient.TextMessageListActivity;

/** A {@code Runnable} parameterised by a call-site {@code kind}. */
public final class ScrollToSelectionRunnable implements Runnable {
    public final int kind;
    public final TextMessageListActivity activity;
    public final int position;

    public ScrollToSelectionRunnable(TextMessageListActivity activity, int position, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.listView.setSelection(position);
                activity.listView.requestFocus();
                activity.listView.setBackgroundColor(android.graphics.Color.BLACK);
                break;
            default:
                activity.listView.setSelection(position);
                activity.listView.requestFocus();
                activity.listView.setBackgroundColor(android.graphics.Color.BLACK);
                break;
        }
    }
}
