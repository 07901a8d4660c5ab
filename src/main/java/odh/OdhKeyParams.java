package odh;

/**
 * A public key of the given algorithm: its key octets k and, where the encoding carries them,
 * the second octets v.
 */
public final class OdhKeyParams {
    public final OdhAlgorithm algorithm;
    public final byte[] k;
    public final byte[] v;

    public OdhKeyParams(OdhAlgorithm algorithm, byte[] k, byte[] v) {
        this.algorithm = algorithm;
        this.k = k;
        this.v = v;
    }

    public OdhKeyParams(OdhAlgorithm algorithm, byte[] k) {
        this(algorithm, k, null);
    }
}
