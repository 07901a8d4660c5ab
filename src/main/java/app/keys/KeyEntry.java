package app.keys;

import android.util.Base64;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * A group voice key of the key inventory. The JSON form is what the inventory stores encrypted
 * and what a key share carries.
 */
public class KeyEntry {
    public String keyId;
    public byte[] keyBytes;
    public String label;
    public long createdMs;
    // 0 means the key never expires.
    public long expiresAt;

    public KeyEntry(String keyId, byte[] keyBytes, String label, long expiresAt, long createdMs) {
        this.keyId = keyId;
        this.keyBytes = keyBytes;
        this.label = label;
        this.expiresAt = expiresAt;
        this.createdMs = createdMs;
    }

    public boolean isExpired(long now) {
        return expiresAt > 0 && now >= expiresAt;
    }

    public JSONObject toJson() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("keyId", keyId);
        map.put("key", Base64.encodeToString(keyBytes, Base64.NO_WRAP));
        map.put("label", label != null ? label : "");
        map.put("createdMs", createdMs);
        map.put("expiresAt", expiresAt);
        return new JSONObject(map);
    }

    public static KeyEntry fromJson(JSONObject json) {
        return new KeyEntry(json.optString("keyId", ""), Base64.decode(json.optString("key", ""), Base64.NO_WRAP),
                json.optString("label", ""), json.optLong("expiresAt", 0L), json.optLong("createdMs", 0L));
    }

    /**
     * The id is the first 8 bytes of the key's SHA-256, as 16 lowercase hex digits, so the same
     * key has the same id on every device.
     */
    public static String deriveId(byte[] key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getLabel(KeyEntry entry) {
        return entry.label;
    }
}
