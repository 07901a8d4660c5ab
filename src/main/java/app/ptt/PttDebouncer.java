/*
 * Turns raw PTT key events into a strict alternation of accepted presses and releases and logs
 * every decision under one tag. Both methods share lastPressTime and pressed, and reset returns
 * them to the start state.
 */
package app.ptt;

import android.util.Log;

public final class PttDebouncer {
    public static void logEvent(long elapsedMs, String decision, int keyCode) {
        Log.d("PTT_DEBOUNCE", "keyCode=" + keyCode + " action=" + decision + " elapsedMs=" + elapsedMs);
    }

    public volatile long lastPressTime = 0L;
    public volatile boolean pressed = false;

    public final boolean press(long now, int keyCode) {
        long elapsed = now - this.lastPressTime;
        // Example: after an accepted event at 1000, a press at 1015 gives elapsed 15 and is
        // dropped. Release also updates lastPressTime, so a press too soon after a release is
        // dropped as well. A lastPressTime of 0 skips this check.
        if (elapsed < 20L && this.lastPressTime != 0L) {
            logEvent(elapsed, "PRESS_SUPPRESSED", keyCode);
            return false;
        }
        if (this.pressed) {
            logEvent(elapsed, "PRESS_IGNORED_ACTIVE", keyCode);
            return false;
        }
        this.lastPressTime = now;
        this.pressed = true;
        logEvent(elapsed, "PRESS_ACCEPTED", keyCode);
        return true;
    }

    public final boolean release(long now, int keyCode) {
        long elapsed = now - this.lastPressTime;
        if (!this.pressed) {
            logEvent(elapsed, "RELEASE_IGNORED_INACTIVE", keyCode);
            return false;
        }
        this.lastPressTime = now;
        this.pressed = false;
        logEvent(elapsed, "RELEASE_ACCEPTED", keyCode);
        return true;
    }

    public final void reset() {
        this.lastPressTime = 0L;
        this.pressed = false;
    }
}
