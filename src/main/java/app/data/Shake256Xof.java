package app.data;

import D2.KeccakSponge;

/**
 * SHA3-256 or SHA3-512 (FIPS 202), chosen by bitLength. doFinal writes the whole digest.
 */
public final class Shake256Xof extends KeccakSponge {

    public Shake256Xof(int bitLength) {
        super(bitLength, 0x06);
    }

    @Override
    public int getLength() {
        return bitLength / 8;
    }

    public int doFinal(int outOff, byte[] out) {
        return doFinal(outOff, bitLength / 8, out);
    }
}
