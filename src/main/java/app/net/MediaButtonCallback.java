/*
 * Maps media-button presses onto push-to-talk. Presses of the record and headset-hook keys become
 * package-scoped PTT down and PTT up broadcasts. Events with no key event and all other keys fall
 * through to the default MediaSession handling.
 */
package app.net;

import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Build;
import android.view.KeyEvent;

import net.jalrimex.ptt.core.android.service.SocketService;

public final class MediaButtonCallback extends MediaSession.Callback {
    public final SocketService service;

    public MediaButtonCallback(SocketService service) {
        this.service = service;
    }

    @Override
    public final boolean onMediaButtonEvent(Intent mediaButtonIntent) {
        KeyEvent event;
        // On API 33 and later the key event is read through KeyEventExtractor; older releases use
        // the untyped getParcelableExtra.
        if (Build.VERSION.SDK_INT >= 33) {
            event = (KeyEvent) KeyEventExtractor.getKeyEventExtra(mediaButtonIntent);
        } else {
            event = (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        }
        if (event == null) {
            return super.onMediaButtonEvent(mediaButtonIntent);
        }
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_MEDIA_RECORD && keyCode != KeyEvent.KEYCODE_HEADSETHOOK) {
            return super.onMediaButtonEvent(mediaButtonIntent);
        }
        // Action 0 is ACTION_DOWN. Requiring repeat count 0 means a held button sends one PTT
        // down, not one per auto-repeat.
        if (event.getAction() == 0 && event.getRepeatCount() == 0) {
            Intent sendIntent = new Intent("net.jalrimex.android.pttclient.BT_PTT_DOWN");
            sendIntent.setPackage(this.service.getPackageName());
            this.service.sendBroadcast(sendIntent);
            return true;
        } else if (event.getAction() == 1) {
            Intent sendIntent2 = new Intent("net.jalrimex.android.pttclient.BT_PTT_UP");
            sendIntent2.setPackage(this.service.getPackageName());
            this.service.sendBroadcast(sendIntent2);
            return true;
        } else {
            return true;
        }
    }
}
