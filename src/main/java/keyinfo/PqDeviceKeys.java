package keyinfo;

import dilithium.DilithiumPrivateKeyParams;

import kyber.KyberPrivateKeyParams;

/**
 * The device's post-quantum key pairs: ML-DSA-65 for signing, ML-KEM-768 for key exchange. The
 * public keys are raw (rho || t1, 1952 bytes; t || rho, 1184 bytes).
 */
public final class PqDeviceKeys {
    public final DilithiumPrivateKeyParams signingPrivateKey;
    public final byte[] signingPublicKey;
    public final KyberPrivateKeyParams kemPrivateKey;
    public final byte[] kemPublicKey;

    public PqDeviceKeys(DilithiumPrivateKeyParams signingPrivateKey, byte[] signingPublicKey,
            KyberPrivateKeyParams kemPrivateKey, byte[] kemPublicKey) {
        this.signingPrivateKey = signingPrivateKey;
        this.signingPublicKey = signingPublicKey;
        this.kemPrivateKey = kemPrivateKey;
        this.kemPublicKey = kemPublicKey;
    }
}
