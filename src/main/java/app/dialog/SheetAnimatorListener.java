/*
 * Forwards each animation frame's value to one of six targets chosen by kind. The targets are a
 * bottom sheet background's interpolation, a redraw of a fragment's content parent, a tab layout
 * scroll, a popup's alpha, a text input layout's expansion, or a scroll indicator's alpha. The
 * animator's value type must match the kind: Integer for kind 2 and Float for the others that read
 * it, or the cast fails.
 */
package app.dialog;

import app.popup.PopupController;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.fragment.app.j_2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import app.shape.WrappedDrawable;

import app.support.ContentHolder;

import app.list.ScrollIndicator;

public final class SheetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;

    public final Object target;

    public SheetAnimatorListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public SheetAnimatorListener(j_2 fragment, View tabView) {
        kind = 1;
        target = fragment;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (kind) {
            case 0: {
                float value = ((Float) animator.getAnimatedValue()).floatValue();
                BottomSheetBehavior sheet = (BottomSheetBehavior) target;
                WrappedDrawable material = sheet.i;
                // Invalidates only when the value actually changes, so repeated frames with the
                // same interpolation cause no redraw; a missing drawable is skipped.
                if (material != null && material.state.interpolation != value) {
                    material.state.interpolation = value;
                    material.dirty = true;
                    material.invalidateSelf();
                }
                break;
            }
            // Only asks the parent of the content view to redraw; the animated value is not read.
            case 1: {
                j_2 fragment = (j_2) target;
                ((View) ((ContentHolder) fragment.d_3).content.getParent()).invalidate();
                break;
            }
            case 2: {
                int scrollAmount = ((Integer) animator.getAnimatedValue()).intValue();
                TabLayout layout = (TabLayout) target;
                layout.scrollTo(scrollAmount, 0);
                break;
            }
            case 3: {
                float alpha = ((Float) animator.getAnimatedValue()).floatValue();
                PopupController controller = (PopupController) target;
                controller.contentView.setAlpha(alpha);
                break;
            }
            case 4: {
                float expansion = ((Float) animator.getAnimatedValue()).floatValue();
                TextInputLayout inputLayout = (TextInputLayout) target;
                inputLayout.J0.i(expansion);
                break;
            }
            default: {
                float progress = ((Float) animator.getAnimatedValue()).floatValue();
                // Maps progress from 0 to 1 onto alpha from 0 to 255 by truncation, so 0.5 gives
                // 127. The alpha goes to both thumb and track before the host view is redrawn.
                int alpha = (int) (progress * 255.0f);
                ScrollIndicator holder = (ScrollIndicator) target;
                holder.thumbDrawable.setAlpha(alpha);
                holder.trackDrawable.setAlpha(alpha);
                holder.hostView.invalidate();
            }
        }
    }
}
