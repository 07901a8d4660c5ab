package kyber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.kems.MLKEMExtractor;
import org.bouncycastle.crypto.kems.MLKEMGenerator;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;
import org.junit.Test;

import util.ByteArrayUtils;

/**
 * ML-KEM-768 against BouncyCastle. Encapsulation follows CompatUtils.kyberEncapsulate's steps
 * (m, G(m || H(ek)), K-PKE.Encrypt) until CompatUtils is in the build.
 */
public class KyberEngineTest {
    private final SecureRandom random = new SecureRandom();

    @Test
    public void keysFromTheSameSeedMatchBouncyCastle() {
        byte[] d = new byte[32];
        byte[] z = new byte[32];
        random.nextBytes(d);
        random.nextBytes(z);
        byte[][] keys = new KyberEngine(3).generateKemKeyPair(d, z);
        KyberPrivateKeyParams key = new KyberPrivateKeyParams(keys[2], keys[3], keys[4], keys[0], keys[1], keys[5]);
        MLKEMPrivateKeyParameters bc = new MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, ByteArrayUtils.concatenate(d, z));

        assertArrayEquals(bc.getPublicKey(), ByteArrayUtils.concatenate(keys[0], keys[1]));
        assertArrayEquals(bc.getEncoded(), key.getEncoded());
    }

    @Test
    public void projectEncapsulationDecapsulatesWithBouncyCastle() {
        MLKEMPrivateKeyParameters bc = new MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, seed(64));
        byte[] publicKey = bc.getPublicKey();
        KyberEngine engine = new KyberEngine(3);
        byte[] messageAndHash = new byte[64];
        byte[] keyAndCoins = new byte[64];
        System.arraycopy(seed(32), 0, messageAndHash, 0, 32);
        engine.symmetric.hashH.update(0, publicKey.length, publicKey);
        engine.symmetric.hashH.doFinal(32, messageAndHash);
        engine.symmetric.hashG.update(0, 64, messageAndHash);
        engine.symmetric.hashG.doFinal(0, keyAndCoins);
        byte[] cipherText = engine.indCpa.encrypt(publicKey, Arrays.copyOf(messageAndHash, 32), Arrays.copyOfRange(keyAndCoins, 32, 64));

        assertArrayEquals(Arrays.copyOf(keyAndCoins, 32), new MLKEMExtractor(bc).extractSecret(cipherText));
    }

    @Test
    public void changedCipherTextGivesTheRejectionKeyFromZ() {
        byte[] d = seed(32);
        byte[] z = seed(32);
        KyberEngine engine = new KyberEngine(3);
        byte[][] keys = engine.generateKemKeyPair(d, z);
        MLKEMPrivateKeyParameters bc = new MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, ByteArrayUtils.concatenate(d, z));
        SecretWithEncapsulation sent = new MLKEMGenerator(random).generateEncapsulated(bc.getPublicKeyParameters());
        byte[] changed = sent.getEncapsulation();
        changed[100] ^= 0x04;

        // J(z || c) as kyberDecapsulate computes it with the engine's KDF.
        byte[] rejection = ByteArrayUtils.concatenate(keys[4], changed);
        engine.symmetric.kdf.update(0, rejection.length, rejection);
        engine.symmetric.kdf.doFinal(0, 32, rejection);
        byte[] extracted = new MLKEMExtractor(bc).extractSecret(changed);
        assertArrayEquals(extracted, Arrays.copyOf(rejection, 32));
        assertFalse(Arrays.equals(extracted, sent.getSecret()));
    }

    private byte[] seed(int length) {
        byte[] seed = new byte[length];
        random.nextBytes(seed);
        return seed;
    }
}
