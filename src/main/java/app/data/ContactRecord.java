package app.data;

import android.util.Base64;

/**
 * One row of the talkgroups table: a group or a private-call peer.
 */
public class ContactRecord {
    public int id;
    public String label;
    public long timestamp;
    public String presharedKey;
    public String publicKey;
    public String kemPublicKey;
    public String deviceUuid;
    public boolean isScan;
    // "G" group, "P" private peer.
    public String tgType = "G";

    public ContactRecord() {
    }

    public ContactRecord(int id, String label, long timestamp, String presharedKey, String publicKey) {
        this.id = id;
        this.label = label;
        this.timestamp = timestamp;
        this.presharedKey = presharedKey;
        this.publicKey = publicKey;
    }

    public ContactRecord(long timestamp, String label, int id) {
        this.timestamp = timestamp;
        this.label = label;
        this.id = id;
    }

    public void setTgType(String tgType) {
        this.tgType = tgType;
    }

    /**
     * The stored public key when it is an ML-DSA verify key (1952 bytes), else null. The same
     * column may hold the peer's ML-KEM key instead.
     */
    public String dsaPublicKey() {
        if (publicKey == null || publicKey.isEmpty()) {
            return null;
        }
        try {
            return Base64.decode(publicKey, Base64.NO_WRAP).length == 1952 ? publicKey : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
