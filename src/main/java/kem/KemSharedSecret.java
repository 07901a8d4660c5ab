package kem;

/**
 * The result of an ML-KEM encapsulation: the ciphertext to send and the shared secret.
 */
public final class KemSharedSecret {
    public final byte[] encapsulation;
    public final byte[] secret;

    public KemSharedSecret(byte[] encapsulation, byte[] secret) {
        this.encapsulation = encapsulation;
        this.secret = secret;
    }
}
