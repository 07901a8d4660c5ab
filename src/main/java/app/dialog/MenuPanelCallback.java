/*
 * Serves two roles, depending on what the host field holds. As a menu presenter callback, it
 * closes a toolbar's overflow and submenu popups and passes menu open and close events to a window
 * callback. As a first-strong text direction check, it looks for the first character with a strong
 * direction. In the menu role the host must be a ToolbarActionBarHost and closing guards against
 * reentry. In the direction role the host is a DirectionAlgorithm or null, and closing is the
 * fallback answer.
 */
package app.dialog;

import androidx.appcompat.widget.ActionMenuView;

import app.support.ToolbarActionBarHost;

import app.menu.MenuBuilder;
import app.menu.SubMenuPopup;
import app.menu.MenuPresenterCallback;

import app.widget.ActionPresenter;

import app.text.DirectionAlgorithm;
import app.text.TextDirections;

public final class MenuPanelCallback implements MenuPresenterCallback {

    /**
     * Holds whatever object the chosen constructor received; each method casts it to the type it
     * needs, so a host of the wrong type makes that method's cast fail when it is called.
     */
    public final Object host;
    public boolean closing;

    public MenuPanelCallback(Object target) {
        this.host = target;
    }

    public MenuPanelCallback(boolean closing, byte[] buffer) {
        this.closing = closing;
        this.host = buffer;
    }

    public MenuPanelCallback(DirectionAlgorithm target, boolean flag) {
        this(target);
        closing = flag;
    }

    public MenuPanelCallback(Object target, boolean closing) {
        this.host = target;
        this.closing = closing;
    }

    @Override
    public void onCloseMenu(MenuBuilder builder, boolean allMenusAreClosing) {
        // Dismissing the popups below can call back into this method; the flag makes such a nested
        // call return at once, so the close work runs a single time.
        if (closing) {
            return;
        }
        closing = true;
        ToolbarActionBarHost host = (ToolbarActionBarHost) this.host;
        ActionMenuView menuView = host.decorToolbar.toolbar.c_3;
        if (menuView != null) {
            ActionPresenter menuPresenter = menuView.v;
            if (menuPresenter != null) {
                menuPresenter.hideOverflowMenu();
                SubMenuPopup popup = menuPresenter.subMenuPopup;
                if (popup != null && popup.isShowing()) {
                    popup.popup.dismiss();
                }
            }
        }
        // The window callback is told only after the overflow and submenu popups are gone; closing
        // is then reset so the next close is handled.
        host.windowCallback.onPanelClosed(108, builder);
        closing = false;
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        ToolbarActionBarHost host = (ToolbarActionBarHost) this.host;
        host.windowCallback.onMenuOpened(108, subMenu);
        return true;
    }

    public boolean isDefaultRtl() {
        return closing;
    }

    public boolean isRtl(CharSequence str, int size) {
        // Rejects a null string, a negative size, or a size past the string's end: "abc" with size
        // 4 throws, while size 3 checks all three characters.
        if (str == null || size < 0 || str.length() - size < 0) {
            throw new IllegalArgumentException();
        }
        DirectionAlgorithm textDir = (DirectionAlgorithm) host;
        if (textDir == null) {
            return isDefaultRtl();
        }

        // 0 = right-to-left, 1 = left-to-right, 2 = not yet known; stops at the first strong character.
        int result = 2;
        // Example: "12ab" with size 4: neither digit is right-to-left or left-to-right, so result
        // stays 2; 'a' sets it to 1, the loop stops, and false is returned.
        for (int i = 0; i < size && result == 2; i++) {
            byte dir = Character.getDirectionality(str.charAt(i));
            MenuPanelCallback defaultStrategy = TextDirections.firstStrong;
            switch (dir) {
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    result = 0;
                    break;
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    result = 1;
                    break;
                default:
                    result = 2;
                    break;
            }
        }
        if (result == 0) {
            // First strong character is right-to-left.
            return true;
        }
        // No strong character found: fall back to the default direction.
        if (result != 1) {
            return isDefaultRtl();
        }
        return false;
    }
}
