/*
 * Posts an informational notification that a private call on the given talkgroup was rejected
 * because key verification failed.
 */
package app.net;

import net.jalrimex.ptt.core.android.service.SocketService;

public final class PrivateCallBlockedNotifier implements Runnable {
    public final SocketService service;
    public final int talkgroupId;

    public PrivateCallBlockedNotifier(SocketService service, int talkgroupId) {
        this.service = service;
        this.talkgroupId = talkgroupId;
    }

    @Override
    public final void run() {
        // With no alert notifier set, the task does nothing.
        if (this.service.alertNotifier != null) {
            this.service.alertNotifier.showInfoNotification("Private call blocked", "Key verification failed for talkgroup " + this.talkgroupId + ". Call rejected.");
        }
    }
}
