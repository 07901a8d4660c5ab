/*
 * Holds fixed Android state-set arrays, built once in the static block, and static helpers that
 * read a ColorStateList. getStateColor picks a state's color and, from API 21, boosts its alpha.
 * checkRippleColor replaces a null list and warns about a transparent default.
 * isEnabledInteractive tests a state set for enabled plus an interaction state.
 */
package app.drawable;

import androidx.core.graphics.ColorUtils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

public abstract class StateListColors {
    /**
     * Computed once when the class loads; getStateColor uses it to decide whether alpha is
     * doubled.
     */
    public static final boolean isApi21OrLater;
    public static final int[] statePressed;
    public static final int[] stateHoveredFocused;
    public static final int[] stateFocused;
    public static final int[] stateHovered;
    public static final int[] stateSelectedPressed;
    public static final int[] stateSelectedHoveredFocused;
    public static final int[] stateSelectedFocused;
    public static final int[] stateSelectedHovered;
    public static final int[] stateSelected;
    public static final int[] stateEnabledPressed;
    public static final String TAG;

    static {
        isApi21OrLater = Build.VERSION.SDK_INT >= 21;
        statePressed = new int[]{android.R.attr.state_pressed};
        stateHoveredFocused = new int[]{android.R.attr.state_hovered, android.R.attr.state_focused};
        stateFocused = new int[]{android.R.attr.state_focused};
        stateHovered = new int[]{android.R.attr.state_hovered};
        stateSelectedPressed = new int[]{android.R.attr.state_selected, android.R.attr.state_pressed};
        stateSelectedHoveredFocused = new int[]{android.R.attr.state_selected, android.R.attr.state_hovered, android.R.attr.state_focused};
        stateSelectedFocused = new int[]{android.R.attr.state_selected, android.R.attr.state_focused};
        stateSelectedHovered = new int[]{android.R.attr.state_selected, android.R.attr.state_hovered};
        stateSelected = new int[]{android.R.attr.state_selected};
        stateEnabledPressed = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};
        TAG = StateListColors.class.getSimpleName();
    }

    /**
     * Looks up the color for stateSet, falling back to the list's default, or uses 0 when the list
     * is null. On API 21 and later the alpha is doubled and capped at 255 with RGB kept: alpha 64
     * becomes 128, and alpha 144 would be 288 so it becomes 255.
     */
    public static int getStateColor(ColorStateList colorStateList, int[] stateSet) {
        int colorForState;
        if (colorStateList != null) {
            colorForState = colorStateList.getColorForState(stateSet, colorStateList.getDefaultColor());
        } else {
            colorForState = 0;
        }
        return isApi21OrLater ? ColorUtils.setAlphaComponent(colorForState, Math.min(Color.alpha(colorForState) * 2, 255)) : colorForState;
    }

    /**
     * Returns a non-null list unchanged, and a null list as one whose every state is color 0. The
     * warning fires only on API 22 to 27, when the default color has alpha 0 but the
     * enabled-and-pressed color does not.
     */
    public static ColorStateList checkRippleColor(ColorStateList colorStateList) {
        if (colorStateList != null) {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= 22 && sdkInt <= 27 && Color.alpha(colorStateList.getDefaultColor()) == 0 && Color.alpha(colorStateList.getColorForState(stateEnabledPressed, 0)) != 0) {
                Log.w(TAG, "Use a non-transparent color for the default color as it will be used to finish ripple animations.");
            }
            return colorStateList;
        }
        return ColorStateList.valueOf(0);
    }

    /**
     * True only when stateSet holds state_enabled and at least one of focused, pressed or hovered,
     * in any order; other states are ignored, and an empty set gives false.
     */
    public static boolean isEnabledInteractive(int[] stateSet) {
        boolean hasEnabled = false;
        boolean hasInteraction = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                hasEnabled = true;
            } else if (state != android.R.attr.state_focused && state != android.R.attr.state_pressed && state != android.R.attr.state_hovered) {
                continue;
            } else {
                hasInteraction = true;
            }
        }
        if (hasEnabled && hasInteraction) {
            return true;
        }
        return false;
    }
}
