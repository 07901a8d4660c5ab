package app.ui;

import android.widget.PopupMenu;

import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;

/**
 * Dismiss listener for the popup menus of MainActivity.
 */
public final class MenuDismissListener implements PopupMenu.OnDismissListener {

    /**
     * Which popup menu this listener was created for.
     */
    public final int kind;

    /**
     * Reference to the parent activity.
     */
    public final MainActivity activity;

    public MenuDismissListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // Both kinds do the same work, and both require the application object to be a
        // PTTClientApplication, or the cast throws ClassCastException on dismiss.
        switch (kind) {
            case 0: {
                PTTClientApplication app = (PTTClientApplication) activity.getApplication();
                break;
            }
            default: {
                PTTClientApplication app = (PTTClientApplication) activity.getApplication();
                break;
            }
        }
    }
}
