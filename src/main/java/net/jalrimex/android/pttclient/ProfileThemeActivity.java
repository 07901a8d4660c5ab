package net.jalrimex.android.pttclient;

import app.ui.ClickDispatcher;

import app.model.ProfileSettings;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Theme of one profile (extra "profile_id"): light, dark or follow system. Save stores it through
 * ClickDispatcher mode 2.
 */
public class ProfileThemeActivity extends AppCompatActivity {

    public static int NONE;

    public ProfileSettings profileController;
    public long profileId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_theme);

        profileController = ((PTTClientApplication) getApplication()).getProfileStore();
        profileId = getIntent().getLongExtra("profile_id", profileController.getActiveProfileId());

        RadioGroup themeGroup = (RadioGroup) findViewById(R.id.radio_group_theme);
        // The stored theme of the profile starts checked; anything but light and follow_system is
        // dark, as ClickDispatcher saves it.
        String theme = ProfileSettings.getThemeName(profileController.dbHelper.getProfile(profileId));
        if ("light".equals(theme)) {
            themeGroup.check(R.id.radio_theme_light);
        } else if ("follow_system".equals(theme)) {
            themeGroup.check(R.id.radio_theme_follow_system);
        } else {
            themeGroup.check(R.id.radio_theme_dark);
        }
        findViewById(R.id.theme_save).setOnClickListener(new ClickDispatcher(this, themeGroup, 2));
    }
}
