/*
 * Connects chips to a ChipGroup as they are added and disconnects them when they are removed, and
 * then passes every add and remove event on to previousListener. An added chip gets a generated id
 * if it has none. If it is already checked, its id is passed to the group's b, and it receives the
 * group's k as its internal checked-change listener.
 */
package app.chip;

import android.view.View;
import android.view.ViewGroup;

import app.view.ViewIdGenerator;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public final class ChipGroupHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
    /**
     * When set, it still receives every event, including those for children that are not chips or
     * that belong to another parent.
     */
    public android.view.ViewGroup.OnHierarchyChangeListener previousListener;
    public final ChipGroup group;

    public ChipGroupHierarchyListener(ChipGroup chipGroup) {
        this.group = chipGroup;
    }

    @Override
    public final void onChildViewAdded(View parent, View child) {
        if(parent == this.group && (child instanceof Chip)) {
            // The id is filled in first, so b and any later use of the id see a generated value
            // rather than -1, which marks a view with no id.
            if(child.getId() == -1) {
                child.setId(ViewIdGenerator.generateViewId());
            }
            Chip chip = (Chip)child;
            if(chip.isChecked()) {
                ((ChipGroup)parent).b(chip.getId());
            }
            chip.setOnCheckedChangeListenerInternal(this.group.k);
        }
        ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener = this.previousListener;
        if(onHierarchyChangeListener != null) {
            onHierarchyChangeListener.onChildViewAdded(parent, child);
        }
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
        if(parent == this.group && (child instanceof Chip)) {
            ((Chip)child).setOnCheckedChangeListenerInternal(null);
        }
        ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener = this.previousListener;
        if(onHierarchyChangeListener != null) {
            onHierarchyChangeListener.onChildViewRemoved(parent, child);
        }
    }
}
