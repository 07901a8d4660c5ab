/*
 * One layout listener class serving five kinds of target, chosen by mode. Mode 0 keeps a
 * NavigationView's menu padding and top and bottom inset foregrounds in step with its position on
 * screen. Modes 1 and 2 re-show a non-modal popup while its anchor is shown and dismiss it
 * otherwise. Mode 3 shows a spinner's popup and then unregisters itself. Any other mode re-shows
 * or dismisses an OverflowPopup. The target must be of the type its mode casts to, or the cast
 * throws.
 */
package app.navigation;

import compat.ViewHelper;
import compat.ViewSupport;

import menu.NavMenuPresenter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.navigation.NavigationView;

import popup.CascadingPopup;
import popup.DropdownItem;
import popup.DropdownPopup;

import java.util.Iterator;
import java.util.WeakHashMap;

import widget.ListPopupDialog;
import widget.OverflowPopup;
import widget.SpinnerView;

/**
 * Global layout listener whose behaviour is selected by {@code mode}; {@code target} is the
 * view or popup it works on.
 */
public final class GlobalLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Values 0 to 3 pick their own branch; any other value takes the OverflowPopup branch.
     */
    public final int mode;
    public final Object target;

    public GlobalLayoutWatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        // Only the mode 0 branch assigns this flag.
        boolean hasVisibleNavBar = false;
        switch (mode) {
            case 0: {
                NavigationView navView = (NavigationView) target;
                // Fills navView.l with the view's screen x and y; index 1, the y, decides whether
                // it sits at the top.
                navView.getLocationOnScreen(navView.l);
                boolean isTopOfScreen = navView.l[1] == 0;
                NavMenuPresenter presenter = navView.i;
                // Padding is reset only when the flag changes, not on every layout pass.
                if (presenter.atTopOfScreen != isTopOfScreen) {
                    presenter.atTopOfScreen = isTopOfScreen;
                    // The top padding applies only when the header has no children and the view is
                    // at the top; otherwise it is 0.
                    int padding = (presenter.headerLayout.getChildCount() != 0 || !presenter.atTopOfScreen) ? 0 : presenter.topPadding;
                    presenter.menuView.setPadding(0, padding, 0, presenter.menuView.getPaddingBottom());
                }
                navView.setDrawTopInsetForeground(isTopOfScreen && navView.o);
                // Unwrap the context until the hosting Activity is found.
                Context context = navView.getContext();
                Activity activity;
                while (true) {
                    // Activity is itself a ContextWrapper, so the Activity test is reached. The
                    // first context that is not a wrapper ends the search with null.
                    if (!(context instanceof ContextWrapper)) {
                        activity = null;
                        break;
                    } else if (context instanceof Activity) {
                        activity = (Activity) context;
                        break;
                    } else {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                }
                // getNavigationBarColor needs API 21; below that, or with no Activity, the bottom
                // inset is left as it is.
                if (activity != null && Build.VERSION.SDK_INT >= 21) {
                    // The view counts as reaching the bottom when its height equals the content
                    // view's height.
                    boolean isBottomOfScreen = activity.findViewById(android.R.id.content).getHeight() == navView.getHeight();
                    // The navigation bar counts as visible only if its colour has non-zero alpha.
                    hasVisibleNavBar = Color.alpha(activity.getWindow().getNavigationBarColor()) != 0;
                    navView.setDrawBottomInsetForeground(isBottomOfScreen && hasVisibleNavBar && navView.p);
                    return;
                }
                return;
            }
            case 1: {
                CascadingPopup cascadingPopup = (CascadingPopup) target;
                if (cascadingPopup.isShowing() && cascadingPopup.showingMenus.size() > 0) {
                    // Nothing is done while the first shown menu's window is modal.
                    if (((DropdownItem) cascadingPopup.showingMenus.get(0)).window.modal) {
                        return;
                    }
                    View view = cascadingPopup.anchorView;
                    // While the anchor is shown, each menu window is shown again to follow it;
                    // once the anchor is gone, the whole cascade is dismissed.
                    if (view != null && view.isShown()) {
                        Iterator it = cascadingPopup.showingMenus.iterator();
                        while (it.hasNext()) {
                            ((DropdownItem) it.next()).window.show();
                        }
                        return;
                    }
                    cascadingPopup.dismiss();
                    return;
                }
                return;
            }
            case 2:
                DropdownPopup overflowMenuPopup = (DropdownPopup) target;
                if (overflowMenuPopup.isShowing()) {
                    ListPopupDialog listPopupWindow = overflowMenuPopup.popup;
                    // Same rule as mode 1, applied to a single list window.
                    if (!listPopupWindow.modal) {
                        View view2 = overflowMenuPopup.anchorView;
                        if (view2 != null && view2.isShown()) {
                            listPopupWindow.show();
                            return;
                        } else {
                            overflowMenuPopup.dismiss();
                            return;
                        }
                    }
                    return;
                }
                return;
            case 3:
                SpinnerView spinner = (SpinnerView) target;
                // The popup is shown only if not already showing, using the spinner's text
                // direction and alignment.
                if (!spinner.getInternalPopup().isShowing()) {
                    int textDirection = spinner.getTextDirection();
                    int textAlignment = spinner.getTextAlignment();
                    spinner.spinnerPopup.show(textDirection, textAlignment);
                }
                ViewTreeObserver aliveObserver = spinner.getViewTreeObserver();
                if (aliveObserver != null) {
                    // The listener removes itself, so one registration shows the popup at most
                    // once.
                    aliveObserver.removeOnGlobalLayoutListener(this);
                    return;
                }
                return;
            default:
                OverflowPopup overflowMenuPopup2 = (OverflowPopup) target;
                View view3 = overflowMenuPopup2.anchorView;
                WeakHashMap viewMap = ViewSupport.viewMap;
                // getGlobalVisibleRect also fills visibleRect; the popup is re-measured and shown
                // only while the anchor is attached and partly visible, and is otherwise
                // dismissed.
                if (ViewHelper.isAttachedToWindow(view3) && view3.getGlobalVisibleRect(overflowMenuPopup2.visibleRect)) {
                    overflowMenuPopup2.updateContentWidth();
                    overflowMenuPopup2.show();
                    return;
                }
                overflowMenuPopup2.dismiss();
                return;
        }
    }
}
