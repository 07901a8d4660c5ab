package security.certs;

import app.asn1.ObjectIdentifier;

/**
 * An X.509 SubjectPublicKeyInfo: the key's algorithm and its public key bits.
 */
public final class CertRequest {
    public final ObjectIdentifier algorithm;
    public final byte[] publicKey;

    public CertRequest(ObjectIdentifier algorithm, byte[] publicKey) {
        this.algorithm = algorithm;
        this.publicKey = publicKey;
    }
}
