/*
 * Builds an audio focus request with voice-communication usage (2), speech content (1) and
 * transient exclusive gain (4). It submits the request to the AudioManager and returns that same
 * request object to the caller.
 */
package app.net;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class AudioFocusHelper {
    public static AudioFocusRequest requestFocus(AudioManager audioManager, AudioFocusListener audioFocusListener) {
        AudioAttributes build = new AudioAttributes.Builder().setUsage(2).setContentType(1).build();
        AudioFocusRequest build2 = new AudioFocusRequest.Builder(4).setAudioAttributes(build).setOnAudioFocusChangeListener(audioFocusListener).build();
        audioManager.requestAudioFocus(build2);
        return build2;
    }
}
