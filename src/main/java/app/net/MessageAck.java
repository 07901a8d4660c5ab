package app.net;

import app.ui.SocketTask;

import io.socket.client.Ack;

// The server's ack of a sent dm: kind 7 e-mail, 8 direct message, 9 alert (SocketTask 10, 11, 12).
public final class MessageAck implements Ack {

    public final Object target;
    public final String msgId;
    public final int kind;

    public MessageAck(Object target, String msgId, int kind, boolean unused) {
        this.target = target;
        this.msgId = msgId;
        this.kind = kind;
    }

    @Override
    public void call(Object... args) {
        new SocketTask(args, this, kind + 3).run();
    }
}
