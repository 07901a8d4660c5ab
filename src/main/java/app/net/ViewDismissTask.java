/*
 * Runnable with two unrelated jobs, chosen by the constructor used. The certificate form passes a
 * message id and an accepted flag to the holder's resolve call. The swipe form drives a dismissal
 * animation. It reposts itself on the view's animation frames while the drag helper is still
 * settling. Once settling ends, it calls the dismiss listener, but only if the view was swiped
 * away.
 */
package app.net;

import app.cert.CaCertificateInfo;
import app.dismiss.DismissListener;
import app.drag.DragSettleHelper;
import app.ui.FallbackUriHolder;
import app.view.ListRowViewHolder;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

public final class ViewDismissTask implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean flag;
    public final Object view;

    /**
     * The message id is stored in the view field, and the accepted flag in flag.
     */
    public ViewDismissTask(CaCertificateInfo cert, boolean accepted, String msgId) {
        this.mode = 0;
        this.target = cert;
        this.flag = accepted;
        this.view = msgId;
    }

    public ViewDismissTask(SwipeDismissBehavior behavior, View view, boolean swiped) {
        this.mode = 1;
        this.target = behavior;
        this.view = view;
        this.flag = swiped;
    }

    @Override
    public final void run() {
        boolean swiped = this.flag;
        Object view = this.view;
        Object target = this.target;
        switch (mode) {
            case 0: {
                ((FallbackUriHolder) ((CaCertificateInfo) target).holder).resolve((String) view, swiped);
                return;
            }
            default: {
                SwipeDismissBehavior behavior = (SwipeDismissBehavior) target;
                DragSettleHelper dragHelper = behavior.a;
                View dismissedView = (View) view;
                if (dragHelper != null && dragHelper.continueSettle()) {
                    // Reposts this same instance, so it runs again on each frame until
                    // continueSettle returns false.
                    ListRowViewHolder.postOnAnimation(dismissedView, this);
                } else if (swiped) {
                    DismissListener dismissListener = behavior.b;
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dismissedView);
                    }
                }
            }
        }
    }
}
