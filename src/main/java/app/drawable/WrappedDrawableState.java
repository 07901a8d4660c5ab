/*
 * Drawable.ConstantState that carries a WrappedDrawable and a mutated flag, so newDrawable can
 * hand out WrappingDrawable copies.
 */
package app.drawable;

import app.graphics.WrappedDrawable;

import android.graphics.drawable.Drawable;

public final class WrappedDrawableState extends Drawable.ConstantState {
    public boolean mutated;

    public final WrappedDrawable wrappedDrawable;

    /**
     * Copies by asking the source drawable's own drawableState for a new drawable, which must be a
     * WrappedDrawable or the cast throws; the mutated flag is carried over.
     */
    public WrappedDrawableState(WrappedDrawableState wrappedDrawableState) {
        Drawable.ConstantState constantState = wrappedDrawableState.wrappedDrawable.drawableState;
        this.wrappedDrawable = (WrappedDrawable) constantState.newDrawable();
        this.mutated = wrappedDrawableState.mutated;
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final int getChangingConfigurations() {
        return 0;
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final Drawable newDrawable() {
        return new WrappingDrawable(new WrappedDrawableState(this));
    }

    public WrappedDrawableState(WrappedDrawable wrappedDrawable) {
        this.wrappedDrawable = wrappedDrawable;
        this.mutated = false;
    }
}
