/*
 * Handles dialog clicks for two screens. Kind 0 clears a peer's label in the message list; every
 * other kind reads the clicked entry from a string array and runs the matching profile action.
 * Actions are chosen by comparing the entry's text, so text matching no label does nothing.
 * Rename, Duplicate and Delete each build a further dialog whose positive button passes the record
 * to another listener.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.compat2.CompatHolder;
import app.dialog.MultiTypeHolder;
import app.model.KeyRecord;
import app.model.ProfileSettings;
import net.jalrimex.android.pttclient.ManageVolumesActivity;
import net.jalrimex.android.pttclient.MessageListActivity;
import net.jalrimex.android.pttclient.ProfileListActivity;
import net.jalrimex.android.pttclient.ProfileThemeActivity;

public final class ProfileActionListener implements DialogInterface.OnClickListener {
    /**
     * 0 for clearing a label; any other value for the profile menu, where payload must be a
     * String[] and item a KeyRecord.
     */
    public final int kind;
    public final AppCompatActivity host;
    public final Object payload;
    public final Object item;

    public ProfileActionListener(AppCompatActivity host, Object payload, Object item, int kind) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppCompatActivity holder = this.host;
        switch (this.kind) {
            case 0: {
                TypingDebouncer handler = (TypingDebouncer) this.payload;
                // Any pending work on the debouncer is cancelled before the label is saved as null
                // and the list reloaded.
                handler.cancelPending();
                MessageListActivity activity = (MessageListActivity) holder;
                String peer = (String) this.item;
                CompatHolder.getInstance(activity).saveContactLabel(peer, null);
                activity.reload();
                break;
            }
            default: {
                // which indexes the menu labels, so it must fall inside the array.
                String selected = ((String[]) this.payload)[which];
                boolean setActive = "Set as Active".equals(selected);
                KeyRecord rec = (KeyRecord) this.item;
                // The record's timestamp serves as the profile id, both in preferences and in
                // intent extras.
                long id = rec.timestamp;
                ProfileListActivity activity = (ProfileListActivity) holder;
                if (setActive) {
                    ProfileSettings ps = activity.profileController;
                    ps.prefs.edit().putLong("active_profile_id", id).apply();
                    ps.reloadActiveProfile();
                    String themeName = ProfileSettings.getThemeName(activity.profileController.getActiveProfile());
                    int nightMode;
                    // Maps theme names to AppCompatDelegate night modes: "light" to MODE_NIGHT_NO
                    // (1), "follow_system" to MODE_NIGHT_FOLLOW_SYSTEM (-1), and any other name to
                    // MODE_NIGHT_YES (2).
                    if ("light".equals(themeName)) nightMode = 1;
                    else if ("follow_system".equals(themeName)) nightMode = -1;
                    else nightMode = 2;
                    int current = AppCompatDelegate.getDefaultNightMode();
                    // The theme is applied and the activity recreated only when the night mode
                    // changes; switching between two dark profiles, for example, keeps the current
                    // activity.
                    if (current != nightMode) {
                        ProfileSettings.applyTheme(activity.profileController.getActiveProfile());
                        activity.recreate();
                    }
                    Toast.makeText(activity, "Profile activated", 0).show();
                    // The toast and the list refresh run whether or not the activity was
                    // recreated.
                    activity.refreshProfiles();
                    break;
                }
                if ("Manage Volumes".equals(selected)) {
                    Intent intent = new Intent(activity, ManageVolumesActivity.class);
                    intent.putExtra("profileId", id);
                    activity.startActivity(intent);
                    break;
                }
                if ("Select Theme".equals(selected)) {
                    Intent intent = new Intent(activity, ProfileThemeActivity.class);
                    intent.putExtra("profile_id", id);
                    activity.startActivity(intent);
                    break;
                }
                boolean isRename = "Rename".equals(selected);
                String name = rec.payload;
                if (isRename) {
                    EditText input = new EditText(activity);
                    // Input type 1 is InputType.TYPE_CLASS_TEXT, a plain text field, prefilled
                    // with the current name.
                    input.setInputType(1);
                    input.setText(name);
                    MultiTypeHolder mh = new MultiTypeHolder(activity);
                    AlertDialog.Builder p = (AlertDialog.Builder) mh.data;
                    p.setTitle("Rename Profile");
                    p.setView(input);
                    // The edited field and the record go to ProfileEditListener mode 0 on confirm;
                    // the Duplicate branch passes the same arguments with mode 1.
                    mh.setPositiveButton("Rename", new ProfileEditListener(activity, input, rec, 0));
                    p.setNegativeButton("Cancel", null);
                    mh.create().show();
                    break;
                }
                if ("Duplicate".equals(selected)) {
                    EditText input = new EditText(activity);
                    input.setInputType(1);
                    // Suggests the current name with " Copy" appended, so "Field" becomes "Field
                    // Copy".
                    input.setText(name + " Copy");
                    MultiTypeHolder mh = new MultiTypeHolder(activity);
                    AlertDialog.Builder p = (AlertDialog.Builder) mh.data;
                    p.setTitle("Duplicate Profile");
                    p.setView(input);
                    mh.setPositiveButton("Duplicate", new ProfileEditListener(activity, input, rec, 1));
                    p.setNegativeButton("Cancel", null);
                    mh.create().show();
                    break;
                }
                if ("Delete".equals(selected)) {
                    MultiTypeHolder mh = new MultiTypeHolder(activity);
                    AlertDialog.Builder p = (AlertDialog.Builder) mh.data;
                    p.setTitle("Delete Profile");
                    p.setMessage("Delete \"" + name + "\"? This cannot be undone.");
                    // The record is passed to DialogClickHandler mode 4 only when the user
                    // confirms; Cancel simply closes the dialog.
                    mh.setPositiveButton("Delete", new DialogClickHandler(activity, rec, 4));
                    p.setNegativeButton("Cancel", null);
                    mh.create().show();
                    break;
                }
                break;
            }
        }
    }
}
