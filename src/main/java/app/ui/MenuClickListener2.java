/*
 * Handles popup menu picks for one of two hosts, chosen by action. Action 0 serves a
 * ContactsActivity with a RosterBuilder payload: affiliate, toggle scan, delete a group and its
 * call logs, or pick a transmit key. Any other action serves a MainActivity with a peer id
 * payload: pick a transmit key, toggle global scan, open a message thread, or confirm an alert.
 * Host and payload are cast without checks, so they must match the action. Scan changes are
 * announced by broadcasts, and every path returns true.
 */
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

public final class MenuClickListener2 implements PopupMenu.OnMenuItemClickListener {
    public final int action;
    public final AppCompatActivity host;
    public final Object payload;

    public MenuClickListener2(AppCompatActivity activity, Object menuPayload, int actionId) {
        this.action = actionId;
        this.host = activity;
        this.payload = menuPayload;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        ContactRecord contactRecord;
        Object menuPayload = this.payload;
        AppCompatActivity activityHolder = this.host;
        // Doubles as the index for the call-log deletion loop below.
        int i = 0;
        switch (this.action) {
            case 0:
                int itemId = menuItem.getItemId();
                RosterBuilder rosterBuilder = (RosterBuilder) menuPayload;
                ContactsActivity contactsActivity = (ContactsActivity) activityHolder;
                // Item 1 hands the whole roster entry to affiliateChannelItem.
                if (itemId == 1) {
                    contactsActivity.affiliateChannelItem(rosterBuilder);
                } else {
                    ContactRecord ownerRecord = rosterBuilder.owner;
                    boolean isPrivate = rosterBuilder.isPrivate;
                    int groupIndex = rosterBuilder.groupIndex;
                    if (itemId == 2) {
                        // A private entry never toggles scan: contactRecord stays null, so the
                        // block below is skipped.
                        if (isPrivate) {
                            contactRecord = null;
                        } else {
                            // Lookup order is the entry's owner record, then getTalkgroup, then
                            // findTalkgroup, and creation only if all three fail.
                            contactRecord = ownerRecord != null ? ownerRecord : contactsActivity.contactListAdapter.getTalkgroup(groupIndex);
                            if (contactRecord == null) {
                                contactRecord = contactsActivity.contactListAdapter.findTalkgroup(groupIndex);
                                if (contactRecord == null) {
                                    // No record for this group yet: create one, then look it up again
                                    long lastSeen = rosterBuilder.lastSeen;
                                    // lastSeen is in seconds. A value of zero or less is replaced
                                    // by the current time, for example 5000 ms / 1000 = 5.
                                    if (lastSeen <= 0) {
                                        lastSeen = System.currentTimeMillis() / 1000;
                                    }
                                    ContactRecord newRecord = new ContactRecord(lastSeen, "", groupIndex);
                                    newRecord.setTgType("G");
                                    contactsActivity.contactListAdapter.insertTalkgroup(newRecord);
                                    // The new record is read back through the adapter. If both
                                    // lookups still return null, the scan toggle is skipped.
                                    contactRecord = contactsActivity.contactListAdapter.getTalkgroup(groupIndex);
                                    if (contactRecord == null) {
                                        contactRecord = contactsActivity.contactListAdapter.findTalkgroup(groupIndex);
                                    }
                                }
                            }
                        }
                        if (contactRecord != null) {
                            // The new scan value is set in memory and passed to setScan. It is
                            // broadcast only when the application's scanEnabled flag is set, and
                            // tabs refresh either way.
                            boolean newScan = !contactRecord.isScan;
                            contactRecord.isScan = newScan;
                            contactsActivity.contactListAdapter.setScan(contactRecord.id, newScan);
                            if (((PTTClientApplication) contactsActivity.getApplication()).scanEnabled) {
                                Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_SCAN_LIST");
                                intent.putExtra("targetTGID", contactRecord.id);
                                intent.putExtra("isScan", newScan);
                                contactsActivity.sendBroadcast(intent);
                            }
                            contactsActivity.refreshTabs();
                        }
                    } else if (itemId == 3) {
                        PTTClientApplication application = (PTTClientApplication) contactsActivity.getApplication();
                        if (ownerRecord != null) {
                            // A group that was being scanned is first broadcast as not scanned,
                            // and only while global scan is enabled, before its record is deleted.
                            if (ownerRecord != null && ownerRecord.isScan && application.scanEnabled) {
                                Intent scanIntent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_SCAN_LIST");
                                scanIntent.putExtra("targetTGID", ownerRecord.id);
                                scanIntent.putExtra("isScan", false);
                                contactsActivity.sendBroadcast(scanIntent);
                            }
                            contactsActivity.contactListAdapter.deleteTalkgroup(ownerRecord);
                        }
                        // A group entry keys on its index as text, so group 42 gives "42". A
                        // private entry uses the roster id.
                        String logKey = isPrivate ? rosterBuilder.id : String.valueOf(groupIndex);
                        PttDatabase pttDatabase = contactsActivity.recentListAdapter;
                        String localUserId = contactsActivity.localUserId;
                        // A null or empty key skips log deletion, but the tabs still refresh.
                        if (logKey != null && logKey.length() != 0) {
                            ArrayList callLogs = pttDatabase.getCallLogs();
                            ArrayList matchingLogs = new ArrayList();
                            for (int i3 = 0; i3 < callLogs.size(); i3++) {
                                ActivityLogEntry activityLogEntry = (ActivityLogEntry) callLogs.get(i3);
                                if (activityLogEntry != null) {
                                    // getDeviceIdentifier gives each entry's peer id relative to
                                    // localUserId. Entries that yield null never match.
                                    String deviceIdentifier = AppUtils.getDeviceIdentifier(activityLogEntry, localUserId);
                                    if (deviceIdentifier != null && deviceIdentifier.equals(logKey)) {
                                        matchingLogs.add(activityLogEntry);
                                    }
                                }
                            }
                            // Matches are collected first and deleted in a second loop, so
                            // deleteCallLog is never called while callLogs is being walked.
                            while (i < matchingLogs.size()) {
                                pttDatabase.deleteCallLog((ActivityLogEntry) matchingLogs.get(i));
                                i++;
                            }
                        }
                        contactsActivity.refreshTabs();
                    } else if (itemId == 5) {
                        // Item 5 opens the transmit-key dialog with the group index as text.
                        contactsActivity.showTransmitKeyDialog(String.valueOf(groupIndex));
                        return true;
                    }
                }
                return true;
            default:
                int itemId2 = menuItem.getItemId();
                MainActivity mainActivity = (MainActivity) activityHolder;
                // Item 20 builds a transmit-key picker for the group given by the application's
                // peerId.
                if (itemId2 == 20) {
                    String groupNumber = String.valueOf(((PTTClientApplication) mainActivity.getApplication()).peerId);
                    EventReceiver eventReceiver = MainActivity.tonePlayer;
                    GroupKeyInventory groupKeyInventory = ((PTTClientApplication) mainActivity.getApplication()).getVoiceController();
                    ArrayList allKeys = groupKeyInventory.getAllKeys();
                    ArrayList keyLabels = new ArrayList();
                    ArrayList keyIds = new ArrayList();
                    // Labels and key ids are built in step, so dialog position n maps to
                    // keyIds entry n. Position 0 is the unencrypted choice, with a null id.
                    keyLabels.add("None (Unencrypted)");
                    keyIds.add(null);
                    for (int i4 = 0; i4 < allKeys.size(); i4++) {
                        KeyEntry keyEntry = (KeyEntry) allKeys.get(i4);
                        long currentTimeMillis = System.currentTimeMillis();
                        // Each label reads "label · keyId", with " [expired]" added when isExpired
                        // is true at the current time. For example, label Ops with id K1 gives
                        // "Ops · K1 [expired]".
                        StringBuilder builder = new StringBuilder().append(keyEntry.label).append(" · ");
                        String keyId = keyEntry.keyId;
                        builder.append(keyId);
                        builder.append(keyEntry.isExpired(currentTimeMillis) ? " [expired]" : "");
                        keyLabels.add(builder.toString());
                        keyIds.add(keyId);
                    }
                    // DialogPopupPresenter receives the keyIds list, which lines up with the
                    // labels shown, along with the group number and the key inventory.
                    new AlertDialog.Builder(mainActivity).setTitle("Transmit key for group ".concat(groupNumber)).setItems((CharSequence[]) keyLabels.toArray(new String[0]), new DialogPopupPresenter(mainActivity, keyIds, groupNumber, groupKeyInventory, 3)).show();
                } else {
                    // Ids 21 and 12 both fall through to the scan toggle. 10 and 11 return early,
                    // and any other id does nothing.
                    if (itemId2 != 21) {
                        String peerDni = (String) menuPayload;
                        if (itemId2 == 10) {
                            // Item 10 opens a MessageThreadActivity for the payload peer id under
                            // the "peerDni" extra.
                            Intent threadIntent = new Intent(mainActivity, (Class<?>) MessageThreadActivity.class);
                            threadIntent.putExtra("peerDni", peerDni);
                            mainActivity.startActivity(threadIntent);
                            return true;
                        }
                        if (itemId2 == 11) {
                            // The confirm text uses CompatHolder's display name for the peer. The
                            // Send button's DialogClickListener is given this listener, whose host
                            // and payload fields are public. Cancel has no listener and just
                            // closes the dialog.
                            String displayName = CompatHolder.getInstance(mainActivity).getDisplayName(peerDni);
                            new AlertDialog.Builder(mainActivity).setTitle("Confirm PTT Alert").setMessage("Send alert to " + displayName + "?").setPositiveButton("Send", new DialogClickListener(0, this)).setNegativeButton("Cancel", null).show();
                            return true;
                        }
                        if (itemId2 != 12) {
                            return true;
                        }
                    }
                    // Flips the application's scanEnabled flag. The new value is broadcast as
                    // scanEnabled and chooses the on or off tone.
                    boolean scanEnabled = !((PTTClientApplication) mainActivity.getApplication()).scanEnabled;
                    ((PTTClientApplication) mainActivity.getApplication()).scanEnabled = scanEnabled;
                    if (scanEnabled) {
                        EventReceiver eventReceiver2 = MainActivity.tonePlayer;
                        mainActivity.playToneFeedback(27, 150, "TONE_SCAN_ON");
                    } else {
                        EventReceiver eventReceiver3 = MainActivity.tonePlayer;
                        mainActivity.playToneFeedback(26, 150, "TONE_SCAN_OFF");
                    }
                    Intent configIntent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG");
                    configIntent.putExtra("scanEnabled", scanEnabled);
                    mainActivity.sendBroadcast(configIntent);
                    // Refreshes the activity's view after the config broadcast.
                    mainActivity.updateActivityFragment2();
                }
                return true;
        }
    }
}
