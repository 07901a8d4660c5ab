package symmetric;

import D2.KeccakSponge;

/**
 * The ML-DSA stream used for the mask y: SHAKE256, re-initialised per polynomial.
 */
public final class DilithiumSymmetric {
    public final KeccakSponge shake = new KeccakSponge(256);
}
