package kyber;

/**
 * An ML-KEM-768 decapsulation key: the NTT-domain secret vector s, the public key t || rho, H(ek)
 * and the rejection seed z, plus the 64-byte seed d || z it was generated from.
 */
public final class KyberPrivateKeyParams {
    public final KyberParameters parameters = KyberParameters.ML_KEM_768;
    public final byte[] s;
    public final byte[] hpk;
    public final byte[] nonce;
    public final byte[] t;
    public final byte[] rho;
    public final byte[] seed;

    public KyberPrivateKeyParams(byte[] s, byte[] hpk, byte[] nonce, byte[] t, byte[] rho, byte[] seed) {
        this.s = s;
        this.hpk = hpk;
        this.nonce = nonce;
        this.t = t;
        this.rho = rho;
        this.seed = seed;
    }

    /** The expanded key s || t || rho || H(ek) || z (2400 bytes for ML-KEM-768). */
    public byte[] getEncoded() {
        byte[] out = new byte[s.length + t.length + rho.length + hpk.length + nonce.length];
        int off = 0;
        for (byte[] part : new byte[][]{s, t, rho, hpk, nonce}) {
            System.arraycopy(part, 0, out, off, part.length);
            off += part.length;
        }
        return out;
    }
}
