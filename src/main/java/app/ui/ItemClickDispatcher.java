/*
 * Routes list-item clicks from four screens to one handler, with the screen chosen by an integer
 * mode fixed at construction and the target cast to the matching activity type. Key and profile
 * clicks record the position and open a detail or options view, while message-thread clicks only
 * record it. Server clicks ask for confirmation before switching, unless the clicked entry is
 * already the active selection. A mode that does not match the target's type fails with a
 * ClassCastException on the first click.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.ProfileListActivity;
import net.jalrimex.android.pttclient.ServerManagementActivity;

import app.keys.KeyEntry;
import app.server.selection.ServerSelection;

public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {
    /**
     * 0 is the key inventory, 1 the message thread, 2 the profile list and 3 server management;
     * any other value ignores clicks.
     */
    public final int mode;
    public final Object target;

    public ItemClickDispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (this.mode) {
            case 0: {
                KeyInventoryActivity keyActivity = (KeyInventoryActivity) this.target;
                keyActivity.selectedPosition = position;
                // The key is read from the adapter's backing list by position, so that list must
                // stay in the same order as the displayed rows.
                keyActivity.showKeyDetail((KeyEntry) ((ArrayList) keyActivity.keyAdapter.source).get(position));
                return;
            }

            case 1:
                ((MessageThreadActivity) this.target).selectedIndex = position;
                return;

            case 2: {
                ProfileListActivity profileActivity = (ProfileListActivity) this.target;
                profileActivity.selectedPosition = position;
                profileActivity.showProfileOptions(position);
                return;
            }

            case 3: {
                ServerManagementActivity activity = (ServerManagementActivity) this.target;
                // Positions past the end of entries are ignored rather than read.
                if (position < activity.entries.size()) {
                    ServerSelection sel = (ServerSelection) activity.entries.get(position);
                    // The dialog is skipped for a null entry or an activity that is finishing or
                    // destroyed, so nothing is attached to a closing window.
                    if (sel != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        PTTClientApplication app = (PTTClientApplication) activity.getApplication();
                        ServerSelection current = app.getSettings().getActiveSelection();
                        // Both ids must match to count as connected; the same server id under a
                        // different system still goes on to confirmation.
                        if (current.system.id.equals(sel.system.id) && current.server.id.equals(sel.server.id)) {
                            Toast.makeText(activity, "Already connected", 0).show();
                        } else {
                            // Any dialog already showing is closed before activity.dialog is
                            // replaced, so the field tracks only one dialog.
                            activity.dismissDialog();
                            // Confirming passes the current selection, the new selection and the
                            // application to DialogPopupPresenter in mode 5; Cancel has no
                            // listener and only dismisses.
                            activity.dialog = new AlertDialog.Builder(activity).setTitle("Switch server").setMessage("Switch to " + sel.server.name + "?").setPositiveButton("Switch", new DialogPopupPresenter(activity, current, sel, app, 5)).setNegativeButton("Cancel", null).show();
                            activity.dialog.setOnDismissListener(new DismissHandler(0, activity));
                        }
                    }
                }
                return;
            }

            default:
                return;
        }
    }
}
