/*
 * Offers one key to a list of recipients, one at a time, and reports the totals. For each
 * recipient a worker thread runs the offer through a shared KeyShareManager, while this thread
 * waits on a semaphore that the ack callback releases, so offers never overlap. The counts are
 * then shown by a toast posted to the activity's UI thread.
 */
package app.ui;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import app.compat2.AckCallback;
import app.compat2.PttDatabase;
import app.core.TaskRunner;
import app.keys.KeyEntry;
import app.model.GroupKeyInventory;
import app.session.ControllerSession;
import app.keyshare.KeyShareManager;
import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;

public final class KeyShareBatchTask implements Runnable {

    public final KeyInventoryActivity activity;

    public final PTTClientApplication application;

    public final PttDatabase sender;

    public final GroupKeyInventory keys;

    public final ArrayList recipients;

    public final KeyEntry settings;

    public KeyShareBatchTask(
            KeyInventoryActivity activity,
            PTTClientApplication application,
            PttDatabase sender,
            GroupKeyInventory keys,
            ArrayList recipients,
            KeyEntry settings
    ) {
        this.activity = activity;
        this.application = application;
        this.sender = sender;
        this.keys = keys;
        this.recipients = recipients;
        this.settings = settings;
    }

    public final void run() {
        KeyShareManager cb = new KeyShareManager(
                new ControllerSession(application.socket),
                application,
                sender,
                keys
        );
        int sent = 0;
        int failed = 0;
        for (int i = 0; i < recipients.size(); i++) {
            String recipient = (String) recipients.get(i);
            // Starts with no permits, so acquire blocks until the callback releases one for this
            // recipient.
            Semaphore latch = new Semaphore(0);
            // Stays -1 if no code is written; only exactly 200 counts as sent.
            int[] responseCode = new int[]{-1};
            String keyName = settings.keyId;
            AckCallback ack = new AckCallback(responseCode, latch, 1);
            new Thread(
                    new TaskRunner(cb, recipient, ack, keyName),
                    "key-share-offer"
            ).start();
            try {
                latch.acquire();
            } catch (InterruptedException e) {
                // On interrupt the loop stops: recipients not yet tried are counted as neither
                // sent nor failed, and the toast still runs.
                break;
            }
            if (responseCode[0] == 200) {
                sent++;
            } else {
                failed++;
            }
        }
        ShareResultToast toast = new ShareResultToast(this, sent, failed);
        activity.runOnUiThread(toast);
    }
}
