package app.keyshare;

import android.util.Base64;
import android.util.Log;

import app.compat.CompatUtils;
import app.compat2.CompatHolder;
import app.compat2.PttDatabase;
import app.data.ContactRecord;
import app.dni.DniUtils;
import app.keys.KeyEntry;
import app.model.GroupKeyInventory;
import app.session.ControllerSession;

import net.jalrimex.android.pttclient.PTTClientApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

/**
 * Group key sharing. Offers go out through TaskRunner kind 0, which reads this manager's fields;
 * received shares (key_share_delivery, key_inbox_batch) are opened here and put into the key
 * inventory.
 */
public final class KeyShareManager {

    // ML-KEM-768 ciphertext at the head of an encrypted blob, then the 12-byte GCM nonce.
    private static final int KEM_CIPHERTEXT_LENGTH = 1088;

    public final ControllerSession controller;

    public final PTTClientApplication app;

    public final PttDatabase database;

    public final GroupKeyInventory keyInventory;

    public KeyShareManager(ControllerSession controller, PTTClientApplication app, PttDatabase database,
            GroupKeyInventory keyInventory) {
        this.controller = controller;
        this.app = app;
        this.database = database;
        this.keyInventory = keyInventory;
    }

    /**
     * One key_share_delivery {senderDni, senderDsaPub, encryptedBlob, signature, keyId, ts}. A
     * stored key is reported to the listener, which records it in the message list.
     */
    public void applyEmailMetadataToKeyInbox(JSONObject delivery, CompatHolder listener) {
        if (receive(delivery)) {
            listener.onKeyDeliveryReceived(delivery.optString("senderDni", ""), delivery.optString("keyId", ""));
        }
    }

    /** key_inbox_batch {items}: the shares queued while this device was offline. */
    public void storeInbox(JSONObject batch) {
        JSONArray items = batch.optJSONArray("items");
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                receive(item);
            }
        }
    }

    /**
     * Checks the sender's ML-DSA signature over the blob, decapsulates the KEM ciphertext with this
     * device's ML-KEM key, opens the key entry (AAD "ptt-grpkey-v2:" + keyId) and stores it. The
     * signature is checked with the key pinned for the sender, or else with the key that came with
     * the share when that key derives the sender's DNI.
     */
    private boolean receive(JSONObject share) {
        String senderDni = share.optString("senderDni", "");
        String keyId = share.optString("keyId", "");
        try {
            if (!DniUtils.isValidDni(senderDni) || keyId.isEmpty()) {
                Log.w("KeyShareManager", "receive: bad sender or keyId");
                return false;
            }
            byte[] senderKey = null;
            ContactRecord contact = database.findTalkgroupByUuid(senderDni);
            String pinned = contact != null ? contact.dsaPublicKey() : null;
            if (pinned != null) {
                senderKey = Base64.decode(pinned, Base64.NO_WRAP);
            } else {
                byte[] offered = Base64.decode(share.optString("senderDsaPub", ""), Base64.NO_WRAP);
                if (senderDni.equals(DniUtils.fromKeyBytes(offered))) {
                    senderKey = offered;
                }
            }
            if (senderKey == null) {
                Log.w("KeyShareManager", "receive: no verify key for " + senderDni);
                return false;
            }
            byte[] blob = Base64.decode(share.optString("encryptedBlob", ""), Base64.NO_WRAP);
            byte[] signature = Base64.decode(share.optString("signature", ""), Base64.NO_WRAP);
            if (blob.length <= KEM_CIPHERTEXT_LENGTH + 12 || !CompatUtils.dilithiumVerify(senderKey, blob, signature)) {
                Log.w("KeyShareManager", "receive: signature invalid from " + senderDni);
                return false;
            }
            app.ensureKeys();
            byte[] kemCiphertext = new byte[KEM_CIPHERTEXT_LENGTH];
            System.arraycopy(blob, 0, kemCiphertext, 0, KEM_CIPHERTEXT_LENGTH);
            byte[] nonce = new byte[12];
            System.arraycopy(blob, KEM_CIPHERTEXT_LENGTH, nonce, 0, 12);
            byte[] ciphertext = new byte[blob.length - KEM_CIPHERTEXT_LENGTH - 12];
            System.arraycopy(blob, KEM_CIPHERTEXT_LENGTH + 12, ciphertext, 0, ciphertext.length);
            byte[] secret = CompatUtils.kyberDecapsulate(app.keyPairStore, kemCiphertext);
            byte[] plaintext = CompatUtils.aesGcmDecrypt(new SecretKeySpec(secret, "AES"), nonce,
                    ("ptt-grpkey-v2:" + keyId).getBytes(StandardCharsets.UTF_8), ciphertext);
            KeyEntry entry = KeyEntry.fromJson(new JSONObject(new String(plaintext, StandardCharsets.UTF_8)));
            boolean stored = keyInventory.putKey(entry);
            Log.i("KeyShareManager", "receive: key " + keyId + " from " + senderDni + (stored ? " stored" : " not stored"));
            return stored;
        } catch (Exception e) {
            Log.e("KeyShareManager", "receive", e);
            return false;
        }
    }
}
