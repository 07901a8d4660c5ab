package kyber;

import D2.KeccakSponge;

import app.data.Shake256Xof;

/**
 * The ML-KEM hash functions (FIPS 203): G = SHA3-512, H = SHA3-256 and the KDF J = SHAKE256.
 */
public final class KyberSymmetric {
    public final Shake256Xof hashG = new Shake256Xof(512);
    public final Shake256Xof hashH = new Shake256Xof(256);
    public final KeccakSponge kdf = new KeccakSponge(256);
}
