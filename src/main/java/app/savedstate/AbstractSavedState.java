/*
 * Base Parcelable saved state that carries a parent superState through parcelling. EMPTY_STATE
 * marks an absent parent in memory, and null marks it in the parcel.
 */
package app.savedstate;

import app.dialog.ParcelCreator;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbstractSavedState implements Parcelable {
    // Stands in for a missing superState.
    public static final EmptyState EMPTY_STATE = new EmptyState();
    public static final Parcelable.Creator<AbstractSavedState> CREATOR = new ParcelCreator(5);

    public final Parcelable superState;

    public AbstractSavedState(Parcelable superState) {
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        // A null argument is rejected, but EMPTY_STATE is stored as null, while the Parcel
        // constructor below maps a null it reads back to EMPTY_STATE.
        this.superState = superState != EMPTY_STATE ? superState : null;
    }

    public AbstractSavedState(Parcel in, ClassLoader loader) {
        Parcelable superState = in.readParcelable(loader);
        this.superState = superState != null ? superState : EMPTY_STATE;
    }

    public AbstractSavedState() {
        this.superState = null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(this.superState, flags);
    }
}
