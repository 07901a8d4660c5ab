package dilithium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.params.MLDSAParameters;
import org.bouncycastle.crypto.params.MLDSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.MLDSASigner;
import org.junit.Test;

import util.ByteArrayUtils;

/**
 * ML-DSA-65 against BouncyCastle: key generation and verification. Signing is inlined in
 * CompatUtils.dilithiumSign and is tested through it once CompatUtils is in the build.
 */
public class DilithiumSignerImplTest {
    private final SecureRandom random = new SecureRandom();

    @Test
    public void keysFromTheSameSeedMatchBouncyCastle() {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        byte[][] keys = new DilithiumSigner(3, random).generateKeyPairData(seed);
        MLDSAPrivateKeyParameters bc = new MLDSAPrivateKeyParameters(MLDSAParameters.ml_dsa_65, seed);

        assertArrayEquals(bc.getPublicKey(), ByteArrayUtils.concatenate(keys[0], keys[6]));
        assertArrayEquals(bc.getEncoded(), ByteArrayUtils.concatenate(ByteArrayUtils.concatenate(
                ByteArrayUtils.concatenate(keys[0], keys[1]), ByteArrayUtils.concatenate(keys[2], keys[3])),
                ByteArrayUtils.concatenate(keys[4], keys[5])));
    }

    @Test
    public void bouncyCastleSignatureVerifiesAndFailsForAChangedMessage() throws Exception {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        MLDSAPrivateKeyParameters bc = new MLDSAPrivateKeyParameters(MLDSAParameters.ml_dsa_65, seed);
        byte[] message = "floor request 42".getBytes(StandardCharsets.UTF_8);
        MLDSASigner signer = new MLDSASigner();
        signer.init(true, new ParametersWithRandom(bc, random));
        signer.update(message, 0, message.length);
        byte[] signature = signer.generateSignature();

        assertTrue(verify(bc.getPublicKey(), message, signature));
        message[0] ^= 1;
        assertFalse(verify(bc.getPublicKey(), message, signature));
    }

    private static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        DilithiumSignerImpl verifier = new DilithiumSignerImpl();
        verifier.init(false, new DilithiumVerifyParams(DilithiumParams.DILITHIUM3, publicKey));
        verifier.digest.update(0, message.length, message);
        return verifier.verifySignature(signature);
    }
}
