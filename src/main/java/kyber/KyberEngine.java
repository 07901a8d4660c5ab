package kyber;

import java.security.SecureRandom;

/**
 * ML-KEM (FIPS 203) with module rank k; k = 3 is ML-KEM-768. Holds the sizes the KEM code reads
 * and generates key pairs.
 */
public final class KyberEngine {
    final int k;
    final int eta1;

    public SecureRandom random;
    public final int polyVecCompressedBytes;
    public final int polyCompressedBytes;
    public final int indCpaSecretKeyBytes;
    public final int publicKeyBytes;
    public final int secretKeyBytes;
    public final int cipherTextBytes;
    public final int sharedSecretBytes = 32;
    public final KyberSymmetric symmetric = new KyberSymmetric();
    public final KyberParamSet indCpa;

    public KyberEngine(int k) {
        this.k = k;
        this.eta1 = k == 2 ? 3 : 2;
        this.polyVecCompressedBytes = k * (k == 4 ? 352 : 320);
        this.polyCompressedBytes = k == 4 ? 160 : 128;
        this.indCpaSecretKeyBytes = k * 384;
        this.publicKeyBytes = k * 384 + 32;
        this.secretKeyBytes = indCpaSecretKeyBytes + publicKeyBytes + 64;
        this.cipherTextBytes = polyVecCompressedBytes + polyCompressedBytes;
        this.indCpa = new KyberParamSet(this);
    }

    /**
     * ML-KEM.KeyGen_internal(d, z). Returns {t, rho, s, H(ek), z, d || z}: the public key is
     * t || rho and the expanded private key s || t || rho || H(ek) || z.
     */
    public byte[][] generateKemKeyPair(byte[] d, byte[] z) {
        byte[][] keys = indCpa.generateKeyPair(d);
        byte[] publicKey = keys[0];
        byte[] hpk = new byte[32];
        symmetric.hashH.update(0, publicKey.length, publicKey);
        symmetric.hashH.doFinal(0, hpk);
        byte[] seed = new byte[64];
        System.arraycopy(d, 0, seed, 0, 32);
        System.arraycopy(z, 0, seed, 32, 32);
        return new byte[][]{
            java.util.Arrays.copyOfRange(publicKey, 0, publicKey.length - 32),
            java.util.Arrays.copyOfRange(publicKey, publicKey.length - 32, publicKey.length),
            keys[1], hpk, z.clone(), seed};
    }
}
