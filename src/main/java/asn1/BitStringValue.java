package asn1;

/**
 * A DER BIT STRING; its first content octet counts the unused bits of the last.
 */
public final class BitStringValue extends EncodedValue {
    BitStringValue(byte[] contents) {
        super(0x03, contents);
    }

    /** The bit string's octets without the unused-bits count. */
    public byte[] bytes() {
        return java.util.Arrays.copyOfRange(contents, 1, contents.length);
    }
}
