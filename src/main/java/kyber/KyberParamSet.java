/*
 * Implements K-PKE key generation and encryption on top of KyberPolyVector arithmetic and Keccak
 * hashing. generateKeyPair derives rho and sigma from d, expands A from rho and samples s and e
 * from sigma. It returns the encoded t || rho together with the encoded s. encrypt rebuilds t and
 * the transposed A from a public key, samples r, e1 and e2 from coins, and packs the compressed u
 * and v. Noise nonces run on across the vectors, so the sampling order fixes the output for given
 * seeds.
 */
package kyber;

import D2.KeccakSponge;

/**
 * K-PKE, the IND-CPA scheme inside ML-KEM (FIPS 203 §5): key generation and deterministic
 * encryption. Public keys are the 12-bit encoded vector t followed by the 32-byte seed rho.
 */
public final class KyberParamSet {
    public final KyberEngine engine;
    public final int polyVecBytes;
    public final int publicKeyBytes;

    KyberParamSet(KyberEngine engine) {
        this.engine = engine;
        this.polyVecBytes = engine.k * 384;
        this.publicKeyBytes = polyVecBytes + 32;
    }

    /** K-PKE.KeyGen(d): returns {ek, dk}, dk being the encoded NTT-domain secret vector. */
    byte[][] generateKeyPair(byte[] d) {
        int k = engine.k;
        byte[] seedInput = new byte[33];
        System.arraycopy(d, 0, seedInput, 0, 32);
        // Appending k as a final byte means the same d yields unrelated rho and sigma for
        // different ranks.
        seedInput[32] = (byte) k;
        byte[] rhoSigma = new byte[64];
        engine.symmetric.hashG.update(0, 33, seedInput);
        engine.symmetric.hashG.doFinal(0, rhoSigma);
        byte[] rho = java.util.Arrays.copyOfRange(rhoSigma, 0, 32);
        byte[] sigma = java.util.Arrays.copyOfRange(rhoSigma, 32, 64);

        KyberPolyVector[] matrix = generateMatrix(rho, false);
        KyberPolyVector s = new KyberPolyVector(engine, 1);
        KyberPolyVector e = new KyberPolyVector(engine, 1);
        // Nonces 0 to k-1 go to s and k to 2k-1 go to e, which for k = 3 is 0-2 and 3-5.
        int nonce = 0;
        for (int i = 0; i < k; i++) {
            sampleNoise(vectorElement(s, i), sigma, nonce++, engine.eta1);
        }
        for (int i = 0; i < k; i++) {
            sampleNoise(vectorElement(e, i), sigma, nonce++, engine.eta1);
        }
        // Both vectors move to the NTT domain so that t = A·s + e uses pointwise products, which
        // means t and s are stored in NTT form.
        s.ntt();
        e.ntt();
        KyberPolyVector t = new KyberPolyVector(engine, 1);
        for (int i = 0; i < k; i++) {
            KyberPolyVector ti = ((KyberPolyVector[]) t.elements)[i];
            KyberPolyVector.pointwiseAccMontgomery(ti, matrix[i], s, engine);
            short[] c = vectorElement(t, i);
            short[] ec = vectorElement(e, i);
            for (int j = 0; j < 256; j++) {
                // 1353 = 2^32 mod q: brings the product back out of the Montgomery domain.
                c[j] = (short) (KyberPolyVector.montgomeryReduce(c[j] * 1353) + ec[j]);
            }
        }
        // t.encode subtracts q only once, so the sums must first be brought into [0, q) here.
        t.reduce();
        byte[] publicKey = new byte[publicKeyBytes];
        System.arraycopy(t.encode(), 0, publicKey, 0, polyVecBytes);
        System.arraycopy(rho, 0, publicKey, polyVecBytes, 32);
        return new byte[][]{publicKey, s.encode()};
    }

    /** K-PKE.Encrypt(ek, m, coins); only the first publicKeyBytes of publicKey are read. */
    public byte[] encrypt(byte[] publicKey, byte[] message, byte[] coins) {
        int k = engine.k;
        KyberPolyVector t = new KyberPolyVector(engine, 1);
        // decode reads only the first k·384 bytes, and rho is the 32 bytes that follow.
        t.decode(publicKey);
        byte[] rho = java.util.Arrays.copyOfRange(publicKey, polyVecBytes, polyVecBytes + 32);
        // With transposed sampling, matrixT[i] is row i of A transposed, so u = A^T·r.
        KyberPolyVector[] matrixT = generateMatrix(rho, true);

        KyberPolyVector r = new KyberPolyVector(engine, 1);
        KyberPolyVector e1 = new KyberPolyVector(engine, 1);
        KyberPolyVector e2 = new KyberPolyVector(engine, 0);
        int nonce = 0;
        for (int i = 0; i < k; i++) {
            sampleNoise(vectorElement(r, i), coins, nonce++, engine.eta1);
        }
        for (int i = 0; i < k; i++) {
            sampleNoise(vectorElement(e1, i), coins, nonce++, 2);
        }
        // e2 is one polynomial with nonce 2k, which is 6 for k = 3, after r and e1. e1 and e2 use
        // eta 2, while r uses eta1.
        sampleNoise((short[]) e2.elements, coins, nonce, 2);
        // Only r is transformed, because e1 and e2 are added after the inverse transform, in the
        // normal domain.
        r.ntt();

        KyberPolyVector u = new KyberPolyVector(engine, 1);
        for (int i = 0; i < k; i++) {
            KyberPolyVector.pointwiseAccMontgomery(((KyberPolyVector[]) u.elements)[i], matrixT[i], r, engine);
        }
        KyberPolyVector v = new KyberPolyVector(engine, 0);
        KyberPolyVector.pointwiseAccMontgomery(v, t, r, engine);
        // The factor applied in invNttToMont cancels the 2^-16 left by pointwiseAccMontgomery, so
        // u and v come out as plain values.
        u.invNttToMont();
        v.invNttToMont();

        for (int i = 0; i < k; i++) {
            short[] uc = vectorElement(u, i);
            short[] ec = vectorElement(e1, i);
            for (int j = 0; j < 256; j++) {
                uc[j] = (short) (uc[j] + ec[j]);
            }
        }
        short[] vc = (short[]) v.elements;
        short[] e2c = (short[]) e2.elements;
        for (int j = 0; j < 256; j++) {
            // Decompress_1(m): a set message bit becomes (q + 1) / 2.
            int bit = (message[j >> 3] >> (j & 7)) & 1;
            // -bit is all ones for bit 1 and zero for bit 0, so the mask adds (q + 1) / 2 = 1665
            // without a branch.
            vc[j] = (short) (vc[j] + e2c[j] + (-bit & ((KyberPolyVector.Q + 1) / 2)));
        }
        u.reduce();
        v.reduce();

        // For k = 3, du = 960 / 3 · 8 / 256 = 10 and dv = 128 · 8 / 256 = 4 bits per coefficient.
        int du = engine.polyVecCompressedBytes / k * 8 / 256;
        int dv = engine.polyCompressedBytes * 8 / 256;
        byte[] cipherText = new byte[engine.cipherTextBytes];
        short[] compressed = new short[256];
        for (int i = 0; i < k; i++) {
            compress(vectorElement(u, i), du, compressed);
            // Each u polynomial takes 256·du/8 bytes (320 for du = 10), and v is packed after all
            // of u.
            KyberPolyVector.packBits(compressed, du, cipherText, i * (engine.polyVecCompressedBytes / k));
        }
        compress(vc, dv, compressed);
        KyberPolyVector.packBits(compressed, dv, cipherText, engine.polyVecCompressedBytes);
        return cipherText;
    }

    /**
     * Only valid for a kind-1 vector, because on a single polynomial the array cast throws
     * ClassCastException.
     */
    private static short[] vectorElement(KyberPolyVector vector, int i) {
        return (short[]) ((KyberPolyVector[]) vector.elements)[i].elements;
    }

    /** Compress_d on coefficients in [0, q): round(x · 2^d / q) mod 2^d. */
    private static void compress(short[] coefficients, int d, short[] out) {
        for (int j = 0; j < 256; j++) {
            // For example, with d = 4, x = 1665 gives (26640 + 1664) / 3329 = 8. Inputs must be in
            // [0, q), which encrypt ensures by reducing first.
            out[j] = (short) ((((coefficients[j] << d) + KyberPolyVector.Q / 2) / KyberPolyVector.Q) & ((1 << d) - 1));
        }
    }

    /** Row i of A (or of A transposed), each entry SampleNTT(rho || j || i), already in NTT form. */
    private KyberPolyVector[] generateMatrix(byte[] rho, boolean transposed) {
        int k = engine.k;
        KyberPolyVector[] matrix = new KyberPolyVector[k];
        KeccakSponge xof = new KeccakSponge(128);
        byte[] block = new byte[168];
        for (int i = 0; i < k; i++) {
            matrix[i] = new KyberPolyVector(engine, 1);
            for (int j = 0; j < k; j++) {
                xof.init(128);
                xof.update(0, 32, rho);
                // Normal order hashes j then i, and transposed order hashes i then j, so
                // matrixT[i][j] equals A[j][i].
                byte[] indices = transposed ? new byte[]{(byte) i, (byte) j} : new byte[]{(byte) j, (byte) i};
                xof.update(0, 2, indices);
                short[] c = vectorElement(matrix[i], j);
                int filled = 0;
                while (filled < 256) {
                    xof.doOutput(0, 168, block);
                    for (int pos = 0; pos + 3 <= 168 && filled < 256; pos += 3) {
                        // Every 3 bytes yield two 12-bit candidates, and either is rejected at q
                        // or more. For example, bytes 0x01 0x23 0x45 give d1 = 769 and d2 = 1106.
                        int d1 = (block[pos] & 0xFF) | ((block[pos + 1] & 0x0F) << 8);
                        int d2 = ((block[pos + 1] & 0xFF) >> 4) | ((block[pos + 2] & 0xFF) << 4);
                        if (d1 < KyberPolyVector.Q) {
                            c[filled++] = (short) d1;
                        }
                        if (d2 < KyberPolyVector.Q && filled < 256) {
                            c[filled++] = (short) d2;
                        }
                    }
                }
            }
        }
        return matrix;
    }

    /** SamplePolyCBD_eta(PRF_eta(seed, nonce)), PRF being SHAKE256. */
    private static void sampleNoise(short[] coefficients, byte[] seed, int nonce, int eta) {
        KeccakSponge prf = new KeccakSponge(256);
        prf.update(0, 32, seed);
        prf.update(0, 1, new byte[]{(byte) nonce});
        // CBD takes 2·eta bits per coefficient, which is 512·eta bits or 64·eta bytes in all: 128
        // bytes for eta 2.
        byte[] bytes = new byte[64 * eta];
        prf.doFinal(0, bytes.length, bytes);
        for (int i = 0; i < 256; i++) {
            int a = 0;
            int b = 0;
            for (int j = 0; j < eta; j++) {
                // Coefficient i reads eta bits from position 2·i·eta into a and the next eta bits
                // into b, so a − b lies in [−eta, eta] and is left unreduced. For eta 2 and i = 1,
                // a takes bits 4-5 and b takes bits 6-7.
                int bitA = 2 * i * eta + j;
                int bitB = bitA + eta;
                a += (bytes[bitA >> 3] >> (bitA & 7)) & 1;
                b += (bytes[bitB >> 3] >> (bitB & 7)) & 1;
            }
            coefficients[i] = (short) (a - b);
        }
    }
}
