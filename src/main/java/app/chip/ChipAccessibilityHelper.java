/*
 * Exposes a Chip to touch exploration as virtual views: l lists the view ids, and o fills in the
 * node for one id. Id 0 is always listed, and id 1 only under the chip-state checks in l. Only id
 * 1 gets a description drawn from the close icon or the text, bounds from Chip.a, a click action
 * and the chip's enabled state. Any other id gets an empty description and Chip.x as its bounds.
 */
package app.chip;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import app.accessibility.AccessibilityAction;
import app.accessibility.AccessibilityNodeInfoCompat;
import app.explore.ExploreByTouchHelper;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

public final class ChipAccessibilityHelper extends ExploreByTouchHelper {
    public final Chip chip;

    /**
     * chip is the view whose state is read, while chip2 goes to the superclass, so the two are not
     * required to be the same view.
     */
    public ChipAccessibilityHelper(Chip chip, Chip chip2) {
        super(chip2);
        this.chip = chip;
    }

    @Override
    public final void l(ArrayList arrayList) {
        // Id 0 is added before any check, so each call adds at least one id.
        arrayList.add(0);
        Rect rect = Chip.x;
        Chip chip = this.chip;
        if(chip.c()) {
            ChipDrawable drawable = chip.g;
            // Id 1 is added only when chip.c() is true, g is non-null with M set, and j is
            // non-null.
            if(drawable != null && drawable.M && chip.j != null) {
                arrayList.add(1);
            }
        }
    }

    @Override
    public final void o(int i, AccessibilityNodeInfoCompat accessibilityNodeInfoCompat) {
        AccessibilityNodeInfo accessibilityNodeInfo = accessibilityNodeInfoCompat.a;
        CharSequence label = "";
        // Every id but 1, including 0, ends here with empty text and no click action.
        if(i != 1) {
            accessibilityNodeInfo.setContentDescription("");
            accessibilityNodeInfo.setBoundsInParent(Chip.x);
            return;
        }
        Chip chip = this.chip;
        CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
        if(closeIconContentDescription != null) {
            accessibilityNodeInfo.setContentDescription(closeIconContentDescription);
        } else {
            CharSequence text = chip.getText();
            Context context = chip.getContext();
            if(!TextUtils.isEmpty(text)) {
                label = text;
            }
            // With no close-icon description, the chip's text (or "" when it is null or empty)
            // fills the format argument of a string resource, and the result is trimmed of leading
            // and trailing whitespace.
            accessibilityNodeInfo.setContentDescription(context.getString(2131886200, new Object[]{label}).trim());
        }
        accessibilityNodeInfo.setBoundsInParent(Chip.a(chip));
        accessibilityNodeInfoCompat.b(AccessibilityAction.ACTION_CLICK);
        accessibilityNodeInfo.setEnabled(chip.isEnabled());
    }
}
