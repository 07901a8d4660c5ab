/*
 * Owns one background thread that drives socket reconnection, using backoff state built from the
 * given policy. start() first stops any earlier thread, then launches a new one. stop() sets the
 * flag, interrupts the thread and waits briefly for it, then lets go of the wake lock. Other code,
 * such as the network watcher, interrupts loopThread to cut a backoff wait short.
 */
package app.core;

import android.net.ConnectivityManager;
import android.os.PowerManager;

import app.compat2.AckCallback;
import app.net.SocketHost;
import app.ui.DispatchRunnable;

import net.jalrimex.ptt.core.android.service.SocketService;
import config.BackoffPolicy;
import retry.BackoffState;

// Runs the socket reconnect loop on its own thread.
public final class ReconnectLoop {

    public final SocketHost service;
    public final BackoffState backoff;
    public final PowerManager.WakeLock wakeLock;
    public final long intervalMs;
    public final String threadName;
    public volatile boolean stopRequested;
    public Thread loopThread;
    public NetworkWatcher networkCallback;
    public ConnectivityManager connectivityManager;

    /**
     * A null policy is rejected at once because the backoff state cannot be built without it. The
     * interval is fixed at 30000 ms.
     */
    public ReconnectLoop(SocketHost service, BackoffPolicy clock, PowerManager.WakeLock wakeLock) {
        if (clock == null) {
            throw new IllegalArgumentException("null delegate/policy");
        }
        this.service = service;
        this.backoff = new BackoffState(clock);
        this.wakeLock = wakeLock;
        this.intervalMs = 30000L;
        this.threadName = "ptt-reconnect-loop";
    }

    public synchronized void start() {
        // The old thread is signalled, interrupted and waited for before the stop flag is cleared
        // and the new thread starts.
        stop();
        stopRequested = false;
        SocketService.logConnInfo("reconnect loop starting transport=websocket (engine reconnection disabled)");
        loopThread = new Thread(new DispatchRunnable(9, this), threadName);
        loopThread.start();
    }

    public synchronized void stop() {
        stopRequested = true;
        Thread t = loopThread;
        if (t != null) {
            service.info("reconnect loop stop requested thread=" + t.getName());
            loopThread = null;
            t.interrupt();
            try {
                // The wait lasts at most 5 s. If the calling thread is itself interrupted, its
                // interrupt flag is restored rather than lost.
                t.join(5000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The lock is released only while it is held, and a RuntimeException from release is
        // swallowed so that stop() still completes.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
