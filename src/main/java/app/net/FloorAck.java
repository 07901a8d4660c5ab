/*
 * Resolves one floor request from the server's ack. call() answers only if it is the first to flip
 * the shared flag from false to true, so a duplicate ack, or one arriving after another holder of
 * the flag set it, does nothing. The reply is reduced to a granted flag and a code, and the result
 * is handed to the callback on the handler's thread.
 */
package app.net;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.BackgroundTask;
import app.ui.FallbackUriHolder;

import io.socket.client.Ack;

import org.json.JSONObject;

// The floor_request ack {ok, code}: the first of it and the 3 s timeout answers the callback.
public final class FloorAck implements Ack {

    public final AtomicBoolean answered;
    public final Handler handler;
    public final BackgroundTask timeout;
    public final FallbackUriHolder callback;

    public FloorAck(AtomicBoolean answered, Handler handler, BackgroundTask timeout,
            FallbackUriHolder callback) {
        this.answered = answered;
        this.handler = handler;
        this.timeout = timeout;
        this.callback = callback;
    }

    @Override
    public void call(Object... args) {
        if (!answered.compareAndSet(false, true)) {
            return;
        }
        // Withdraws the timeout task from the handler now that the ack has come.
        handler.removeCallbacks(timeout);
        boolean ok = false;
        String code = "UNKNOWN";
        Object reply = args != null && args.length > 0 ? args[0] : null;
        if (reply instanceof JSONObject) {
            ok = ((JSONObject) reply).optBoolean("ok", false);
            // A JSON reply without "code" gets "OK" when ok is true, else "UNKNOWN"; a Boolean
            // reply maps to "OK" or "DENIED"; a missing or other reply stays ok=false with
            // "UNKNOWN".
            code = ((JSONObject) reply).optString("code", ok ? "OK" : "UNKNOWN");
        } else if (reply instanceof Boolean) {
            ok = (Boolean) reply;
            code = ok ? "OK" : "DENIED";
        }
        final boolean granted = ok;
        final String result = code;
        // The callback runs on the handler's looper, not on the socket thread that delivered the
        // ack.
        handler.post(() -> callback.resolve(result, granted));
    }
}
