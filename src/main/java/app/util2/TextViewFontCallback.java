/*
 * Applies a font result to the TypefaceTextHelper held in target.value and does nothing once
 * cancelled. It uses its own stored typeface on failure and the retrieved one on success. Each
 * accepted call cancels the helper's current fontCallback, which can be this object, so later
 * results for it are ignored.
 */
package app.util2;

import android.graphics.Typeface;

import app.compat2.CompatHolder;

import internal.TypefaceTextHelper;

public final class TextViewFontCallback extends AppUtils {
    public boolean cancelled;
    public final CompatHolder target;
    public final Typeface typeface;

    public TextViewFontCallback(CompatHolder target, Typeface typeface) {
        this.typeface = typeface;
        this.target = target;
    }

    @Override
    public final void setMinimumHeightPx(int reason) {
        if (this.cancelled) {
            return;
        }
        TypefaceTextHelper helper = (TypefaceTextHelper) this.target.value;
        // Cancel the helper's pending font callback.
        TextViewFontCallback callback = helper.fontCallback;
        if (callback != null) callback.cancelled = true;
        // Identity comparison: recalculate runs only when a different Typeface object is set, even
        // if it renders the same.
        if (helper.typeface != this.typeface) {
            helper.typeface = this.typeface;
            helper.recalculate();
        }
    }

    @Override
    public final void applyTypeface(Typeface typeface, boolean systemFont) {
        if (this.cancelled) {
            return;
        }
        TypefaceTextHelper helper = (TypefaceTextHelper) this.target.value;
        TextViewFontCallback callback = helper.fontCallback;
        if (callback != null) callback.cancelled = true;
        if (helper.typeface != typeface) {
            helper.typeface = typeface;
            helper.recalculate();
        }
    }
}
