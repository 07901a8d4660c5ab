package app.net;

import app.session.ControllerSession;

import auth.AuthCallback;

import net.jalrimex.ptt.core.android.service.SocketService;

// The service as seen by the reconnect loop and the auth session: logging, nudges and the
// connected-state wait.
public final class SocketHost implements AuthCallback {

    public final SocketService service;

    public SocketHost(SocketService service) {
        this.service = service;
    }

    public void log(String message) {
        SocketService.logConnDebug(message);
    }

    public void info(String message) {
        SocketService.logConnInfo(message);
    }

    public void wake(String reason) {
        SocketService.logConnDebug("wake: " + reason);
    }

    /** Blocks while the channel stays connected, so the reconnect loop does not spin. */
    public void onChannelConnected(ControllerSession channel) throws InterruptedException {
        while (channel.socket.connected() && service.mRealtimeChannel == channel) {
            Thread.sleep(1000L);
        }
    }

    @Override
    public void onDisconnect() {
        SocketService.markEventReceived(service);
    }
}
