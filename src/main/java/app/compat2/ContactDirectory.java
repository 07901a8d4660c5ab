package app.compat2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.ContactEntry;
import app.data.ContactRecord;
import app.sort.ContactComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.jalrimex.android.pttclient.PTTClientApplication;

/**
 * The saved contacts: DNIs with a label (dni_contacts_global) and the groups saved for a system
 * (group_contacts_system), read from the ptt_contacts database.
 */
public final class ContactDirectory {
    public final Context context;
    public final PTTClientApplication appContext;

    public ContactDirectory(Context context) {
        this.context = context.getApplicationContext();
        this.appContext = this.context instanceof PTTClientApplication ? (PTTClientApplication) this.context : null;
    }

    public static ContactDirectory of(Context context) {
        return new ContactDirectory(context);
    }

    /**
     * Adds one kind-2 entry per group saved for the system, keyed "g:" + group id.
     */
    public void addGroupContacts(Map<String, ContactEntry> into, String systemId) {
        SQLiteDatabase db = ((ProfileDatabaseHelper) CompatHolder.getInstance(context).value).getReadableDatabase();
        Cursor cursor = db.query("group_contacts_system", new String[]{"group_id", "label"}, "system_id = ?",
                new String[]{systemId != null ? systemId : ""}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ContactEntry entry = new ContactEntry();
                entry.kind = 2;
                entry.value = cursor.getString(0);
                entry.label = cursor.isNull(1) ? "" : cursor.getString(1);
                entry.owner = systemId;
                into.put("g:" + entry.value, entry);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds one kind-1 entry per labelled DNI, keyed "d:" + DNI. An entry is active when the peer's
     * public key is on file in the system, so a message to it can be encrypted.
     */
    public void addLabelContacts(Map<String, ContactEntry> into, String systemId) {
        SQLiteDatabase db = ((ProfileDatabaseHelper) CompatHolder.getInstance(context).value).getReadableDatabase();
        Cursor cursor = db.query("dni_contacts_global", new String[]{"dni", "label"}, null, null, null, null, null);
        PttDatabase talkgroups = new PttDatabase(context);
        talkgroups.setSystemId(systemId);
        try {
            while (cursor.moveToNext()) {
                ContactEntry entry = new ContactEntry();
                entry.kind = 1;
                entry.value = cursor.getString(0);
                entry.label = cursor.isNull(1) ? "" : cursor.getString(1);
                ContactRecord peer = talkgroups.findTalkgroupByUuid(entry.value);
                entry.active = peer != null && peer.publicKey != null && peer.publicKey.length() > 0;
                into.put("d:" + entry.value, entry);
            }
        } finally {
            cursor.close();
            talkgroups.close();
        }
    }

    public ArrayList<ContactEntry> loadContacts(String systemId) {
        Map<String, ContactEntry> all = new TreeMap<>();
        addGroupContacts(all, systemId);
        addLabelContacts(all, systemId);
        ArrayList<ContactEntry> list = new ArrayList<>(all.values());
        Collections.sort(list, new ContactComparator(5));
        return list;
    }

    /**
     * The contacts whose label or DNI / group id contains the query, ignoring case.
     */
    public ArrayList<ContactEntry> searchContacts(String query, String systemId) {
        String needle = query.toLowerCase();
        ArrayList<ContactEntry> found = new ArrayList<>();
        for (ContactEntry entry : loadContacts(systemId)) {
            if ((entry.label != null && entry.label.toLowerCase().contains(needle))
                    || (entry.value != null && entry.value.toLowerCase().contains(needle))) {
                found.add(entry);
            }
        }
        return found;
    }
}
