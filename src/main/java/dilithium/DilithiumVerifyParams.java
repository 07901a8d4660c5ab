/*
 * Holds an ML-DSA public key as its 32-byte seed rho and the t1 bytes that follow, either split
 * from one encoding or taken as two parts.
 */
package dilithium;

/**
 * An ML-DSA public key rho || t1 (1952 bytes for ML-DSA-65).
 */
public final class DilithiumVerifyParams {
    public final DilithiumParams parameters;
    public final byte[] rho;
    public final byte[] t1;

    public DilithiumVerifyParams(DilithiumParams parameters, byte[] encoded) {
        // An encoding shorter than 32 bytes makes the second copyOfRange throw, and exactly 32
        // bytes gives an empty t1.
        this(parameters, java.util.Arrays.copyOfRange(encoded, 0, 32),
                java.util.Arrays.copyOfRange(encoded, 32, encoded.length));
    }

    public DilithiumVerifyParams(DilithiumParams parameters, byte[] rho, byte[] t1) {
        this.parameters = parameters;
        this.rho = rho;
        this.t1 = t1;
    }
}
