package odh;

import app.asn1.ObjectIdentifier;

/**
 * The algorithm a public key's AlgorithmIdentifier names.
 */
public final class OdhAlgorithm {
    public final ObjectIdentifier oid;

    public OdhAlgorithm(ObjectIdentifier oid) {
        this.oid = oid;
    }
}
