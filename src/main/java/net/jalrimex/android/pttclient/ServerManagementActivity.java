/*
 * Lists the server groups and servers from the application's settings repository as flat text rows
 * and marks the active selection with "* ". items holds the row texts shown by the adapter, and
 * entries holds a ServerSelection at the same position, or null for a group header, so one list
 * position indexes both. The scan and add buttons and the row clicks are wired to listener objects
 * that receive this activity. A successful result for request code 2201 that carries a non-blank
 * "qr_result" string is passed to a BackgroundTask4. The PTT key returns to MainActivity and the
 * emergency key opens ContactsActivity.
 */
package net.jalrimex.android.pttclient;

import app.ui.ItemClickDispatcher;
import app.ui.ServerClickListener;
import app.ui.BackgroundTask4;

import app.server.selection.ServerRepository;
import app.server.selection.ServerSelection;

import app.ptt.DeviceProfile;

import app.model.ProfileSettings;

import app.server.config.ServerConfig;
import app.server.config.ServerGroup;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Server management screen listing the configured servers.
 */
public class ServerManagementActivity extends FragmentActivity {

    public static final int DEFAULT_MODE = 0;

    public ListView serverList;
    public Button addButton;
    public Button scanButton;
    public final DeviceProfile keys = new DeviceProfile();
    /**
     * items and entries must keep the same length and order; refreshList clears and refills both
     * in the same loop.
     */
    public final ArrayList<String> items = new ArrayList<>();
    public final ArrayList<ServerSelection> entries = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    /**
     * Any dialog held here is dismissed and released in onStop and onDestroy.
     */
    public AlertDialog dialog;


    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == keys.emergencyKeyCode) {
            startActivity(new Intent(this, ContactsActivity.class));
            return true;
        }
        // On PTT press the application is flagged as opened from a key, then CLEAR_TOP with
        // SINGLE_TOP brings an existing MainActivity to the front and closes the screens above it,
        // instead of stacking a new instance.
        if (keys.isPttKey(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ((PTTClientApplication) getApplication()).openedFromKey = true;
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                return true;
            }
            // The PTT release is also consumed, so the default handling never sees an up event
            // without its down.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Model key codes are loaded before super.onCreate, so they are ready before any key event
        // can arrive.
        keys.applyModelDefaults();
        super.onCreate(savedInstanceState);
        // The active profile's theme is applied before the layout is inflated.
        ProfileSettings.applyTheme(
                ((PTTClientApplication) getApplication()).getProfileStore().getActiveProfile());
        setContentView(R.layout.menu_layout);

        serverList = (ListView) findViewById(R.id.server_list);
        scanButton = (Button) findViewById(R.id.server_scan);
        addButton = (Button) findViewById(R.id.server_add);

        // The adapter wraps the items list itself, so refreshList only changes that list and calls
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        serverList.setAdapter(adapter);

        scanButton.setOnClickListener(new ServerClickListener(this, 0));
        addButton.setOnClickListener(new ServerClickListener(this, 1));
        serverList.setOnItemClickListener(new ItemClickDispatcher(3, this));

        refreshList();
    }


    @Override
    public final void onDestroy() {
        // Both onStop and onDestroy call this; the second call does nothing because the field is
        // already null.
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public final void onStop() {
        dismissDialog();
        super.onStop();
    }

    public final void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Rebuilds both lists from the repository on each call, so they always show its current state.
     */
    public final void refreshList() {
        items.clear();
        entries.clear();
        ServerRepository repo = ((PTTClientApplication) getApplication()).getSettings();
        // active is read for every server row, so it must not be null whenever a group contains a
        // server.
        ServerSelection active = repo.getActiveSelection();
        for (ServerGroup group : (ArrayList<ServerGroup>) repo.getAllSystems()) {
            items.add("[" + group.label + "]");
            // The null entry keeps entries aligned with the header row added to items.
            entries.add(null);
            for (ServerConfig server : (ArrayList<ServerConfig>) group.servers) {
                // A server is active only when both the group id and the server id match, e.g.
                // active group "g1" with server "s2" shows "* Name - s2", and every other row
                // starts with two spaces so the names line up.
                boolean isActive = active.system.id.equals(group.id)
                        && active.server.id.equals(server.id);
                items.add((isActive ? "* " : "  ") + server.name + " - " + server.id);
                entries.add(new ServerSelection(group, server));
            }
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, other request codes and missing data are ignored.
        if (requestCode == 2201 && resultCode == RESULT_OK && data != null) {
            String raw = data.getStringExtra("qr_result");
            if (raw != null && !raw.trim().isEmpty()) {
                // The raw scan text goes to the task as a one-element array.
                new BackgroundTask4(this, 1).execute(new String[]{raw});
            }
        }
    }
}
