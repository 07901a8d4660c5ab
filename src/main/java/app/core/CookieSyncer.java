/*
 * Builds an auth cookie from the application's group id and the live socket's id, and stores it in
 * the WebView cookie store under the PTT server URL. Web requests from that store then carry the
 * same identity as the socket session.
 */
package app.core;

import android.webkit.CookieManager;

import app.session.ControllerSession;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;

// Sets the auth cookie from the current socket session.
public final class CookieSyncer {

    public final PTTClientApplication application;
    public final SocketService service;

    public CookieSyncer(final PTTClientApplication application, final SocketService service) {
        this.application = application;
        this.service = service;
    }

    /**
     * When no realtime channel exists, this does nothing. For group id g1 and socket id abc, the
     * stored value is auth=g1|abc; path=/. Any exception is caught and the method returns.
     */
    public void setSessionCookie() {
        final ControllerSession channel = service.mRealtimeChannel;
        if (channel == null) return;
        try {
            final String groupId = application.getGroupId();
            final String socketId = channel.socket.id();
            final String cookieValue = "auth=" + groupId + "|" + socketId + "; path=/";
            CookieManager.getInstance().setCookie(service.pttServerUrl, cookieValue);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the same two fields as the other constructor, with the arguments in the opposite order.
     */
    public CookieSyncer(final SocketService service, final PTTClientApplication application) {
        this.service = service;
        this.application = application;
    }
}
