/*
 * Touch handler whose behavior is chosen by kind: kind 0 treats self as a HomeFragment and view as
 * its PTT Button, any other kind returns false so the touch goes on to normal handling. For kind 0
 * every action is consumed by returning true, but only the down action does work.
 */
package app.ui.home;

import android.os.Build;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import app.ptt.PttDebouncer;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.ui.home.HomeFragment;

/**
 * Touch listener for the PTT button (kind 0) and for a popup's input field (other kinds).
 */
public final class HomeTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object self;
    public final TextView view;
    public HomeTouchListener(Object self, TextView view, int kind) {
        this.kind = kind;
        this.self = self;
        this.view = view;
    }
    @Override
    public final boolean onTouch(View v , MotionEvent e) {
        int actionType;
        switch (kind) {
          case 0: {
            actionType=e.getActionMasked();
            MainActivity  mainActivity = (MainActivity )((HomeFragment)this.self).requireActivity();

            // 0 is MotionEvent.ACTION_DOWN; move and up actions are consumed here without action.
            if (actionType == 0) {
              // Prevent parent views from intercepting touch events
              for(ViewParent parent = v.getParent(); parent != null; parent = parent.getParent()) {
                  parent.requestDisallowInterceptTouchEvent(true);
              }

              // The touched view and its first pointer id are stored on the activity, shared state
              // outside this listener.
              int pointerId = e.getPointerId(0);
              mainActivity.touchedView = v;
              mainActivity.touchPointerId = pointerId;

              View button = (Button) this.view;
              // HapticFeedbackConstants.CONFIRM exists only from API 30, so older devices fall
              // back to VIRTUAL_KEY.
              if (Build.VERSION.SDK_INT >= 30) {
                button.performHapticFeedback(
                  HapticFeedbackConstants.CONFIRM);
              } else {
                button.performHapticFeedback(
                  HapticFeedbackConstants.VIRTUAL_KEY);
              }
              PttDebouncer tracker = mainActivity.keyPressTracker;
              // Transmit starts only if a debouncer exists and accepts a press at the current
              // elapsed time with code -3; when startTransmit2(0) returns false the debouncer is
              // reset, discarding the accepted press.
              if (tracker != null &&
                  tracker
                      .press(
                        SystemClock.elapsedRealtime(),
                        -3
                      )) {
                if(!mainActivity.startTransmit2(0)) {
                  mainActivity.keyPressTracker.reset();
                }
              }
            }
            return true;
            }
          default:
            return false;
        }
    }
}
