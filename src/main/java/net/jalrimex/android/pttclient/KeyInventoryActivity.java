package net.jalrimex.android.pttclient;

import app.ui.ClickDispatcher2;
import app.ui.DialogClickHandler;
import app.ui.ItemClickDispatcher;
import app.ui.ItemListAdapter;
import app.ui.ItemLongClickDispatcher;
import app.ui.ItemSelectedDispatcher;

import app.compat2.PttDatabase;

import app.data.ContactRecord;

import app.keys.KeyEntry;

import app.model.GroupKeyInventory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Group-key inventory of the current system: lists the keys, generates new ones, and opens the
 * share, rename, expiry and delete actions of a key.
 */
public class KeyInventoryActivity extends AppCompatActivity {

    public static int requestCode;

    public GroupKeyInventory keys;
    /** Talkgroups and contacts of the current system. */
    public PttDatabase primaryDb;
    /** Call log of the current system. */
    public PttDatabase secondaryDb;
    public ItemListAdapter keyAdapter;
    public int selectedPosition = -1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_inventory);

        PTTClientApplication app = (PTTClientApplication) getApplication();
        keys = app.getVoiceController();
        primaryDb = new PttDatabase((Context) this, app);
        primaryDb.setSystemId(app.serverUrl);
        secondaryDb = new PttDatabase((ContextWrapper) this, app);
        secondaryDb.setSystemId(app.serverUrl);

        keyAdapter = new ItemListAdapter(this);
        ListView keyList = (ListView) findViewById(R.id.key_list);
        keyList.setAdapter(keyAdapter);
        keyList.setOnItemClickListener(new ItemClickDispatcher(0, this));
        keyList.setOnItemSelectedListener(new ItemSelectedDispatcher(0, this));
        keyList.setOnItemLongClickListener(new ItemLongClickDispatcher(this, 0));
        findViewById(R.id.key_generate).setOnClickListener(new ClickDispatcher2(1, this));

        refresh();
    }

    /** Reloads the list from the inventory. */
    public final void refresh() {
        ArrayList items = (ArrayList) keyAdapter.source;
        items.clear();
        items.addAll(keys.getAllKeys());
        keyAdapter.notifyDataSetChanged();
    }

    /** The actions of one key; DialogClickHandler kind 1 acts on the chosen index. */
    public final void showKeyDetail(KeyEntry entry) {
        new AlertDialog.Builder(this)
                .setTitle(entry.label.length() > 0 ? entry.label : entry.keyId)
                .setItems(new String[]{"Share", "Rename", "Expiry", "Delete"}, new DialogClickHandler(this, entry, 1))
                .show();
    }

    /**
     * A recipient qualifies when its talkgroup row in db holds a public key.
     */
    public static boolean hasPinnedKey(PttDatabase db, String dni) {
        ContactRecord contact = db.findTalkgroupByUuid(dni);
        return contact != null && contact.publicKey != null && contact.publicKey.length() > 0;
    }
}
