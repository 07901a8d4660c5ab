package net.jalrimex.android.pttclient;

import app.ui.ClickDispatcher2;
import app.ui.ItemClickDispatcher;
import app.ui.ItemListAdapter;
import app.ui.ItemSelectedDispatcher;
import app.ui.ProfileActionListener;

import app.model.KeyRecord;
import app.model.ProfileSettings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Audio/theme profiles: lists them with the active one marked, creates new ones, and opens the
 * actions of a profile.
 */
public class ProfileListActivity extends AppCompatActivity {

    public ProfileSettings profileController;
    public ItemListAdapter profileAdapter;
    public int selectedPosition = -1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);

        profileController = ((PTTClientApplication) getApplication()).getProfileStore();

        profileAdapter = new ItemListAdapter(this);
        ListView profileList = (ListView) findViewById(R.id.profile_list);
        profileList.setAdapter(profileAdapter);
        profileList.setOnItemClickListener(new ItemClickDispatcher(2, this));
        profileList.setOnItemSelectedListener(new ItemSelectedDispatcher(2, this));
        findViewById(R.id.profile_new).setOnClickListener(new ClickDispatcher2(5, this));

        refreshProfiles();
    }

    /** Reloads the list from the profile database. */
    public final void refreshProfiles() {
        ArrayList items = (ArrayList) profileAdapter.source;
        items.clear();
        items.addAll(profileController.dbHelper.getProfiles());
        profileAdapter.notifyDataSetChanged();
    }

    /** ProfileActionListener kind 1 matches the chosen item by its text. */
    public final void showProfileOptions(int position) {
        KeyRecord record = (KeyRecord) profileAdapter.getItem(position);
        String[] items = {"Set as Active", "Manage Volumes", "Select Theme", "Rename", "Duplicate", "Delete"};
        new AlertDialog.Builder(this)
                .setTitle(record.payload)
                .setItems(items, new ProfileActionListener(this, items, record, 1))
                .show();
    }
}
