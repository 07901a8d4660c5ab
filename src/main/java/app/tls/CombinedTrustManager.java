/*
 * Chains two X509 trust managers. Server chains are checked against primary first and, only if it
 * rejects them with a CertificateException, against secondary, whose own exception then reaches
 * the caller. Client chains go to secondary alone, and the accepted issuers are the two lists
 * joined.
 */
package app.tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509TrustManager;

public final class CombinedTrustManager implements X509TrustManager {
    public final X509TrustManager primary;
    public final X509TrustManager secondary;

    public CombinedTrustManager(X509TrustManager primary, X509TrustManager secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        this.secondary.checkClientTrusted(chain, authType);
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            this.primary.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // Any other exception type from primary is not caught, so the fallback is skipped for
            // it.
            this.secondary.checkServerTrusted(chain, authType);
        }
    }

    @Override // javax.net.ssl.X509TrustManager
    public final X509Certificate[] getAcceptedIssuers() {
        // Primary issuers come first, then secondary; a null array from either is skipped and
        // duplicates are kept.
        ArrayList issuers = new ArrayList();
        X509TrustManager primaryManager = this.primary;
        if (primaryManager.getAcceptedIssuers() != null) {
            for (X509Certificate certificate : primaryManager.getAcceptedIssuers()) {
                issuers.add(certificate);
            }
        }
        X509TrustManager secondaryManager = this.secondary;
        if (secondaryManager.getAcceptedIssuers() != null) {
            for (X509Certificate certificate : secondaryManager.getAcceptedIssuers()) {
                issuers.add(certificate);
            }
        }
        return (X509Certificate[]) issuers.toArray(new X509Certificate[0]);
    }
}
