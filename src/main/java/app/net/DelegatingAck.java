/*
 * Socket.IO acknowledgement callback whose behaviour depends on kind. Kind 0 stamps the current
 * time into the application's lastSeenTime as a keepalive reply, which isSocketStale in
 * VoiceTransmitTask later compares against. Any other kind forwards the ack arguments unchanged to
 * a wrapped Ack.
 */
package app.net;

import android.util.Log;


import io.socket.client.Ack;

import net.jalrimex.android.pttclient.PTTClientApplication;

public final class DelegatingAck implements Ack {
    public final int kind;
    public final Object target;

    public DelegatingAck(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void call(Object... objArr) {
        switch (this.kind) {
            case 0:
                ((PTTClientApplication) this.target).lastSeenTime = System.currentTimeMillis();
                Log.d("SessionKeepaliveReceiver", "squawk ack received");
                return;
            default:
                ((Ack) this.target).call(objArr);
                return;
        }
    }
}
