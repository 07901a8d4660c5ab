package util;

/**
 * Byte array helpers for the key and KEM code. copyOfRange takes (from, to, array).
 */
public final class ByteArrayUtils {
    private ByteArrayUtils() {
    }

    /** A copy of data, or null for null. */
    public static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }

    public static byte[] copyOfRange(int from, int to, byte[] data) {
        return java.util.Arrays.copyOfRange(data, from, to);
    }

    public static byte[] concatenate(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** Compares without an early exit, so the time does not depend on where the arrays differ. */
    public static boolean constantTimeAreEqual(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }
}
