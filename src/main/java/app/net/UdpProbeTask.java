/*
 * Sends up to the given number of UDP probe datagrams, one every two seconds, carrying the peer id
 * and the session token. It keeps going only while the session given at construction is still the
 * service's current UDP transport. Each probe is a 14-byte header plus the token, framed by the
 * session before it is sent. Depending on skipIfAcked, probing can stop early once the
 * application's udpPathActive flag is set.
 */
package app.net;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;

import app.core.AppContextHolder;
import app.voice.UdpVoiceSocket;
import app.voice.crypto.PacketCodec;

public final class UdpProbeTask implements Runnable {
    public final SocketService service;
    public final int attempts;
    public final UdpVoiceSocket session;
    public final String ust;
    public final boolean skipIfAcked;
    public final AppContextHolder app;

    /**
     * @param skipIfAcked if false, probing stops once the application flag reports an ACK,
     *                    and a fallback message is logged if none arrives; if true, all
     *                    attempts are sent and nothing is logged
     */
    public UdpProbeTask(SocketService service, int attempts, UdpVoiceSocket session, String ust,
                 boolean skipIfAcked, AppContextHolder app) {
        this.service = service;
        this.attempts = attempts;
        this.session = session;
        this.ust = ust;
        this.skipIfAcked = skipIfAcked;
        this.app = app;
    }

    @Override
    public final void run() {
        for (int i = 0; i < attempts; i++) {
            // Stops as soon as the service has replaced or dropped this session, so an old probe
            // loop never sends on a newer transport.
            if (service.udpTransport != session) return;
            String ust = this.ust;
            // If the session is closed, the token is missing, or the peer id is not 16 characters
            // long, nothing is sent this round, but the loop still sleeps and counts the attempt.
            if (!session.closed.get() && ust != null && ust.length() != 0) {
                String peerId = session.dni;
                if (peerId != null && peerId.length() == 16) {
                    byte[] ustBytes = ust.getBytes(UdpVoiceSocket.CHARSET);
                    int ustLen = ustBytes.length;
                    // Tokens longer than 1024 bytes are never sent.
                    if (ustLen > 0 && ustLen <= 1024) {
                        // The layout is four header bytes, the peer id as an 8-byte big-endian
                        // number, a 2-byte token length, then the token. For example, a 40-byte
                        // token gives 4 + 8 + 2 + 40 = 54 bytes, which is the 14 + ustLen
                        // allocated here.
                        ByteBuffer bb = ByteBuffer.allocate(14 + ustLen).order(ByteOrder.BIG_ENDIAN);
                        bb.put((byte) 1);
                        bb.put((byte) 4);
                        bb.put((byte) 0);
                        bb.put((byte) 0);
                        bb.putLong(PacketCodec.parseDigits(peerId));
                        bb.putShort((short) ustLen);
                        bb.put(ustBytes);
                        byte[] plain = bb.array();
                        // A send failure is only logged; the loop moves on to the next attempt.
                        if (session.sendDatagram(session.encodeFrame(plain))) {
                            Log.d("UdpVoiceSocket", "sendProbe ustLen=" + ustLen);
                        } else {
                            Log.v("UdpVoiceSocket", "sendProbe failed (channel/host/port)");
                        }
                    }
                }
            }
            try {
                // An interrupt ends the task at once, without the fallback log.
                Thread.sleep(2000L);
            } catch (InterruptedException ignored) {
                return;
            }
            if (!skipIfAcked && ((PTTClientApplication) app).udpPathActive) {
                return;
            }
        }
        // Reaching the log means skipIfAcked was false and the flag stayed clear through every
        // attempt.
        if (skipIfAcked || ((PTTClientApplication) app).udpPathActive) {
            return;
        }
        Log.d("SocketService", "[UDP] probe: no ACK after " + attempts + " attempts — staying on TCP");
    }
}
