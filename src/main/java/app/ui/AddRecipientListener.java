/*
 * Validates a typed DNI and adds it to the recipient picker of the share-key dialog. On click it
 * keeps only the digits, then stops with a toast if the result is not a valid 16-digit DNI,
 * matches the user's own group id, has no pinned key in the activity's primary database, or is
 * already listed. Otherwise it appends the DNI and its label together, so the two lists stay
 * index-aligned, refreshes the adapter and clears the field.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import app.dni.DniUtils;
import app.util2.AppUtils;

import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;

/**
 * Adds a manually entered DNI to the share recipients list.
 */
public final class AddRecipientListener implements View.OnClickListener {
    public final KeyInventoryActivity activity;
    public final EditText input;
    public final PTTClientApplication application;
    /**
     * The same list object is read by the picker's toggle listeners, so index i here must stay the
     * DNI behind label i in labels.
     */
    public final ArrayList recipients;
    public final ArrayList labels;
    public final CheckableListAdapter adapter;

    public AddRecipientListener(KeyInventoryActivity activity,
                                EditText input, PTTClientApplication application,
                                ArrayList recipients, ArrayList labels,
                                CheckableListAdapter adapter) {
        this.activity = activity;
        this.input = input;
        this.application = application;
        this.recipients = recipients;
        this.labels = labels;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        String dni = AppUtils.extractDigits(input.getText().toString());
        if (dni.length() != 16 || !DniUtils.isValidDni(dni)) {
            Toast.makeText(activity, "Invalid DNI", Toast.LENGTH_SHORT).show();
            return;
        }
        String myDni = AppUtils.extractDigits(application.getGroupId());
        // The self check applies only when the own group id yields exactly 16 digits; otherwise
        // any valid DNI passes this step.
        if (myDni.length() == 16 && dni.equals(myDni)) {
            Toast.makeText(activity, "Cannot send to self", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!KeyInventoryActivity.hasPinnedKey(activity.primaryDb, dni)) {
            Toast.makeText(activity, "Recipient has no pinned public key", Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < recipients.size(); i++) {
            if (((String) recipients.get(i)).equals(dni)) {
                Toast.makeText(activity, "Already in list", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        recipients.add(dni);
        labels.add(AppUtils.formatUuid(dni) + " — added");
        adapter.notifyDataSetChanged();
        input.setText("");
    }
}
