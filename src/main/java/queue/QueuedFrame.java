package queue;

import org.json.JSONObject;

// A frame held until its speaker's session key arrives.
public final class QueuedFrame {

    public final JSONObject message;
    public final String transport;

    public QueuedFrame(JSONObject message, String transport) {
        this.message = message;
        this.transport = transport;
    }
}
