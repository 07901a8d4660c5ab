/*
 * A Parcelable saved state that carries, besides the superclass state, String-to-Bundle pairs held
 * in states. writeToParcel writes the entry count, then all keys as a string array, then all
 * Bundles as a typed array. The Parcel constructor reads them back in that same order and puts
 * each key and Bundle pair into a new states object.
 */
package app.savedstate2;

import app.dialog.ParcelCreator;

import O.b;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import n.k_2;

public final class ExtendableSavedState extends b {
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new ParcelCreator(7);
    public final k_2 states;

    public ExtendableSavedState(Parcelable parcelable) {
        super(parcelable);
        this.states = new k_2();
    }

    @Override
    public final String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The count written first tells the reading constructor how large to make both arrays.
        int size = this.states.e;
        parcel.writeInt(size);
        String[] keys = new String[size];
        Bundle[] bundles = new Bundle[size];
        for (int index = 0; index < size; index++) {
            keys[index] = (String) this.states.h(index);
            bundles[index] = (Bundle) this.states.j(index);
        }
        parcel.writeStringArray(keys);
        // Keys and Bundles are written as parallel arrays, so index i in one pairs with index i in
        // the other when read back.
        parcel.writeTypedArray(bundles, 0);
    }

    /**
     * Reads in exactly the order writeToParcel wrote: superclass state, count, keys, then Bundles.
     * Changing either side alone breaks restoration.
     */
    public ExtendableSavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        int readInt = parcel.readInt();
        String[] keys = new String[readInt];
        parcel.readStringArray(keys);
        Bundle[] bundles = new Bundle[readInt];
        parcel.readTypedArray(bundles, Bundle.CREATOR);
        this.states = new k_2(readInt);
        for (int i = 0; i < readInt; i++) {
            this.states.put(keys[i], bundles[i]);
        }
    }
}
