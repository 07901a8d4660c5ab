/*
 * Starts an activity for the clicked popup menu item, with menuType deciding which host class and
 * which table of item ids apply. For type 0 on MainActivity, ids 1 to 8 open messages, contacts,
 * profiles, the QR code, the key inventory, settings, server management and the about screen. For
 * other types on MessageListActivity, id 1 opens the contact picker and id 2 opens contacts.
 */
package app.ui;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import net.jalrimex.android.pttclient.AboutNetworkRadioActivity;
import net.jalrimex.android.pttclient.ContactPickerActivity;
import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.MessageListActivity;
import net.jalrimex.android.pttclient.ProfileListActivity;
import net.jalrimex.android.pttclient.QRCodeActivity;
import net.jalrimex.android.pttclient.ServerManagementActivity;
import net.jalrimex.android.pttclient.SettingsActivity;

/**
 * Handles popup menu item clicks by starting the chosen activity.
 */
public final class NavigationMenuListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * Menu type: 0 = MainActivity menu, otherwise MessageListActivity menu.
     */
    public final int menuType;

    /**
     * Activity that shows the menu and starts the chosen activity.
     */
    public final AppCompatActivity activityRef;

    /**
     * activityRef must be a MainActivity when menuType is 0 and a MessageListActivity otherwise,
     * because it is cast to that class on each click.
     */
    public NavigationMenuListener(AppCompatActivity activityRef, int menuType) {
        this.menuType = menuType;
        this.activityRef = activityRef;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (menuType) {
            case 0: {
                MainActivity host = (MainActivity) activityRef;
                int id = item.getItemId();
                Intent intent;
                // These ids must match the item ids of the menu this listener is attached to. An
                // id outside 1 to 8 starts nothing.
                switch (id) {
                    case 1:
                        intent = new Intent(host, MessageListActivity.class);
                        host.startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(host, ContactsActivity.class);
                        host.startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(host, ProfileListActivity.class);
                        host.startActivity(intent);
                        break;
                    case 4:
                        intent = new Intent(host, QRCodeActivity.class);
                        host.startActivity(intent);
                        break;
                    case 5:
                        intent = new Intent(host, KeyInventoryActivity.class);
                        host.startActivity(intent);
                        break;
                    case 6:
                        intent = new Intent(host, SettingsActivity.class);
                        host.startActivity(intent);
                        break;
                    case 7:
                        intent = new Intent(host, ServerManagementActivity.class);
                        host.startActivity(intent);
                        break;
                    case 8:
                        intent = new Intent(host, AboutNetworkRadioActivity.class);
                        host.startActivity(intent);
                        break;
                }
                // Always reports the click as handled, even for an id with no case.
                return true;
            }
            default: {
                MessageListActivity host = (MessageListActivity) activityRef;
                int id = item.getItemId();
                // Ids other than 1 and 2 leave handled false, so the click is reported as
                // unhandled.
                boolean handled = true;
                if (id == 1) {
                    host.startActivity(new Intent(host, ContactPickerActivity.class));
                } else if (item.getItemId() == 2) {
                    host.startActivity(new Intent(host, ContactsActivity.class));
                } else {
                    handled = false;
                }
                return handled;
            }
        }
    }
}
