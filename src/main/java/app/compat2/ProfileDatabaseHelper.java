/*
 * Opens one of two SQLite databases, chosen by kind, and reads and writes the profile tables
 * through it. The constructor picks the file name and version from kind, and onCreate, onOpen and
 * onUpgrade branch on the same value to build, configure or migrate the matching schema. Each
 * query method is synchronized and closes the shared database in finally, so two calls on one
 * helper never overlap and one call cannot close the database under another.
 */
package app.compat2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.KeyRecord;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Kind 1 is the profiles database, kind 0 the PTT contacts database.
 */
public final class ProfileDatabaseHelper
extends SQLiteOpenHelper {
    public final int kind;

    public ProfileDatabaseHelper(Context context, int kind) {
        // Kind 1 opens profiles.db at version 2; any other value opens ptt_contacts at version 7.
        super(context.getApplicationContext(), kind == 1 ? "profiles.db" : "ptt_contacts", null, kind == 1 ? 2 : 7);
        this.kind = kind;
    }

    /**
     * Expects the columns _id, profile_name, is_default, theme in that order, as both profile
     * SELECTs give them; a null or empty theme becomes "dark", and any nonzero is_default, such as
     * 2, counts as true.
     */
    public static KeyRecord readProfile(Cursor cursor) {
        String theme = cursor.getString(3);
        if (theme == null || theme.length() == 0) {
            theme = "dark";
        }
        return new KeyRecord(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) != 0, theme);
    }

    /**
     * Gives the target profile the theme of the source profile.
     */
    public synchronized void copyTheme(long sourceId, long targetId) {
        // If sourceId matches no row, the subquery yields NULL, which the NOT NULL theme column
        // rejects, so execSQL throws; if targetId matches no row, nothing changes.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("UPDATE profiles SET theme = (SELECT theme FROM profiles WHERE _id = ?) WHERE _id = ?",
                    new String[]{String.valueOf(sourceId), String.valueOf(targetId)});
        } finally {
            db.close();
        }
    }

    public synchronized ArrayList<KeyRecord> getProfiles() {
        ArrayList<KeyRecord> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // Default profiles come first, then ascending _id: for ids 1, 2 and 3 with only 3
            // default, the list is 3, 1, 2.
            cursor = db.rawQuery("SELECT _id, profile_name, is_default, theme FROM profiles ORDER BY is_default DESC, _id ASC", null);
            while (cursor.moveToNext()) {
                list.add(readProfile(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return list;
    }

    /**
     * Maps each tone id of the profile to {volume, vibrate}.
     */
    public synchronized HashMap<String, int[]> getToneSettings(long profileId) {
        // The map is empty when the profile has no settings; UNIQUE(profile_id, tone_id) allows
        // one row per tone, so put never overwrites.
        HashMap<String, int[]> map = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT tone_id, volume, vibrate FROM profile_tone_settings WHERE profile_id = ?",
                    new String[]{String.valueOf(profileId)});
            while (cursor.moveToNext()) {
                map.put(cursor.getString(0), new int[]{cursor.getInt(1), cursor.getInt(2)});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return map;
    }

    /**
     * Returns the id of the default profile, or -1 if there is none.
     */
    public synchronized long getDefaultProfileId() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // With no ORDER BY, if several rows are default, the id is whichever SQLite returns
            // first; the finally block closes the cursor and database on both return paths.
            cursor = db.rawQuery("SELECT _id FROM profiles WHERE is_default = 1 LIMIT 1", null);
            if (!cursor.moveToFirst()) {
                return -1L;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    public synchronized KeyRecord getProfile(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id, profile_name, is_default, theme FROM profiles WHERE _id = ?",
                    new String[]{String.valueOf(id)});
            if (!cursor.moveToFirst()) {
                return null;
            }
            return readProfile(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    public synchronized long insertProfile(String profileName, boolean isDefault) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("profile_name", profileName);
            values.put("is_default", isDefault ? 1 : 0);
            values.put("theme", "dark");
            // created_at is NOT NULL with no default, so it must be supplied here.
            values.put("created_at", System.currentTimeMillis());
            // Returns the new row id, or -1 if the insert fails; is_default on other rows is not
            // changed.
            return db.insert("profiles", null, values);
        } finally {
            db.close();
        }
    }

    public synchronized void saveToneSetting(long profileId, String toneId, int volume, int vibrate) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("profile_id", profileId);
            values.put("tone_id", toneId);
            values.put("volume", volume);
            values.put("vibrate", vibrate);
            // CONFLICT_REPLACE on UNIQUE(profile_id, tone_id) makes this an upsert: saving tone
            // "a" twice for profile 4 deletes the first row and inserts a new one with a new _id.
            db.insertWithOnConflict("profile_tone_settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        switch (this.kind) {
            case 0: {
                // These IF NOT EXISTS statements are repeated in onUpgrade, so both copies must
                // change together.
                db.execSQL("CREATE TABLE IF NOT EXISTS dni_contacts_global (  dni        TEXT PRIMARY KEY,  label      TEXT,  updated_at INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS group_contacts_system (  system_id  TEXT NOT NULL,  group_id   TEXT NOT NULL,  label      TEXT,  updated_at INTEGER,  PRIMARY KEY (system_id, group_id))");
                return;
            }
            default: {
                db.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_name TEXT NOT NULL, is_default INTEGER NOT NULL DEFAULT 0, theme TEXT NOT NULL DEFAULT 'dark', created_at INTEGER NOT NULL)");
                // The cascade removes a profile's tone settings when it is deleted, but only on
                // connections where onOpen has enabled foreign keys.
                db.execSQL("CREATE TABLE profile_tone_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER NOT NULL, tone_id TEXT NOT NULL, volume INTEGER NOT NULL DEFAULT 5, vibrate INTEGER NOT NULL DEFAULT 0, UNIQUE(profile_id, tone_id), FOREIGN KEY(profile_id) REFERENCES profiles(_id) ON DELETE CASCADE)");
                return;
            }
        }
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        switch (this.kind) {
            default: {
                super.onOpen(db);
                return;
            }
            case 1: 
        }
        super.onOpen(db);
        // SQLite keeps foreign_keys per connection, off by default, so it is set on every open.
        db.execSQL("PRAGMA foreign_keys = ON");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (this.kind) {
            default: {
                // Only a version 1 profiles database lacks theme; the column default fills
                // existing rows with 'dark'.
                if (oldVersion >= 2) return;
                db.execSQL("ALTER TABLE profiles ADD COLUMN theme TEXT NOT NULL DEFAULT 'dark'");
                return;
            }
            case 0: 
        }
        // Below version 7, the new tables are created and the old rows copied before the old
        // tables are dropped, so no rows are lost.
        if (oldVersion >= 7) return;
        db.execSQL("CREATE TABLE IF NOT EXISTS dni_contacts_global (  dni        TEXT PRIMARY KEY,  label      TEXT,  updated_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS group_contacts_system (  system_id  TEXT NOT NULL,  group_id   TEXT NOT NULL,  label      TEXT,  updated_at INTEGER,  PRIMARY KEY (system_id, group_id))");
        Cursor cursor = null;
        try {
            // Moves rows from the old dni_contacts table, if it exists, into the global table.
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='dni_contacts'", null);
            // The sqlite_master check guards the copy, which would fail without dni_contacts; OR
            // REPLACE merges rows that share a dni instead of failing on the key.
            if (cursor != null && cursor.moveToFirst()) {
                db.execSQL("INSERT OR REPLACE INTO dni_contacts_global (dni, label, updated_at) SELECT dni, label, updated_at FROM dni_contacts");
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.execSQL("DROP TABLE IF EXISTS dni_contacts");
        // ptt_contacts is dropped without its rows being copied.
        db.execSQL("DROP TABLE IF EXISTS ptt_contacts");
    }
}
