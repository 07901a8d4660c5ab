package W2;

import C2.Logger;

/**
 * A digest whose output is cut to (or, for an XOF, squeezed to) length bytes.
 */
public final class LengthLimitedDigest implements Logger {
    private final int length;
    private final Logger digest;

    public LengthLimitedDigest(int length, Logger digest) {
        this.length = length;
        this.digest = digest;
    }

    @Override
    public void write(byte b) {
        digest.write(b);
    }

    @Override
    public int getLength() {
        return length;
    }
}
