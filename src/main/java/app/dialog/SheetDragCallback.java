/*
 * Decides, as callbacks from the sheet's drag helper, how a bottom sheet's view may be dragged and
 * where it lands when released. Horizontal movement is locked. Vertical movement is clamped
 * between sheet.y() and an upper bound, which is sheet.N when sheet.D is set and sheet.B
 * otherwise. Every position change is forwarded to the sheet. On release, velocity and position
 * pick one of states 3, 4, 5 or 6 with a matching offset, and both are passed to sheet.E.
 */
package app.dialog;

import app.compat.CompatUtils;
import app.util2.AppUtils;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.Reference;

public final class SheetDragCallback extends AppUtils {
    public final BottomSheetBehavior behavior;

    public SheetDragCallback(BottomSheetBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public final int getViewVerticalDragRange() {
        BottomSheetBehavior sheet = behavior;
        return sheet.D ? sheet.N : sheet.B;
    }

    @Override
    public final boolean tryCaptureView(View button, int pid) {
        BottomSheetBehavior sheet = behavior;
        // No capture happens while the sheet's state is 1 or while sheet.U is set.
        if (sheet.G == 1 || sheet.U) {
            return false;
        }
        // In state 3, when the pointer id equals sheet.S, a child held by sheet.P that can still
        // scroll up keeps the gesture, and the sheet does not move.
        if (sheet.G == 3 && sheet.S == pid) {
            View scrollingChild;
            Reference reference = sheet.P;
            if (reference != null) {
                scrollingChild = (View) reference.get();
            } else {
                scrollingChild = null;
            }
            if (scrollingChild != null && scrollingChild.canScrollVertically(-1)) {
                return false;
            }
        }
        System.currentTimeMillis();
        Reference capturedRef = sheet.O;
        // Only the view held by sheet.O can be captured; a cleared reference refuses every view.
        return capturedRef != null && capturedRef.get() == button;
    }

    @Override
    public final int clampViewPositionHorizontal(View child, int i) {
        // Returning the current left keeps the view from moving sideways.
        return child.getLeft();
    }

    @Override
    public final int clampViewPositionVertical(View child, int top) {
        BottomSheetBehavior sheet = behavior;
        // Example: with sheet.y() at 100 and an upper bound of 800, a requested top of 50 becomes
        // 100 and one of 900 becomes 800.
        return CompatUtils.clamp(top, sheet.y(), sheet.D ? sheet.N : sheet.B);
    }

    @Override
    public final void onViewDragStateChanged(int amount) {
        // When the drag helper reports state 1 and sheet.F is set, the sheet is moved to state 1
        // as well.
        if (amount == 1) {
            BottomSheetBehavior sheet = behavior;
            if (sheet.F) {
                sheet.B(1);
            }
        }
    }

    @Override
    public final void onViewPositionChanged(View changedView, int left, int top) {
        behavior.v(top);
    }

    @Override
    public final void onViewReleased(View child, float xVel, float yVel) {
        int targetY;
        int targetState;
        BottomSheetBehavior sheet = behavior;
        // A negative yVel is an upward release, since screen y grows downward. With sheet.b_2 set
        // it goes to sheet.y. Otherwise a top at or above sheet.z goes to sheet.y() and a lower
        // one to sheet.z.
        if (yVel < 0.0f) {
            if (sheet.b_2) {
                targetY = sheet.y;
                targetState = 3;
            } else {
                int currentTop = child.getTop();
                System.currentTimeMillis();
                int threshold = sheet.z;
                if (currentTop <= threshold) {
                    targetY = sheet.y();
                    targetState = 3;
                } else {
                    targetY = sheet.z;
                    targetState = 6;
                }
            }
        } else if (sheet.D && sheet.D(child, yVel)) {
            if (Math.abs(xVel) < Math.abs(yVel) && yVel > 500.0f) {
                targetY = sheet.N;
                targetState = 5;
            } else {
                int currentTop = child.getTop();
                int hiddenOffset = sheet.N;
                // Example: sheet.y() at 100 and sheet.N at 1900 give a midpoint of 1000. A top of
                // 900 stays open and picks an open offset; a top of 1100 hides at sheet.N.
                if (currentTop <= (sheet.y() + hiddenOffset) / 2) {
                    if (sheet.b_2) {
                        targetY = sheet.y;
                        targetState = 3;
                    } else if (Math.abs(child.getTop() - sheet.y()) < Math.abs(child.getTop() - sheet.z)) {
                        targetY = sheet.y();
                        targetState = 3;
                    } else {
                        targetY = sheet.z;
                        targetState = 6;
                    }
                } else {
                    targetY = sheet.N;
                    targetState = 5;
                }
            }
        } else if (yVel == 0.0f || Math.abs(xVel) > Math.abs(yVel)) {
            int currentTop = child.getTop();
            if (sheet.b_2) {
                int collapsedOffset = sheet.B;
                // Example: a top of 500 with sheet.y at 100 and sheet.B at 800 gives distances of
                // 400 and 300, so sheet.B with state 4 is chosen.
                if (Math.abs(currentTop - sheet.y) < Math.abs(currentTop - collapsedOffset)) {
                    targetY = sheet.y;
                    targetState = 3;
                } else {
                    targetY = collapsedOffset;
                    targetState = 4;
                }
            } else {
                int halfOffset = sheet.z;
                if (currentTop < halfOffset) {
                    if (currentTop < Math.abs(currentTop - sheet.B)) {
                        targetY = sheet.y();
                        targetState = 3;
                    } else {
                        targetY = sheet.z;
                        targetState = 6;
                    }
                } else {
                    int collapsedOffset = sheet.B;
                    if (Math.abs(currentTop - halfOffset) < Math.abs(currentTop - collapsedOffset)) {
                        targetY = sheet.z;
                        targetState = 6;
                    } else {
                        targetY = collapsedOffset;
                        targetState = 4;
                    }
                }
            }
        } else if (sheet.b_2) {
            targetY = sheet.B;
            targetState = 4;
        } else {
            int currentTop = child.getTop();
            if (Math.abs(currentTop - sheet.z) < Math.abs(currentTop - sheet.B)) {
                targetY = sheet.z;
                targetState = 6;
            } else {
                targetY = sheet.B;
                targetState = 4;
            }
        }
        // Every branch above assigns both values, so the sheet always receives a state and an
        // offset that were picked together.
        sheet.E(child, targetState, targetY, true);
    }
}
