/*
 * Wraps another font callback so that a retrieved typeface is first applied to a TextPaint's
 * measure state through its TextAppearance; failures pass through unchanged.
 */
package app.util2;

import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

public final class PaintTypefaceCallback extends TextAppearanceFontCallback {
    public final TextAppearanceFontCallback callback;
    public final TextAppearance textState;
    public final TextPaint paint;

    public PaintTypefaceCallback(TextAppearance state, TextPaint paint, TextAppearanceFontCallback callback) {
        this.textState = state;
        this.paint = paint;
        this.callback = callback;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        this.callback.onFontRetrievalFailed(reason);
    }

    @Override
    public final void onFontRetrieved(Typeface tf, boolean systemFont) {
        // Updating the paint before forwarding means the wrapped callback already sees
        // measurements with the new typeface.
        this.textState.updateTextPaintMeasureState(this.paint, tf);
        this.callback.onFontRetrieved(tf, systemFont);
    }
}
