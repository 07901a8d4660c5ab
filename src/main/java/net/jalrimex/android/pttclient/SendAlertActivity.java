/*
 * Shows the application's peer identity and access code while the application's pttMode is "P",
 * and turns PTT-key releases into alerts sent through the application; in any other mode onCreate
 * finishes the screen at once. onResume gives the application a StartupTask bound to this activity
 * and turns alert notification on, and onPause clears both, so the callback exists only while the
 * screen is in the foreground. Key handling is done here: the emergency-key release opens
 * ContactsActivity, Back finishes, and every other key event that reaches onKeyDown or onKeyUp is
 * swallowed.
 */
package net.jalrimex.android.pttclient;

import app.ui.StartupTask;

import app.ptt.DeviceProfile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class SendAlertActivity extends AppCompatActivity {

    public Vibrator vibe;
    /**
     * applyModelDefaults is called in onCreate, before any key code or text size is read from this
     * profile.
     */
    public final DeviceProfile keys = new DeviceProfile();

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // dispatchKeyEvent runs before onKeyDown and onKeyUp, so an emergency-key release is taken
        // here and never reaches onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == keys.emergencyKeyCode) {
            // Open the contacts list
            startActivity(new Intent(this, ContactsActivity.class));
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for every key down, not only Back, keeps all key presses away from the
        // default Activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) finish();
        return true;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("SendAlertActivity", "onKeyUp " + event);
        // Volume keys count as PTT only when the profile reports no hardware PTT key; with
        // hasHardwarePtt true, a volume release sends nothing but is still consumed.
        if (keyCode == keys.pttKeyCode || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || (!keys.hasHardwarePtt && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                || (!keys.hasHardwarePtt && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            ((PTTClientApplication) getApplication()).emitPttAlert("SendAlertActivity");
        }
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);
        TextView tv = (TextView) findViewById(R.id.text);
        keys.applyModelDefaults();
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            bundle.getString("message");
        }

        // Objects.equals accepts a null pttMode, which leads to the finish branch.
        if (Objects.equals(((PTTClientApplication) getApplication()).pttMode, "P")) {

            PTTClientApplication app = (PTTClientApplication) getApplication();
            String dni = app.getDni();
            StringBuilder loadingText = new StringBuilder();
            // The peer line falls back to peerId when dni is null or empty, e.g. an empty dni with
            // peerId 42 shows "PEER: 42".
            loadingText.append("PEER: ").append(dni != null && dni.length() > 0 ? dni : String.valueOf(app.peerId)).append("\n")
                    .append(app.accessCode).append("\n\nPRESS PTT KEY TO SEND ALERT");

            tv.setText(loadingText.toString());
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(keys.largeTextSize);
        } else {
            finish();
        }


    }


    @Override
    public final void onResume() {
        super.onResume();

        PTTClientApplication app = (PTTClientApplication) getApplication();
        app.notifyOnAlert = true;
        // A new StartupTask is created on each resume and is dropped again in onPause.
        app.alertCallback = new StartupTask(this, app);

    }

    @Override
    public final void onPause() {

        PTTClientApplication app = (PTTClientApplication) getApplication();
        // The callback is cleared before super.onPause so the application stops holding this
        // activity once it leaves the foreground.
        app.alertCallback = null;
        app.notifyOnAlert = false;
        super.onPause();
    }

}
