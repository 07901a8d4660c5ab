/*
 * Handles font and size callbacks for one of two targets, chosen by kind: kind 0 holds a Chip, and
 * any other kind holds a ChipStateHolder. For a Chip, a typeface result sets the text again and
 * forces a new layout and redraw. For a holder, either callback marks it dirty and calls onChanged
 * on the listener from listenerRef when one is there, except that applyTypeface with z true does
 * nothing.
 */
package app.chip;

import android.graphics.Typeface;

import app.text.ChipStateHolder;
import app.text.ChipStateListener;
import app.util2.AppUtils;

import com.google.android.material.chip.Chip;

public final class ChipCallback extends AppUtils {
    /**
     * kind decides how target is cast, so a target of the wrong type for its kind throws
     * ClassCastException at the first callback.
     */
    public final int kind;
    public final Object target;

    public ChipCallback(int i, Object obj) {
        super();
        this.kind = i;
        this.target = obj;
    }

    private final void noop(int i) {
    }

    @Override
    public final void setMinimumHeightPx(int i) {
        // Kind 0 ignores a height change, while a holder reacts to it in the same way as to an
        // accepted typeface change.
        switch(kind) {
            case 0: break;
            default:
                ChipStateHolder chipStateHolder = (ChipStateHolder)this.target;
                chipStateHolder.dirty = true;
                ChipStateListener chipStateListener = (ChipStateListener)chipStateHolder.listenerRef.get();
                if(chipStateListener != null) {
                    chipStateListener.onChanged();
                }

                break;
        }
    }

    @Override
    public final void applyTypeface(Typeface typeface, boolean z) {
        switch(kind) {
            case 0:
                ChipDrawable drawable = ((Chip)this.target).g;
                Chip chip = (Chip)this.target;
                // When F0 is set on g, the text comes from G; otherwise the current text is set
                // again. In both cases requestLayout and invalidate make the chip measure and draw
                // again.
                chip.setText(drawable.F0 ? drawable.G : chip.getText());
                Chip sameChip = (Chip)this.target;
                sameChip.requestLayout();
                sameChip.invalidate();
                break;
            default:
                if(!z) {
                    ChipStateHolder chipStateHolder = (ChipStateHolder)this.target;
                    chipStateHolder.dirty = true;
                    ChipStateListener chipStateListener = (ChipStateListener)chipStateHolder.listenerRef.get();
                    if(chipStateListener != null) {
                        chipStateListener.onChanged();
                    }

                }

                break;
        }
    }
}
