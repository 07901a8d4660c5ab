/*
 * Dispatches realtime server events by the kind fixed at construction, and each event first marks
 * the service as having heard from the server. Voice data goes to the service's TCP voice path,
 * and group info is logged and triggers an activity refresh. Any other kind is read as a UDP
 * session token that is stored on the UDP transport and may start a UDP probe.
 */
package app.net;

import android.util.Log;

import app.core.SocketEventHandler2;
import app.voice.UdpVoiceSocket;

import io.socket.emitter.Emitter;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;

import org.json.JSONObject;

// Server events whose handling lives outside SocketEventHandler2: 26 voice_data, 27 group_info,
// 28 udp_session_token {ust, ttlMs}.
public final class ServerEventListener implements Emitter.Listener {

    public final SocketHost host;
    public final SocketEventHandler2 handler;
    public final int kind;

    public ServerEventListener(SocketHost host, SocketEventHandler2 handler, int kind) {
        this.host = host;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void call(Object... args) {
        SocketService service = host.service;
        SocketService.markEventReceived(service);
        Object first = args != null && args.length > 0 ? args[0] : null;
        switch (kind) {
            case 26:
                if (first instanceof JSONObject) {
                    service.handleVoiceDataV2((JSONObject) first, "TCP");
                }
                return;
            case 27:
                handler.logEvent("group_info " + SocketService.describeArgs(service, args));
                service.broadcastUpdateActivity();
                return;
            default:
                // Every kind other than 26 and 27 lands here and is handled as a session token.
                if (!(first instanceof JSONObject)) {
                    return;
                }
                String ust = ((JSONObject) first).optString("ust", "");
                UdpVoiceSocket udp = service.udpTransport;
                // Without a UDP transport, or with a missing or empty ust, the token is ignored.
                if (udp == null || ust.isEmpty()) {
                    return;
                }
                // A missing ttlMs is passed as 0.
                udp.setSessionToken(ust, ((JSONObject) first).optLong("ttlMs", 0L));
                Log.d("SocketService", "[UDP] udp_session_token received ttlMs=" + udp.tokenTtlMs);
                PTTClientApplication application = (PTTClientApplication) service.getApplication();
                // A probe with the new token starts only in host mode 1 while the UDP path is not
                // yet active.
                if (application.hostMode == 1 && !application.udpPathActive) {
                    SocketService.startUdpProbe(service, ust, false);
                }
                return;
        }
    }
}
