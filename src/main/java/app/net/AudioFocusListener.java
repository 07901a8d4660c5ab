/*
 * Turns a loss of audio focus into a broadcast, limited to this app's package, that asks the app
 * to stop the current transmission.
 */
package app.net;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import net.jalrimex.ptt.core.android.service.SocketService;





public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final SocketService service;

    public AudioFocusListener(SocketService service) {
        this.service = service;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // -1 and -2 are AudioManager.AUDIOFOCUS_LOSS and AUDIOFOCUS_LOSS_TRANSIENT; focus gains
        // and duck-able losses return without a broadcast.
        if (focusChange != -1 && focusChange != -2) {
            return;
        }
        Context app = this.service.getApplication();
        Intent intent = new Intent("net.jalrimex.android.pttclient.STOP_CURRENT_TRANSMIT");
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
    }
}
