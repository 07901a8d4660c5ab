package app.databinding;

import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

/** Views of activity_main: the root and the loading overlay. */
public final class MainBinding {
    public final ConstraintLayout root;
    public final FrameLayout loadingOverlay;

    public MainBinding(ConstraintLayout root, FrameLayout loadingOverlay) {
        this.root = root;
        this.loadingOverlay = loadingOverlay;
    }
}
