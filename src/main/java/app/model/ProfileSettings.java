package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import app.compat2.ProfileDatabaseHelper;

import java.util.HashMap;

import lookup.CountLookup;
import model.ToneKeys;

/**
 * The active profile: its row, its tone settings and its theme. The active id is kept in the
 * default preferences under "active_profile_id"; without one the default profile is active.
 */
public class ProfileSettings implements CountLookup {
    public final Context context;
    public final SharedPreferences prefs;
    public final ProfileDatabaseHelper dbHelper;
    public long cachedActiveId = -1L;
    public KeyRecord activeProfile;
    public HashMap<String, int[]> tones = new HashMap<>();

    public ProfileSettings(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.dbHelper = new ProfileDatabaseHelper(this.context, 1);
        reloadActiveProfile();
    }

    /**
     * Reads the active profile and its tones again. A stored id whose profile is gone falls back
     * to the default profile, which is created with every tone at volume 5 on first use.
     */
    public synchronized void reloadActiveProfile() {
        long id = prefs.getLong("active_profile_id", -1L);
        KeyRecord profile = id >= 0 ? dbHelper.getProfile(id) : null;
        if (profile == null) {
            id = dbHelper.getDefaultProfileId();
            if (id < 0) {
                id = dbHelper.insertProfile("Default", true);
                for (String tone : ToneKeys.ALL) {
                    dbHelper.saveToneSetting(id, tone, 5, 0);
                }
            }
            profile = dbHelper.getProfile(id);
        }
        cachedActiveId = id;
        activeProfile = profile;
        tones = dbHelper.getToneSettings(id);
    }

    public synchronized long getActiveProfileId() {
        return cachedActiveId;
    }

    public synchronized KeyRecord getActiveProfile() {
        return activeProfile;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The volume of a tone in the active profile; a tone with no row has the column default 5.
     */
    public synchronized int getInt(String toneId) {
        int[] setting = tones.get(toneId);
        return setting != null ? setting[0] : 5;
    }

    // tone id -> {volume, vibrate} of the active profile
    public synchronized HashMap<String, int[]> getAll() {
        return tones;
    }

    @Override
    public int countFor(String key) {
        return getInt(key);
    }

    public static String getThemeName(KeyRecord profile) {
        return profile != null ? profile.label : null;
    }

    /**
     * Any value other than "light" or "follow_system" is stored as "dark".
     */
    public static String normalizeTheme(String theme) {
        return "light".equals(theme) || "follow_system".equals(theme) ? theme : "dark";
    }

    // The stored theme of the active profile.
    public static String readThemeMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ProfileDatabaseHelper helper = new ProfileDatabaseHelper(context, 1);
        return getThemeName(helper.getProfile(prefs.getLong("active_profile_id", helper.getDefaultProfileId())));
    }

    // "light" is MODE_NIGHT_NO (1), "follow_system" MODE_NIGHT_FOLLOW_SYSTEM (-1), else MODE_NIGHT_YES (2).
    public static void applyTheme(String theme) {
        AppCompatDelegate.setDefaultNightMode("light".equals(theme) ? 1 : "follow_system".equals(theme) ? -1 : 2);
    }

    public static void applyTheme(KeyRecord profile) {
        applyTheme(getThemeName(profile));
    }

    public static void applyTheme(Context context) {
        applyTheme(readThemeMode(context));
    }
}
