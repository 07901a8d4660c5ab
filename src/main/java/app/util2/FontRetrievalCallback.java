/*
 * Records a font lookup result in a TextAppearanceState and forwards it. On failure it marks the
 * state resolved and passes the reason to setMinimumHeightPx. On success it applies
 * state.textStyle to the typeface, stores the result and forwards it with systemFont false.
 */
package app.util2;

import android.graphics.Typeface;

import fonts.TypefaceCallback;

public final class FontRetrievalCallback extends TypefaceCallback {
    public final TextAppearanceState state;
    public final AppUtils callback;

    public FontRetrievalCallback(TextAppearanceState state, AppUtils callback) {
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final void onRetrievalFailed(int reason) {
        this.state.fontResolved = true;
        this.callback.setMinimumHeightPx(reason);
    }

    @Override
    public final void onTypefaceRetrieved(Typeface tf) {
        TextAppearanceState state = this.state;
        Typeface create = Typeface.create(tf, state.textStyle);
        state.font = create;
        state.fontResolved = true;
        this.callback.applyTypeface(create, false);
    }
}
