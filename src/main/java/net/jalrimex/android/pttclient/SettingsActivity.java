package net.jalrimex.android.pttclient;

import app.text.StringFormat;

import app.util2.AppUtils;

import app.prefs.PreferenceFragmentBase;
import app.prefs.PreferenceInflaterHelper;
import app.prefs.PreferenceManagerHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.D;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import app.ptt.DeviceProfile;

import app.base.ActivityHolder;

public class SettingsActivity extends ActivityHolder {


    public final DeviceProfile keys = new DeviceProfile();

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == keys.emergencyKeyCode) {
            // Open the contacts list
            startActivity(new Intent(this, ContactsActivity.class));
            return true;
        }
        // Same PTT handling as the other screens: key down reopens MainActivity on top of the
        // stack, and key up is consumed.
        if (keys.isPttKey(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ((PTTClientApplication) getApplication()).openedFromKey = true;
                Intent i = new Intent(this, MainActivity.class);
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
        keys.applyModelDefaults();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);
        Log.d("TAG", "someVariablex:null");
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            D fragmentManager = j();
            androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
            transaction.h(R.id.settings, new SettingsFragment());
            transaction.e(false);
        }
        AppUtils actionBar = getSupportBar();
        // There may be no support action bar, so the Up arrow is enabled only when one exists.
        if (actionBar != null) {
            actionBar.setHomeAsUpEnabled(true);
        }
    }

    /**
     * Inflates R.xml.preferences and installs the root screen, or a nested screen, as the
     * displayed one.
     */
    public static class SettingsFragment extends PreferenceFragmentBase {

        @Override
        public final void onCreatePreferences(String rootKey) {
            PreferenceManagerHelper preferenceManager = this.preferenceManager;
            // The preference manager exists only after super.onCreate, so an earlier call fails
            // here.
            if (preferenceManager == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            }
            Context context = j();
            // The initializing flag stays set through inflation and the apply of any pending
            // editor, and is cleared afterwards.
            preferenceManager.initializing = true;
            PreferenceInflaterHelper preferenceInflaterHelper = new PreferenceInflaterHelper(context, preferenceManager);
            XmlResourceParser xml = context.getResources().getXml(R.xml.preferences);
            PreferenceGroup inflate;
            try {
                inflate = preferenceInflaterHelper.inflate(xml);
            } finally {
                // Closed in finally so the parser is released even if inflation throws.
                xml.close();
            }
            PreferenceScreen preferenceScreen = (PreferenceScreen) inflate;
            Preference preference = preferenceScreen;
            preferenceScreen.j(preferenceManager);
            SharedPreferences.Editor editor = preferenceManager.editor;
            if (editor != null) {
                editor.apply();
            }
            preferenceManager.initializing = false;
            // A rootKey selects a nested screen by key. A missing key, or one naming a preference
            // that is not a screen, throws IllegalArgumentException. Without a rootKey the whole
            // inflated screen is shown.
            if (rootKey != null) {
                preference = preferenceScreen.x(rootKey);
                if (!(preference instanceof PreferenceScreen)) {
                    throw new IllegalArgumentException(StringFormat.concat("Preference object with key ", rootKey, " is not a PreferenceScreen"));
                }
            }
            PreferenceScreen preferenceScreen2 = (PreferenceScreen) preference;
            PreferenceManagerHelper manager = this.preferenceManager;
            PreferenceGroup currentScreen = manager.preferenceScreen;
            // Only a different screen replaces the current one, so a repeated call with the same
            // screen changes nothing.
            if (preferenceScreen2 != currentScreen) {
                if (currentScreen != null) {
                    currentScreen.m();
                }
                manager.preferenceScreen = preferenceScreen2;
                if (preferenceScreen2 != null) {
                    hasPreferences = true;
                    if (initialized) {
                        Handler handler = this.handler;
                        // Message 1 is queued at most once, and only after initialization.
                        // Repeated calls before the handler runs add no duplicates.
                        if (!handler.hasMessages(1)) {
                            handler.obtainMessage(1).sendToTarget();
                        }
                    }
                }
            }
        }
    }
}
