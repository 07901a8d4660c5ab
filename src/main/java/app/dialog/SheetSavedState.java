/*
 * Snapshots a bottom sheet's state, peek height and three flags and restores them from a parcel.
 * All five are written and read as ints in one fixed order after the base state. ParcelCreator
 * with kind 0 rebuilds instances.
 */
package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.savedstate.AbstractSavedState;

public final class SheetSavedState extends AbstractSavedState {

    public final int state;
    public final int peekHeight;
    public final boolean fitToContents;
    public final boolean hideable;

    public SheetSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        // Reads must follow the order of writeToParcel exactly; for the flags, any value other
        // than 1 reads as false.
        state = source.readInt();
        peekHeight = source.readInt();
        fitToContents = source.readInt() == 1;
        hideable = source.readInt() == 1;
        skipCollapsed = source.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(state);
        out.writeInt(peekHeight);
        out.writeInt(fitToContents ? 1 : 0);
        out.writeInt(hideable ? 1 : 0);
        out.writeInt(skipCollapsed ? 1 : 0);
    }

    /**
     * Starts from the empty base state, so no parent view state is kept, and copies the sheet's
     * fields G, d, b_2, D and E in that order.
     */
    public SheetSavedState(BottomSheetBehavior b) {
        super(AbsSavedState.EMPTY_STATE);
        state = b.G;
        peekHeight = b.d;
        fitToContents = b.b_2;
        hideable = b.D;
        skipCollapsed = b.E;
    }

    public static final Parcelable.Creator<SheetSavedState> CREATOR = new ParcelCreator(0);

    public final boolean skipCollapsed;
}
