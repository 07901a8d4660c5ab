package app.cert;

import java.security.cert.X509Certificate;

/**
 * A system CA that checked out against the bundled System CA Signing CA: its PEM, its id (the
 * public key fingerprint, 32 hex characters) and its label (the subject CN).
 */
public final class CaCertificateInfo {

    public final String caCertPem;

    public final String systemId;

    public final String systemLabel;

    public final X509Certificate cert;

    public CaCertificateInfo(String pem, String fingerprint, String commonName, X509Certificate cert) {
        this.caCertPem = pem;
        this.systemId = fingerprint;
        this.systemLabel = commonName;
        this.cert = cert;
    }
}
