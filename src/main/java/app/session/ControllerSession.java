/*
 * Thin wrapper over one Socket.IO socket that forwards emits, listener registration, disconnect
 * and close to it.
 */
package app.session;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

// The realtime channel: the shared socket the service and the auth session emit on.
public final class ControllerSession {

    public final Socket socket;

    public ControllerSession(Socket socket) {
        this.socket = socket;
    }

    public void emit(String event, Object[] args) {
        socket.emit(event, args);
    }

    public void emit(String event, Ack ack, Object arg) {
        // Wraps the single argument in an array so the ack goes in the Socket.IO ack slot instead
        // of being sent as payload.
        socket.emit(event, new Object[]{arg}, ack);
    }

    /**
     * The varargs form sends every argument as payload and the ack separately.
     */
    public void emitWithAck(String event, Ack ack, Object... args) {
        socket.emit(event, args, ack);
    }

    public void on(String event, Emitter.Listener listener) {
        socket.on(event, listener);
    }

    public void disconnect() {
        socket.disconnect();
    }

    public void close() {
        socket.close();
    }
}
