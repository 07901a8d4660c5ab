/*
 * Hosts a preference screen built from R.xml.preferences in the register_layout container and
 * turns on the action bar's up arrow. The fragment is added only on a fresh start; after
 * recreation the fragment manager restores the one it already holds, so no second copy is stacked.
 * Key handling matches the server list screen: the emergency-key release opens ContactsActivity,
 * and a PTT press flags the application as opened from a key and returns to MainActivity, with the
 * PTT release consumed.
 */
package net.jalrimex.android.pttclient;

import app.util2.AppUtils;

import androidx.preference.PreferenceFragmentCompat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import app.ptt.DeviceProfile;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {


    public final DeviceProfile keys = new DeviceProfile();

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // The emergency-key release is consumed here before any preference view can handle it.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == keys.emergencyKeyCode) {
            // Open the contacts list
            startActivity(new Intent(this, ContactsActivity.class));
            return true;
        }
        // isPttKey is checked for both actions; any other action falls through to the default
        // dispatch.
        if (keys.isPttKey(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ((PTTClientApplication) getApplication()).openedFromKey = true;
                Intent i = new Intent(this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and closes this screen
                // along with any others above it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Key codes are loaded before super.onCreate, ahead of any key event.
        keys.applyModelDefaults();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);
        Log.d("TAG", "someVariablex:null");
        // A saved state means the fragment manager restores the fragment itself, so adding it
        // again would put a duplicate in the container.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace swaps out whatever already sits in the settings container.
            transaction.replace(R.id.settings, new SettingsFragment());
            transaction.commit();
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // set only when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Passing rootKey through lets a nested screen show only its own subtree; a null key
            // loads the whole hierarchy.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
