package app.ui;

import android.view.View;
import android.widget.Toast;

import app.model.ProfileSettings;
import net.jalrimex.android.pttclient.ManageVolumesActivity;

import java.util.Map;
import java.util.Set;

/**
 * Button listener of ManageVolumesActivity: saves the volumes and closes, or only closes.
 */
public final class VolumesClickListener implements View.OnClickListener {

    /**
     * Button type: 0 = save and close, otherwise close.
     */
    public final int kind;

    /**
     * Activity whose volumes are saved.
     */
    public final ManageVolumesActivity activity;

    public VolumesClickListener(ManageVolumesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                ManageVolumesActivity a = activity;
                // Each entry pairs a volume key with a two-element int array, and both values are
                // written for the edited profile.
                for (Map.Entry entry : (Set<Map.Entry>) a.volumeMap.entrySet()) {
                    ProfileSettings settings = a.settings;
                    long profileId = a.profileId;
                    String key = (String) entry.getKey();
                    int firstValue = ((int[]) entry.getValue())[0];
                    int secondValue = ((int[]) entry.getValue())[1];
                    settings.dbHelper.saveToneSetting(profileId, key, firstValue, secondValue);
                    // The edited profile is in use, so apply its volumes now
                    if (profileId == settings.getActiveProfileId()) {
                        // Runs after every entry is written, so while the edited profile is active
                        // it is reapplied once per entry.
                        settings.reloadActiveProfile();
                    }
                }
                // The activity closes only after all entries are written; the other button
                // (default) closes without saving, so edits are dropped.
                Toast.makeText(a, "Saved", Toast.LENGTH_SHORT).show();
                a.finish();
                break;
            }
            default:
                activity.finish();
                break;
        }
    }
}
