package dilithium;

/**
 * An ML-DSA parameter set, named by its Dilithium mode; DILITHIUM3 is ML-DSA-65.
 */
public final class DilithiumParams {
    public static final DilithiumParams DILITHIUM3 = new DilithiumParams(3);

    public final int mode;

    private DilithiumParams(int mode) {
        this.mode = mode;
    }
}
