package kyber;

/**
 * An ML-KEM parameter set, named by its module rank k.
 */
public final class KyberParameters {
    public static final KyberParameters ML_KEM_768 = new KyberParameters(3);

    public final int k;

    private KyberParameters(int k) {
        this.k = k;
    }
}
