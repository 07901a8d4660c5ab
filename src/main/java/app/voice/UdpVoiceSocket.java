/*
 * Sends voice datagrams to one server address over a single DatagramChannel and tracks the
 * server-issued session token. setSessionToken stores the token with its time and TTL, then opens
 * the channel if needed and starts one daemon receive thread. stop closes the channel and
 * interrupts that thread but keeps the token. getNotReadyReason reports, in a fixed order, the
 * first thing that blocks sending. encodeFrame wraps a frame with PacketCodec only when both path
 * keys are set, and sendDatagram sends the result. Token fields are guarded by tokenLock, while
 * the channel and the thread are guarded by the instance monitor.
 */
package app.voice;

import android.os.PowerManager;
import android.util.Log;

import app.core.SocketEventHandler2;
import app.ui.DispatchRunnable;
import app.voice.crypto.PacketCodec;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

// The UDP voice path: one datagram channel to the server's host and port, its receive thread,
// and the UDP session token (UST) the server hands out.
public final class UdpVoiceSocket {

    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public final SocketEventHandler2 events;
    public String dni;
    public final PowerManager.WakeLock wakeLock;
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final Object tokenLock = new Object();
    public String token;
    public long tokenTimestamp;
    public long tokenTtlMs;
    public volatile InetSocketAddress remoteAddress;
    public volatile DatagramChannel channel;
    public Thread rxThread;
    public byte[] aesKey;
    public byte[] kemKey;
    public volatile boolean probeAcked;
    public volatile long lastActivityMillis;
    public volatile long disabledUntilWallMs;

    public UdpVoiceSocket(SocketEventHandler2 events, String dni, PowerManager.WakeLock wakeLock) {
        this.events = events;
        // A null dni is stored as "", so later code can use the field without a null check.
        this.dni = dni == null ? "" : dni;
        this.wakeLock = wakeLock;
    }

    /** The UST while it is valid, else null. */
    public String getSessionToken() {
        synchronized (tokenLock) {
            if (token == null || token.isEmpty()) {
                return null;
            }
            // A TTL of zero or less means the token never expires. With a TTL of 60000 ms, a token
            // stored 61000 ms ago reads as null.
            if (tokenTtlMs > 0L && System.currentTimeMillis() - tokenTimestamp > tokenTtlMs) {
                return null;
            }
            return token;
        }
    }

    /** Stores a new UST and opens the channel and its receive thread if they are not running. */
    public void setSessionToken(String ust, long ttlMs) {
        synchronized (tokenLock) {
            token = ust;
            tokenTimestamp = System.currentTimeMillis();
            tokenTtlMs = ttlMs;
        }
        // Clears the flag that stop sets, so readiness checks and sends work again after a
        // restart.
        closed.set(false);
        synchronized (this) {
            // A channel closed by stop or by failure is replaced here. If opening fails, channel
            // stays null, no thread starts, and getNotReadyReason reports "no channel".
            if (channel == null || !channel.isOpen()) {
                try {
                    channel = DatagramChannel.open();
                } catch (IOException e) {
                    Log.w("UdpVoiceSocket", "open channel failed", e);
                    channel = null;
                    return;
                }
            }
            // The compareAndSet lets only one receive thread start until stop resets running.
            if (running.compareAndSet(false, true)) {
                rxThread = new Thread(new DispatchRunnable(14, this), "ptt-udp-rx");
                // As a daemon, the receive thread does not keep the JVM alive.
                rxThread.setDaemon(true);
                rxThread.start();
            }
        }
    }

    public String getServerHost() {
        InetSocketAddress address = remoteAddress;
        return address != null ? address.getHostString() : null;
    }

    public InetSocketAddress getServerAddress() {
        return remoteAddress;
    }

    /** Null when a datagram can be sent, else why not. */
    public String getNotReadyReason() {
        if (closed.get()) {
            return "closed";
        }
        DatagramChannel current = channel;
        if (current == null || !current.isOpen()) {
            return "no channel";
        }
        if (remoteAddress == null) {
            return "no server address";
        }
        if (getSessionToken() == null) {
            return "no UST";
        }
        long now = System.currentTimeMillis();
        // The value is compared with wall-clock time, so a value of 0 never blocks sending.
        if (now < disabledUntilWallMs) {
            return "disabled until " + disabledUntilWallMs;
        }
        return null;
    }

    /** The datagram as sent: plain, or wrapped when the path keys are set. */
    public byte[] encodeFrame(byte[] plain) {
        byte[] key = aesKey;
        byte[] rmk = kemKey;
        // When either key is missing, the frame is sent exactly as given.
        if (key == null || rmk == null) {
            return plain;
        }
        try {
            return PacketCodec.wrapKey(plain, rmk, key);
        } catch (Exception e) {
            Log.w("UdpVoiceSocket", "wrap failed", e);
            // Returns null on failure; sendDatagram returns false for a null packet, so the frame
            // is not sent.
            return null;
        }
    }

    public boolean sendDatagram(byte[] packet) {
        DatagramChannel current = channel;
        InetSocketAddress address = remoteAddress;
        if (packet == null || current == null || address == null || closed.get()) {
            return false;
        }
        try {
            // A send that reports zero bytes written counts as a failure.
            return current.send(ByteBuffer.wrap(packet), address) > 0;
        } catch (IOException e) {
            Log.v("UdpVoiceSocket", "send failed: " + e.getMessage());
            return false;
        }
    }

    public void resetKeepalive() {
        probeAcked = false;
        lastActivityMillis = 0L;
    }

    /** Closes the channel and its receive thread; the UST is kept for the next start. */
    public synchronized void stop() {
        // Setting closed first makes sendDatagram and getNotReadyReason reject new work while the
        // channel is being torn down.
        closed.set(true);
        DatagramChannel current = channel;
        channel = null;
        Thread thread = rxThread;
        rxThread = null;
        if (thread != null) {
            // Interrupting a thread blocked on the channel closes the channel and ends its
            // receive. The explicit close below covers the case where the thread is not blocked.
            thread.interrupt();
        }
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
        // running is cleared last, so the next setSessionToken starts a fresh receive thread.
        running.set(false);
        probeAcked = false;
    }
}
