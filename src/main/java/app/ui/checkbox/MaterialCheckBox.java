/*
 * A check box that reads an explicit button tint and a theme-colors flag from styled attributes
 * resolved through a Material theme overlay. When the flag is set and no tint is present at attach
 * time, it builds a four-state tint from theme colors, caches it in tintList and applies it.
 */
package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public final class MaterialCheckBox extends AppCompatCheckBox {

    /**
     * ColorStateList uses the first row that matches, so the rows line up with states indices 0 to
     * 3. A negated attribute means that state must be absent.
     */
    public static final int[][] CHECKED_STATES =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
            };

    public ColorStateList tintList;
    public boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        super(MaterialThemeOverlay.wrap(context, attrs, 2130969464, 2131952591), attrs);
        // Reads from the overlay-wrapped context given to super, so attributes resolve against the
        // overlay theme rather than the raw context.
        context = getContext();
        TypedArray attributes =
                ThemeEnforcement.obtainStyledAttributes(
                        context, attrs, R.styleable.MaterialCheckBox, 2130969464, 2131952591);
        if (attributes.hasValue(0)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, attributes, 0));
        }
        useMaterialThemeColors = attributes.getBoolean(1, false);
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int[] states = new int[4];
            int colorControlActivated =
                    MaterialColors.getColor(this, 2130968810);
            int colorOnSurface =
                    MaterialColors.getColor(this, 2130968824);
            int colorSurface = MaterialColors.getColor(this, 2130968839);
            // layer blends the second color over surface at the given alpha. Checked enabled uses
            // the activated color fully, enabled unchecked uses onSurface at 0.54, and both
            // disabled rows use onSurface at 0.38.
            states[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);
            states[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            states[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            states[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            tintList = new ColorStateList(CHECKED_STATES, states);
        }
        return tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tint is applied only when none exists, so a tint set from the attributes or in code
        // wins over the theme colors.
        if (useMaterialThemeColors
                && (Build.VERSION.SDK_INT >= 21
                        ? getButtonTintList()
                        : getSupportButtonTintList())
                        == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Clearing sets the tint to null, which also drops a tint that came from the
            // attributes.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }


}
