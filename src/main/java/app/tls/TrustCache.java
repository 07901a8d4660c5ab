package app.tls;

import android.content.Context;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Makes the trust PlatformTrust builds (bundled CAs, the active system CA, the platform store)
 * the process default, so TLS connections opened without an explicit socket factory trust the
 * same CAs. reset() puts the platform default back until the rebuilt context is loaded.
 */
public final class TrustCache {

    private static SSLContext platformDefault = null;

    private TrustCache() {
    }

    public static synchronized void load(Context context) throws NoSuchAlgorithmException {
        SSLContext trusted = PlatformTrust.initSslContext(context);
        if (platformDefault == null) {
            platformDefault = SSLContext.getDefault();
        }
        SSLContext.setDefault(trusted);
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted.getSocketFactory());
    }

    public static synchronized void reset() {
        if (platformDefault == null) {
            return;
        }
        SSLContext.setDefault(platformDefault);
        HttpsURLConnection.setDefaultSSLSocketFactory(platformDefault.getSocketFactory());
    }
}
