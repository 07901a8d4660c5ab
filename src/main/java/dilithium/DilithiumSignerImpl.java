/*
 * Sets up and checks ML-DSA signatures in pure mode. init picks the key and builds a
 * DilithiumSigner engine. It then takes tr from the private key or hashes it from the public key,
 * and starts digest with tr and two zero bytes. The caller absorbs the message into digest before
 * calling verifySignature. verifySignature squeezes mu, unpacks z and the hints, and recomputes
 * w1' from A, z, c and t1. It accepts only when hashing mu || w1' reproduces cTilde. digest is
 * finalized during verification, so each check needs its own init.
 */
package dilithium;

import D2.KeccakSponge;

import java.security.SecureRandom;

import params.SignerRandomParams;

import poly.DilithiumPoly;

/**
 * ML-DSA in pure mode with an empty context (FIPS 204 §5.2/5.3). After init, digest holds
 * tr || 0x00 || 0x00 and the caller absorbs the message; mu is then the 64-byte output.
 */
public final class DilithiumSignerImpl {
    public KeccakSponge digest;
    public SecureRandom random;
    public DilithiumSigner engine;
    public DilithiumPrivateKeyParams privateKey;
    private DilithiumVerifyParams publicKey;

    public DilithiumSignerImpl() {
    }

    /**
     * For signing, params is a DilithiumPrivateKeyParams, or a SignerRandomParams holding one and
     * the random source for rnd (none means rnd = 0^32). For verifying, a DilithiumVerifyParams.
     */
    public void init(boolean forSigning, Object params) {
        byte[] tr;
        if (forSigning) {
            // SignerRandomParams carries both the private key and the random source used for rnd.
            if (params instanceof SignerRandomParams) {
                privateKey = (DilithiumPrivateKeyParams) ((SignerRandomParams) params).parameters;
                random = ((SignerRandomParams) params).random;
            } else {
                privateKey = (DilithiumPrivateKeyParams) params;
                random = null;
            }
            engine = new DilithiumSigner(privateKey.parameters.mode, random);
            tr = privateKey.tr;
        } else {
            publicKey = (DilithiumVerifyParams) params;
            engine = new DilithiumSigner(publicKey.parameters.mode, null);
            // For verification, tr is recomputed from rho || t1 exactly as generateKeyPairData
            // does.
            tr = new byte[64];
            KeccakSponge shake = new KeccakSponge(256);
            shake.update(0, publicKey.rho.length, publicKey.rho);
            shake.update(0, publicKey.t1.length, publicKey.t1);
            shake.doFinal(0, 64, tr);
        }
        digest = new KeccakSponge(engine.digestBits);
        digest.update(0, tr.length, tr);
        // The two zero bytes mark pure mode and a context of length 0.
        digest.update(0, 2, new byte[2]);
    }

    /** ML-DSA.Verify_internal for the message absorbed into digest. */
    public boolean verifySignature(byte[] signature) {
        DilithiumSigner e = engine;
        byte[] mu = new byte[64];
        // mu = SHAKE256(tr || 0 || 0 || M) is squeezed here, and digest is absorbed into again
        // below for the challenge hash.
        digest.doFinal(0, 64, mu);
        // Rejects up front unless the signature is 3309 bytes and t1 is 6·320 = 1920 bytes.
        if (signature.length != e.signatureBytes || publicKey.t1.length != e.dimK * 320) {
            return false;
        }
        int cTildeBytes = e.cTildeBytes;
        DilithiumPoly[] z = new DilithiumPoly[e.dimL];
        for (int i = 0; i < e.dimL; i++) {
            z[i] = new DilithiumPoly(e);
            DilithiumPoly.unpackBits(signature, cTildeBytes + i * e.polyZPackedBytes, 20, z[i].coeffs);
            for (int c = 0; c < 256; c++) {
                // z is stored as gamma1 - z in 20 bits and undone here, so a stored 0 yields z =
                // 524288.
                z[i].coeffs[c] = e.gamma1 - z[i].coeffs[c];
            }
            // A true checkNorm against gamma1 - beta = 524288 - 196 = 524092 rejects the
            // signature.
            if (z[i].checkNorm(e.gamma1 - e.beta)) {
                return false;
            }
        }
        // HintBitUnpack: indices must rise within each polynomial and unused slots must be zero.
        DilithiumPolyVector hint = new DilithiumPolyVector(e);
        int hintOffset = cTildeBytes + e.dimL * e.polyZPackedBytes;
        int index = 0;
        for (int i = 0; i < e.dimK; i++) {
            // Byte omega + i holds the running hint count through polynomial i. With counts 2, 2,
            // 5, polynomial 0 takes index bytes 0 and 1, polynomial 1 takes none, and polynomial 2
            // takes bytes 2 to 4.
            int end = signature[hintOffset + e.omega + i] & 0xFF;
            if (end < index || end > e.omega) {
                return false;
            }
            for (int j = index; j < end; j++) {
                if (j > index && (signature[hintOffset + j] & 0xFF) <= (signature[hintOffset + j - 1] & 0xFF)) {
                    return false;
                }
                hint.polys[i].coeffs[signature[hintOffset + j] & 0xFF] = 1;
            }
            index = end;
        }
        // Slots past the last hint must be zero, so a signature has only one valid encoding.
        for (int j = index; j < e.omega; j++) {
            if (signature[hintOffset + j] != 0) {
                return false;
            }
        }

        byte[] cTilde = java.util.Arrays.copyOfRange(signature, 0, cTildeBytes);
        DilithiumPoly challenge = new DilithiumPoly(e);
        challenge.challenge(cTilde);
        challenge.ntt();
        ValueMatrixHelper matrix = new ValueMatrixHelper(e);
        matrix.expand(publicKey.rho);
        for (DilithiumPoly p : z) {
            p.ntt();
        }
        DilithiumPolyVector w1 = new DilithiumPolyVector(e);
        matrix.pointwiseMontgomery(w1, z);
        // w1' = A·z - c·t1·2^13
        DilithiumPolyVector t1 = new DilithiumPolyVector(e);
        for (int i = 0; i < e.dimK; i++) {
            DilithiumPoly.unpackBits(publicKey.t1, i * 320, 10, t1.polys[i].coeffs);
            for (int c = 0; c < 256; c++) {
                // The shift forms t1·2^13 before it is multiplied by c.
                t1.polys[i].coeffs[c] <<= 13;
            }
        }
        t1.ntt();
        // t1 is both an operand and the destination, which leaves c·t1·2^13 in t1.
        t1.pointwisePolyMontgomery(challenge, t1);
        w1.subtract(t1);
        w1.reduce();
        w1.invNttToMont();
        w1.conditionalAddQ();
        // UseHint: move the high part one step towards the low part's sign where a hint is set.
        for (int i = 0; i < e.dimK; i++) {
            int[] coeffs = w1.polys[i].coeffs;
            for (int c = 0; c < 256; c++) {
                // With gamma2 = (q - 1) / 32, decompose yields a1 in [0, 15]. A hint moves a1 by
                // one modulo 16, so a1 = 15 with a0 > 0 becomes 0.
                int[] parts = DilithiumRounding.decompose(coeffs[c], e.gamma2);
                if (hint.polys[i].coeffs[c] == 0) {
                    coeffs[c] = parts[1];
                } else if (parts[0] > 0) {
                    coeffs[c] = (parts[1] + 1) & 15;
                } else {
                    coeffs[c] = (parts[1] - 1) & 15;
                }
            }
        }
        // 6 polynomials × 128 bytes = 768 bytes of w1 encoding.
        byte[] packedW1 = w1.packW1();
        byte[] expected = new byte[cTildeBytes];
        digest.update(0, 64, mu);
        digest.update(0, packedW1.length, packedW1);
        digest.doFinal(0, cTildeBytes, expected);
        // The signature is valid only when the recomputed 48-byte hash equals cTilde.
        return java.security.MessageDigest.isEqual(expected, cTilde);
    }
}
