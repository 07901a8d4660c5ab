/*
 * Shows the application name from resources and, when the package manager returns the installed
 * version name, adds it on a second line of the about text.
 */
package net.jalrimex.android.pttclient;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen: the application's name and installed version.
 */
public class AboutNetworkRadioActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle("About Network Radio");

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves the version null, so the text falls back to the
            // application name alone.
            version = null;
        }
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name)
                + (version != null ? "\nVersion " + version : ""));
    }
}
