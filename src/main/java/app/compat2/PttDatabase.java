/*
 * Stores talkgroups, a call log and text messages in SQLite, where each instance owns one database
 * file chosen by its constructor and recorded in tableType. That field decides which table
 * onCreate builds and which migration branch onUpgrade runs. Most reads and writes are filtered by
 * getSystemId(), which returns the explicit override, else the application's server URL, else an
 * empty string, so rows for several servers can sit in one table. Talkgroup rows carry key
 * material and a one-letter type, which becomes "P" when the stored device UUID yields 16 digits
 * that DniUtils.isValidDni accepts. The static cursor helpers at the end fill the optional fields
 * for each of the talkgroup and call-log readers. A caller must use only the methods whose table
 * matches the instance's tableType, because each helper opens only its own database file.
 */
package app.compat2;

import app.core.AppContextHolder;
import app.dni.DniUtils;
import app.data.ContactRecord;
import app.data.MessageRecord;
import app.store.ActivityLogEntry;
import app.util2.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.util.ArrayList;

import net.jalrimex.android.pttclient.PTTClientApplication;

public class PttDatabase extends SQLiteOpenHelper {
    /**
     * Schema version shared by the talkgroups and textmessages databases; the call-log constructor
     * passes its own version 3 instead.
     */
    private static final int SCHEMA_VERSION = 7;
    private static final String DATABASE_NAME = "talkgroups";
    /**
     * Application holder used only by getSystemId, which casts it to PTTClientApplication to read
     * serverUrl, so a non-null holder must be that class.
     */
    public final AppContextHolder pttClientApplication;
    /**
     * A non-empty value here takes precedence over the server URL; setSystemId keeps it non-null
     * by mapping null to "".
     */
    public String systemIdOverride = "";

    /**
     * Which of the three databases this helper manages; each value maps to one table created in
     * onCreate.
     */
    private enum TableType { TALKGROUPS, CALL_LOG, MESSAGES }
    /**
     * Set once in the constructor and read by onCreate, onOpen and onUpgrade to pick their branch.
     */
    private final TableType tableType;

    /**
     * Resolves the partition key stored in every system_id column: a non-empty override wins, else
     * the non-null server URL, else "". Rows written while neither is set share the "" partition.
     */
    public final String getSystemId() {
        if (systemIdOverride != null && !systemIdOverride.isEmpty()) {
            return systemIdOverride;
        }
        if (pttClientApplication != null) {
            String serverUrl = ((PTTClientApplication) pttClientApplication).serverUrl;
            if (serverUrl != null) {
                return serverUrl;
            }
        }
        return "";
    }

    /**
     * Opens the "pttclient" database at version 3 for the call_log table, so its onUpgrade steps
     * are numbered against that version rather than SCHEMA_VERSION.
     */
    public PttDatabase(ContextWrapper wrapper, AppContextHolder app) {
        super(wrapper.getApplicationContext(), "pttclient", null, 3);
        wrapper.getApplicationContext();
        this.tableType = TableType.CALL_LOG;
        this.pttClientApplication = app;
    }

    /**
     * Uses the application context as the holder when it implements AppContextHolder, and null
     * otherwise, in which case getSystemId can fall back only to the override or "".
     */
    public PttDatabase(Context context) {
        this(context, context.getApplicationContext() instanceof AppContextHolder
                ? (AppContextHolder) context.getApplicationContext() : null);
    }

    /**
     * Opens the "talkgroups" database at SCHEMA_VERSION for the talkgroups table.
     */
    public PttDatabase(Context context, AppContextHolder app) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
        context.getApplicationContext();
        this.tableType = TableType.TALKGROUPS;
        this.pttClientApplication = app;
    }

    /**
     * Opens the "textmessages" database at SCHEMA_VERSION for the textmessages table.
     */
    public PttDatabase(Context context, AppContextHolder app, int variant) {
        super(context, "textmessages", null, SCHEMA_VERSION);
        context.getApplicationContext();
        this.tableType = TableType.MESSAGES;
        this.pttClientApplication = app;
    }

    public void setSystemId(String id) {
        systemIdOverride = (id != null) ? id : "";
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is new, building the table for this instance's
        // tableType at its current column set, so onUpgrade never runs for it afterwards.
        switch (tableType) {
            case TALKGROUPS:
                db.execSQL("CREATE TABLE talkgroups("
                        + "id INTEGER PRIMARY KEY,"
                        + "label TEXT,"
                        + "timestamp INTEGER,"
                        + "presharedkey TEXT,"
                        + "publickey TEXT,"
                        + "kem_publickey TEXT,"
                        + "is_scan INTEGER DEFAULT 0,"
                        + "device_uuid TEXT,"
                        + "system_id TEXT NOT NULL DEFAULT '',"
                        + "tg_type TEXT NOT NULL DEFAULT 'G'"
                        + ")");
                break;
            case CALL_LOG:
                db.execSQL("CREATE TABLE call_log("
                        + "id INTEGER PRIMARY KEY,"
                        + "direction INTEGER,"
                        + "source_tg INTEGER,"
                        + "target_tg INTEGER,"
                        + "epoch_time LONG,"
                        + "call_type TEXT,"
                        + "system_id TEXT NOT NULL DEFAULT '',"
                        + "source_peer TEXT NOT NULL DEFAULT '',"
                        + "target_peer TEXT NOT NULL DEFAULT ''"
                        + ")");
                break;
            case MESSAGES:
                // The table is created first and four columns are then added by ALTER, so a fresh
                // table ends with the same columns as one upgraded through version 7.
                db.execSQL("CREATE TABLE textmessages("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                        + "peer INTEGER,"
                        + "direction INTEGER,"
                        + "message TEXT,"
                        + "iv TEXT,"
                        + "timestamp INTEGER,"
                        + "readindicator INTEGER,"
                        + "msgtype TEXT,"
                        + "msgpriority INTEGER,"
                        + "peer_address TEXT NOT NULL DEFAULT '',"
                        + "system_id TEXT NOT NULL DEFAULT ''"
                        + ")");
                db.execSQL("ALTER TABLE textmessages ADD COLUMN msgid TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE textmessages ADD COLUMN key_envelope TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE textmessages ADD COLUMN delivery_status INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE textmessages ADD COLUMN email_msg_id TEXT NOT NULL DEFAULT ''");
                break;
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Runs on every open after any create or upgrade, and only for a writable talkgroups
        // database, so that kem_publickey exists however the file reached its current version.
        if (tableType == TableType.TALKGROUPS && !db.isReadOnly()) {
            Cursor c = null;
            boolean hasKemColumn = false;
            try {
                c = db.rawQuery("PRAGMA table_info(talkgroups)", null);
                if (c != null) {
                    int nameIdx = c.getColumnIndex("name");
                    while (c.moveToNext()) {
                        if (nameIdx >= 0 && "kem_publickey".equals(c.getString(nameIdx))) {
                            hasKemColumn = true;
                            break;
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // Added only when absent, because repeating ALTER TABLE ADD COLUMN for an existing
            // column raises an SQL error.
            if (!hasKemColumn) {
                db.execSQL("ALTER TABLE talkgroups ADD COLUMN kem_publickey TEXT");
            }
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step is guarded by oldVersion, so every step above the stored version runs in
        // order. For example, a talkgroups file at version 4 runs the version 5, 6 and 7 steps in
        // that order.
        switch (tableType) {
            case TALKGROUPS:
                if (oldVersion < 3) {
                    db.execSQL("ALTER TABLE talkgroups ADD COLUMN is_scan INTEGER DEFAULT 0");
                }
                if (oldVersion < 4) {
                    db.execSQL("ALTER TABLE talkgroups ADD COLUMN device_uuid TEXT");
                }
                if (oldVersion < 5) {
                    db.execSQL("ALTER TABLE talkgroups ADD COLUMN system_id TEXT NOT NULL DEFAULT ''");
                    db.execSQL("UPDATE talkgroups SET system_id = '' WHERE system_id IS NULL");
                }
                if (oldVersion < 6) {
                    db.execSQL("ALTER TABLE talkgroups ADD COLUMN tg_type TEXT NOT NULL DEFAULT 'G'");
                    Cursor cursor = null;
                    try {
                        // This backfill reads system_id, which exists only because the version 5
                        // step above runs first for any older file.
                        cursor = db.query("talkgroups", new String[]{"id", "system_id", "device_uuid"},
                                null, null, null, null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                int id = cursor.getInt(cursor.getColumnIndex("id"));
                                String systemId = cursor.getString(cursor.getColumnIndex("system_id"));
                                if (systemId == null) {
                                    systemId = "";
                                }
                                String uuid = cursor.getString(cursor.getColumnIndex("device_uuid"));
                                String digits = (uuid != null) ? AppUtils.extractDigits(uuid) : "";
                                // Uses the same rule as insertTalkgroup: only a UUID whose
                                // extracted digits number exactly 16 and pass isValidDni marks the
                                // row private ("P"); every other row keeps the default "G".
                                if (digits.length() == 16 && DniUtils.isValidDni(digits)) {
                                    ContentValues values = new ContentValues();
                                    values.put("tg_type", "P");
                                    // The id and system_id pair scopes the update to the row just
                                    // read, even if other systems use the same id.
                                    db.update("talkgroups", values, "id = ? AND system_id = ?",
                                            new String[]{String.valueOf(id), systemId});
                                }
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                if (oldVersion < 7) {
                    db.execSQL("ALTER TABLE talkgroups ADD COLUMN kem_publickey TEXT");
                }
                break;
            case CALL_LOG:
                // These thresholds count against the call-log database's own version 3, so a file
                // at version 1 gets system_id first and then both peer columns.
                if (oldVersion < 2) {
                    db.execSQL("ALTER TABLE call_log ADD COLUMN system_id TEXT NOT NULL DEFAULT ''");
                    db.execSQL("UPDATE call_log SET system_id = '' WHERE system_id IS NULL");
                }
                if (oldVersion < 3) {
                    db.execSQL("ALTER TABLE call_log ADD COLUMN source_peer TEXT NOT NULL DEFAULT ''");
                    db.execSQL("ALTER TABLE call_log ADD COLUMN target_peer TEXT NOT NULL DEFAULT ''");
                }
                break;
            case MESSAGES:
                // Messages steps follow SCHEMA_VERSION; a file at version 5 gains only the version
                // 6 columns and then email_msg_id.
                if (oldVersion < 4) {
                    db.execSQL("ALTER TABLE textmessages ADD COLUMN system_id TEXT NOT NULL DEFAULT ''");
                    db.execSQL("UPDATE textmessages SET system_id = '' WHERE system_id IS NULL");
                }
                if (oldVersion < 5) {
                    db.execSQL("ALTER TABLE textmessages ADD COLUMN peer_address TEXT NOT NULL DEFAULT ''");
                }
                if (oldVersion < 6) {
                    db.execSQL("ALTER TABLE textmessages ADD COLUMN msgid TEXT NOT NULL DEFAULT ''");
                    db.execSQL("ALTER TABLE textmessages ADD COLUMN key_envelope TEXT NOT NULL DEFAULT ''");
                    db.execSQL("ALTER TABLE textmessages ADD COLUMN delivery_status INTEGER NOT NULL DEFAULT 0");
                }
                if (oldVersion < 7) {
                    db.execSQL("ALTER TABLE textmessages ADD COLUMN email_msg_id TEXT NOT NULL DEFAULT ''");
                }
                break;
        }
    }

    /**
     * Builds a row from the record, stamps it with the current system id and derives tg_type
     * before inserting. It returns the new row id, or -1 when no row was inserted.
     */
    public long insertTalkgroup(ContactRecord tg) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", tg.id);
        values.put("label", tg.label);
        values.put("timestamp", tg.timestamp);
        values.put("presharedkey", tg.presharedKey);
        values.put("publickey", tg.publicKey);
        // An absent or empty KEM key is not put, so the new row holds NULL in kem_publickey.
        if (tg.kemPublicKey != null && !tg.kemPublicKey.isEmpty()) {
            values.put("kem_publickey", tg.kemPublicKey);
        }
        values.put("is_scan", tg.isScan ? 1 : 0);
        if (tg.deviceUuid != null) {
            values.put("device_uuid", tg.deviceUuid);
        }
        // The row is tagged with the system id resolved at insert time, which later reads and
        // deletes must match.
        values.put("system_id", this.getSystemId());
        String uuid = (tg.deviceUuid != null) ? AppUtils.extractDigits(tg.deviceUuid) : "";
        String tgType;
        // A valid 16-digit DNI forces type "P" whatever the record says; otherwise the first
        // character of tgType is kept, and an empty tgType gives "G". For example, tgType "Group"
        // stores "G".
        if (uuid.length() == 16 && DniUtils.isValidDni(uuid)) {
            tgType = "P";
        } else {
            tgType = (tg.tgType.length() > 0) ? tg.tgType.substring(0, 1) : "G";
        }
        values.put("tg_type", tgType);
        // Conflict algorithm 4 is SQLiteDatabase.CONFLICT_IGNORE: when a row with this id already
        // exists, nothing is changed and the call returns -1.
        long result = database.insertWithOnConflict("talkgroups", null, values, 4);
        database.close();
        return result;
    }

    /**
     * Replaces any call-log row with the same id in the current system by deleting it first and
     * then inserting the new values. IllegalStateException from either step is caught and the call
     * returns without an error.
     */
    public void insertCallLog(ActivityLogEntry entry) {
        try {
            // Clearing the old row first lets the plain insert below succeed for an id already
            // logged under this system id.
            this.deleteCallLog(entry);
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", entry.id);
            values.put("direction", entry.direction);
            values.put("source_tg", entry.sourceTg);
            values.put("target_tg", entry.number);
            values.put("epoch_time", entry.epochTime);
            values.put("call_type", entry.callType);
            values.put("system_id", this.getSystemId());
            values.put("source_peer", entry.text != null ? entry.text : "");
            // target_peer comes from entry.getValue(), while source_peer uses entry.text with null
            // stored as "" to satisfy the NOT NULL column.
            values.put("target_peer", entry.getValue());
            database.insert("call_log", null, values);
            database.close();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Removes only the row with this id under the current system id; rows with the same id in
     * other systems stay.
     */
    public void deleteTalkgroup(ContactRecord tg) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("talkgroups", "id = ? AND system_id = ?",
                new String[]{String.valueOf(tg.id), this.getSystemId()});
        database.close();
    }

    /**
     * Deletes the row whose id and system id match, and ignores an IllegalStateException raised
     * while opening or writing.
     */
    public void deleteCallLog(ActivityLogEntry entry) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            database.delete("call_log", "id = ? AND system_id = ?",
                    new String[]{String.valueOf(entry.id), this.getSystemId()});
            database.close();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Tries the lookup scoped to the current system first, and only if that finds nothing, returns
     * a row with this id from any system.
     */
    public ContactRecord findTalkgroup(int id) {
        ContactRecord bySystemId = this.getTalkgroup(id);
        if (bySystemId != null) {
            return bySystemId;
        }
        // Fall back to a lookup by id across all systems
        SQLiteDatabase database = this.getReadableDatabase();
        // With no ORDER BY and a limit of "1", the fallback returns whichever matching row SQLite
        // yields first, so with the same id in several systems the chosen row is not fixed.
        Cursor cursor = database.query("talkgroups",
                new String[]{"id", "label", "timestamp", "presharedkey", "publickey", "is_scan", "device_uuid", "tg_type", "kem_publickey"},
                "id=?", new String[]{String.valueOf(id)}, null, null, null, "1");
        ContactRecord contactRecord = null;
        if (cursor != null && cursor.moveToFirst()) {
            // Each column is guarded against a missing index and a NULL value, defaulting label to
            // "", timestamp to 0 and both keys to null.
            contactRecord = new ContactRecord(
                cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getColumnIndex("label") >= 0 && !cursor.isNull(cursor.getColumnIndex("label"))
                    ? cursor.getString(cursor.getColumnIndex("label")) : "",
                cursor.getColumnIndex("timestamp") >= 0 ? cursor.getLong(cursor.getColumnIndex("timestamp")) : 0L,
                cursor.getColumnIndex("presharedkey") >= 0 && !cursor.isNull(cursor.getColumnIndex("presharedkey"))
                    ? cursor.getString(cursor.getColumnIndex("presharedkey")) : null,
                cursor.getColumnIndex("publickey") >= 0 && !cursor.isNull(cursor.getColumnIndex("publickey"))
                    ? cursor.getString(cursor.getColumnIndex("publickey")) : null);
            contactRecord.isScan = cursor.getColumnIndex("is_scan") >= 0
                    && cursor.getInt(cursor.getColumnIndex("is_scan")) == 1;
            if (cursor.getColumnIndex("device_uuid") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("device_uuid"))) {
                contactRecord.deviceUuid = cursor.getString(cursor.getColumnIndex("device_uuid"));
            }
            readTgType(cursor, contactRecord);
            readKemPublicKey(cursor, contactRecord);
        }
        if (cursor != null) {
            cursor.close();
        }
        return contactRecord;
    }

    /**
     * Returns the current system's call-log entries, newest first by epoch_time, each built by
     * readCallLogEntry; an empty list means no rows matched.
     */
    public ArrayList getCallLogs() {
        ArrayList entries = new ArrayList();
        SQLiteDatabase database = this.getWritableDatabase();
        String query = "SELECT * FROM call_log WHERE system_id=? ORDER BY epoch_time DESC";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{this.getSystemId()});
            // moveToFirst returns false on an empty result, so the do-while body runs only when at
            // least one row exists.
            if (cursor.moveToFirst()) {
                do {
                    entries.add(readCallLogEntry(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * Returns every talkgroup of the current system, highest id first.
     */
    public ArrayList getTalkgroups() {
        ArrayList talkgroups = new ArrayList();
        SQLiteDatabase database = this.getWritableDatabase();
        String query = "SELECT  * FROM talkgroups WHERE system_id=? ORDER BY id DESC";
        Cursor cursor = database.rawQuery(query, new String[]{this.getSystemId()});
        if (cursor.moveToFirst()) {
            do {
                ContactRecord tg = new ContactRecord();
                // Columns 0 to 4 are read by position, which relies on id, label, timestamp,
                // presharedkey and publickey being the table's first five columns as created;
                // later columns are found by name.
                tg.id = Integer.parseInt(cursor.getString(0));
                tg.label = cursor.getString(1);
                tg.timestamp = cursor.getLong(2);
                tg.presharedKey = cursor.getString(3);
                tg.publicKey = cursor.getString(4);
                tg.isScan = cursor.getInt(cursor.getColumnIndex("is_scan")) == 1;
                int deviceUuidIndex = cursor.getColumnIndex("device_uuid");
                if (deviceUuidIndex >= 0 && !cursor.isNull(deviceUuidIndex)) {
                    tg.deviceUuid = cursor.getString(deviceUuidIndex);
                }
                readTgType(cursor, tg);
                readKemPublicKey(cursor, tg);
                talkgroups.add(tg);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return talkgroups;
    }

    /**
     * Returns the talkgroups marked for scanning, including rows stored with an empty or NULL
     * system id as well as those of the current system.
     */
    public ArrayList getScanTalkgroups() {
        ArrayList talkgroups = new ArrayList();
        SQLiteDatabase database = this.getReadableDatabase();

        // Unlike the other readers, rows without a system id match too, so scan entries saved
        // before any system id was known still appear.
        String query = "SELECT * FROM talkgroups WHERE is_scan = 1 AND (system_id = ? OR system_id = '' OR system_id IS NULL)";
        Cursor cursor = database.rawQuery(query, new String[]{this.getSystemId()});

        if (cursor.moveToFirst()) {
            do {
                ContactRecord tg = new ContactRecord();
                tg.id = cursor.getInt(0);
                tg.label = cursor.getString(1);
                tg.timestamp = cursor.getLong(2);
                tg.presharedKey = cursor.getString(3);
                tg.publicKey = cursor.getString(4);
                // The query already restricts to is_scan = 1, so the flag is set directly instead
                // of read.
                tg.isScan = true;
                int deviceUuidIndex = cursor.getColumnIndex("device_uuid");
                if (deviceUuidIndex >= 0 && !cursor.isNull(deviceUuidIndex)) {
                    tg.deviceUuid = cursor.getString(deviceUuidIndex);
                }
                readTgType(cursor, tg);
                readKemPublicKey(cursor, tg);
                talkgroups.add(tg);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return talkgroups;
    }

    /**
     * Looks up one talkgroup by id within the current system and returns null when none matches.
     */
    public ContactRecord getTalkgroup(int id) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query("talkgroups",
                new String[]{"id", "label", "timestamp", "presharedkey", "publickey", "is_scan", "device_uuid", "tg_type", "kem_publickey"},
                "id=? AND system_id=?", new String[]{String.valueOf(id), this.getSystemId()}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            ContactRecord tg = new ContactRecord(
                    Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1),
                    cursor.getLong(2),
                    cursor.getString(3),
                    cursor.getString(4));
            // Index 5 is is_scan because positions follow the projection order above, not the
            // table order.
            tg.isScan = cursor.getInt(5) == 1;
            int uuidIdx = cursor.getColumnIndex("device_uuid");
            if (uuidIdx >= 0 && !cursor.isNull(uuidIdx)) {
                tg.deviceUuid = cursor.getString(uuidIdx);
            }
            readTgType(cursor, tg);
            readKemPublicKey(cursor, tg);
            cursor.close();
            return tg;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Finds the current system's talkgroup for a device UUID. It tries an exact match on the
     * trimmed value, then a case-insensitive match, then a match on 16 extracted digits. Null or
     * empty input returns null.
     */
    public ContactRecord findTalkgroupByUuid(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }

        // Only the incoming value is trimmed here; the SQL match compares it against the stored
        // text as is.
        String normalizedUuid = uuid.trim();
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query("talkgroups",
                new String[]{"id", "label", "timestamp", "presharedkey", "publickey", "is_scan", "device_uuid", "tg_type", "kem_publickey"},
                "device_uuid=? AND system_id=?", new String[]{normalizedUuid, this.getSystemId()}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            ContactRecord tg = new ContactRecord(
                    Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1),
                    cursor.getLong(2),
                    cursor.getString(3),
                    cursor.getString(4));
            tg.isScan = cursor.getInt(5) == 1;
            int uuidIdx = cursor.getColumnIndex("device_uuid");
            if (uuidIdx >= 0 && !cursor.isNull(uuidIdx)) {
                tg.deviceUuid = cursor.getString(uuidIdx);
            }
            readTgType(cursor, tg);
            readKemPublicKey(cursor, tg);
            cursor.close();
            return tg;
        }
        if (cursor != null) {
            cursor.close();
        }

        // No exact match: compare trimmed UUIDs or their 16-digit forms
        String normalizedDigits = AppUtils.extractDigits(normalizedUuid);
        // The fallback scans the current system's talkgroups from getTalkgroups, so rows of other
        // systems are never matched.
        ArrayList allTgs = this.getTalkgroups();
        int i = 0;
        while (i < allTgs.size()) {
            ContactRecord tg = (ContactRecord) allTgs.get(i);
            if (tg != null && tg.deviceUuid != null) {
                String storedUuid = tg.deviceUuid.trim();
                // A stored UUID that differs only in case or surrounding spaces matches here.
                if (storedUuid.equalsIgnoreCase(normalizedUuid)) {
                    return tg;
                }
                // The digit comparison applies only when the input yields exactly 16 digits; with
                // any other count, only the string comparison above can match.
                if (normalizedDigits.length() == 16 && normalizedDigits.equals(AppUtils.extractDigits(storedUuid))) {
                    return tg;
                }
            }
            i++;
        }
        return null;
    }

    /**
     * Splits the current system's talkgroups by type. true selects rows whose tg_type is "P";
     * false selects every other type, such as the default "G".
     */
    public ArrayList getTalkgroupsByPrivate(boolean isPrivate) {
        ArrayList list = new ArrayList();
        SQLiteDatabase database = this.getReadableDatabase();
        String systemId = this.getSystemId();
        // Only the operator changes between the two cases, and the bound parameters are the system
        // id and "P" in both.
        String query = "SELECT * FROM talkgroups WHERE system_id=? AND tg_type " + (isPrivate ? "=?" : "!=?");
        Cursor cursor = database.rawQuery(query, isPrivate
                ? new String[]{systemId, "P"}
                : new String[]{systemId, "P"});
        if (cursor.moveToFirst()) {
            do {
                ContactRecord tg = new ContactRecord();
                tg.id = Integer.parseInt(cursor.getString(0));
                tg.label = cursor.getString(1);
                tg.timestamp = cursor.getLong(2);
                tg.presharedKey = cursor.getString(3);
                tg.publicKey = cursor.getString(4);
                tg.isScan = cursor.getInt(cursor.getColumnIndex("is_scan")) == 1;
                int deviceUuidIndex = cursor.getColumnIndex("device_uuid");
                if (deviceUuidIndex >= 0 && !cursor.isNull(deviceUuidIndex)) {
                    tg.deviceUuid = cursor.getString(deviceUuidIndex);
                }
                readTgType(cursor, tg);
                readKemPublicKey(cursor, tg);
                list.add(tg);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Rewrites only the label of the matching talkgroup in the current system; if no row matches,
     * nothing changes.
     */
    public void touchChannel(int id, String label) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("label", label);
        database.update("talkgroups", values, "id = ? AND system_id = ?",
                new String[]{String.valueOf(id), this.getSystemId()});
    }

    /**
     * Saves a talkgroup's public key; when the value also decodes to a KEM-sized key, it is copied
     * into kem_publickey as well.
     */
    public void storeKey(int id, String publicKey) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("publickey", publicKey);
        if (isKemPublicKey(publicKey)) {
            values.put("kem_publickey", publicKey);
        }
        database.update("talkgroups", values, "id = ? AND system_id = ?",
                new String[]{String.valueOf(id), this.getSystemId()});
    }

    /**
     * Stores a peer's key on the talkgroup row with otherPeerId and marks that row private ("P"),
     * replacing device_uuid only when a UUID is supplied.
     */
    public void storeDniKey(String peerPublicKey, int otherPeerId, String otherDeviceUuid) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("publickey", peerPublicKey);
        if (isKemPublicKey(peerPublicKey)) {
            values.put("kem_publickey", peerPublicKey);
        }
        if (otherDeviceUuid != null) {
            values.put("device_uuid", otherDeviceUuid);
        }
        values.put("tg_type", "P");
        database.update("talkgroups", values, "id = ? AND system_id = ?",
                new String[]{String.valueOf(otherPeerId), this.getSystemId()});
    }

    /**
     * Sets the scan flag on the current system's row. If none was updated, it falls back to every
     * row with this id in any system, so the flag also reaches rows saved under another or empty
     * system id.
     */
    public void setScan(int id, boolean isScan) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_scan", isScan ? 1 : 0);
        int rows = database.update("talkgroups", values, "id = ? AND system_id = ?",
                new String[]{String.valueOf(id), this.getSystemId()});
        if (rows == 0) {
            database.update("talkgroups", values, "id = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Writes kem_publickey only when the value is non-empty and passes isKemPublicKey; anything
     * else leaves the stored key unchanged.
     */
    public void storeKemKey(int id, String kemPublicKeyBase64) {
        if (kemPublicKeyBase64 != null && !kemPublicKeyBase64.isEmpty()) {
            if (isKemPublicKey(kemPublicKeyBase64)) {
                SQLiteDatabase database = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("kem_publickey", kemPublicKeyBase64);
                database.update("talkgroups", values, "id = ? AND system_id = ?",
                        new String[]{String.valueOf(id), this.getSystemId()});
            }
        }
    }

    /**
     * Returns the current system's messages, newest first by timestamp.
     */
    public ArrayList getTextMessages() {
        ArrayList messages = new ArrayList();
        SQLiteDatabase database = this.getReadableDatabase();
        String query = "SELECT id, peer, direction, message, iv, timestamp, readindicator, msgtype, msgpriority, peer_address, system_id FROM textmessages WHERE system_id=? ORDER BY timestamp DESC";
        Cursor cursor = database.rawQuery(query, new String[]{this.getSystemId()});
        try {
            if (cursor.moveToFirst()) {
                do {
                    MessageRecord message = new MessageRecord();
                    // Numeric columns are read as strings and converted with Integer.parseInt,
                    // which throws NumberFormatException on NULL or on text outside int range; the
                    // finally block still closes the cursor.
                    message.id = Integer.parseInt(cursor.getString(0));
                    message.threadId = Integer.parseInt(cursor.getString(1));
                    message.direction = Integer.parseInt(cursor.getString(2));
                    message.body = cursor.getString(3);
                    message.iv = cursor.getString(4);
                    message.timestamp = Integer.parseInt(cursor.getString(5));
                    message.readIndicator = Integer.parseInt(cursor.getString(6));
                    message.msgType = cursor.getString(7);
                    message.priority = Integer.parseInt(cursor.getString(8));
                    // peer_address is declared NOT NULL, but a NULL is still mapped to "" before
                    // setPeer.
                    message.setPeer(cursor.isNull(9) ? "" : cursor.getString(9));
                    messages.add(message);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * Sets every unread message (readindicator 0) of the current system to read, leaving other
     * systems untouched.
     */
    public void markAllMessagesRead() {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("readindicator", 1);
        database.update("textmessages", values, "readindicator = ? AND system_id = ?",
                new String[]{String.valueOf(0), this.getSystemId()});
    }

    /**
     * Marks one message read, and only when its id belongs to the current system.
     */
    public void markMessageRead(int messageId) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("readindicator", 1);
        database.update("textmessages", values, "id = ? AND system_id = ?",
                new String[]{String.valueOf(messageId), this.getSystemId()});
    }

    /**
     * Decides whether a string holds a KEM public key by Base64-decoding it and requiring exactly
     * 1184 bytes; null, empty or undecodable input returns false.
     */
    public static boolean isKemPublicKey(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        byte[] decoded = null;
        try {
            // Standard Base64 is tried first; android.util.Base64 throws IllegalArgumentException
            // on malformed input, which leaves decoded null.
            decoded = Base64.decode(value, Base64.NO_WRAP);
        } catch (IllegalArgumentException ignored) {
        }
        // The URL-safe alphabet is tried only when standard decoding failed or produced no bytes,
        // so a value valid in either alphabet is accepted.
        if (decoded == null || decoded.length == 0) {
            try {
                decoded = Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Expected KEM public key length in bytes
        return decoded != null && decoded.length == 1184;
    }

    /**
     * Copies tg_type into the record through setTgType when the column is present and non-NULL,
     * and otherwise leaves the record's type as it was.
     */
    public static void readTgType(Cursor cursor, ContactRecord tg) {
        int typeIndex = cursor.getColumnIndex("tg_type");
        if (typeIndex >= 0 && !cursor.isNull(typeIndex)) {
            tg.setTgType(cursor.getString(typeIndex));
        }
    }

    /**
     * Sets kemPublicKey only from a present, non-NULL column, so cursors without that column leave
     * the field unchanged.
     */
    public static void readKemPublicKey(Cursor cursor, ContactRecord tg) {
        int kemIndex = cursor.getColumnIndex("kem_publickey");
        if (kemIndex >= 0 && !cursor.isNull(kemIndex)) {
            tg.kemPublicKey = cursor.getString(kemIndex);
        }
    }

    /**
     * Builds one call-log entry from the cursor's current row; the caller must already have moved
     * the cursor onto a row.
     */
    public static ActivityLogEntry readCallLogEntry(Cursor cursor) {
        ActivityLogEntry entry = new ActivityLogEntry();
        // getColumnIndexOrThrow throws IllegalArgumentException if a core column is missing,
        // whereas the peer columns below are optional.
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        entry.direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));
        entry.sourceTg = cursor.getInt(cursor.getColumnIndexOrThrow("source_tg"));
        entry.number = cursor.getInt(cursor.getColumnIndexOrThrow("target_tg"));
        entry.epochTime = cursor.getLong(cursor.getColumnIndexOrThrow("epoch_time"));
        entry.callType = cursor.getString(cursor.getColumnIndexOrThrow("call_type"));
        // A missing or NULL source_peer leaves entry.text as the constructor set it; the same
        // applies to targetPeer below.
        int sourcePeerIndex = cursor.getColumnIndex("source_peer");
        if (sourcePeerIndex >= 0 && !cursor.isNull(sourcePeerIndex)) {
            String sourcePeer = cursor.getString(sourcePeerIndex);
            entry.text = sourcePeer != null ? sourcePeer : "";
        }
        int targetPeerIndex = cursor.getColumnIndex("target_peer");
        if (targetPeerIndex >= 0 && !cursor.isNull(targetPeerIndex)) {
            String targetPeer = cursor.getString(targetPeerIndex);
            entry.targetPeer = targetPeer != null ? targetPeer : "";
        }
        return entry;
    }
}
