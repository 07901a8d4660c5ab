/*
 * Click listener that picks its action from kind and casts target to the matching screen or
 * widget. Actions include confirming key-share recipients, opening input dialogs for a new key or
 * profile, starting other activities, restarting a code scanner preview, asking the system to
 * exempt the app from battery optimization and forwarding the click to a preference. Kinds 8 to 11
 * and any other unlisted value treat target as a Toolbar and collapse its action view.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;

import java.util.ArrayList;

import com.budiyev.android.codescanner.CodeScanner;

import app.dialog.MultiTypeHolder;
import net.jalrimex.android.pttclient.ContactPickerActivity;
import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.MessageListActivity;
import net.jalrimex.android.pttclient.NewConversationActivity;
import net.jalrimex.android.pttclient.OptionsActivity;
import net.jalrimex.android.pttclient.ProfileListActivity;
import net.jalrimex.android.pttclient.R;
import net.jalrimex.android.pttclient.SettingsActivity;
import net.jalrimex.android.pttclient.ui.home.HomeFragment;

public final class ClickDispatcher2 implements View.OnClickListener {

    public final int kind;

    public final Object target;

    public ClickDispatcher2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ArrayList<String> chosen = new ArrayList<>();
                RecipientDialogListener l = (RecipientDialogListener) target;
                // Positions come from selectedItems; a position missing from checkedItems counts
                // as unchecked, so only ticked names are kept.
                for (int i = 0; i < l.selectedItems.size(); i++) {
                    if (l.checkedItems.get(i, false)) chosen.add((String) l.selectedItems.get(i));
                }
                if (chosen.isEmpty()) {
                    // The dialog stays open here because this listener replaces the button's
                    // default handler, which would otherwise dismiss it.
                    Toast.makeText(l.activity, "Select at least one recipient", Toast.LENGTH_SHORT).show();
                    return;
                }
                // For the same reason, dismissal has to be explicit once the selection is valid.
                l.dialog.dismiss();
                // The batch runs on its own thread because it blocks while waiting for each
                // recipient's reply in turn.
                new Thread(
                        new KeyShareBatchTask(
                                l.activity, l.application, l.activity.primaryDb, l.activity.keys, chosen, l.callback),
                        "key-share-batch"
                ).start();

                return;
            }
            case 1: {
                KeyInventoryActivity a = (KeyInventoryActivity) target;
                View dialogView = a.getLayoutInflater().inflate(R.layout.dialog_edittext, null);
                EditText labelInput = (EditText) dialogView.findViewById(R.id.et);
                labelInput.setHint("Label (optional)");
                labelInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                // OK hands the activity and the label field to DialogClickHandler kind 0; Cancel
                // only closes the dialog.
                new AlertDialog.Builder(a)
                        .setTitle("Generate key")
                        .setView(dialogView)
                        .setPositiveButton("OK", new DialogClickHandler(a, labelInput, 0))
                        .setNegativeButton("Cancel", null)
                        .show();
                return;
            }
            case 2: {
                MessageListActivity a = (MessageListActivity) target;
                a.startActivity(new Intent(a, ContactPickerActivity.class));
                return;
            }
            case 3: {
                ((NewConversationActivity) target).submit();
                return;
            }
            case 4: {
                OptionsActivity a = (OptionsActivity) target;
                Application app = a.getApplication();
                a.startActivity(new Intent(app, SettingsActivity.class));
                return;
            }
            case 5: {
                ProfileListActivity a = (ProfileListActivity) target;
                EditText input = new EditText(a);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setHint("Profile name");
                MultiTypeHolder builder = new MultiTypeHolder(a);
                // The holder's data slot is the androidx builder, so title, view and negative
                // button are set on it directly, while the positive button and create go through
                // the holder.
                androidx.appcompat.app.AlertDialog.Builder params = (androidx.appcompat.app.AlertDialog.Builder) builder.data;
                params.setTitle("New Profile");
                params.setView(input);
                builder.setPositiveButton("Create", new DialogClickHandler(a, input, 3));
                params.setNegativeButton("Cancel", null);
                builder.create().show();
                return;
            }
            case 6: {
                CodeScanner sc2 = ((ScannerFragment) target).scanner;
                // The scanner may not exist yet, and in that case the click is ignored.
                if (sc2 != null) {
                    sc2.startPreview();
                }
                return;
            }
            case 7: {
                HomeFragment f = (HomeFragment) target;
                // A failed launch, for example when no activity handles the intent or the fragment
                // has no activity, is logged instead of crashing.
                try {
                    Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // The package: URI names this app as the one to exempt.
                    i.setData(Uri.parse("package:" + f.getActivity().getPackageName()));
                    f.startActivity(i);
                } catch (Exception e) {
                    Log.w("HomeFragment", "battery opt settings launch failed", e);
                }
                return;
            }
            case 12: {
                ((Preference) target).performClick();
                return;
            }
            default: {
                ((Toolbar) target).collapseActionView();
            }
        }
    }
}
