package kem;

/**
 * The result of an ML-KEM ciphertext: the ciphertext to send and the shared secret.
 */
public final class KemSharedSecret {
    public final byte[] ciphertext;
    public final byte[] secret;

    public KemSharedSecret(byte[] ciphertext, byte[] secret) {
        this.ciphertext = ciphertext;
        this.secret = secret;
    }
}
