/*
 * Encodes a dotted OID string into DER content bytes at construction and keeps the dotted text for
 * toString; matches compares another value's tag and content bytes exactly.
 */
package app.asn1;

import asn1.EncodedValue;

import java.io.ByteArrayOutputStream;

/**
 * A DER OBJECT IDENTIFIER built from its dotted form, e.g. "2.16.840.1.101.3.4.3.18".
 */
public final class ObjectIdentifier extends EncodedValue {
    public final String id;

    public ObjectIdentifier(String id) {
        super(0x06, encodeArcs(id));
        this.id = id;
    }

    /** True when value is an OBJECT IDENTIFIER with the same arcs. */
    public boolean matches(EncodedValue value) {
        return value.tag == tag && java.util.Arrays.equals(value.contents, contents);
    }

    private static byte[] encodeArcs(String id) {
        String[] parts = id.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one subidentifier: "2.16..." gives 2 * 40 + 16 = 96. An id with
        // fewer than two parts throws here.
        long first = Long.parseLong(parts[0]) * 40 + Long.parseLong(parts[1]);
        writeBase128(out, first);
        for (int i = 2; i < parts.length; i++) {
            writeBase128(out, Long.parseLong(parts[i]));
        }
        return out.toByteArray();
    }

    private static void writeBase128(ByteArrayOutputStream out, long value) {
        int groups = 1;
        // Counts the 7-bit groups, and 0 still takes one. For example, 840 needs two groups,
        // written 0x86 0x48, with the high bit set on every group but the last.
        while ((value >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int g = groups - 1; g >= 0; g--) {
            int bits = (int) ((value >>> (7 * g)) & 0x7F);
            out.write(g == 0 ? bits : bits | 0x80);
        }
    }

    @Override
    public String toString() {
        return id;
    }
}
