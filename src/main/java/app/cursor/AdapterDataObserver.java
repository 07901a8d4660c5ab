/*
 * Relays DataSetObserver callbacks to target, which must have the class that kind selects, or the
 * cast fails on the first callback.
 */
package app.cursor;

import android.database.DataSetObserver;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.widget.ListPopupDialog;

/**
 * Forwards data set changes to an adapter (kind 0), a TabLayout (kind 1),
 * a ViewPager (kind 2) or a popup list (any other kind).
 */
public final class AdapterDataObserver
extends DataSetObserver {
    public final int kind;
    public final Object target;

    public AdapterDataObserver(int n, Object object) {
        this.kind = n;
        this.target = object;
    }

    @Override
    public final void onChanged() {
        switch (this.kind) {
            case 0: {
                ObservableCursorAdapter observableCursorAdapter = (ObservableCursorAdapter)this.target;
                // dataValid is set before notifying, so views redrawn by the notification see the
                // new state; onInvalidated clears it in the same order.
                observableCursorAdapter.dataValid = true;
                observableCursorAdapter.notifyDataSetChanged();
                return;
            }
            // Tabs and pager handle change and invalidation alike, calling the same method in both
            // callbacks.
            case 1: {
                ((TabLayout)this.target).e();
                return;
            }
            case 2: {
                ((ViewPager)this.target).e();
                return;
            }
            default: {
                ListPopupDialog listPopupDialog = (ListPopupDialog)this.target;
                // Only a popup that is already showing is shown again to refresh it; a hidden
                // popup stays hidden.
                if (listPopupDialog.popup.isShowing()) {
                    listPopupDialog.show();
                }
                return;
            }
        }
    }

    @Override
    public final void onInvalidated() {
        switch (this.kind) {
            case 0: {
                ObservableCursorAdapter observableCursorAdapter = (ObservableCursorAdapter)this.target;
                observableCursorAdapter.dataValid = false;
                observableCursorAdapter.notifyDataSetInvalidated();
                return;
            }
            case 1: {
                ((TabLayout)this.target).e();
                return;
            }
            case 2: {
                ((ViewPager)this.target).e();
                return;
            }
            // Invalidation closes the popup instead of refreshing it.
            default: {
                ((ListPopupDialog)this.target).dismiss();
                return;
            }
        }
    }
}
