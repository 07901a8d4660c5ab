/*
 * Links connectivity changes to the reconnect loop. When a network appears, it interrupts the loop
 * thread so the loop stops waiting out its backoff. When a network is lost, it disconnects the
 * realtime socket if that socket is still connected. It keeps no state of its own and reaches the
 * channel through the loop's host.
 */
package app.core;

import android.net.ConnectivityManager;
import android.net.Network;

import app.session.ControllerSession;

// Wakes the reconnect loop when a network appears and drops the socket when it is lost.
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final ReconnectLoop loop;

    public NetworkWatcher(final ReconnectLoop loop) {
        this.loop = loop;
    }

    @Override
    public void onAvailable(final Network network) {
        loop.service.info("NetworkCallback.onAvailable \u2014 interrupting reconnect backoff");
        // The field is copied to a local because the loop's stop() can null it between the check
        // and the interrupt.
        Thread loopThread = loop.loopThread;
        if (loopThread != null) {
            loopThread.interrupt();
        }
    }

    @Override
    public void onLost(final Network network) {
        loop.service.info("NetworkCallback.onLost \u2014 disconnecting socket");
        ControllerSession controller = loop.service.service.mRealtimeChannel;
        if (controller != null && controller.socket.connected()) {
            try {
                controller.disconnect();
            } catch (Exception ignored) {
            }
        }
    }
}
