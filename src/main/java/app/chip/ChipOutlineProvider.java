/*
 * Gives a Chip's view its outline from the drawable g when one is set, and otherwise hands the
 * outline to ChipDrawableHelper.clearOutline.
 */
package app.chip;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import app.graphics.ChipDrawableHelper;

import com.google.android.material.chip.Chip;

public final class ChipOutlineProvider extends ViewOutlineProvider {
    public final Chip chip;

    public ChipOutlineProvider(Chip chip) {
        this.chip = chip;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        ChipDrawable drawable = this.chip.g;
        if(drawable != null) {
            drawable.getOutline(outline);
        } else {
            ChipDrawableHelper.clearOutline(outline);
        }
    }
}
