/*
 * Checks the project's post-quantum code in CompatUtils against BouncyCastle in both directions.
 * Device keys come from loadOrCreatePqKeys on a fresh temporary directory, so every test starts
 * from newly created keys. The KEM test compares shared secrets each way, then alters one
 * ciphertext byte and expects the same implicit-rejection output from both libraries. The
 * signature test reloads the keys from disk, signs and verifies each way, then flips one message
 * bit and expects both verifiers to fail.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.kems.MLKEMExtractor;
import org.bouncycastle.crypto.kems.MLKEMGenerator;
import org.bouncycastle.crypto.params.MLDSAParameters;
import org.bouncycastle.crypto.params.MLDSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.MLDSAPublicKeyParameters;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.MLDSASigner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kem.KemSharedSecret;
import keyinfo.PqDeviceKeys;

/** ML-KEM-768 and ML-DSA-65 through CompatUtils, with BouncyCastle as the independent check. */
@RunWith(RobolectricTestRunner.class)
public class CompatUtilsPqTest {
    /**
     * One generator feeds BouncyCastle's encapsulation, its signing and the seeds, so keys and
     * ciphertexts differ on every run.
     */
    private final SecureRandom random = new SecureRandom();

    private PqDeviceKeys deviceKeys() throws Exception {
        return CompatUtils.loadOrCreatePqKeys(Files.createTempDirectory("pq").toFile());
    }

    @Test
    public void kyberAgreesWithBouncyCastleBothWaysAndRejectsAChangedCipherText() throws Exception {
        PqDeviceKeys keys = deviceKeys();
        // Rebuilding BouncyCastle's key from the project's private encoding and comparing its
        // derived public key with the stored one shows that both sides read the encoding the same
        // way.
        MLKEMPrivateKeyParameters bcKey =
                new MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, keys.kemPrivateKey.getEncoded());
        assertArrayEquals(bcKey.getPublicKey(), keys.kemPublicKey);

        // BouncyCastle encapsulates to the device key, the project decapsulates.
        SecretWithEncapsulation sent = new MLKEMGenerator(random)
                .generateEncapsulated(new MLKEMPublicKeyParameters(MLKEMParameters.ml_kem_768, keys.kemPublicKey));
        assertArrayEquals(sent.getSecret(), CompatUtils.kyberDecapsulate(keys.kemPrivateKey, sent.getEncapsulation()));

        // The project encapsulates to a BouncyCastle key, BouncyCastle decapsulates.
        MLKEMPrivateKeyParameters peer = new MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, seed(64));
        // The project is given only the peer's raw public key bytes and returns both the secret
        // and the ciphertext the peer needs to recover it.
        KemSharedSecret ours = CompatUtils.kyberEncapsulate(peer.getPublicKey());
        assertArrayEquals(ours.secret, new MLKEMExtractor(peer).extractSecret(ours.ciphertext));

        // A changed ciphertext gives the implicit-rejection key J(z || c), as BouncyCastle computes it.
        byte[] changed = sent.getEncapsulation().clone();
        // One flipped bit anywhere in the ciphertext is enough for decapsulation's re-encryption
        // check to fail; index 100 lies well inside the 1088-byte ML-KEM-768 ciphertext.
        changed[100] ^= 0x04;
        byte[] rejected = CompatUtils.kyberDecapsulate(keys.kemPrivateKey, changed);
        assertArrayEquals(new MLKEMExtractor(bcKey).extractSecret(changed), rejected);
        // Agreement between the libraries alone could hide a decapsulation that skips the
        // ciphertext check, so the rejection key must also differ from the real secret.
        assertFalse(Arrays.equals(sent.getSecret(), rejected));
    }

    @Test
    public void dilithiumAgreesWithBouncyCastleBothWaysAndFailsForAChangedMessage() throws Exception {
        File dir = Files.createTempDirectory("pq").toFile();
        // The first call finds an empty directory and creates the keys there.
        PqDeviceKeys created = CompatUtils.loadOrCreatePqKeys(dir);
        // The second call reads the packed file back.
        PqDeviceKeys keys = CompatUtils.loadOrCreatePqKeys(dir);
        // Matching public keys show the second call returned the stored keys rather than a newly
        // generated pair.
        assertArrayEquals(created.signingPublicKey, keys.signingPublicKey);
        byte[] message = "floor request 42".getBytes(StandardCharsets.UTF_8);

        // The project signs, BouncyCastle verifies.
        byte[] signature = CompatUtils.dilithiumSign(keys.signingPrivateKey, message);
        MLDSAPublicKeyParameters devicePublic = new MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_65, keys.signingPublicKey);
        assertTrue(bcVerify(devicePublic, message, signature));

        // BouncyCastle signs, the project verifies.
        MLDSAPrivateKeyParameters peer = new MLDSAPrivateKeyParameters(MLDSAParameters.ml_dsa_65, seed(32));
        MLDSASigner signer = new MLDSASigner();
        // Wrapping the key in ParametersWithRandom makes BouncyCastle draw its signing randomness
        // from the test's generator.
        signer.init(true, new ParametersWithRandom(peer, random));
        signer.update(message, 0, message.length);
        byte[] peerSignature = signer.generateSignature();
        assertTrue(CompatUtils.dilithiumVerify(peer.getPublicKey(), message, peerSignature));

        // Flipping the low bit of the first byte changes the message both signatures cover, so
        // each verifier must now refuse.
        message[0] ^= 1;
        assertFalse(bcVerify(devicePublic, message, signature));
        assertFalse(CompatUtils.dilithiumVerify(peer.getPublicKey(), message, peerSignature));
    }

    /**
     * Verifies with BouncyCastle's ML-DSA-65 signer without a context string, the independent
     * check on the project's signatures.
     */
    private static boolean bcVerify(MLDSAPublicKeyParameters key, byte[] message, byte[] signature) {
        MLDSASigner verifier = new MLDSASigner();
        verifier.init(false, key);
        verifier.update(message, 0, message.length);
        return verifier.verifySignature(signature);
    }

    /**
     * Random bytes of the requested length; the tests pass 64 for the ML-KEM key and 32 for the
     * ML-DSA key, which BouncyCastle takes as key seeds.
     */
    private byte[] seed(int length) {
        byte[] seed = new byte[length];
        random.nextBytes(seed);
        return seed;
    }
}
