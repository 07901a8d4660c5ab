/*
 * Reads the media-button KeyEvent from an intent through the type-checked getParcelableExtra
 * overload.
 */
package app.net;

import android.content.Intent;
import android.view.KeyEvent;

public abstract class KeyEventExtractor {
    public static Object getKeyEventExtra(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.KEY_EVENT", KeyEvent.class);
    }
}
