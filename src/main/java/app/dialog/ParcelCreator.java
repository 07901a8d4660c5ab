/*
 * Recreates saved view states from a parcel, with kind selecting the saved-state class, and builds
 * arrays of that class. A kind value must map to the same class in all three switches: 0 is the
 * bottom sheet state and 1 to 4 are the button, checkable, field and panel states. Kind 5 is the
 * empty base state, 6 to 12 run from the drawer state to the toolbar state, and any other value
 * gives the layout state. SheetSavedState's CREATOR uses kind 0.
 */
package app.dialog;

import app.button.ButtonSavedState;
import app.drawer.DrawerSavedState;
import app.field.CheckableSavedState;
import app.field.FieldSavedState;
import app.layout.LayoutSavedState;
import app.list.ListSavedState;
import app.navigation.NavSavedState;
import app.pager.PagerSavedState;
import app.panel.PanelSavedState;
import app.popup.PopupSavedState;
import app.savedstate.AbstractSavedState;
import app.widget.SearchSavedState;
import app.widget.ToolbarSavedState;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel in, ClassLoader loader) {
        // The class loader is handed on unchanged to the chosen state constructor.
        switch (kind) {
            case 0:  return new SheetSavedState(in, loader);
            case 1:  return new ButtonSavedState(in, loader);
            case 2:  return new CheckableSavedState(in, loader);
            case 3:  return new FieldSavedState(in, loader);
            case 4:  return new PanelSavedState(in, loader);
            case 5:
                // A non-null parent state cannot be represented by the shared EMPTY_STATE
                // instance, so reading stops with an exception rather than silently dropping it.
                if (in.readParcelable(loader) != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return AbstractSavedState.EMPTY_STATE;
            case 6:  return new DrawerSavedState(in, loader);
            case 7:  return new NavSavedState(in, loader);
            case 8:  return new PopupSavedState(in, loader);
            case 9:  return new ListSavedState(in, loader);
            case 10: return new PagerSavedState(in, loader);
            case 11: return new SearchSavedState(in, loader);
            case 12: return new ToolbarSavedState(in, loader);
            default: return new LayoutSavedState(in, loader);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (kind) {
            case 0:  return new SheetSavedState[size];
            case 1:  return new ButtonSavedState[size];
            case 2:  return new CheckableSavedState[size];
            case 3:  return new FieldSavedState[size];
            case 4:  return new PanelSavedState[size];
            case 5:  return new AbstractSavedState[size];
            case 6:  return new DrawerSavedState[size];
            case 7:  return new NavSavedState[size];
            case 8:  return new PopupSavedState[size];
            case 9:  return new ListSavedState[size];
            case 10: return new PagerSavedState[size];
            case 11: return new SearchSavedState[size];
            case 12: return new ToolbarSavedState[size];
            default: return new LayoutSavedState[size];
        }
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        switch (kind) {
            case 0:  return new SheetSavedState(in, null);
            case 1:  return new ButtonSavedState(in, null);
            case 2:  return new CheckableSavedState(in, null);
            case 3:  return new FieldSavedState(in, null);
            case 4:  return new PanelSavedState(in, null);
            case 5:
                if (in.readParcelable(null) != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return AbstractSavedState.EMPTY_STATE;
            case 6:  return new DrawerSavedState(in, null);
            case 7:  return new NavSavedState(in, null);
            case 8:  return new PopupSavedState(in, null);
            case 9:  return new ListSavedState(in, null);
            case 10: return new PagerSavedState(in, null);
            case 11: return new SearchSavedState(in, null);
            case 12: return new ToolbarSavedState(in, null);
            default: return new LayoutSavedState(in, null);
        }
    }
}
