/*
 * Shows the batch share totals as a long toast, for example "Sent: 2, failed: 1", on the UI thread
 * where KeyShareBatchTask posts it.
 */
package app.ui;

import android.widget.Toast;

public final class ShareResultToast implements Runnable {

    public final KeyShareBatchTask task;

    public final int sent;

    public final int failed;

    public ShareResultToast(KeyShareBatchTask task, int sent, int failed) {
        this.task = task;
        this.sent = sent;
        this.failed = failed;
    }

    public final void run() {
        Toast.makeText(task.activity, "Sent: " + sent + ", failed: " + failed, Toast.LENGTH_LONG).show();
    }
}
