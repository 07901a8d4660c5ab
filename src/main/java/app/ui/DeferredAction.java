/*
 * Runs one queued action picked by kind, with value carrying the list index, failure reason or
 * talkgroup id: restoring selection and focus in MessageListActivity after a reload, reporting a
 * font retrieval failure to a ResourcesCompat.FontCallback, or a one-time talkgroup affiliation
 * fallback for SocketService. BackgroundTask4 posts kind 0 to the message list's RecyclerView.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import androidx.core.content.res.ResourcesCompat;

import app.compat2.CompatHolder;
import net.jalrimex.android.pttclient.MessageListActivity;
import net.jalrimex.ptt.core.android.service.SocketService;
import app.core.SocketEventHandler2;
import app.compat.CompatUtils;

/**
 * Runnable that performs one of several deferred actions, selected by kind.
 */
public final class DeferredAction implements Runnable {
    /**
     * 0 is list focus, 1 a callback held in a CompatHolder, 2 the affiliation fallback; other
     * values call the target directly as a FontCallback.
     */
    public final int kind;
    public final Object target;
    public final int value;

    public DeferredAction(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }
    /**
     * Stores a new ArrayList copy of the callbacks as target and loadState as value, with kind 3;
     * a null list throws NullPointerException.
     */
    public DeferredAction(List initCallbacks, int loadState, Throwable initThrowable) {
        this.kind = 3;
        java.util.Objects.requireNonNull(initCallbacks, "initCallbacks cannot be null");
        this.target = new ArrayList(initCallbacks);
        this.value = loadState;
    }



    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MessageListActivity activity = (MessageListActivity) ((BackgroundTask4) this.target).context;
                if (activity.messages.size() > 0) {
                    int size = activity.messages.size();
                    int target = this.value;
                    // An index past the reloaded list falls back to the first row; selectedIndex 5
                    // with 3 messages selects index 0.
                    if (target >= size) {
                        target = 0;
                    }
                    activity.selectedIndex = target;
                    RecyclerView.LayoutManager layoutManager = activity.recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(target, 0);
                    }
                    // findViewByPosition returns null when the row is not laid out yet, in which
                    // case focus goes to the RecyclerView itself.
                    View view = activity.recyclerView.getLayoutManager().findViewByPosition(target);
                    if (view != null) {
                        view.requestFocus();
                    } else {
                        activity.recyclerView.requestFocus();
                    }
                } else {
                    // With no messages, focus moves to the fallback view when the activity has
                    // one.
                    View view = activity.fallbackFocusView;
                    if (view != null) {
                        view.requestFocus();
                    }
                }
                break;
            }
            case 1: {
                ResourcesCompat.FontCallback callback = (ResourcesCompat.FontCallback) ((CompatHolder) this.target).value;
                // A holder with no callback is skipped.
                if (callback != null) {
                    callback.onFontRetrievalFailed(this.value);
                }
                break;
            }
            case 2: {
                SocketEventHandler2 handler = (SocketEventHandler2) this.target;
                // compareAndSet affiliates only while the pending flag is still set and clears it
                // in the same step, so the fallback runs at most once per time the flag is set.
                if (handler.service.affiliationPending.compareAndSet(true, false)) {
                    int tgid = this.value;
                    SocketService.logConnDebug("ready fallback (3s) \u2014 affiliating tgid=" + tgid);
                    SocketService service = handler.service;
                    SocketService.affiliateTalkgroup(service, tgid);
                    service.affiliateScanAll();
                }
                break;
            }
            default: {
                ((ResourcesCompat.FontCallback) this.target).onFontRetrievalFailed(this.value);
                break;
            }
        }
    }


}
