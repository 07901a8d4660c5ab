package dilithium;

/**
 * An ML-DSA signing key: rho, K, tr and the packed s1, s2 and t0, with the packed t1 and the
 * 32-byte seed it came from.
 */
public final class DilithiumPrivateKeyParams {
    public final DilithiumParams parameters;
    public final byte[] rho;
    public final byte[] key;
    public final byte[] tr;
    public final byte[] s1;
    public final byte[] s2;
    public final byte[] t0;
    public final byte[] t1;
    public final byte[] seed;

    public DilithiumPrivateKeyParams(DilithiumParams parameters, byte[] rho, byte[] key, byte[] tr,
            byte[] s1, byte[] s2, byte[] t0, byte[] t1, byte[] seed) {
        this.parameters = parameters;
        this.rho = rho;
        this.key = key;
        this.tr = tr;
        this.s1 = s1;
        this.s2 = s2;
        this.t0 = t0;
        this.t1 = t1;
        this.seed = seed;
    }
}
