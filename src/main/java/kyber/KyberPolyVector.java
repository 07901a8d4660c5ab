/*
 * Provides ML-KEM polynomial arithmetic: the forward and inverse NTT, pointwise products,
 * Montgomery and Barrett reduction, and packing of d-bit values. A vector holds kind-0 children,
 * and coefficients() presents either shape as a list of coefficient arrays so each operation
 * treats both alike. Coefficients are signed shorts whose range varies after each step. encode
 * applies conditionalSubQ itself, while callers reduce before compressing.
 */
package kyber;

/**
 * An ML-KEM polynomial (kind 0: elements is short[256]) or a vector of engine.k polynomials (kind
 * 1: elements is KyberPolyVector[]). Arithmetic is mod q = 3329 with the NTT and Montgomery
 * factors of FIPS 203's reference code.
 */
public final class KyberPolyVector {
    static final int Q = 3329;
    private static final int QINV = -3327; // q^-1 mod 2^16
    private static final short[] ZETAS = new short[128];

    static {
        // zetas[i] = 2^16 * 17^bitrev7(i) mod q, centred.
        for (int i = 0; i < 128; i++) {
            long power = 1;
            // Integer.reverse(i) >>> 25 is the 7-bit reversal of i, so for example i = 1 gives
            // exponent 64.
            for (int e = Integer.reverse(i) >>> 25; e > 0; e--) {
                power = power * 17 % Q;
            }
            // The 2^16 factor stores each zeta in Montgomery form, so fqmul with it gives zeta
            // times the operand with no extra factor.
            int zeta = (int) ((1L << 16) * power % Q);
            // Values above q/2 are stored as negatives, which keeps every entry in [-1664, 1664].
            ZETAS[i] = (short) (zeta > Q / 2 ? zeta - Q : zeta);
        }
    }

    private final int kind;
    /**
     * This is a short[256] for kind 0 or a KyberPolyVector[] of length engine.k for kind 1, and
     * count is 1 or k to match.
     */
    public final Object elements;
    public final int count;

    public KyberPolyVector(KyberEngine engine, int kind) {
        this.kind = kind;
        if (kind == 1) {
            KyberPolyVector[] polys = new KyberPolyVector[engine.k];
            for (int i = 0; i < polys.length; i++) {
                polys[i] = new KyberPolyVector(engine, 0);
            }
            elements = polys;
            count = polys.length;
        } else {
            elements = new short[256];
            count = 1;
        }
    }

    /**
     * Returns the live arrays rather than copies, so operations through it change this object.
     */
    private short[][] coefficients() {
        if (kind == 0) {
            return new short[][]{(short[]) elements};
        }
        KyberPolyVector[] polys = (KyberPolyVector[]) elements;
        short[][] result = new short[polys.length][];
        for (int i = 0; i < polys.length; i++) {
            result[i] = (short[]) polys[i].elements;
        }
        return result;
    }

    /** Reads 12-bit coefficients, 384 bytes per polynomial, from the start of data. */
    public void decode(byte[] data) {
        short[][] polys = coefficients();
        for (int i = 0; i < polys.length; i++) {
            unpackBits(data, i * 384, 12, polys[i]);
        }
    }

    /** The canonical 12-bit encoding, 384 bytes per polynomial. */
    public byte[] encode() {
        // Coefficients must already lie in [0, 2q) for one subtraction to make them canonical, and
        // this object is changed in place.
        conditionalSubQ();
        short[][] polys = coefficients();
        byte[] out = new byte[polys.length * 384];
        for (int i = 0; i < polys.length; i++) {
            packBits(polys[i], 12, out, i * 384);
        }
        return out;
    }

    public void ntt() {
        for (short[] r : coefficients()) {
            int k = 1;
            // The layers run from length 128 down to 2 and consume ZETAS[1..127] in order. They
            // stop at 2, leaving 128 degree-1 residues for baseMul.
            for (int len = 128; len >= 2; len >>= 1) {
                for (int start = 0; start < 256; start += 2 * len) {
                    short zeta = ZETAS[k++];
                    for (int j = start; j < start + len; j++) {
                        short t = fqmul(zeta, r[j + len]);
                        r[j + len] = (short) (r[j] - t);
                        r[j] = (short) (r[j] + t);
                    }
                }
            }
        }
        // The result is reduced afterwards because the butterflies let coefficients grow with each
        // layer.
        reduce();
    }

    public void invNttToMont() {
        for (short[] r : coefficients()) {
            int k = 127;
            for (int len = 2; len <= 128; len <<= 1) {
                for (int start = 0; start < 256; start += 2 * len) {
                    // The inverse layers walk ZETAS backwards from 127, and Barrett-reducing each
                    // sum keeps it within short range.
                    short zeta = ZETAS[k--];
                    for (int j = start; j < start + len; j++) {
                        short t = r[j];
                        r[j] = barrettReduce(t + r[j + len]);
                        r[j + len] = fqmul(zeta, (short) (r[j + len] - t));
                    }
                }
            }
            // 1441 = 2^32 / 128 mod q undoes the 1/128 of the transform and a Montgomery factor.
            for (int j = 0; j < 256; j++) {
                r[j] = fqmul(r[j], (short) 1441);
            }
        }
    }

    /** Brings every coefficient into [0, q). */
    public void reduce() {
        for (short[] r : coefficients()) {
            for (int j = 0; j < 256; j++) {
                r[j] = barrettReduce(r[j]);
            }
        }
    }

    /** Subtracts q from coefficients in [q, 2q). */
    public void conditionalSubQ() {
        for (short[] r : coefficients()) {
            for (int j = 0; j < 256; j++) {
                int a = r[j] - Q;
                // a >> 31 is −1 only when a is negative, which adds q back, so values below q are
                // left unchanged.
                r[j] = (short) (a + ((a >> 31) & Q));
            }
        }
    }

    /** out = sum of a[i]·b[i] in the NTT domain, reduced, with one Montgomery factor 2^-16. */
    public static void pointwiseAccMontgomery(KyberPolyVector out, KyberPolyVector a, KyberPolyVector b, KyberEngine engine) {
        short[] r = (short[]) out.elements;
        short[][] as = a.coefficients();
        short[][] bs = b.coefficients();
        short[] t = new short[256];
        for (int i = 0; i < engine.k; i++) {
            // The first product writes r directly and later ones go through t and are added, so
            // out needs no clearing before the final reduce.
            baseMul(i == 0 ? r : t, as[i], bs[i]);
            if (i > 0) {
                for (int j = 0; j < 256; j++) {
                    r[j] = (short) (r[j] + t[j]);
                }
            }
        }
        out.reduce();
    }

    private static void baseMul(short[] r, short[] a, short[] b) {
        for (int i = 0; i < 64; i++) {
            short zeta = ZETAS[64 + i];
            for (int half = 0; half < 2; half++) {
                int j = 4 * i + 2 * half;
                // Successive degree-1 pairs use moduli X^2 − zeta and X^2 + zeta, hence the sign
                // flip for the second pair.
                short z = half == 0 ? zeta : (short) -zeta;
                // This computes r0 = a0b0 + a1b1z and r1 = a0b1 + a1b0, with one net 2^-16 factor
                // since z is in Montgomery form.
                short r0 = fqmul(fqmul(a[j + 1], b[j + 1]), z);
                r[j] = (short) (r0 + fqmul(a[j], b[j]));
                r[j + 1] = (short) (fqmul(a[j], b[j + 1]) + fqmul(a[j + 1], b[j]));
            }
        }
    }

    static short fqmul(short a, short b) {
        return montgomeryReduce(a * b);
    }

    static short montgomeryReduce(int a) {
        // u = a·q^-1 mod 2^16, so a − u·q is a multiple of 2^16, and the shift yields a·2^-16 mod
        // q.
        short u = (short) (a * QINV);
        return (short) ((a - u * Q) >> 16);
    }

    static short barrettReduce(int a) {
        // 20159 approximates 2^26 / q, so t is the rounded quotient, and adding q to a negative r
        // lands in [0, q). For example, a = 3329 gives t = 1 and r = 0.
        int t = (20159 * a + (1 << 25)) >> 26;
        int r = a - t * Q;
        return (short) (r + ((r >> 31) & Q));
    }

    /** FIPS 203 ByteEncode_d: 256 values of d bits, least significant bit first. */
    static void packBits(short[] values, int bits, byte[] out, int off) {
        long acc = 0;
        int held = 0;
        for (int i = 0; i < 256; i++) {
            // Bits fill the accumulator from the low end, and whole bytes are flushed once eight
            // are held. For 12 bits, every two values become three bytes.
            acc |= (long) (values[i] & ((1 << bits) - 1)) << held;
            held += bits;
            while (held >= 8) {
                out[off++] = (byte) acc;
                acc >>>= 8;
                held -= 8;
            }
        }
    }

    /** FIPS 203 ByteDecode_d, the inverse of packBits. */
    static void unpackBits(byte[] in, int off, int bits, short[] values) {
        long acc = 0;
        int held = 0;
        for (int i = 0; i < 256; i++) {
            while (held < bits) {
                // Bytes are pulled in only as needed, so exactly 256·bits/8 bytes are read from
                // off.
                acc |= (long) (in[off++] & 0xFF) << held;
                held += 8;
            }
            values[i] = (short) (acc & ((1 << bits) - 1));
            acc >>>= bits;
            held -= bits;
        }
    }
}
