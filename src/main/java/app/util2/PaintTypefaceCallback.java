package app.util2;

import android.graphics.Typeface;
import android.text.TextPaint;

public final class PaintTypefaceCallback extends AppUtils {
    public final AppUtils callback;
    public final TextAppearanceState textState;
    public final TextPaint paint;

    public PaintTypefaceCallback(TextAppearanceState state, TextPaint paint, AppUtils callback) {
        this.textState = state;
        this.paint = paint;
        this.callback = callback;
    }

    @Override
    public final void setMinimumHeightPx(int reason) {
        // On failure the paint is left untouched and the reason is passed on unchanged.
        this.callback.setMinimumHeightPx(reason);
    }

    @Override
    public final void applyTypeface(Typeface tf, boolean systemFont) {
        // The paint is updated before forwarding, so the chained callback runs after the paint
        // already uses tf.
        this.textState.updateTextPaintTypeface(this.paint, tf);
        this.callback.applyTypeface(tf, systemFont);
    }
}
