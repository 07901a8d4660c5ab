package app.ui;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Builds a snackbar on the nearest suitable ancestor of the clicked view and hands it to the
 * shared queue.
 */
public final class SnackbarActionListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // Snackbar.make walks up to a CoordinatorLayout or the content frame and throws when
        // neither the view nor any ancestor is one.
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }
}
