/*
 * An accessibility delegate whose behaviour is fixed by the type index given to its constructor.
 * Type 0 treats the host as a NestedScrollView: events and nodes report the ScrollView class with
 * its scroll position and range. Scroll actions are offered only in directions with room, and
 * unhandled scroll actions move one page. Type 1 may clear the node's parent, and every other type
 * drops collection info; all non-zero types leave events and actions to the superclass.
 */
package view.scroll;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import view.accessibility.AccessibilityAction;
import view.compat.AccessibilityDelegateHelper;

public final class ScrollViewAccessibilityDelegate extends AccessibilityDelegateHelper {

	public final int viewType;

	public ScrollViewAccessibilityDelegate(int typeIndex) {
		viewType = typeIndex;
	}

	@Override
	public void onInitializeAccessibilityEvent(View view, AccessibilityEvent event) {
		switch (this.viewType) {
		case 0:
			super.onInitializeAccessibilityEvent(view, event);

			NestedScrollView nestedScrollView = (NestedScrollView) view;
			event.setClassName(ScrollView.class.getName());
			// Content that fits has a scroll range of 0 and is reported as not scrollable.
			boolean isScrollable = nestedScrollView.getScrollRange() > 0;
			event.setScrollable(isScrollable);
			event.setScrollX(nestedScrollView.getScrollX());
			event.setScrollY(nestedScrollView.getScrollY());
			event.setMaxScrollX(nestedScrollView.getScrollX());
			event.setMaxScrollY(nestedScrollView.getScrollRange());
			return;
		default:
			super.onInitializeAccessibilityEvent(view, event);
			return;
		}
	}

	@Override
	public final void onInitializeAccessibilityNodeInfo(View view, J.e nodeInfo) {
		int i = 0;
		switch (this.viewType) {
		case 0:
			// Let the platform delegate fill in the node first
			this.delegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.a);

			NestedScrollView nestedScrollView = (NestedScrollView) view;
			nodeInfo.h(ScrollView.class.getName());
			// A disabled or non-scrollable view gets no scroll actions. Up is offered when
			// scrolled below the top, and down while scrollY is short of the range.
			if (nestedScrollView.isEnabled()) {
				i = nestedScrollView.getScrollRange();
				if (i > 0) {
					nodeInfo.a.setScrollable(true);
					if (nestedScrollView.getScrollY() > 0) {
						nodeInfo.b(AccessibilityAction.SCROLL_UP);
						nodeInfo.b(AccessibilityAction.SCROLL_UP_COMPAT);
					}
					if (nestedScrollView.getScrollY() < i) {
						nodeInfo.b(AccessibilityAction.SCROLL_DOWN);
						nodeInfo.b(AccessibilityAction.SCROLL_DOWN_COMPAT);
						return;
					}
					return;
				}
			}
			return;
		case 1:
			// Let the platform delegate fill in the node first
			this.delegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.a);

			if (!DrawerLayout.k(view)) {
				nodeInfo.a.setParent(null);
			}
			return;
		case 2:
			// Let the platform delegate fill in the node first
			this.delegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.a);

			// Drop the collection info
			nodeInfo.a.setCollectionInfo(null);
			return;
		default:
			// Let the platform delegate fill in the node first
			this.delegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.a);

			// Drop the collection info
			nodeInfo.a.setCollectionInfo(null);
			return;
		}
	}

	@Override
	public boolean performAccessibilityAction(View view, int action, Bundle arguments) {
		boolean performScroll;
		switch (this.viewType) {
		case 0:
			// The superclass gets the action first; the page scroll below runs only when it
			// declines and the view is enabled.
			performScroll = super.performAccessibilityAction(view, action, arguments);
			if (!performScroll) {
				NestedScrollView nestedScrollView = (NestedScrollView) view;
				if (nestedScrollView.isEnabled()) {
					int targetScrollY;
					switch (action) {
					case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
					case android.R.id.accessibilityActionScrollDown:
						// One page is the height minus vertical padding, capped at the range:
						// height 800 with 40 and 40 padding gives 720, so from scrollY 1000 with
						// range 1500 the target is 1500.
						targetScrollY = nestedScrollView.getHeight() -
							nestedScrollView.getPaddingBottom() -
							nestedScrollView.getPaddingTop();
						targetScrollY = Math.min(nestedScrollView.getScrollY() + targetScrollY, nestedScrollView.getScrollRange());
						// Already at the limit, nothing moves and the action reports false.
						if (targetScrollY == nestedScrollView.getScrollY()) {
							break;
						}
						nestedScrollView.s(0 - nestedScrollView.getScrollX(), targetScrollY - nestedScrollView.getScrollY(), true);
						performScroll = true;
						break;
					case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
					case android.R.id.accessibilityActionScrollUp:
						targetScrollY = nestedScrollView.getHeight() -
							nestedScrollView.getPaddingBottom() -
							nestedScrollView.getPaddingTop();
						// Backward scrolling floors at 0: from scrollY 500 with a 720 page the
						// target is 0.
						targetScrollY = Math.max(nestedScrollView.getScrollY() - targetScrollY, 0);
						if (targetScrollY == nestedScrollView.getScrollY()) {
							break;
						}
						nestedScrollView.s(0 - nestedScrollView.getScrollX(), targetScrollY - nestedScrollView.getScrollY(), true);
						performScroll = true;
						break;
					default:
						performScroll = false;
					}
				} else {
					performScroll = false;
				}
			}
			return performScroll;
		default:
			return super.performAccessibilityAction(view, action, arguments);
		}
	}
}
