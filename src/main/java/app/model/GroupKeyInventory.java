/*
 * Stores group encryption keys in a local SQLite database, scoped per server by getSystemId, with
 * each KeyEntry turned into JSON, encrypted by wrapPayload, Base64-encoded on write and read back
 * through unwrapPayload. There are two payload formats. One is sealed with an AES-GCM master key
 * held in the Android Keystore (API 23 and up); the other carries a per-payload AES key that is
 * RSA-OAEP wrapped with the key provider's public key. putKey caps each system at 256 keys, using
 * trimOldestKey to evict expired or unreferenced keys first. tg_key_prefs maps talkgroup ids to
 * the key each one uses, and the instance methods that query or write the tables directly are
 * synchronized on this object.
 */
package app.model;

import app.compat.CompatUtils;
import org.json.JSONObject;
import app.keys.KeyEntry;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.android.pttclient.PTTClientApplication;

public final class GroupKeyInventory extends SQLiteOpenHelper {
    // Header of payloads sealed with the Android Keystore master key
    public static final byte[] magic = {75, 83, 49};
    // Header of payloads whose random AES key is wrapped with the provider's RSA key
    public static final byte[] legacyMagic = {80, 75, 49};
    /**
     * Source of serverUrl, which getSystemId uses to scope every row; it may be null.
     */
    public final PTTClientApplication app;
    /**
     * Supplies the RSA publicKey for writing and the privateKey for reading the legacyMagic
     * format; when null, only the Keystore format can be written or read.
     */
    public final PTTClientApplication keyProvider;

    public GroupKeyInventory(PTTClientApplication application, PTTClientApplication app, PTTClientApplication keyProvider) {
        // Only application's context is used here; the database file is group_key_inventory.db at
        // schema version 1, so onCreate builds both tables and onUpgrade runs only if that number
        // is raised.
        super(application.getApplicationContext(), "group_key_inventory.db", (SQLiteDatabase.CursorFactory) null, 1);
        application.getApplicationContext();
        this.app = app;
        this.keyProvider = keyProvider;
    }

    /**
     * Returns the number of group_keys rows for systemId, or 0 when the query yields no row;
     * putKey calls it before and after each eviction.
     */
    public static int countKeys(SQLiteDatabase database, String systemId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM group_keys WHERE system_id=?", new String[]{systemId});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Removes one expired key, or else the oldest key not referenced in tg_key_prefs
    public static boolean trimOldestKey(SQLiteDatabase database, String systemId) {
        Cursor expired = null;
        try {
            // First choice is a key with a real expiry that has passed, since valid_until_ms 0
            // means none: valid_until_ms 1000 at time 2000 qualifies, 0 never does. The oldest by
            // created_ms goes first, and any talkgroup prefs naming it are deleted with it so no
            // pref points at a missing key.
            expired = database.query("group_keys", new String[]{"key_id"}, "system_id=? AND valid_until_ms > 0 AND valid_until_ms < ?", new String[]{systemId, String.valueOf(System.currentTimeMillis())}, null, null, "created_ms ASC", "1");
            if (expired != null && expired.moveToFirst()) {
                String keyId = expired.getString(0);
                database.delete("tg_key_prefs", "key_id=? AND system_id=?", new String[]{keyId, systemId});
                database.delete("group_keys", "key_id=? AND system_id=?", new String[]{keyId, systemId});
                return true;
            }
        } finally {
            if (expired != null) {
                expired.close();
            }
        }
        Cursor cursor = null;
        try {
            // Fallback is the oldest key that no talkgroup pref names; the IS NOT NULL filter
            // matters because a NULL inside a NOT IN list makes the test unknown for every row,
            // which would block all eviction.
            cursor = database.rawQuery("SELECT k.key_id FROM group_keys k WHERE k.system_id=? AND k.key_id NOT IN (SELECT key_id FROM tg_key_prefs WHERE system_id=? AND key_id IS NOT NULL) ORDER BY k.created_ms ASC LIMIT 1", new String[]{systemId, systemId});
            if (cursor != null && cursor.moveToFirst()) {
                String keyId = cursor.getString(0);
                database.delete("tg_key_prefs", "key_id=? AND system_id=?", new String[]{keyId, systemId});
                database.delete("group_keys", "key_id=? AND system_id=?", new String[]{keyId, systemId});
                return true;
            }
            // Every remaining key is unexpired and in use, so nothing is removed and putKey gives
            // up.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the AES key stored under alias ptt_grpkey_inv_mk, creating it on first use as a
     * 256-bit GCM/NoPadding key for encryption and decryption (purpose flags 3); later calls find
     * the alias and return the same key.
     */
    public static SecretKey getOrCreateMasterKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before any lookup on an AndroidKeyStore instance.
        keyStore.load(null);
        if (keyStore.containsAlias("ptt_grpkey_inv_mk")) {
            return (SecretKey) keyStore.getKey("ptt_grpkey_inv_mk", null);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder("ptt_grpkey_inv_mk", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return keyGenerator.generateKey();
    }

    /**
     * Dispatches on the 3-byte header: magic selects the Keystore format and legacyMagic the
     * RSA-wrapped format. Anything else, including input shorter than 3 bytes, raises
     * IllegalArgumentException, and failed GCM authentication surfaces as a thrown exception
     * rather than a return value.
     */
    public final byte[] unwrapPayload(byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (data.length >= 3) {
            if (data[0] == magic[0] && data[1] == magic[1] && data[2] == magic[2]) {
                // header | 12-byte nonce | AES-GCM ciphertext
                ByteBuffer wrap = ByteBuffer.wrap(data);
                // Skips the header bytes already checked.
                wrap.get(new byte[3]);
                byte[] nonce = new byte[12];
                wrap.get(nonce);
                byte[] ciphertext = new byte[wrap.remaining()];
                wrap.get(ciphertext);
                SecretKey masterKey = getOrCreateMasterKey();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Mode 2 is Cipher.DECRYPT_MODE; the 128-bit tag length and the stored 12-byte
                // nonce must match what wrapPayload produced, and this format binds no associated
                // data.
                cipher.init(2, masterKey, new GCMParameterSpec(128, nonce));
                return cipher.doFinal(ciphertext);
            }
        }
        if (data.length >= 3) {
            if (data[0] == legacyMagic[0] && data[1] == legacyMagic[1] && data[2] == legacyMagic[2]) {
                // header | 12-byte nonce | wrapped key length | RSA-wrapped AES key | AES-GCM ciphertext
                ByteBuffer wrap = ByteBuffer.wrap(data);
                ((Buffer) wrap).position(3);
                byte[] nonce = new byte[12];
                wrap.get(nonce);
                // The length is read as an unsigned big-endian 16-bit value, so a stored 0x0100
                // reads as 256 and values up to 65535 stay positive.
                int wrappedKeyLength = wrap.getShort() & 65535;
                byte[] wrappedKey = new byte[wrappedKeyLength];
                wrap.get(wrappedKey);
                // Everything after the wrapped key is the GCM ciphertext including its tag.
                int remaining = wrap.remaining();
                byte[] ciphertext = new byte[remaining];
                wrap.get(ciphertext);
                PTTClientApplication provider = this.keyProvider;
                if (provider != null) {
                    PrivateKey privateKey = provider.privateKey;
                    Cipher rsaOaepCipher = CompatUtils.getRsaOaepCipher(privateKey);
                    rsaOaepCipher.init(2, privateKey);
                    // RSA-OAEP recovers the random AES key that wrapPayload generated for this
                    // payload.
                    byte[] aesKey = rsaOaepCipher.doFinal(wrappedKey);
                    // The associated data grpkey-inv must equal the bytes wrapPayload used, or GCM
                    // authentication fails.
                    return CompatUtils.aesGcmDecrypt(new SecretKeySpec(aesKey, "AES"), nonce, "grpkey-inv".getBytes(StandardCharsets.UTF_8), ciphertext);
                }
                throw new IllegalStateException("GroupKeyEncryptionKeyProvider required for RSA wrap");
            }
        }
        throw new IllegalArgumentException("unknown payload format");
    }

    /**
     * Picks the format by API level: on API 23 and above it always seals with the Keystore master
     * key. Below that it generates a fresh 256-bit AES key per payload, encrypts with AES-GCM, and
     * RSA-OAEP wraps that key with keyProvider's public key, throwing IllegalStateException when
     * the provider or its key is null.
     */
    public final byte[] wrapPayload(byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (Build.VERSION.SDK_INT >= 23) {
            SecretKey masterKey = getOrCreateMasterKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is ENCRYPT_MODE; no IV is passed, so the cipher supplies one, which getIV
            // returns and which is stored so decryption can reuse it.
            cipher.init(1, masterKey);
            byte[] nonce = cipher.getIV();
            byte[] ciphertext = cipher.doFinal(data);
            // 3 header bytes plus the 12 nonce bytes that unwrapPayload reads back make 15, so 100
            // bytes of ciphertext give a 115-byte payload.
            ByteBuffer allocate = ByteBuffer.allocate(15 + ciphertext.length);
            allocate.put(magic);
            allocate.put(nonce);
            allocate.put(ciphertext);
            return allocate.array();
        }
        PTTClientApplication provider = this.keyProvider;
        if (provider != null) {
            PublicKey publicKey = provider.publicKey;
            if (publicKey != null) {
                byte[] aesKey = new byte[32];
                new SecureRandom().nextBytes(aesKey);
                SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
                byte[] nonce = CompatUtils.generateGcmNonce();
                byte[] ciphertext = CompatUtils.aesGcmEncrypt(secretKeySpec, nonce, "grpkey-inv".getBytes(StandardCharsets.UTF_8), data);
                Cipher rsaOaepCipher = CompatUtils.getRsaOaepCipher(null);
                rsaOaepCipher.init(1, publicKey);
                byte[] wrappedKey = rsaOaepCipher.doFinal(aesKey);
                // 17 is 3 header bytes, 12 nonce bytes and the 2-byte length; a 256-byte wrapped
                // key with 100 bytes of ciphertext gives 373 bytes.
                ByteBuffer allocate = ByteBuffer.allocate(17 + wrappedKey.length + ciphertext.length);
                allocate.put(legacyMagic);
                allocate.put(nonce);
                // Written as a short and read back with & 65535, so lengths up to 65535
                // round-trip.
                allocate.putShort((short) wrappedKey.length);
                allocate.put(wrappedKey);
                allocate.put(ciphertext);
                return allocate.array();
            }
            throw new IllegalStateException("no public key");
        }
        throw new IllegalStateException("GroupKeyEncryptionKeyProvider required for RSA wrap");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase database) {
        // Rows are keyed by (key_id, system_id), so the same key id can exist once per server;
        // valid_until_ms defaults to 0, which trimOldestKey treats as no expiry, and payload holds
        // the Base64-encoded wrapped JSON.
        database.execSQL("CREATE TABLE group_keys (key_id TEXT NOT NULL,system_id TEXT NOT NULL,created_ms INTEGER NOT NULL,last_access_ms INTEGER NOT NULL,valid_until_ms INTEGER NOT NULL DEFAULT 0,payload TEXT NOT NULL,PRIMARY KEY (key_id,system_id))");
        // Holds one row per talkgroup per server; key_id may be NULL, which putTgKeyPref writes
        // when a preference is cleared.
        database.execSQL("CREATE TABLE tg_key_prefs (tgid INTEGER NOT NULL,system_id TEXT NOT NULL,key_id TEXT,PRIMARY KEY (tgid,system_id))");
    }

    /**
     * The schema version passed to the constructor is 1, so no migration runs.
     */
    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Looks up the lower-cased id, matching how putKey stores it, then Base64-decodes (flag 2 is
     * NO_WRAP), unwraps and parses the JSON into a KeyEntry. Any failure, including a missing key
     * provider or failed decryption, is logged and returns null, the same result as a missing row.
     */
    public final synchronized KeyEntry getKeyEntry(String keyId) {
        if (keyId == null) {
            return null;
        }
        String systemId = getSystemId();
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Cursor cursor = null;
        try {
            try {
                cursor = writableDatabase.query("group_keys", new String[]{"payload", "created_ms", "valid_until_ms"}, "key_id=? AND system_id=?", new String[]{keyId.toLowerCase(), systemId}, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                byte[] encrypted = Base64.decode(cursor.getString(0), 2);
                byte[] payload = unwrapPayload(encrypted);
                KeyEntry entry = KeyEntry.fromJson(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
                long currentTimeMillis = System.currentTimeMillis();
                ContentValues contentValues = new ContentValues();
                contentValues.put("last_access_ms", Long.valueOf(currentTimeMillis));
                // Refreshing last_access_ms moves this key to the front of the ordering in
                // getAllKeys.
                writableDatabase.update("group_keys", contentValues, "key_id=? AND system_id=?", new String[]{keyId.toLowerCase(), systemId});
                return entry;
            } catch (Exception e) {
                Log.e("GroupKeyInventory", "get", e);
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The handle is closed on every exit, so each call reopens the database.
            writableDatabase.close();
        }
    }

    /**
     * Returns each decodable KeyEntry for the current system, most recently accessed first. Rows
     * that fail to unwrap or parse are logged and skipped rather than ending the scan, so the list
     * can hold fewer entries than countKeys reports.
     */
    public final synchronized ArrayList getAllKeys() {
        ArrayList keys;
        keys = new ArrayList();
        String systemId = getSystemId();
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = writableDatabase.query("group_keys", new String[]{"payload"}, "system_id=?", new String[]{systemId}, null, null, "last_access_ms DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        keys.add(KeyEntry.fromJson(new JSONObject(new String(unwrapPayload(Base64.decode(cursor.getString(0), 2)), StandardCharsets.UTF_8))));
                    } catch (Exception e) {
                        Log.e("GroupKeyInventory", "getAll row", e);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            writableDatabase.close();
        }
        return keys;
    }

    public final synchronized String getKeyIdForTg(int tgid) {
        String systemId = getSystemId();
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.query("tg_key_prefs", new String[]{"key_id"}, "tgid=? AND system_id=?", new String[]{String.valueOf(tgid), systemId}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // Returns null both when the talkgroup has no row and when its row holds a NULL
            // key_id.
            return !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            readableDatabase.close();
        }
    }

    /**
     * The label of the key the talkgroup transmits with, or null when it has no usable key.
     */
    public final String lookupLabel(int tgid) {
        // A null id from getKeyIdForTg passes straight to getKeyEntry, which returns null for it;
        // each of the two calls takes the lock separately.
        KeyEntry entry = getKeyEntry(getKeyIdForTg(tgid));
        return entry != null ? KeyEntry.getLabel(entry) : null;
    }

    /**
     * Evicts until fewer than 256 keys remain, then writes with CONFLICT_REPLACE (flag 5), so an
     * existing row with the same lower-cased key_id is overwritten, created_ms included. Returns
     * false without writing when trimOldestKey finds nothing to remove; exceptions from
     * wrapPayload propagate after the database is closed.
     */
    public final synchronized boolean putKey(KeyEntry keyEntry) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String systemId = getSystemId();
        SQLiteDatabase writableDatabase = getWritableDatabase();
        try {
            // Keep at most 256 keys per system
            int countKeys = countKeys(writableDatabase, systemId);
            // With 256 stored keys, one eviction brings the count to 255 and the loop ends.
            while (countKeys >= 256) {
                if (!trimOldestKey(writableDatabase, systemId)) {
                    return false;
                }
                countKeys = countKeys(writableDatabase, systemId);
            }
            long currentTimeMillis = System.currentTimeMillis();
            byte[] bytes = keyEntry.toJson().toString().getBytes(StandardCharsets.UTF_8);
            byte[] wrapped = wrapPayload(bytes);
            String payload = Base64.encodeToString(wrapped, 2);
            ContentValues contentValues = new ContentValues();
            contentValues.put("key_id", keyEntry.keyId.toLowerCase());
            contentValues.put("system_id", systemId);
            // created_ms comes from the entry rather than the clock and sets eviction order, while
            // last_access_ms is stamped with now.
            contentValues.put("created_ms", Long.valueOf(keyEntry.createdMs));
            contentValues.put("last_access_ms", Long.valueOf(currentTimeMillis));
            contentValues.put("valid_until_ms", Long.valueOf(keyEntry.expiresAt));
            contentValues.put("payload", payload);
            writableDatabase.insertWithOnConflict("group_keys", null, contentValues, 5);
            return true;
        } finally {
            writableDatabase.close();
        }
    }

    /**
     * Rewrites payload, expiry and access time only for an existing row, leaving created_ms
     * unchanged. Returns false for a null entry, a missing row or an update that changed nothing;
     * unlike putKey it never inserts and never evicts.
     */
    public final synchronized boolean updateKey(KeyEntry keyEntry) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (keyEntry == null) {
            return false;
        }
        String systemId = getSystemId();
        String keyId = keyEntry.keyId.toLowerCase();
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Cursor cursor = null;
        boolean found;
        try {
            cursor = writableDatabase.query("group_keys", new String[]{"key_id"}, "key_id=? AND system_id=?", new String[]{keyId, systemId}, null, null, null);
            // The existence check runs first, so a missing key never reaches wrapPayload or the
            // update.
            found = cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!found) {
            writableDatabase.close();
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        byte[] bytes = keyEntry.toJson().toString().getBytes(StandardCharsets.UTF_8);
        byte[] wrapped = wrapPayload(bytes);
        String payload = Base64.encodeToString(wrapped, 2);
        ContentValues contentValues = new ContentValues();
        contentValues.put("last_access_ms", Long.valueOf(currentTimeMillis));
        contentValues.put("valid_until_ms", Long.valueOf(keyEntry.expiresAt));
        contentValues.put("payload", payload);
        boolean updated = writableDatabase.update("group_keys", contentValues, "key_id=? AND system_id=?", new String[]{keyId, systemId}) > 0;
        writableDatabase.close();
        return updated;
    }

    /**
     * Every table row is scoped by this value: the app's serverUrl, or an empty string when app or
     * its serverUrl is null.
     */
    public final String getSystemId() {
        PTTClientApplication application = this.app;
        if (application != null) {
            String systemId = application.serverUrl;
            if (systemId != null) {
                return systemId;
            }
        }
        return "";
    }

    /**
     * Replaces (flag 5, CONFLICT_REPLACE) the single row for this talkgroup and system. A null or
     * empty keyId stores NULL, which clears the choice but keeps the row and is filtered out by
     * the subquery in trimOldestKey.
     */
    public final synchronized void putTgKeyPref(int tgid, String keyId) {
        String systemId = getSystemId();
        SQLiteDatabase writableDatabase = getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("tgid", Integer.valueOf(tgid));
            contentValues.put("system_id", systemId);
            if (keyId != null && keyId.length() != 0) {
                contentValues.put("key_id", keyId.toLowerCase());
                writableDatabase.insertWithOnConflict("tg_key_prefs", null, contentValues, 5);
                return;
            }
            contentValues.putNull("key_id");
            writableDatabase.insertWithOnConflict("tg_key_prefs", null, contentValues, 5);
        } finally {
            writableDatabase.close();
        }
    }
}
