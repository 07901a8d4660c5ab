package app.ui;

import androidx.appcompat.app.AppCompatActivity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.compat2.CompatHolder;
import app.compat2.PttDatabase;
import app.compat2.RosterBuilder;
import app.store.ActivityLogEntry;
import app.data.ContactRecord;
import app.keys.KeyEntry;
import app.model.GroupKeyInventory;
import app.util2.AppUtils;

import java.util.ArrayList;

import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;

/**
 * Popup-menu handler. Action 0 needs host to be a ContactsActivity and payload a RosterBuilder.
 * Any other action needs a MainActivity, and payload is read as a String for items 10 and 11.
 */
public final class MenuClickListener2 implements PopupMenu.OnMenuItemClickListener {
    public final int action;
    public final AppCompatActivity host;
    public final Object payload;

    public MenuClickListener2(AppCompatActivity activity, Object obj, int i) {
        this.action = i;
        this.host = activity;
        this.payload = obj;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        ContactRecord contactRecord;
        Object obj = this.payload;
        AppCompatActivity activityHolder = this.host;
        int i = 0;
        switch (this.action) {
            case 0:
                int itemId = menuItem.getItemId();
                RosterBuilder rosterBuilder = (RosterBuilder) obj;
                ContactsActivity contactsActivity = (ContactsActivity) activityHolder;
                if (itemId == 1) {
                    contactsActivity.affiliateChannelItem(rosterBuilder);
                } else {
                    ContactRecord contactRecord2 = rosterBuilder.owner;
                    boolean z = rosterBuilder.isPrivate;
                    int i2 = rosterBuilder.groupIndex;
                    if (itemId == 2) {
                        // Private entries never get a record here, so item 2 does nothing for
                        // them.
                        if (z) {
                            contactRecord = null;
                        } else {
                            // Lookup order: the entry's owner, then the adapter's current
                            // contacts, then its stored contacts, and finally a new record.
                            contactRecord = contactRecord2 != null ? contactRecord2 : contactsActivity.contactListAdapter.getTalkgroup(i2);
                            if (contactRecord == null) {
                                contactRecord = contactsActivity.contactListAdapter.findTalkgroup(i2);
                                if (contactRecord == null) {
                                    // No record for this group yet: create one, then look it up again
                                    long j = rosterBuilder.lastSeen;
                                    // A lastSeen of zero or less falls back to now in epoch
                                    // seconds; 5000 ms gives 5.
                                    if (j <= 0) {
                                        j = System.currentTimeMillis() / 1000;
                                    }
                                    ContactRecord contactRecord3 = new ContactRecord(j, "", i2);
                                    contactRecord3.setTgType("G");
                                    contactsActivity.contactListAdapter.insertTalkgroup(contactRecord3);
                                    contactRecord = contactsActivity.contactListAdapter.getTalkgroup(i2);
                                    // If both lookups still fail, contactRecord stays null and the
                                    // toggle is skipped.
                                    if (contactRecord == null) {
                                        contactRecord = contactsActivity.contactListAdapter.findTalkgroup(i2);
                                    }
                                }
                            }
                        }
                        if (contactRecord != null) {
                            // The new scan value is set in memory and passed to setScan. It is
                            // broadcast only when the application's initialized flag is set, and
                            // tabs refresh either way.
                            boolean z2 = !contactRecord.isScan;
                            contactRecord.isScan = z2;
                            contactsActivity.contactListAdapter.setScan(contactRecord.id, z2);
                            if (((PTTClientApplication) contactsActivity.getApplication()).initialized) {
                                Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_SCAN_LIST");
                                intent.putExtra("targetTGID", contactRecord.id);
                                intent.putExtra("isScan", z2);
                                contactsActivity.sendBroadcast(intent);
                            }
                            contactsActivity.refreshTabs();
                        }
                    } else if (itemId == 3) {
                        PTTClientApplication pTTClientApplication = (PTTClientApplication) contactsActivity.getApplication();
                        if (contactRecord2 != null) {
                            // A scanned record is taken off the scan list by broadcast before it
                            // is deleted. With no owner record, only the logs are removed.
                            if (contactRecord2 != null && contactRecord2.isScan && pTTClientApplication.initialized) {
                                Intent intent2 = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_SCAN_LIST");
                                intent2.putExtra("targetTGID", contactRecord2.id);
                                intent2.putExtra("isScan", false);
                                contactsActivity.sendBroadcast(intent2);
                            }
                            contactsActivity.contactListAdapter.deleteTalkgroup(contactRecord2);
                        }
                        // Logs are matched by the private id, or for groups by the group index as
                        // text.
                        String str2 = z ? rosterBuilder.id : String.valueOf(i2);
                        PttDatabase pttDatabase = contactsActivity.recentListAdapter;
                        String str3 = contactsActivity.localUserId;
                        // A null or empty key removes no logs.
                        if (str2 != null && str2.length() != 0) {
                            ArrayList callLogs = pttDatabase.getCallLogs();
                            ArrayList arrayList = new ArrayList();
                            // Matches are collected first; deletion waits until the walk over
                            // callLogs has finished.
                            for (int i3 = 0; i3 < callLogs.size(); i3++) {
                                ActivityLogEntry activityLogEntry = (ActivityLogEntry) callLogs.get(i3);
                                if (activityLogEntry != null) {
                                    String deviceIdentifier = AppUtils.getDeviceIdentifier(activityLogEntry, str3);
                                    if (deviceIdentifier != null && deviceIdentifier.equals(str2)) {
                                        arrayList.add(activityLogEntry);
                                    }
                                }
                            }
                            while (i < arrayList.size()) {
                                pttDatabase.deleteCallLog((ActivityLogEntry) arrayList.get(i));
                                i++;
                            }
                        }
                        contactsActivity.refreshTabs();
                    } else if (itemId == 5) {
                        contactsActivity.showTransmitKeyDialog(String.valueOf(i2));
                        return true;
                    }
                }
                // Unmatched item ids are still reported as handled.
                return true;
            default:
                int itemId2 = menuItem.getItemId();
                MainActivity mainActivity = (MainActivity) activityHolder;
                if (itemId2 == 20) {
                    String valueOf = String.valueOf(((PTTClientApplication) mainActivity.getApplication()).peerId);
                    EventReceiver eventReceiver = MainActivity.tonePlayer;
                    GroupKeyInventory groupKeyInventory = ((PTTClientApplication) mainActivity.getApplication()).getVoiceController();
                    ArrayList allKeys = groupKeyInventory.getAllKeys();
                    ArrayList arrayList2 = new ArrayList();
                    ArrayList arrayList3 = new ArrayList();
                    // Labels and key ids are built in step, so dialog position n maps to
                    // arrayList3 entry n. Position 0 is the unencrypted choice, with a null id.
                    arrayList2.add("None (Unencrypted)");
                    arrayList3.add(null);
                    for (int i4 = 0; i4 < allKeys.size(); i4++) {
                        KeyEntry keyEntry = (KeyEntry) allKeys.get(i4);
                        long currentTimeMillis = System.currentTimeMillis();
                        StringBuilder builder = new StringBuilder().append(keyEntry.label).append(" · ");
                        String keyId = keyEntry.keyId;
                        builder.append(keyId);
                        // Expired keys stay selectable and are only marked in the label.
                        builder.append(keyEntry.isExpired(currentTimeMillis) ? " [expired]" : "");
                        arrayList2.add(builder.toString());
                        arrayList3.add(keyId);
                    }
                    // The title and listener use the application's peerId as the group number.
                    new AlertDialog.Builder(mainActivity).setTitle("Transmit key for group ".concat(valueOf)).setItems((CharSequence[]) arrayList2.toArray(new String[0]), new DialogPopupPresenter(mainActivity, arrayList3, valueOf, groupKeyInventory, 3)).show();
                } else {
                    // Items 12 and 21 both fall through to the toggle below. Any other unknown id
                    // is consumed with no effect.
                    if (itemId2 != 21) {
                        String str4 = (String) obj;
                        if (itemId2 == 10) {
                            Intent intent3 = new Intent(mainActivity, (Class<?>) MessageThreadActivity.class);
                            intent3.putExtra("peerDni", str4);
                            mainActivity.startActivity(intent3);
                            return true;
                        }
                        if (itemId2 == 11) {
                            String displayName = CompatHolder.getInstance(mainActivity).getDisplayName(str4);
                            new AlertDialog.Builder(mainActivity).setTitle("Confirm PTT Alert").setMessage("Send alert to " + displayName + "?").setPositiveButton("Send", new DialogClickListener(0, this)).setNegativeButton("Cancel", null).show();
                            return true;
                        }
                        if (itemId2 != 12) {
                            return true;
                        }
                    }
                    // Flips the application's initialized flag. The new value is broadcast as
                    // scanEnabled and chooses the on or off tone.
                    boolean z3 = !((PTTClientApplication) mainActivity.getApplication()).initialized;
                    ((PTTClientApplication) mainActivity.getApplication()).initialized = z3;
                    if (z3) {
                        EventReceiver eventReceiver2 = MainActivity.tonePlayer;
                        mainActivity.playToneFeedback(27, 150, "TONE_SCAN_ON");
                    } else {
                        EventReceiver eventReceiver3 = MainActivity.tonePlayer;
                        mainActivity.playToneFeedback(26, 150, "TONE_SCAN_OFF");
                    }
                    Intent intent4 = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG");
                    intent4.putExtra("scanEnabled", z3);
                    mainActivity.sendBroadcast(intent4);
                    mainActivity.updateActivityFragment2();
                }
                return true;
        }
    }
}
