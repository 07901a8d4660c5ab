package dilithium;

/**
 * ML-DSA rounding (FIPS 204 §7.4).
 */
public final class DilithiumRounding {
    private DilithiumRounding() {
    }

    /**
     * Decompose(a) for a in [0, q): returns {a0, a1} with a = a1·2·gamma2 + a0 and a0 centred in
     * (-gamma2, gamma2].
     */
    public static int[] decompose(int a, int gamma2) {
        int a1 = (a + 127) >> 7;
        if (gamma2 == (DilithiumSigner.Q - 1) / 32) {
            a1 = (a1 * 1025 + (1 << 21)) >> 22;
            a1 &= 15;
        } else {
            a1 = (a1 * 11275 + (1 << 23)) >> 24;
            a1 ^= ((43 - a1) >> 31) & a1;
        }
        int a0 = a - a1 * 2 * gamma2;
        a0 -= (((DilithiumSigner.Q - 1) / 2 - a0) >> 31) & DilithiumSigner.Q;
        return new int[]{a0, a1};
    }
}
