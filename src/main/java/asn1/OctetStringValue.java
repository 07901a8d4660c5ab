package asn1;

/**
 * A DER OCTET STRING.
 */
public final class OctetStringValue extends EncodedValue {
    public final byte[] octets;

    OctetStringValue(byte[] contents) {
        super(0x04, contents);
        this.octets = contents;
    }

    /** value itself when it is an OCTET STRING, else its DER bytes parsed as one. */
    public static OctetStringValue from(Object value) {
        if (value instanceof OctetStringValue) {
            return (OctetStringValue) value;
        }
        EncodedValue parsed = value instanceof byte[] ? fromBytes((byte[]) value) : null;
        if (parsed instanceof OctetStringValue) {
            return (OctetStringValue) parsed;
        }
        throw new IllegalArgumentException("not an OCTET STRING: " + value);
    }
}
