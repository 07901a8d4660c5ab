/*
 * Routes broadcasts to the screen object it was built for, chosen by kind. Kind 0 treats the owner
 * as a ContactsActivity and dials on the PTT-up action; every other kind treats the owner as a
 * HomeFragment and refreshes its host MainActivity.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.ui.home.HomeFragment;

/**
 * Receiver of a screen: 0 PTT key broadcasts on ContactsActivity (the release dials), 2 TX and
 * socket state broadcasts on HomeFragment (the status is rebuilt).
 */
public final class ActivityBroadcastReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public ActivityBroadcastReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0: {
                ContactsActivity activity = (ContactsActivity) this.owner;
                // Only the configured PTT-up action dials; a null mapping or any other action,
                // such as key-down, is ignored.
                if (activity.keyMap.pttUpAction != null && activity.keyMap.pttUpAction.equals(intent.getAction())) {
                    activity.handleDialAction();
                }
                return;
            }
            // Every kind other than 0, not just 2, lands here and casts the owner to HomeFragment.
            default: {
                FragmentActivity activity = ((HomeFragment) this.owner).getActivity();
                // A detached fragment returns null from getActivity(), which fails this check, so
                // nothing is refreshed.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).updateActivityFragment2();
                }
                return;
            }
        }
    }
}
