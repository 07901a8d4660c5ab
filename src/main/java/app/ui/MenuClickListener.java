/*
 * Handles clicks on the buttons that DispatchRunnable adds to MainActivity, with an index picking
 * the action. Indexes 0 and 1 refresh the activity's fragment and open the drawer or options popup
 * anchored to the matching button; any other index opens the contacts screen.
 */
package app.ui;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.MainActivity;

public final class MenuClickListener implements View.OnClickListener {
    public final int index;
    public final MainActivity activity;

    public MenuClickListener(MainActivity mainActivity, int i) {
        this.index = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.updateActivityFragment2();
                mainActivity.showPopupMenu(mainActivity.drawerButton, "app_drawer_menu");
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.updateActivityFragment2();
                mainActivity2.showPopupMenu(mainActivity2.optionsButton, "options_menu");
                return;
            default:
                // Every index other than 0 and 1 lands here; DispatchRunnable passes 2 for the
                // Contacts button.
                MainActivity mainActivity3 = this.activity;
                Application application = mainActivity3.getApplication();
                mainActivity3.startActivity(new Intent(application, ContactsActivity.class));
                return;
        }
    }
}
