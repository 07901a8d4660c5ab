/*
 * Saved state that carries one Bundle beyond the base state, read by the parcel constructor and
 * written after the base data; CREATOR comes from ParcelCreator(4).
 */
package app.navigation;

import app.dialog.ParcelCreator;

import state.SavedStateBase;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class NavSavedState extends SavedStateBase {
    public static final Parcelable.Creator<NavSavedState> CREATOR = new ParcelCreator(4);
    public Bundle bundle;

    public NavSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        this.bundle = source.readBundle(loader);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, to match the read order in the constructor.
        dest.writeBundle(this.bundle);
    }

    public NavSavedState(Parcelable superState) {
        super(superState);
    }
}
