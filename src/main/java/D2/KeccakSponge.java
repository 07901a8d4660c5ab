/*
 * Absorbs bytes into a 25-lane Keccak state and permutes each time the rate fills, then pads once
 * and squeezes output from the same position counter. update and write absorb; doOutput switches
 * to squeezing and can be called again to continue the stream; doFinal squeezes and then calls
 * init to start a fresh message. position and squeezing are the state that orders these calls:
 * absorbing after squeezing throws until init runs.
 */
package D2;

import C2.Logger;

/**
 * SHAKE128/SHAKE256 (FIPS 202): Keccak-f[1600] with the rate 200 - bitLength / 4 bytes and the
 * domain byte 0x1F. Subclasses pick another domain byte (SHA-3 uses 0x06).
 */
public class KeccakSponge implements Logger {
    private static final long[] ROUND_CONSTANTS = {
        0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL, 0x8000000080008000L,
        0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
        0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
        0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L, 0x8000000000008003L,
        0x8000000000008002L, 0x8000000000000080L, 0x000000000000800AL, 0x800000008000000AL,
        0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L};

    // Rotation of lane x + 5y.
    private static final int[] ROTATIONS = {
        0, 1, 62, 28, 27,
        36, 44, 6, 55, 20,
        3, 10, 43, 25, 39,
        41, 45, 15, 21, 8,
        18, 2, 61, 56, 14};

    /**
     * Byte p of the rate lives in lane p >> 3 at bit (p & 7) * 8, little-endian; for example,
     * position 13 is lane 1, bits 40 to 47.
     */
    private final long[] state = new long[25];
    private final int domain;
    private int rate;
    private int position;
    /**
     * Once set, update throws until init clears it.
     */
    private boolean squeezing;

    public int bitLength;

    public KeccakSponge(int bitLength) {
        this(bitLength, 0x1F);
    }

    protected KeccakSponge(int bitLength, int domain) {
        this.domain = domain;
        init(bitLength);
    }

    /** Sets the security strength and empties the state. */
    public void init(int bitLength) {
        this.bitLength = bitLength;
        // For example, bitLength 256 gives 200 - 64 = 136 bytes and bitLength 128 gives 168.
        this.rate = 200 - bitLength / 4;
        java.util.Arrays.fill(state, 0L);
        position = 0;
        squeezing = false;
    }

    public void update(int off, int len, byte[] in) {
        if (squeezing) {
            throw new IllegalStateException("attempt to absorb while squeezing");
        }
        for (int i = 0; i < len; i++) {
            state[position >> 3] ^= (in[off + i] & 0xFFL) << ((position & 7) << 3);
            // position never rests at rate after this reset, so the padding in doOutput always
            // lands inside the rate.
            if (++position == rate) {
                permute(state);
                position = 0;
            }
        }
    }

    @Override
    public void write(byte b) {
        update(0, 1, new byte[]{b});
    }

    /** The default output size in bytes: twice the security strength. */
    @Override
    public int getLength() {
        return bitLength / 4;
    }

    /** Writes len bytes of output and resets for the next message. */
    public int doFinal(int off, int len, byte[] out) {
        doOutput(off, len, out);
        init(bitLength);
        return len;
    }

    /** Squeezes len more bytes without resetting, so later calls continue the stream. */
    public int doOutput(int off, int len, byte[] out) {
        if (!squeezing) {
            state[position >> 3] ^= (long) domain << ((position & 7) << 3);
            // Final padding bit at the last rate byte; when position is rate - 1, both XORs hit
            // one byte, e.g. 0x1F ^ 0x80 = 0x9F.
            state[(rate - 1) >> 3] ^= 0x80L << (((rate - 1) & 7) << 3);
            permute(state);
            position = 0;
            squeezing = true;
        }
        for (int i = 0; i < len; i++) {
            // Permuting lazily, before a read rather than after it, means the first rate bytes of
            // output come from the single permutation done at padding.
            if (position == rate) {
                permute(state);
                position = 0;
            }
            out[off + i] = (byte) (state[position >> 3] >>> ((position & 7) << 3));
            position++;
        }
        return len;
    }

    private static void permute(long[] a) {
        long[] c = new long[5];
        long[] b = new long[25];
        // Each round runs theta (column parities c mixed into every lane), then rho and pi into b,
        // then chi row by row back into a, then iota on lane 0.
        for (int round = 0; round < 24; round++) {
            for (int x = 0; x < 5; x++) {
                c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
            }
            for (int x = 0; x < 5; x++) {
                long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
                for (int y = 0; y < 25; y += 5) {
                    a[x + y] ^= d;
                }
            }
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 5; y++) {
                    b[y + 5 * ((2 * x + 3 * y) % 5)] = Long.rotateLeft(a[x + 5 * y], ROTATIONS[x + 5 * y]);
                }
            }
            for (int y = 0; y < 25; y += 5) {
                for (int x = 0; x < 5; x++) {
                    a[x + y] = b[x + y] ^ (~b[(x + 1) % 5 + y] & b[(x + 2) % 5 + y]);
                }
            }
            a[0] ^= ROUND_CONSTANTS[round];
        }
    }
}
