/*
 * Decodes and encodes single DER tag-length-value elements. read parses one element at an offset,
 * writes the offset after it into end[0], and returns a SequenceValue, OctetStringValue or
 * BitStringValue for tags 0x30, 0x04 and 0x03, or a plain element for any other tag. fromBytes
 * requires that one element covers the whole input. SequenceValue calls read repeatedly to split
 * its own contents. encode writes the shortest definite length form, using at most three length
 * octets.
 */
package asn1;

import java.io.ByteArrayOutputStream;

/**
 * One DER element: its tag byte and its content octets.
 */
public class EncodedValue {
    public final int tag;
    public final byte[] contents;

    protected EncodedValue(int tag, byte[] contents) {
        this.tag = tag;
        this.contents = contents;
    }

    /** Parses one element that must span all of data. */
    public static EncodedValue fromBytes(byte[] data) {
        int[] end = new int[1];
        EncodedValue value = read(data, 0, end);
        if (end[0] != data.length) {
            throw new IllegalArgumentException("trailing bytes after DER element");
        }
        return value;
    }

    /** Reads the element at off; end[0] receives the offset after it. */
    static EncodedValue read(byte[] data, int off, int[] end) {
        // The tag is taken from a single byte, and the length octet is read from the byte right
        // after it.
        int tag = data[off] & 0xFF;
        int length = data[off + 1] & 0xFF;
        int pos = off + 2;
        // In the long form, 0x82 0x01 0x2C gives lengthBytes 2 and a length of 300. More than
        // three length octets is rejected, so lengths stay below 2^24.
        if (length > 0x80) {
            int lengthBytes = length & 0x7F;
            if (lengthBytes > 3) {
                throw new IllegalArgumentException("DER length too long");
            }
            length = 0;
            for (int i = 0; i < lengthBytes; i++) {
                length = (length << 8) | (data[pos++] & 0xFF);
            }
        } else if (length == 0x80) {
            throw new IllegalArgumentException("indefinite length not allowed in DER");
        }
        // Contents that would run past the end of the input are rejected before any copy is made.
        if (pos + length > data.length) {
            throw new IllegalArgumentException("DER element runs past the end");
        }
        // The contents are copied, so the element does not share the caller's array.
        byte[] contents = java.util.Arrays.copyOfRange(data, pos, pos + length);
        end[0] = pos + length;
        switch (tag) {
            case 0x30:
                return new SequenceValue(contents);
            case 0x04:
                return new OctetStringValue(contents);
            case 0x03:
                return new BitStringValue(contents);
            default:
                return new EncodedValue(tag, contents);
        }
    }

    /** The DER encoding: tag, length, contents. */
    public byte[] getEncoded() {
        return encode(tag, contents);
    }

    public static byte[] encode(int tag, byte[] contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(contents.length + 5);
        out.write(tag);
        int length = contents.length;
        // For example, 100 bytes encode as 0x64, 200 as 0x81 0xC8, and 300 as 0x82 0x01 0x2C.
        // write(int) keeps only the low 8 bits, so the shifted values need no mask.
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else if (length < 0x10000) {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        } else {
            out.write(0x83);
            out.write(length >> 16);
            out.write(length >> 8);
            out.write(length);
        }
        out.write(contents, 0, length);
        return out.toByteArray();
    }
}
