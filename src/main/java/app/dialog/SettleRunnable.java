/*
 * Drives a bottom sheet's settle animation one frame at a time. While the drag helper still
 * reports movement, the runnable reposts itself for the next animation frame. Once settling ends,
 * it sets the sheet's state to the stored target. pending is cleared after every run, including a
 * repost.
 */
package app.dialog;

import app.view.ViewAnimations;
import app.view.ViewCompat;

import app.gesture.DragHelper;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.WeakHashMap;

public final class SettleRunnable implements Runnable {
    public final BottomSheetBehavior behavior;
    public final View view;
    public int state;
    public boolean pending;

    public SettleRunnable(BottomSheetBehavior behavior, View view, int targetState) {
        this.behavior = behavior;
        this.view = view;
        this.state = targetState;
    }

    @Override
    public final void run() {
        BottomSheetBehavior sheet = behavior;
        DragHelper helper = sheet.H;
        // A null helper counts as finished, so the target state is applied at once.
        if (helper != null && helper.continueSettling()) {
            WeakHashMap tags = ViewCompat.registry;
            ViewAnimations.postOnAnimation(view, this);
        } else {
            sheet.B(state);
        }
        pending = false;
    }
}
