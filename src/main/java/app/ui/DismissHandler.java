package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import net.jalrimex.android.pttclient.ServerManagementActivity;

/** A dialog-dismiss listener parameterised by a {@code kind} discriminator. */
public final class DismissHandler implements DialogInterface.OnDismissListener {
    /**
     * Kind 0 expects a ServerManagementActivity owner; every other kind casts owner to the
     * fragment type below.
     */
    public final int kind;
    public final Object owner;

    public DismissHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            // Clearing the field marks that no dialog is open for this activity.
            case 0: ((ServerManagementActivity) owner).dialog = null;
                break;

            default:
                // Forward the dismissal to the fragment while it still holds its dialog
                Dialog _dlg = ((DialogFragment) owner).getDialog();
                if (_dlg != null) ((DialogFragment) owner).onDismiss(_dlg);
                break;
        }
    }
}
