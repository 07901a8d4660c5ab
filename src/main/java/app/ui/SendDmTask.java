/*
 * Sends a direct message without blocking the main thread. doInBackground wraps the send in a task
 * and queues it on the SocketService's executor, passing the activity's peerDni and the recipient.
 * emailMode picks a TaskRunner that also carries the message text; otherwise a BackgroundTask is
 * queued.
 */
package app.ui;

import android.os.AsyncTask;
import android.util.Log;

import app.core.TaskRunner;

import net.jalrimex.android.pttclient.MessageThreadActivity;
import net.jalrimex.ptt.core.android.service.SocketService;

public final class SendDmTask extends AsyncTask {
    public final MessageThreadActivity activity;
    /**
     * Set once in the constructor; chooses which task type is queued.
     */
    public final boolean emailMode;
    public final SocketService service;
    public final String recipient;
    public final String message;

    public SendDmTask(MessageThreadActivity messageThreadActivity, boolean z, SocketService serviceBase, String str, String str2) {
        this.activity = messageThreadActivity;
        this.emailMode = z;
        this.service = serviceBase;
        this.recipient = str;
        this.message = str2;
    }

    @Override // android.os.AsyncTask
    public final Object doInBackground(Object[] objArr) {
        try {
            if (this.emailMode) {
                MessageThreadActivity messageThreadActivity = this.activity;
                String str = messageThreadActivity.peerDni;
                String str2 = this.recipient;
                SocketService socketService = (SocketService) this.service;
                // The email path passes the message text and the mode value 2 to TaskRunner.
                socketService.runOnExecutor(new TaskRunner(socketService, str, str2, this.message, 2));
            } else {
                MessageThreadActivity messageThreadActivity2 = this.activity;
                SocketService socketService2 = (SocketService) this.service;
                // The other path builds a BackgroundTask from peerDni and recipient with arguments
                // 3 and false. The message field is used only on the email path.
                socketService2.runOnExecutor(new BackgroundTask(socketService2, messageThreadActivity2.peerDni, this.recipient, 3, false));
            }
            return null;
        } catch (Exception e) {
            Log.e("MessageThreadActivity", "sendDm/sendEmailDm failed", e);
            return null;
        }
    }
}
