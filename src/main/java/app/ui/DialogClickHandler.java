/*
 * Runs the action picked in several dialogs and menus, choosing the branch by the kind fixed at
 * construction and casting target and payload to the types that branch needs. Kind 0 creates a
 * random key, kind 1 serves a key row menu (share, rename, expiry, delete), kind 2 starts a
 * background task for a message, kind 3 creates a profile, kind 4 deletes one, and any other kind
 * runs the text message menu. Kind, target and payload must match, since a mismatch fails at the
 * cast.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import io.socket.client.Socket;

import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.compat2.PttDatabase;
import app.compat2.RosterBuilder;
import app.dni.DniUtils;
import app.keys.KeyEntry;
import app.model.GroupKeyInventory;
import app.model.KeyRecord;
import app.model.ProfileSettings;
import model.ToneKeys;
import app.data.ContactRecord;
import app.data.MessageRecord;
import androidx.appcompat.app.AppCompatDelegate;
import app.util2.AppUtils;

import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.ProfileListActivity;
import net.jalrimex.android.pttclient.R;

/**
 * A dialog/menu click listener parameterised by a {@code kind} discriminator:
 * key generation (0), key row menu (1), message thread action (2), profile
 * creation (3), profile deletion (4) and the text message menu (default).
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick; MessageClickListener passes 5, which falls to the default
     * text-menu branch.
     */
    public final int kind;
    /**
     * The owning activity or listener; which class it must be depends on kind.
     */
    public final Object target;
    /**
     * Branch input: an EditText, KeyEntry, MessageRecord, KeyRecord or the menu's item array,
     * depending on kind.
     */
    public final Object payload;

    public DialogClickHandler(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
            {
                KeyInventoryActivity a = (KeyInventoryActivity) target;
                try {
                    String label = ((EditText) payload).getText().toString().trim();
                    // Thirty-two random bytes from SecureRandom form the new key, and its id is
                    // computed from those bytes by KeyEntry.deriveId.
                    byte[] key = new byte[32];
                    new SecureRandom().nextBytes(key);
                    KeyEntry entry = new KeyEntry(KeyEntry.deriveId(key), key, label, 0, System.currentTimeMillis());
                    // A false result from putKey is reported as a full inventory; the list is
                    // refreshed only after a successful insert.
                    if (!a.keys.putKey(entry)) Toast.makeText(a, "Inventory full", Toast.LENGTH_SHORT).show();
                    else a.refresh();
                } catch (Exception e) {
                    // Any exception, from id derivation or storage, is logged and shown as a short
                    // toast instead of escaping the dialog callback.
                    Log.e("KeyInventory", "generate", e);
                    Toast.makeText(a, "Failed", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case 1: {
                if (which == 0) { // Share
                    KeyInventoryActivity a = (KeyInventoryActivity) target;
                    final KeyEntry entry = (KeyEntry) payload;
                    int _rc = KeyInventoryActivity.requestCode;
                    PTTClientApplication app = (PTTClientApplication) a.getApplication();
                    Socket socket = app.socket;
                    // Sharing needs a live socket; without one no picker is built.
                    if (socket == null || !socket.connected()) {
                        Toast.makeText(a, "Not connected", Toast.LENGTH_SHORT).show();
                    } else {
                        View sharePickerView = a.getLayoutInflater().inflate(R.layout.dialog_share_keys_picker, null);
                        ListView rsListView = sharePickerView.findViewById(R.id.rs_members_list);

                        // Header row, and footer row holding the manual DNI entry
                        View headerView = a.getLayoutInflater().inflate(R.layout.separator_list_item, rsListView, false);
                        // The footer holds the manual DNI field and its add button, which is wired
                        // below to AddRecipientListener with the same lists.
                        View footerView = a.getLayoutInflater().inflate(R.layout.separator_footer, rsListView, false);
                        EditText rsAddDni = footerView.findViewById(R.id.rs_add_dni);
                        Button rsAddBtn = footerView.findViewById(R.id.rs_add_btn);

                        final ArrayList<String> shDnis = new ArrayList<>();
                        final ArrayList<String> shLabels = new ArrayList<>();
                        PttDatabase shDb = a.primaryDb;
                        PttDatabase pttDb = a.secondaryDb;

                        // Keyed by DNI so a person found both in the roster and among contacts
                        // appears once; insertion order puts roster members first.
                        LinkedHashMap<String, String> shMap = new LinkedHashMap<>();
                        ArrayList<RosterBuilder> shMembers = RosterBuilder.buildList(shDb, pttDb,
                                app.connectionCode, app.getGroupId());

                        for (int i = 0; i < shMembers.size(); i++) {
                            RosterBuilder m = shMembers.get(i);
                            // Only non-null members flagged private are offered, and only when
                            // their id is a valid 16-digit DNI with a pinned key.
                            if (m == null || m.isPrivate == false) continue;
                            String dni = m.id;
                            if (dni.length() == 16 && DniUtils.isValidDni(dni) && KeyInventoryActivity.hasPinnedKey(shDb, dni)) {
                                shMap.put(dni, m.label);
                            }
                        }

                        // Contacts add a DNI taken from the digits of their device UUID when they
                        // have a non-empty public key and weren't already added from the roster.
                        // The row reads formatted DNI, a dash, then the contact label, or the
                        // formatted DNI repeated when the label is empty.
                        ArrayList<ContactRecord> shContacts = shDb.getTalkgroups();
                        for (int i = 0; i < shContacts.size(); i++) {
                            ContactRecord c = shContacts.get(i);
                            if (c == null || c.deviceUuid == null) continue;

                            String dni = AppUtils.extractDigits(c.deviceUuid);

                            if (dni.length() == 16 && DniUtils.isValidDni(dni)) {
                                if (c.publicKey != null && c.publicKey.length() > 0 && !shMap.containsKey(dni)) {
                                    String label = (c.label != null && c.label.length() > 0) ? c.label : AppUtils.formatUuid(dni);
                                    shMap.put(dni, AppUtils.formatUuid(dni) + " — " + label);
                                }
                            }
                        }

                        // Splits the map into two parallel lists; entry i of shDnis is the DNI
                        // behind label i shown by the adapter.
                        for (Map.Entry<String, String> e : shMap.entrySet()) {
                            shDnis.add(e.getKey());
                            shLabels.add(e.getValue());
                        }

                        // Header and footer are not selectable, and they shift ListView positions:
                        // data index i sits at position i plus headerCount, which both toggle
                        // listeners subtract.
                        rsListView.addHeaderView(headerView, null, false);
                        rsListView.addFooterView(footerView, null, false);
                        // Use CheckableListAdapter and CHOICE_MODE_NONE so we manually toggle
                        // a single checkbox per row cleanly.
                        SparseBooleanArray shState = new SparseBooleanArray();
                        // shState is shared by the adapter and both toggle listeners and is also
                        // handed, with shDnis, to RecipientDialogListener.
                        CheckableListAdapter shAdapter = new CheckableListAdapter(a, shLabels, shState);
                        rsListView.setAdapter(shAdapter);
                        // No built-in choice mode: ticks live only in shState and are flipped by
                        // the click and key listeners.
                        rsListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                        // Row contents can't take focus, so taps and DPAD selection go to the list
                        // rows rather than to each row's check box.
                        rsListView.setItemsCanFocus(false);

                        int headerCount = rsListView.getHeaderViewsCount();
                        rsListView.setOnItemClickListener(new ItemToggleListener(headerCount, shDnis, shState, shAdapter));
                        rsListView.setOnKeyListener(new KeyToggleListener(rsListView, headerCount, shDnis, shState, shAdapter));
                        rsAddBtn.setOnClickListener(new AddRecipientListener(a, rsAddDni, app, shDnis, shLabels, shAdapter));

                        AlertDialog shDlg = new AlertDialog.Builder(a)
                                .setTitle("Share key — select recipients")
                                .setView(sharePickerView)
                                .setNegativeButton("Cancel", null)
                                .create();
                        // Send gets a null click listener here; the dialog's show listener
                        // receives the dialog, both recipient structures and the key entry.
                        shDlg.setButton(AlertDialog.BUTTON_POSITIVE, "Send", (DialogInterface.OnClickListener) null);
                        shDlg.setOnShowListener(new RecipientDialogListener(a, shDlg, shDnis, shState, app, entry));

                        shDlg.show();
                        // Posted to the list's message queue, so BackgroundTask runs on the UI
                        // thread after show() has returned.
                        rsListView.post(new BackgroundTask(rsListView, shDnis, rsAddDni, 0));
                    }
                } else if (which == 1) { // Rename
                    KeyInventoryActivity a = (KeyInventoryActivity) target;
                    final KeyEntry entry = (KeyEntry) payload;
                    int _rc = KeyInventoryActivity.requestCode;
                    View _v = a.getLayoutInflater().inflate(R.layout.dialog_set_group_id, null);
                    EditText et = _v.findViewById(R.id.dialog_group_et);
                    // The rename field starts with the key's current label.
                    et.setText(entry.label);
                    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    new AlertDialog.Builder(a).setTitle("Rename").setView(_v)
                            .setPositiveButton("OK", new KeyEditListener(a, entry, et))
                            .setNegativeButton("Cancel", null).show();
                } else if (which == 2) { // Expiry
                    KeyInventoryActivity a = (KeyInventoryActivity) target;
                    final KeyEntry entry = (KeyEntry) payload;
                    int _rc = KeyInventoryActivity.requestCode;
                    View _v1 = a.getLayoutInflater().inflate(R.layout.dialog_set_group_id, null);
                    EditText etExp = _v1.findViewById(R.id.dialog_group_et);
                    // Digits-only input; per the hint, 0 stands for no expiry.
                    etExp.setHint("Days from now (0 = no expiry)");
                    etExp.setInputType(InputType.TYPE_CLASS_NUMBER);
                    new AlertDialog.Builder(a).setTitle("Expiry").setView(_v1)
                            .setPositiveButton("OK", new KeyEditListener(a, etExp, entry))
                            .setNegativeButton("Cancel", null).show();
                } else if (which == 3) { // delete from UI and DB
                    GroupKeyInventory invDb = ((KeyInventoryActivity) target).keys;
                    String delKeyId = ((KeyEntry) payload).keyId;
                    // Both deletes run under the inventory's lock and are limited to its system
                    // id; key prefs in tg_key_prefs go before the row in group_keys, and the
                    // database is closed even if a delete throws. The key id is lowercased, so
                    // only rows stored with lowercase ids match.
                    synchronized (invDb) {
                        // With a null key id nothing is deleted, but the list is still refreshed.
                        if (delKeyId != null) {
                            String pin = invDb.getSystemId();
                            SQLiteDatabase d = invDb.getWritableDatabase();

                            try {

                                // Remove per-talkgroup assignments
                                d.delete("tg_key_prefs", "key_id=? AND system_id=?", new String[]{delKeyId.toLowerCase(), pin});

                                // Remove key
                                d.delete("group_keys", "key_id=? AND system_id=?", new String[]{delKeyId.toLowerCase(), pin});
                            } finally {
                                d.close();
                            }
                        }
                    }
                    ((KeyInventoryActivity) target).refresh();
                }
                break;
            }
            case 2:
            {
                int _state = MessageThreadActivity.initialState;
                MessageThreadActivity a = (MessageThreadActivity) target;
                // Hands the chosen message to BackgroundTask3 and starts it with execute().
                new BackgroundTask3(a, (MessageRecord) payload, 5).execute();
            }
            break;
            case 3: {
                // A name that is empty after trimming is rejected with a toast and nothing is
                // written.
                String newName = ((EditText) payload).getText().toString().trim();
                if (newName.isEmpty()) {
                    Toast.makeText((ProfileListActivity) target, "Name required", Toast.LENGTH_SHORT).show();
                } else {
                    ProfileSettings pc = ((ProfileListActivity) target).profileController;
                    // A negative id means the insert failed; on success each key in ToneKeys.ALL
                    // is given an initial tone setting for the new profile id.
                    long newId = pc.dbHelper.insertProfile(newName, false);
                    if (newId < 0) {
                        Log.e("ProfileManager", "createProfile: DB insert failed for name=" + newName);
                        newId = -1;
                    } else {
                        for (String key : ToneKeys.ALL) {
                            pc.dbHelper.saveToneSetting(newId, key, 5, 0);
                        }
                    }
                    // A failed insert shows a toast; a successful one reloads the profile list.
                    if (newId < 0) {
                        Toast.makeText((ProfileListActivity) target, "Failed to create profile", Toast.LENGTH_SHORT).show();
                    } else {
                        ((ProfileListActivity) target).refreshProfiles();
                    }
                }
                break;
            }
            case 4:
                // Kind 4 delegates to deleteProfile, which reads the same target and payload.
                deleteProfile(dialogInterface, which);
                break;

            // Text message menu: which indexes the payload's label array and the chosen label
            // selects the action.
            default:
                // Text message menu
                String pick = ((String[]) payload)[which];

                MessageRecord msg = ((MessageClickListener) target).message;

                if ("DELETE".equals(pick)) {
                    // helper is assigned in TextMessageAdapter.getView, so this relies on a row
                    // having been drawn. The row is matched by message id and system id, then the
                    // same object is removed from the adapter's list so the view updates without
                    // reloading.
                    PttDatabase db = ((MessageClickListener) target).adapter.helper;
                    SQLiteDatabase sys = db.getWritableDatabase();

                    sys.delete("textmessages", "id = ? AND system_id = ?",
                            new String[]{String.valueOf(msg.id), db.getSystemId()});

                    ((MessageClickListener) target).adapter.messages.remove(msg);
                    ((MessageClickListener) target).adapter.notifyDataSetChanged();
                } else if ("PTT CALL".equals(pick)) {
                    try {
                        PTTClientApplication app = (PTTClientApplication) ((MessageClickListener) target).adapter.context.getApplicationContext();
                        Socket pttSocket = app.socket;
                        // With a connected socket the call proceeds and the activity hosting the
                        // list is finished afterwards; otherwise only a warning is logged.
                        if (pttSocket != null && pttSocket.connected()) {
                            // The app's public key goes out as Base64 of its encoded form; flag 2
                            // is Base64.NO_WRAP, so the string has no line breaks.
                            String pubKeyB64 = Base64.encodeToString(((RSAPublicKey) app.publicKey).getEncoded(), 2);

                            String dni = msg.getPeerId();
                            // A valid 16-digit peer DNI starts a private call to that DNI;
                            // otherwise the message's thread id is used as the affiliation slot
                            // and the stored target DNI is cleared.
                            if (dni != null && dni.length() == 16 && DniUtils.isValidDni(dni)) {
                                app.setTargetPeerDni(dni);
                                app.pttMode = "P";
                                pttSocket.emit("affiliate", dni, app.channelId, pubKeyB64);
                                Log.d("IO_EMIT_AFFILIATE", dni + "," + app.channelId);
                            } else {
                                int slot = msg.threadId;
                                app.peerId = slot;
                                app.targetPeerDni = "";
                                pttSocket.emit("affiliate", slot, app.channelId, pubKeyB64);
                                Log.d("IO_EMIT_AFFILIATE", String.valueOf(slot));
                            }

                            ((Activity) ((MessageClickListener) target).parent.getContext()).finish();
                        } else {
                            Log.w("TextMessageListAdapter", "PTT CALL skipped: socket not connected");
                        }
                    } catch (Exception e) {
                        // Any error on this path, including the public key cast, is logged and
                        // otherwise ignored.
                        Log.e("TextMessageListAdapter", "PTT CALL failed", e);
                    }
                } else if ("Mark Unread".equals(pick)) {
                }
                break;
        }
    }

    /**
     * Deletes the profile whose id travels in the KeyRecord's timestamp field, then repairs the
     * active profile. The delete requires is_default = 0, so picking the default profile deletes
     * nothing yet still runs the steps that follow.
     */
    private void deleteProfile(DialogInterface dialog, int which) {
        ProfileListActivity a = (ProfileListActivity) target;
        KeyRecord p = (KeyRecord) payload;
        // Read before the delete, because this stored active id decides below whether to switch
        // profiles.
        long wasActive = a.profileController.getActiveProfileId();
        ProfileSettings pc = a.profileController;
        long deletedId = p.timestamp;
        SQLiteOpenHelper helper = pc.dbHelper;
        // The delete and close run while holding the helper's lock, so they don't interleave with
        // other code locking the same helper.
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                // The default profile is never deleted
                db.delete("profiles", "_id = ? AND is_default = 0", new String[]{String.valueOf(deletedId)});
            } finally {
                db.close();
            }
        }
        // When the cached active id was the deleted one, the controller reloads so it stops
        // pointing at a missing row.
        if (deletedId == pc.cachedActiveId) {
            pc.reloadActiveProfile();
        }

        // When the deleted profile was active, the first profile from getProfiles becomes active,
        // which requires at least one profile to remain.
        if (p.timestamp == wasActive) {
            PTTClientApplication app = (PTTClientApplication) a.getApplication();
            long firstId = ((KeyRecord) app.getProfileStore().dbHelper.getProfiles().get(0)).timestamp;
            ProfileSettings activeController = a.profileController;
            activeController.prefs.edit().putLong("active_profile_id", firstId).apply();
            activeController.reloadActiveProfile();
            // Apply default theme immediately
            String defaultMode = ProfileSettings.readThemeMode(a.profileController.getContext());
            // 1 = light, -1 = follow system, 2 = dark
            int targetTheme = "light".equals(defaultMode) ? 1
                    : "follow_system".equals(defaultMode) ? -1
                    : 2;
            // The theme is reapplied and the activity recreated only if the current night mode
            // differs; for example, stored light gives 1, so a current mode of 2 triggers a
            // restart.
            if (AppCompatDelegate.getDefaultNightMode() != targetTheme) {
                ProfileSettings.applyTheme(a.profileController.getContext());
                a.recreate();
            }
            Toast.makeText(a, "Switched to Default profile", Toast.LENGTH_SHORT).show();
        }
        // Runs on every path, even when the delete matched no row.
        a.refreshProfiles();
    }


}
