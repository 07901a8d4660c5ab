/*
 * Margin-aware layout params for chip children. The no-argument form uses -2,
 * ViewGroup.LayoutParams.WRAP_CONTENT, for both width and height.
 */
package app.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ChipLayoutParams extends ViewGroup.MarginLayoutParams {
    public ChipLayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ChipLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }

    public ChipLayoutParams() {
        super(-2, -2);
    }
}
