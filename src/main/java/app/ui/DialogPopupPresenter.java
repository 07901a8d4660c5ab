/*
 * Serves two roles, chosen by mode. Mode 6 is a dialog-style spinner popup built from an
 * AppCompatSpinner; modes 0 to 5 are click listeners for contact, main, message list and server
 * dialogs. The four Object fields hold different objects per mode; for example, in mode 1 dialog
 * is a TypingDebouncer, adapter the EditText and title the ID. For the spinner, o sets the adapter
 * and k the prompt. e builds and shows an AlertDialog whose item clicks return to onClick's
 * default branch, and dismiss closes it and clears the reference, so b then reports false.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;

import app.compat2.CompatHolder;
import app.data.ContactEntry;
import app.data.ContactRecord;
import app.model.GroupKeyInventory;
import app.server.selection.ServerSelection;
import app.tls.PlatformTrust;
import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.MessageListActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.ServerManagementActivity;
import net.jalrimex.ptt.core.android.service.SocketService;

/**
 * Dialog-mode spinner popup. Also serves as the click listener of several option and label
 * dialogs; {@code mode} selects which one.
 */
public final class DialogPopupPresenter implements DialogInterface.OnClickListener {

    /**
     * Selects the onClick branch; any value outside 0 to 5 goes to the spinner branch.
     */
    public final int mode;
    /**
     * These fields are untyped because each mode stores different objects in them; the casts in
     * onClick must match what the creating constructor stored.
     */
    public final Object owner;
    public Object dialog;
    public Object adapter;
    public Object title;

    public DialogPopupPresenter(Object owner, Object dialog, Object adapter, Object title, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.dialog = dialog;
        this.adapter = adapter;
        this.title = title;
    }

    /**
     * Key picker for the contacts screen: the activity goes into dialog, the key list into
     * adapter, the talkgroup ID string into title and the inventory into owner, matching the casts
     * in onClick case 2.
     */
    public DialogPopupPresenter(ContactsActivity activity, ArrayList list, String tgid, GroupKeyInventory inventory) {
        this.mode = 2;
        this.dialog = activity;
        this.adapter = list;
        this.title = tgid;
        this.owner = inventory;
    }

    /**
     * In spinner mode dialog, adapter and title start null, so e does nothing until o supplies an
     * adapter.
     */
    public DialogPopupPresenter(AppCompatSpinner spinner) {
        this.mode = 6;
        this.owner = spinner;
    }

    public void a(int offset) {
        // MODE_DIALOG: no-op — horizontal offset ignored for dialog-style spinners
        Log.e("AppCompatSpinner", "Cannot set horizontal offset for MODE_DIALOG, ignoring");
    }

    /**
     * True only while a popup built by e exists and is on screen.
     */
    public boolean b() {
        Dialog popup = (AlertDialog) this.dialog;
        if (popup != null) {
            return popup.isShowing();
        }
        return false;
    }

    public int d() {
        return 0;
    }

    public void dismiss() {
        AlertDialog popup = (AlertDialog) this.dialog;
        if (popup != null) {
            popup.dismiss();
            // Clearing the reference lets b return false and makes the next e build a fresh
            // dialog.
            this.dialog = null;
        }
    }

    /**
     * Builds a new dialog on each call, preselects the spinner's current position and registers
     * this presenter as the item click listener. Text direction and alignment go on the list view,
     * which exists once create has applied the builder's items.
     */
    public void e(int textDirection, int textAlignment) {
        if (this.adapter == null) {
            return;
        }

        AppCompatSpinner spinner = (AppCompatSpinner) this.owner;
        AlertDialog.Builder builder = new AlertDialog.Builder(spinner.getPopupContext());
        CharSequence prompt = (CharSequence) this.title;
        if (prompt != null) {
            builder.setTitle(prompt);
        }

        ListAdapter listAdapter = (ListAdapter) this.adapter;
        int selectedItemPosition = spinner.getSelectedItemPosition();
        builder.setSingleChoiceItems(listAdapter, selectedItemPosition, this);
        AlertDialog popup = builder.create();
        this.dialog = popup;
        View listView = popup.getListView();
        listView.setTextDirection(textDirection);
        listView.setTextAlignment(textAlignment);
        ((AlertDialog) this.dialog).show();
    }

    public int g() {
        return 0;
    }

    public Drawable h() {
        return null;
    }

    public CharSequence i() {
        return (CharSequence) this.title;
    }

    public void k(CharSequence prompt) {
        this.title = prompt;
    }

    public void m(Drawable drawable) {
        // MODE_DIALOG: no-op — popup background ignored for dialog-style spinners
        Log.e("AppCompatSpinner", "Cannot set popup background for MODE_DIALOG, ignoring");
    }

    public void n(int offset) {
        // MODE_DIALOG: no-op — vertical offset ignored for dialog-style spinners
        Log.e("AppCompatSpinner", "Cannot set vertical offset for MODE_DIALOG, ignoring");
    }

    public void o(ListAdapter listAdapter) {
        this.adapter = listAdapter;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // A typed null, passed as the label when the trimmed input is empty.
        String none = null;
        switch (this.mode) {
            case 0:
                {
                    // Contact options
                    ContactsActivity activity = (ContactsActivity) this.dialog;
                    ContactEntry entry = (ContactEntry) this.adapter;
                    // which is the index of the chosen option: affiliate, toggle scan, transmit
                    // key, label group or remove.
                    switch (which) {
                        case 0:
                            activity.affiliateContact(entry);
                            return;
                        case 1:
                            ContactsFragment2 fragment = (ContactsFragment2) this.owner;
                            ContactRecord record = (ContactRecord) this.title;
                            // Uses the record given at construction, or resolves one from the
                            // entry; if neither yields a record, nothing changes and there is no
                            // reload.
                            if (record == null) {
                                record = activity.resolveContact(entry);
                            }

                            if (record != null) {
                                // Flips the scan flag on the record and in the adapter, so true
                                // becomes false. The scan-list broadcast is sent only when
                                // scanning is enabled in the application.
                                boolean scan = !record.isScan;
                                record.isScan = scan;
                                activity.contactListAdapter.setScan(record.id, scan);
                                if (((PTTClientApplication) fragment.requireActivity().getApplication()).scanEnabled) {
                                    Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_SCAN_LIST");
                                    intent.putExtra("targetTGID", record.id);
                                    intent.putExtra("isScan", scan);
                                    fragment.requireActivity().sendBroadcast(intent);
                                }

                                fragment.refreshContacts();
                            }
                            return;
                        case 2:
                            activity.showTransmitKeyDialog(entry.value);
                            return;
                        case 3:
                            ContactsFragment2.showLabelGroupDialog((ContactsFragment2) this.owner, entry);
                            return;
                        case 4:
                            ContactsFragment2.showRemoveContactDialog((ContactsFragment2) this.owner, entry);
                        default:
                            return;
                    }
                }
            case 1:
                {
                    // Save a contact label from the contacts fragment
                    ((TypingDebouncer) this.dialog).cancelPending();
                    // The debouncer has just been cancelled, so no delayed callback runs after the
                    // save. The text is trimmed, and whitespace-only input passes null as the
                    // label instead of an empty string.
                    String text = ((EditText) this.adapter).getText().toString().trim();
                    ContactsFragment2 fragment = (ContactsFragment2) this.owner;
                    CompatHolder holder = CompatHolder.getInstance(fragment.requireContext());
                    String label = text.length() > 0 ? text : none;
                    holder.saveContactLabel((String) this.title, label);
                    fragment.refreshContacts();
                    return;
                }
            case 2:
                {
                    // Talkgroup key chosen from the contacts screen
                    String key = (String) ((ArrayList) this.adapter).get(which);
                    // A non-numeric talkgroup ID skips storing the key, but the tabs are still
                    // refreshed.
                    try {
                        int tgid = Integer.parseInt((String) this.title);
                        ((GroupKeyInventory) this.owner).putTgKeyPref(tgid, key);
                    } catch (NumberFormatException ignored) {
                    }

                    ((ContactsActivity) this.dialog).refreshTabs();
                    return;
                }
            case 3:
                {
                    // Talkgroup key chosen from the main screen
                    String key = (String) ((ArrayList) this.dialog).get(which);
                    // Mode 3 uses a different field layout from mode 2: dialog holds the key list,
                    // adapter the talkgroup ID, title the inventory and owner the main activity. A
                    // bad ID is likewise ignored before the activity is updated.
                    try {
                        int tgid = Integer.parseInt((String) this.adapter);
                        ((GroupKeyInventory) this.title).putTgKeyPref(tgid, key);
                    } catch (NumberFormatException ignored) {
                    }

                    ((MainActivity) this.owner).updateActivityFragment2();
                    return;
                }
            case 4:
                {
                    // Save a contact label from the message list
                    ((TypingDebouncer) this.dialog).cancelPending();
                    // Same steps as mode 1, but the message list activity reloads instead of the
                    // contacts fragment.
                    String text = ((EditText) this.adapter).getText().toString().trim();
                    MessageListActivity activity = (MessageListActivity) this.owner;
                    CompatHolder holder = CompatHolder.getInstance(activity);
                    String label = text.length() > 0 ? text : none;
                    holder.saveContactLabel((String) this.title, label);
                    activity.reload();
                    return;
                }
            case 5:
                {
                    // Switch to the selected server and restart the socket service
                    boolean systemChanged = !((ServerSelection) this.dialog).system.id.equals(((ServerSelection) this.adapter).system.id);
                    // dialog holds the current selection and adapter the newly chosen one.
                    // systemChanged, computed above, is true only when their system IDs differ, so
                    // switching to another server of the same system leaves it false.
                    String caPem = ((ServerSelection) this.adapter).system.caCertPem;
                    // The chosen system's CA certificate is written while holding the
                    // PlatformTrust class lock.
                    synchronized (PlatformTrust.class) {
                        PlatformTrust.activeSystemCaPem = caPem;
                    }

                    PTTClientApplication application = (PTTClientApplication) this.title;
                    ServerSelection selected = (ServerSelection) this.adapter;
                    // The application switches to the new server before the socket service is told
                    // to stop and start.
                    application.setServer(selected.system.id, systemChanged, selected.server.id);
                    Context context = (ServerManagementActivity) this.owner;
                    // The stop request goes out at once, while the start request is posted 250 ms
                    // later on the main looper through SocketTask, so the two do not arrive
                    // together.
                    Intent stopIntent = new Intent(context, SocketService.class);
                    stopIntent.setAction("net.jalrimex.android.pttclient.action.stopforeground");
                    context.startService(stopIntent);
                    Intent startIntent = new Intent(context, SocketService.class);
                    startIntent.setAction("net.jalrimex.android.pttclient.action.startforeground");
                    new Handler(Looper.getMainLooper()).postDelayed(new SocketTask(context, startIntent, 2, false), 250L);
                    Context activity = (ServerManagementActivity) this.owner;
                    Intent updateIntent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT");
                    // Restricting the broadcast to this package keeps it inside the app.
                    updateIntent.setPackage(activity.getPackageName());
                    activity.getApplicationContext().sendBroadcast(updateIntent);
                    Toast.makeText((ServerManagementActivity) this.owner, "Server switched", 0).show();
                    ((ServerManagementActivity) this.owner).refreshList();
                    return;
                }
            default:
                {
                    // Spinner item chosen in the dialog popup
                    AdapterView spinner = (AppCompatSpinner) this.owner;
                    // Selects the item, reports a click only if the spinner has an item click
                    // listener, then dismisses the popup.
                    spinner.setSelection(which);
                    if (spinner.getOnItemClickListener() != null) {
                        spinner.performItemClick(null, which, ((ListAdapter) this.adapter).getItemId(which));
                    }

                    this.dismiss();
                    return;
                }
        }
    }

    public void p(int offset) {
        // MODE_DIALOG: no-op — original horizontal offset ignored for dialog-style spinners
        Log.e("AppCompatSpinner", "Cannot set horizontal (original) offset for MODE_DIALOG, ignoring");
    }
}
