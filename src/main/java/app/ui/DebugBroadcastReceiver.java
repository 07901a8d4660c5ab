/*
 * Logs the contents of a broadcast according to a kind fixed at construction. Kind 0 dumps every
 * extra of a ringer mode change and logs an extra marker when the new mode is vibrate. Kind 1 logs
 * the action of an SOS key event. Kind 2 reads a download id extra, defaulting to -1 when it is
 * absent. Any other kind does nothing.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

/**
 * Broadcast receiver that logs ringer mode changes and SOS key events.
 */
public final class DebugBroadcastReceiver extends BroadcastReceiver {

    /**
     * Which broadcast this receiver handles.
     */
    public final int kind;

    public DebugBroadcastReceiver(int kind) {
        this.kind = kind;
    }

    private void handleIntent(Context context, Intent intent) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                Log.d("MainActivity", "ringerModeChangeIntentReceiver:" + intent.toString());
                Set<String> keys = intent.getExtras().keySet();
                Iterator<String> keyIter = keys.iterator();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    Log.d("MainActivity", "ringerModeChangeIntentReceiver:" + key);
                    // The type of each extra is unknown, so it is logged as a string, an int
                    // (default -1) and a boolean (default false). Getters that do not match the
                    // stored type return their defaults.
                    Log.d("MainActivity", "ringerModeChangeIntentReceiver:" + intent.getStringExtra(key));
                    Log.d("MainActivity", "ringerModeChangeIntentReceiver:" + intent.getIntExtra(key, -1));
                    Log.d("MainActivity", "ringerModeChangeIntentReceiver:" + intent.getBooleanExtra(key, false));
                    if (key.equals("android.media.EXTRA_RINGER_MODE")) {
                        Log.d("MainActivity", "ringerModeChangeIntentReceiver:a");
                        // The vibrate marker is logged only for the ringer mode key when its int
                        // value equals AudioManager.RINGER_MODE_VIBRATE.
                        if (intent.getIntExtra(key, -1) == AudioManager.RINGER_MODE_VIBRATE) {
                            Log.d("MainActivity", "ringerModeChangeIntentReceiver:b");
                        }
                    }
                }
                break;
            }
            case 1: {
                Log.d("MainActivity", "KeyEvent(SOS)-message:" + intent.getAction());
                break;
            }
            case 2: {
                long downloadId = intent.getLongExtra("extra_download_id", -1L);
                break;
            }
        }
    }
}
