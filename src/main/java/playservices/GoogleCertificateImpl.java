/*
 * Keeps a certificate's full bytes and hands the first 25 to GoogleCertificate for hashing.
 */
package playservices;

import java.util.Arrays;

public final class GoogleCertificateImpl extends GoogleCertificate {
    public final byte[] certificateBytes;

    public GoogleCertificateImpl(byte[] bytes) {
        // copyOfRange pads with zeros when bytes is shorter than 25, so the superclass length
        // check passes for any non-null input. The array itself is kept uncopied.
        super(Arrays.copyOfRange(bytes, 0, 25));
        certificateBytes = bytes;

    }

    @Override
    public final byte[] getCertificateBytes() {
        return certificateBytes;
    }
}
