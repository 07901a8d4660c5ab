/*
 * Takes a name from a dialog's EditText and either renames a profile row or duplicates the
 * profile, then reloads the activity's profile list. An empty name is rejected with a toast before
 * any database work. profile.timestamp is used as the row id in both paths. Both paths lock the
 * database helper while reading or writing.
 */
package app.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import app.compat2.ProfileDatabaseHelper;
import app.model.KeyRecord;
import app.model.ProfileSettings;

import java.util.Map;
import java.util.Set;

import net.jalrimex.android.pttclient.ProfileListActivity;

// Mode 0 renames the profile, any other mode duplicates it under the entered name.
public final class ProfileEditListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ProfileListActivity activity;
    public final EditText input;
    public final KeyRecord profile;

    public ProfileEditListener(ProfileListActivity activity, EditText input, KeyRecord profile, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.profile = profile;
    }

    /**
     * Writes profile_name straight to the profiles table, selecting the row whose _id equals
     * profile.timestamp.
     */
    private void renameProfile(DialogInterface dialog, int which) {
        String name = this.input.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this.activity, "Name required", 0).show();
        } else {
            ProfileSettings settings = this.activity.profileController;
            long stamp = this.profile.timestamp;
            SQLiteOpenHelper helper = settings.dbHelper;
            // The lock on the helper keeps this write from interleaving with other code that locks
            // the same helper, such as the tone copy below.
            synchronized (helper) {
                SQLiteDatabase db = helper.getWritableDatabase();
                try {
                    ContentValues vals = new ContentValues();
                    vals.put("profile_name", name);
                    // the default profile cannot be renamed
                    db.update("profiles", vals, "_id = ? AND is_default = 0",
                            new String[]{String.valueOf(stamp)});
                } finally {
                    // The database is closed even if the update throws.
                    db.close();
                }
            }
            // The list is reloaded even when no row matched; such an update reports nothing to the
            // user.
            this.activity.refreshProfiles();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                renameProfile(dialog, which);
                return;

            default:
                String name = this.input.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(this.activity, "Name required", 0).show();
                } else {
                    ProfileSettings settings = this.activity.profileController;
                    long stamp = this.profile.timestamp;
                    ProfileDatabaseHelper db = settings.dbHelper;
                    // A negative returned id is treated as a failed insert.
                    long newId = db.insertProfile(name, false);
                    if (newId < 0) {
                        Log.e("ProfileManager", "duplicateProfile: DB insert failed");
                        newId = -1;
                    } else {
                        // Reading the source tone settings and writing the copies happen under one
                        // lock, so other users of the helper cannot interleave with them.
                        synchronized (db) {
                            Map settingsMap = db.getToneSettings(stamp);
                            for (Map.Entry entry : (Set<Map.Entry>) settingsMap.entrySet()) {
                                // Each key is saved under the new profile id together with the
                                // first two ints of its array value.
                                db.saveToneSetting(newId, (String) entry.getKey(), ((int[]) entry.getValue())[0], ((int[]) entry.getValue())[1]);
                            }
                        }
                        // The theme is copied from the source id to the new id after the lock is
                        // released.
                        settings.dbHelper.copyTheme(stamp, newId);
                    }
                    // Only an insert failure produces this toast; results of the tone and theme
                    // copies are not checked.
                    if (newId < 0) {
                        Toast.makeText(this.activity, "Failed to duplicate profile", 0).show();
                    } else {
                        this.activity.refreshProfiles();
                    }
                }
                break;
        }
    }
}
