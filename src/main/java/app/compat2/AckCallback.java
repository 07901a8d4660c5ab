package app.compat2;

import io.socket.client.Ack;

import org.json.JSONObject;

import java.util.concurrent.Semaphore;

/**
 * The server's ack of one key_share_offer (kind 1): its code goes into responseCode[0] and the
 * waiting KeyShareBatchTask is released. An ack without a code leaves -1 there (a failure).
 */
public final class AckCallback implements Ack {

    public final int[] responseCode;
    public final Semaphore latch;
    public final int kind;

    public AckCallback(int[] responseCode, Semaphore latch, int kind) {
        this.responseCode = responseCode;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public void call(Object... args) {
        try {
            if (args != null && args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject result = (JSONObject) args[0];
                if (result.has("code")) {
                    responseCode[0] = result.optInt("code", -1);
                }
            }
        } finally {
            latch.release();
        }
    }
}
