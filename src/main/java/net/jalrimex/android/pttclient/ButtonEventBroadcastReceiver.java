package net.jalrimex.android.pttclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media-button receiver of API levels below 21 (SocketService registers it with the AudioManager).
 * Like MediaButtonCallback on newer levels, it turns the record and headset-hook buttons into
 * in-package PTT down and up broadcasts.
 */
public class ButtonEventBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_MEDIA_RECORD && keyCode != KeyEvent.KEYCODE_HEADSETHOOK) {
            return;
        }
        // Only the first press sends PTT down, so holding the button does not send it again.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            Intent sendIntent = new Intent("net.jalrimex.android.pttclient.BT_PTT_DOWN");
            sendIntent.setPackage(context.getPackageName());
            context.sendBroadcast(sendIntent);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            Intent sendIntent = new Intent("net.jalrimex.android.pttclient.BT_PTT_UP");
            sendIntent.setPackage(context.getPackageName());
            context.sendBroadcast(sendIntent);
        }
        // The other media receivers never see these two keys.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
