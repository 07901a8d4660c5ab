/*
 * Holds the fixed ML-DSA-65 constants and derives a key pair from a 32-byte seed.
 * generateKeyPairData expands the seed with SHAKE256 into rho, rho' and K. ValueMatrixHelper
 * builds the matrix A from rho, and s1 and s2 are sampled from rho'. It then computes t = A·s1 +
 * s2 and splits t into t1 and t0. Finally it packs the parts and hashes rho || t1 into tr. The
 * same instance is handed to DilithiumPoly, DilithiumPolyVector and ValueMatrixHelper, which read
 * their sizes from it.
 */
package dilithium;

import D2.KeccakSponge;

import java.security.SecureRandom;

import poly.DilithiumPoly;

import symmetric.DilithiumSymmetric;

/**
 * ML-DSA (FIPS 204) parameters and key generation. Mode 3 is ML-DSA-65, the only set used.
 */
public final class DilithiumSigner {
    public static final int Q = 8380417;

    public SecureRandom random;
    public final DilithiumSymmetric symmetric = new DilithiumSymmetric();
    public final int dimK = 6;
    public final int dimL = 5;
    public final int eta = 4;
    public final int tau = 49;
    public final int beta = 196;
    public final int gamma1 = 1 << 19;
    public final int gamma2 = (Q - 1) / 32;
    public final int omega = 55;
    public final int cTildeBytes = 48;
    public final int polyEtaPackedBytes = 128;
    public final int polyZPackedBytes = 640;
    public final int polyW1PackedBytes = 128;
    /**
     * (640 + 135) / 136 = 5 SHAKE blocks of 136 bytes are enough for the 640 bytes needed.
     */
    public final int polyUniformGamma1Blocks = (640 + 135) / 136;
    /**
     * 48 + 5·640 + 55 + 6 = 3309 bytes.
     */
    public final int signatureBytes = cTildeBytes + dimL * polyZPackedBytes + omega + dimK;
    public final int digestBits = 256;

    public DilithiumSigner(int mode, SecureRandom random) {
        // Every constant above is specific to mode 3, so any other mode is refused.
        if (mode != 3) {
            throw new IllegalArgumentException("unsupported ML-DSA mode: " + mode);
        }
        this.random = random;
    }

    /**
     * ML-DSA.KeyGen_internal(seed). Returns {rho, K, tr, s1, s2, t0, t1, seed} with s1, s2, t0 and
     * t1 packed as in the FIPS 204 key encodings; the public key is rho || t1.
     */
    public byte[][] generateKeyPairData(byte[] seed) {
        byte[] expanded = new byte[128];
        KeccakSponge shake = new KeccakSponge(256);
        shake.update(0, 32, seed);
        // The k and l bytes are appended to the seed before expansion, as FIPS 204 key generation
        // requires.
        shake.update(0, 2, new byte[]{(byte) dimK, (byte) dimL});
        shake.doFinal(0, 128, expanded);
        byte[] rho = java.util.Arrays.copyOfRange(expanded, 0, 32);
        byte[] rhoPrime = java.util.Arrays.copyOfRange(expanded, 32, 96);
        byte[] key = java.util.Arrays.copyOfRange(expanded, 96, 128);

        ValueMatrixHelper matrix = new ValueMatrixHelper(this);
        matrix.expand(rho);
        DilithiumPoly[] s1 = new DilithiumPoly[dimL];
        DilithiumPoly[] s1Hat = new DilithiumPoly[dimL];
        for (int i = 0; i < dimL; i++) {
            s1[i] = sampleEta(rhoPrime, i);
            s1Hat[i] = new DilithiumPoly(this);
            System.arraycopy(s1[i].coeffs, 0, s1Hat[i].coeffs, 0, 256);
            // s1 stays in normal form for packing, while its copy goes into the NTT domain for the
            // matrix product.
            s1Hat[i].ntt();
        }
        DilithiumPolyVector s2 = new DilithiumPolyVector(this);
        for (int i = 0; i < dimK; i++) {
            System.arraycopy(sampleEta(rhoPrime, dimL + i).coeffs, 0, s2.polys[i].coeffs, 0, 256);
        }
        DilithiumPolyVector t = new DilithiumPolyVector(this);
        // A·s1 is computed pointwise in the NTT domain, then reduced and brought back by
        // invNttToMont before s2 is added.
        matrix.pointwiseMontgomery(t, s1Hat);
        t.reduce();
        t.invNttToMont();
        for (int i = 0; i < dimK; i++) {
            for (int c = 0; c < 256; c++) {
                t.polys[i].coeffs[c] += s2.polys[i].coeffs[c];
            }
        }
        // Adding q to negatives puts every coefficient in [0, q) before Power2Round.
        t.conditionalAddQ();

        // Power2Round with d = 13: t = t1·2^13 + t0; t1 packs in 10 bits, 2^12 - t0 in 13 bits.
        byte[] t1Bytes = new byte[dimK * 320];
        byte[] t0Bytes = new byte[dimK * 416];
        int[] high = new int[256];
        int[] low = new int[256];
        for (int i = 0; i < dimK; i++) {
            for (int c = 0; c < 256; c++) {
                int a = t.polys[i].coeffs[c];
                // For a = 12000: high = (12000 + 4095) >> 13 = 1, and low = 4096 - (12000 - 8192)
                // = 288.
                high[c] = (a + (1 << 12) - 1) >> 13;
                low[c] = (1 << 12) - (a - (high[c] << 13));
            }
            DilithiumPoly.packBits(high, 10, t1Bytes, i * 320);
            DilithiumPoly.packBits(low, 13, t0Bytes, i * 416);
        }
        byte[] s1Bytes = new byte[dimL * polyEtaPackedBytes];
        for (int i = 0; i < dimL; i++) {
            packEta(s1[i], s1Bytes, i * polyEtaPackedBytes);
        }
        byte[] s2Bytes = new byte[dimK * polyEtaPackedBytes];
        for (int i = 0; i < dimK; i++) {
            packEta(s2.polys[i], s2Bytes, i * polyEtaPackedBytes);
        }
        byte[] tr = new byte[64];
        // tr is SHAKE256 over the public key rho || t1, truncated to 64 bytes. DilithiumSignerImpl
        // recomputes the same value for verification.
        shake.update(0, 32, rho);
        shake.update(0, t1Bytes.length, t1Bytes);
        shake.doFinal(0, 64, tr);
        // The seed is cloned, so later changes to the caller's array do not alter the returned key
        // data.
        return new byte[][]{rho, key, tr, s1Bytes, s2Bytes, t0Bytes, t1Bytes, seed.clone()};
    }

    /** RejBoundedPoly(rho' || nonce) for eta = 4: nibbles below 9 give 4 - nibble. */
    private DilithiumPoly sampleEta(byte[] rhoPrime, int nonce) {
        DilithiumPoly poly = new DilithiumPoly(this);
        KeccakSponge shake = new KeccakSponge(256);
        shake.update(0, 64, rhoPrime);
        shake.update(0, 2, new byte[]{(byte) nonce, (byte) (nonce >> 8)});
        // 136 bytes is the SHAKE256 rate, so each squeeze fills one block.
        byte[] block = new byte[136];
        int filled = 0;
        while (filled < 256) {
            shake.doOutput(0, 136, block);
            for (int pos = 0; pos < 136 && filled < 256; pos++) {
                int t0 = block[pos] & 0x0F;
                int t1 = (block[pos] & 0xFF) >> 4;
                // Nibbles 9 to 15 are rejected. For byte 0x93, the low nibble 3 gives coefficient
                // 1 and the high nibble 9 is dropped.
                if (t0 < 9) {
                    poly.coeffs[filled++] = eta - t0;
                }
                // This second check stops the high nibble from writing a 257th coefficient.
                if (t1 < 9 && filled < 256) {
                    poly.coeffs[filled++] = eta - t1;
                }
            }
        }
        return poly;
    }

    private void packEta(DilithiumPoly poly, byte[] out, int off) {
        int[] values = new int[256];
        for (int c = 0; c < 256; c++) {
            // Maps coefficients in [-4, 4] to [0, 8] so each fits in 4 bits.
            values[c] = eta - poly.coeffs[c];
        }
        DilithiumPoly.packBits(values, 4, out, off);
    }
}
