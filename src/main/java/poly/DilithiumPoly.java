package poly;

import D2.KeccakSponge;

import dilithium.DilithiumSigner;

import symmetric.DilithiumSymmetric;

/**
 * An ML-DSA polynomial: 256 coefficients mod q = 8380417, with the NTT and Montgomery factors of
 * FIPS 204's reference code.
 */
public final class DilithiumPoly {
    private static final int Q = DilithiumSigner.Q;
    private static final int QINV = 58728449; // q^-1 mod 2^32
    private static final int[] ZETAS = new int[256];

    static {
        // zetas[i] = 2^32 * 1753^bitrev8(i) mod q, centred.
        for (int i = 1; i < 256; i++) {
            long power = 1;
            for (int e = Integer.reverse(i) >>> 24; e > 0; e--) {
                power = power * 1753 % Q;
            }
            long zeta = (1L << 32) % Q * power % Q;
            ZETAS[i] = (int) (zeta > Q / 2 ? zeta - Q : zeta);
        }
    }

    public final int[] coeffs = new int[256];
    public final DilithiumSigner engine;
    public final DilithiumSymmetric symmetric;

    public DilithiumPoly(DilithiumSigner engine) {
        this.engine = engine;
        this.symmetric = engine.symmetric;
    }

    /** Reads eta - x for each packed x (4 bits for eta = 4). */
    public void unpackEta(int off, byte[] src) {
        unpackBits(src, off, 4, coeffs);
        for (int i = 0; i < 256; i++) {
            coeffs[i] = engine.eta - coeffs[i];
        }
    }

    /** SampleInBall(c̃): tau coefficients of ±1, the rest 0. */
    public void challenge(byte[] cTilde) {
        KeccakSponge shake = new KeccakSponge(256);
        shake.update(0, cTilde.length, cTilde);
        byte[] buf = new byte[136];
        shake.doOutput(0, 136, buf);
        long signs = 0;
        for (int i = 0; i < 8; i++) {
            signs |= (long) (buf[i] & 0xFF) << (8 * i);
        }
        int pos = 8;
        java.util.Arrays.fill(coeffs, 0);
        for (int i = 256 - engine.tau; i < 256; i++) {
            int b;
            do {
                if (pos >= 136) {
                    shake.doOutput(0, 136, buf);
                    pos = 0;
                }
                b = buf[pos++] & 0xFF;
            } while (b > i);
            coeffs[i] = coeffs[b];
            coeffs[b] = (int) (1 - 2 * (signs & 1));
            signs >>>= 1;
        }
    }

    public void ntt() {
        int k = 0;
        for (int len = 128; len > 0; len >>= 1) {
            for (int start = 0; start < 256; start += 2 * len) {
                long zeta = ZETAS[++k];
                for (int j = start; j < start + len; j++) {
                    int t = montgomeryReduce(zeta * coeffs[j + len]);
                    coeffs[j + len] = coeffs[j] - t;
                    coeffs[j] = coeffs[j] + t;
                }
            }
        }
    }

    public void invNttToMont() {
        int k = 256;
        for (int len = 1; len < 256; len <<= 1) {
            for (int start = 0; start < 256; start += 2 * len) {
                long zeta = -ZETAS[--k];
                for (int j = start; j < start + len; j++) {
                    int t = coeffs[j];
                    coeffs[j] = t + coeffs[j + len];
                    coeffs[j + len] = montgomeryReduce(zeta * (t - coeffs[j + len]));
                }
            }
        }
        // 41978 = 2^64 / 256 mod q undoes the 1/256 of the transform and a Montgomery factor.
        for (int j = 0; j < 256; j++) {
            coeffs[j] = montgomeryReduce(41978L * coeffs[j]);
        }
    }

    /** this = a · b in the NTT domain, with one Montgomery factor 2^-32. */
    public void pointwiseMontgomery(DilithiumPoly a, DilithiumPoly b) {
        for (int i = 0; i < 256; i++) {
            coeffs[i] = montgomeryReduce((long) a.coeffs[i] * b.coeffs[i]);
        }
    }

    /** Brings coefficients to representatives in about [-6283008, 6283008]. */
    public void reduce() {
        for (int i = 0; i < 256; i++) {
            int t = (coeffs[i] + (1 << 22)) >> 23;
            coeffs[i] -= t * Q;
        }
    }

    /** True when some coefficient has |x| >= bound (or the bound is above (q-1)/8). */
    public boolean checkNorm(int bound) {
        if (bound > (Q - 1) / 8) {
            return true;
        }
        for (int i = 0; i < 256; i++) {
            int t = coeffs[i] >> 31;
            t = coeffs[i] - (t & 2 * coeffs[i]);
            if (t >= bound) {
                return true;
            }
        }
        return false;
    }

    public static int montgomeryReduce(long a) {
        int t = (int) (a * QINV);
        return (int) ((a - (long) t * Q) >> 32);
    }

    /** FIPS 204 SimpleBitPack: 256 values of the given width, least significant bit first. */
    public static void packBits(int[] values, int bits, byte[] out, int off) {
        long acc = 0;
        int held = 0;
        for (int i = 0; i < 256; i++) {
            acc |= (long) (values[i] & ((1 << bits) - 1)) << held;
            held += bits;
            while (held >= 8) {
                out[off++] = (byte) acc;
                acc >>>= 8;
                held -= 8;
            }
        }
    }

    /** The inverse of packBits. */
    public static void unpackBits(byte[] in, int off, int bits, int[] values) {
        long acc = 0;
        int held = 0;
        for (int i = 0; i < 256; i++) {
            while (held < bits) {
                acc |= (long) (in[off++] & 0xFF) << held;
                held += 8;
            }
            values[i] = (int) (acc & ((1 << bits) - 1));
            acc >>>= bits;
            held -= bits;
        }
    }
}
