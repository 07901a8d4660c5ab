/*
 * Represents a DER SEQUENCE whose contents are split into child elements when it is built. The
 * split calls EncodedValue.read until the contents are used up. from accepts either a parsed value
 * or raw DER bytes.
 */
package asn1;

import java.util.ArrayList;
import java.util.List;

/**
 * A DER SEQUENCE and its elements.
 */
public final class SequenceValue extends EncodedValue {
    private final List<EncodedValue> elements = new ArrayList<>();

    SequenceValue(byte[] contents) {
        super(0x30, contents);
        int[] end = new int[1];
        // Each read moves end[0] past one child. A child that overruns the contents throws, and
        // empty contents give zero elements.
        for (int pos = 0; pos < contents.length; pos = end[0]) {
            elements.add(read(contents, pos, end));
        }
    }

    /** value itself when it is a SEQUENCE, else its DER bytes parsed as one. */
    public static SequenceValue from(Object value) {
        if (value instanceof SequenceValue) {
            return (SequenceValue) value;
        }
        // Any other type, including null, leaves parsed as null and ends in the exception below.
        EncodedValue parsed = value instanceof byte[] ? fromBytes((byte[]) value) : null;
        if (parsed instanceof SequenceValue) {
            return (SequenceValue) parsed;
        }
        throw new IllegalArgumentException("not a SEQUENCE: " + value);
    }

    public EncodedValue elementAt(int index) {
        return elements.get(index);
    }

    public int size() {
        return elements.size();
    }
}
