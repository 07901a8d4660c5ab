/*
 * Runs one of two steps of a talkgroup key update. Mode 0 stores the peer key for the talkgroup
 * and broadcasts an activity update. Any other mode warns that the talkgroup now has a different
 * key owner, then hands a deferred task and an ack to a KeyAcceptTask started on a new thread.
 */
package app.net;

import net.jalrimex.ptt.core.android.service.SocketService;

public final class TalkgroupKeyTask implements Runnable {
    public final int mode;
    public final SocketService service;
    public final int talkgroupId;
    public final String talkgroupName;
    public final Object keyPayload;
    public final Object owner;

    public TalkgroupKeyTask(SocketService service, int talkgroupId, String talkgroupName, Object keyPayload, Object owner, int mode) {
        this.mode = mode;
        this.service = service;
        this.talkgroupId = talkgroupId;
        this.talkgroupName = talkgroupName;
        this.keyPayload = keyPayload;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // In mode 0, keyPayload and owner must be Strings; they are cast and passed
                // straight to storePeerKey.
                this.service.storePeerKey(this.talkgroupId, this.talkgroupName, (String) this.keyPayload, (String) this.owner);
                this.service.broadcastUpdateActivity();
                return;
            }
            default: {
                if (this.service.alertNotifier != null) {
                    this.service.alertNotifier.showInfoNotification("Public key changed", "Talkgroup " + this.talkgroupId + " (" + this.talkgroupName + ") is now owned by a different device. Accept new key?");
                }
                // In this mode keyPayload holds the TalkgroupKeyTask to run later and owner holds
                // the socket.io Ack. A new thread is needed because KeyAcceptTask mode 0 sleeps
                // for 2.5 s before posting.
                new Thread(new KeyAcceptTask(this.service, (TalkgroupKeyTask) this.keyPayload, (io.socket.client.Ack) this.owner, 0)).start();
                return;
            }
        }
    }
}
