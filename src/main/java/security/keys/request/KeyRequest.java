package security.keys.request;

import app.asn1.ObjectIdentifier;

/**
 * A PKCS#8 PrivateKeyInfo: the key's algorithm and its private key octets.
 */
public final class KeyRequest {
    public final ObjectIdentifier algorithm;
    public final byte[] privateKey;

    public KeyRequest(ObjectIdentifier algorithm, byte[] privateKey) {
        this.algorithm = algorithm;
        this.privateKey = privateKey;
    }
}
