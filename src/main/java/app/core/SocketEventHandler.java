/*
 * Acts as both event listener and ack callback for the authentication handshake, with a fixed kind
 * choosing one of three handlers that share an AuthSession. Kind 1 checks the server's signed
 * challenge against the current socket id. On success it marks the session ready and wakes threads
 * waiting on its lock; any failure disconnects. Kind 2 saves a session token and its absolute
 * expiry in shared preferences. Other kinds read the ok flag of a session-resume reply; unless it
 * is true, they restart full authentication by emitting the client proof and starting a waiting
 * thread.
 */
package app.core;

import android.content.SharedPreferences;

import app.compat2.CompatHolder;
import app.data.EncryptedPayload;
import app.events.SessionToken;
import app.session.ControllerSession;
import app.ui.DispatchRunnable;

import auth.AuthCallback;
import auth.AuthSession;

import playservices.PlayServicesHelper;
import parsing.EventMessageFactory;
import io.socket.client.Ack;
import io.socket.emitter.Emitter;
import org.json.JSONObject;

// Handles socket events: kind 1 verifies the server challenge, kind 2 stores the
// session token, any other kind handles the SESSION_RESUME reply.
public final class SocketEventHandler implements Emitter.Listener, Ack {

    public final int kind;
    public final AuthSession session;

    public SocketEventHandler(final AuthSession outer, final int kind) {
        this.kind = kind;
        this.session = outer;
    }

    /**
     * Builds its own AuthSession from these collaborators and uses kind 0, so this instance
     * handles session-resume replies.
     */
    public SocketEventHandler(final CompatHolder app, final CookieSyncer context,
                              final SocketEventHandler2 infoLog, final PlayServicesHelper deviceId,
                              final SocketEventHandler2 logger, final CookieSyncer entity,
                              final AuthCallback callback) {
        this.kind = 0;
        this.session = new AuthSession(app, context, infoLog, deviceId, logger, entity, callback);
    }

    @Override
    public void call(final Object... args) {
        switch (this.kind) {
            case 1:
                // The callback's onDisconnect runs before any check, even when the channel is
                // missing.
                this.session.callback.onDisconnect();
                AuthSession outer = this.session;
                ControllerSession socket = outer.channel;
                if (socket == null) {
                    return;
                }
                try {
                    // A missing argument list, an empty one, or a null first argument counts as a
                    // failed challenge and drops the connection.
                    if (args == null || args.length < 1 || args[0] == null) {
                        outer.logger.reportAlert("server_challenge: disconnect (null/empty args)");
                        socket.disconnect();
                        return;
                    }
                    ServerChallenge signedCert = EventMessageFactory.fromArgs(args);
                    if (signedCert == null) {
                        outer.logger.reportAlert("server_challenge: disconnect"
                                + " (missing cert or sig)");
                        socket.disconnect();
                        return;
                    }
                    // The signature check is bound to the id of the socket that received the
                    // challenge and also takes the session's infoLog.
                    if (!EventMessageFactory.verifySignature(signedCert,
                            socket.socket.id(),
                            outer.infoLog)) {
                        outer.logger.reportAlert("server_challenge: disconnect"
                                + " (cert verify or signature invalid)");
                        socket.disconnect();
                        return;
                    }
                    // ready is set under the session lock, and notifyAll wakes every thread
                    // waiting on that lock. This way waiters see the flag together with the
                    // wakeup.
                    synchronized (outer.lock) {
                        outer.ready = true;
                        outer.lock.notifyAll();
                    }
                    // A missing key id is logged as an empty string.
                    String kid = signedCert.keyId != null ? signedCert.keyId : "";
                    outer.logger.logEvent("server_challenge verified keyId=" + kid);
                } catch (Exception e) {
                    // A parse or verification exception is treated like a bad challenge: the
                    // message is alerted, then the socket disconnects.
                    outer.logger.reportAlert("server_challenge: disconnect (parse) "
                            + e.getMessage());
                    socket.disconnect();
                }
                return;

            case 2:
                AuthSession owner = this.session;
                owner.callback.onDisconnect();
                // Nothing is stored in any of these cases: the argument list is empty, the first
                // item is not a JSONObject, or the token fails to parse.
                if (args != null && args.length != 0) {
                    Object first = args[0];
                    if (first instanceof JSONObject) {
                        SessionToken token = EventMessageFactory.parseSessionToken((JSONObject) first);
                        if (token != null) {
                            CompatHolder store = owner.app;
                            long currentTimeMillis = System.currentTimeMillis();
                            // The expiry is an absolute time in ms. With expiresIn 3600 at now
                            // 5,000, the stored value is 3,605,000. Multiplying by 1000L makes the
                            // product a long, so large values do not overflow int.
                            int expiresIn = token.expiresInSeconds;
                            ((SharedPreferences) store.value).edit().putString("session_token", token.token)
                                    .putLong("session_token_expiry", expiresIn * 1000L + currentTimeMillis).apply();
                            owner.logger.logEvent("SESSION_TOKEN stored token=<present> expiresIn=" + expiresIn + "s");
                        }
                    }
                }
                return;

            default:
                // ok stays false when the arguments are missing, are not a JSONObject, or lack the
                // field. All of these fall through to full authentication.
                boolean ok = false;
                if (args != null && args.length != 0) {
                    Object arg = args[0];
                    if (arg instanceof JSONObject) {
                        final JSONObject payload = (JSONObject) arg;
                        ok = payload.optBoolean("ok", false);
                    }
                }
                if (ok) {

                    this.session.logger.logEvent("SESSION_RESUME accepted \u2014 server will emit authenticated");
                } else {

                    this.session.logger.reportAlert("SESSION_RESUME rejected \u2014 falling through to full auth");
                    AuthSession outer2 = this.session;
                    // The client proof is emitted before the await thread is started.
                    outer2.emitClientProof();
                    new Thread(new DispatchRunnable(26, outer2), "srvauth-await").start();
                }
                return;
        }
    }
}
