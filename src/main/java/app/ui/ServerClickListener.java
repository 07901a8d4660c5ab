/*
 * Handles clicks on ServerManagementActivity controls: mode 0 opens QRScannerActivity for a
 * result, and any other mode closes the activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import net.jalrimex.android.pttclient.QRScannerActivity;
import net.jalrimex.android.pttclient.ServerManagementActivity;

public final class ServerClickListener implements View.OnClickListener {
    public final int mode;
    public final ServerManagementActivity activity;

    public ServerClickListener(ServerManagementActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
            case 0:
                // The scan result comes back to the activity's onActivityResult under request code
                // 2201.
                activity.startActivityForResult(new Intent(activity, QRScannerActivity.class), 2201);
                return;

            default:
                activity.finish();
                return;
        }
    }
}
