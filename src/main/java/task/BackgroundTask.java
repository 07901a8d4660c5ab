package task;

import android.media.ToneGenerator;
import android.util.Log;

/**
 * Plays one tone on its own thread (CompatUtils.startBackgroundTask): a ToneGenerator on the
 * stream at the volume (0-100) sounds the tone for the duration, then is released.
 */
public final class BackgroundTask implements Runnable {
    public final int stream;
    public final int volume;
    public final int tone;
    public final int durationMs;

    public BackgroundTask(int stream, int volume, int tone, int durationMs) {
        this.stream = stream;
        this.volume = volume;
        this.tone = tone;
        this.durationMs = durationMs;
    }

    @Override
    public final void run() {
        ToneGenerator generator = null;
        try {
            generator = new ToneGenerator(this.stream, this.volume);
            generator.startTone(this.tone, this.durationMs);
            // Releasing stops the tone, so the thread waits for it to finish first.
            Thread.sleep(this.durationMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Log.w("TonePlayer", "tone " + this.tone + " failed", e);
        } finally {
            if (generator != null) {
                generator.release();
            }
        }
    }
}
