/*
 * Adapts a standard SHA-256 MessageDigest to the byte-at-a-time Logger interface, passing each
 * written byte straight into it.
 */
package D2;

import C2.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 as a Logger digest.
 */
public final class Digest implements Logger {
    private final MessageDigest sha256;

    public Digest() {
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so that constructing a Digest needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void write(byte b) {
        sha256.update(b);
    }

    @Override
    public int getLength() {
        // 32 bytes is the SHA-256 digest size.
        return 32;
    }
}
