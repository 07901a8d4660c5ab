/*
 * Once the recipient picker dialog is shown, replaces its positive button's click handler with
 * ClickDispatcher2 kind 0, which reads the item list and checked positions kept in these fields.
 * getButton returns null until a dialog is shown, so the hook runs in onShow.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.View;

import java.util.ArrayList;

import app.keys.KeyEntry;
import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;

public final class RecipientDialogListener implements DialogInterface.OnShowListener {

    public final KeyInventoryActivity activity;

    public final AlertDialog dialog;

    public final ArrayList selectedItems;

    public final SparseBooleanArray checkedItems;

    public final PTTClientApplication application;

    public final KeyEntry callback;

    public RecipientDialogListener(
            KeyInventoryActivity activity,
            AlertDialog dialog,
            ArrayList selectedItems,
            SparseBooleanArray checkedItems,
            PTTClientApplication application,
            KeyEntry callback
    ) {
        this.activity = activity;
        this.dialog = dialog;
        this.selectedItems = selectedItems;
        this.checkedItems = checkedItems;
        this.application = application;
        this.callback = callback;
    }

    public final void onShow(DialogInterface dialog) {
        // -1 is DialogInterface.BUTTON_POSITIVE; the stored dialog field is used, not the callback
        // argument.
        View positiveButton = this.dialog.getButton(-1);
        // With no positive button, no handler is installed and the dialog keeps its default
        // behaviour.
        if (positiveButton == null) {
            return;
        }
        positiveButton.setOnClickListener(new ClickDispatcher2(0, this));
    }
}
