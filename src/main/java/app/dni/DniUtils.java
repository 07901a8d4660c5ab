package app.dni;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Locale;

/**
 * A DNI is the 16-digit id of a device. It is derived from the device's public key, so a peer can
 * check that a key belongs to the DNI it claims.
 */
public final class DniUtils {

    private static final long DNI_RANGE = 10000000000000000L;

    private DniUtils() {
    }

    /** Exactly 16 ASCII digits. */
    public static boolean isValidDni(String dni) {
        if (dni == null || dni.length() != 16) {
            return false;
        }
        for (int i = 0; i < 16; i++) {
            char c = dni.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * The DNI in a string as typed or shown ("1234-5678-9012-3456", " 1234 5678 9012 3456 "), or
     * null when the string is not a DNI (a numeric talkgroup id such as "42" gives null).
     */
    public static String normalizeTgid(String value) {
        if (value == null) {
            return null;
        }
        String digits = value.trim().replace("-", "").replace(" ", "");
        return isValidDni(digits) ? digits : null;
    }

    /** The DNI of a public key: {@link #fromKeyBytes} over its encoded form; null without a key. */
    public static String fromPublicKey(PublicKey key) {
        if (key == null) {
            return null;
        }
        return fromKeyBytes(key.getEncoded());
    }

    /**
     * The first 8 bytes of SHA-256 over the key bytes, read big-endian without the sign bit,
     * taken modulo 10^16 and zero-padded to 16 decimal digits. Null or empty key bytes give null.
     */
    public static String fromKeyBytes(byte[] keyBytes) {
        if (keyBytes == null || keyBytes.length == 0) {
            return null;
        }
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(keyBytes);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (digest[i] & 0xff);
        }
        value = (value & Long.MAX_VALUE) % DNI_RANGE;
        return String.format(Locale.US, "%016d", value);
    }
}
