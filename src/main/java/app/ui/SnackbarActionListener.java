package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.SnackbarContentLayout;

import app.common.AccessibilityCompat;
import app.snackbar.SnackbarBuilder;
import app.snackbar.SnackbarCallback;
import app.snackbar.SnackbarRecord;
import app.support.CaCertificateInfo;

/**
 * Builds a snackbar on the nearest suitable ancestor of the clicked view and hands it to the
 * shared queue.
 */
public final class SnackbarActionListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        ViewGroup viewGroup = null;
        // Walk up the hierarchy to a CoordinatorLayout or the content frame
        do {
            if (view instanceof CoordinatorLayout) {
                viewGroup = (ViewGroup) view;
                break;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == 16908290) {
                    viewGroup = (ViewGroup) view;
                    break;
                }
                viewGroup = (ViewGroup) view;
            }
            if (view != null) {
                ViewParent parent = view.getParent();
                view = (parent instanceof View) ? (View) parent : null;
            }
        } while (view != null);
        if (viewGroup == null) {
            // Reached when neither the view nor any ancestor is a CoordinatorLayout or
            // FrameLayout.
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        TypedArray array = context.obtainStyledAttributes(SnackbarBuilder.themeAttrs);
        int firstResourceId = array.getResourceId(0, -1);
        int secondResourceId = array.getResourceId(1, -1);
        // The layout choice needs both theme attributes to resolve; -1 marks an unresolved
        // attribute.
        array.recycle();
        SnackbarContentLayout snackbarContentLayout = (SnackbarContentLayout) inflater.inflate(
                firstResourceId != -1 && secondResourceId != -1 ? 2131492991 : 2131492921, viewGroup, false);
        SnackbarBuilder snackbarBuilder = new SnackbarBuilder(context, viewGroup, snackbarContentLayout, snackbarContentLayout);
        ((SnackbarContentLayout) snackbarBuilder.container.getChildAt(0)).getMessageView().setText("Replace with your own action");
        View actionView = ((SnackbarContentLayout) snackbarBuilder.container.getChildAt(0)).getActionView();
        TextUtils.isEmpty("Action");
        actionView.setVisibility(8);
        actionView.setOnClickListener(null);
        snackbarBuilder.hoverPause = false;
        CaCertificateInfo companion = CaCertificateInfo.getInstance();
        AccessibilityManager accessibilityManager = snackbarBuilder.accessibilityManager;
        int duration;

        // hoverPause was just set false, so on releases before API 29 the else-if always holds and
        // duration is 0.
        if (Build.VERSION.SDK_INT >= 29) {
            duration = AccessibilityCompat.getRecommendedTimeout(accessibilityManager, (snackbarBuilder.hoverPause ? 4 : 0) | 3);
        } else if (!snackbarBuilder.hoverPause || !accessibilityManager.isTouchExplorationEnabled()) {
            duration = 0;
        } else {
            duration = -2;
        }
        SnackbarCallback callback = snackbarBuilder.callback;
        Object object = companion.lock;
        // All queue state is read and written under the companion's lock.
        synchronized (object) {
            // When this callback is already showing, only its duration changes. Pending messages
            // for the record are removed before its timeout is scheduled again.
            if (companion.isCurrent(callback)) {
                SnackbarRecord current = (SnackbarRecord) companion.current;
                current.duration = duration;
                ((Handler) companion.handler).removeCallbacksAndMessages(current);
                companion.scheduleRecord((SnackbarRecord) companion.current);
            } else {
                SnackbarRecord next = (SnackbarRecord) companion.next;
                // An already queued record for the same callback is updated rather than queued
                // twice.
                if (next != null && next.callback.get() == callback) {
                    ((SnackbarRecord) companion.next).duration = duration;
                } else {
                    companion.next = new SnackbarRecord(duration, callback);
                }

                SnackbarRecord record = (SnackbarRecord) companion.current;
                // When nothing is showing, or cancelRecord returns false, current is cleared and
                // the queued record is shown at once.
                if (record == null || !companion.cancelRecord(record, 4)) {
                    companion.current = null;
                    companion.showNext();
                }
            }
        }
    }
}
