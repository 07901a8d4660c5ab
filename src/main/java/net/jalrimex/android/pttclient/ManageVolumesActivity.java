package net.jalrimex.android.pttclient;

import app.ui.ItemListAdapter;
import app.ui.VolumesClickListener;

import app.model.ProfileSettings;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

/**
 * Volume and vibrate setting of each tone of one profile (extra "profileId"). Save writes them,
 * Cancel drops the edits.
 */
public class ManageVolumesActivity extends AppCompatActivity {

    public long profileId;
    public ProfileSettings settings;
    /** Tone id to {volume, vibrate}; the rows edit the arrays in place. */
    public HashMap volumeMap;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_volumes);

        settings = ((PTTClientApplication) getApplication()).getProfileStore();
        profileId = getIntent().getLongExtra("profileId", settings.getActiveProfileId());
        volumeMap = settings.dbHelper.getToneSettings(profileId);

        ListView volumeList = (ListView) findViewById(R.id.volume_list);
        volumeList.setAdapter(new ItemListAdapter(this));
        findViewById(R.id.volume_save).setOnClickListener(new VolumesClickListener(this, 0));
        findViewById(R.id.volume_cancel).setOnClickListener(new VolumesClickListener(this, 1));
    }
}
