package params;

import java.security.SecureRandom;

/**
 * Key parameters together with the random source a signer draws from.
 */
public final class SignerRandomParams {
    public final Object parameters;
    public final SecureRandom random;

    public SignerRandomParams(Object parameters, SecureRandom random) {
        this.parameters = parameters;
        this.random = random;
    }
}
