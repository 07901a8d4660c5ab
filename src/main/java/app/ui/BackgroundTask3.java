/*
 * Runs one of several database or network jobs off the main thread and then applies the result to
 * the screen that started it. The jobs are contact lists, contact search, message deletion, alert
 * sending and new-conversation checks. The integer mode picks the job and fixes what target and
 * argument must be cast to. doInBackground and onPostExecute switch on the same mode, so each pair
 * of branches must agree on the result type: a contact list, null, or a FlagPair. AsyncTask runs
 * doInBackground on a worker thread and hands its return value to onPostExecute on the main
 * thread.
 */
package app.ui;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.compat2.ContactDirectory;
import app.compat2.PttDatabase;
import app.compat2.RosterBuilder;
import app.core.AppContextHolder;
import app.data.ContactEntry;
import app.data.ContactRecord;
import app.data.MessageRecord;
import app.dialog.MultiTaskRunnable;
import app.net.SendAlertTask;
import app.sort.ContactComparator;
import app.util2.AppUtils;
import net.jalrimex.android.pttclient.ContactPickerActivity;
import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.MessageListActivity;
import net.jalrimex.android.pttclient.MessageThreadActivity;
import net.jalrimex.android.pttclient.NewConversationActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;

public final class BackgroundTask3 extends AsyncTask<Void, Void, Object> {
    /**
     * Selects the branch in both doInBackground and onPostExecute; 0 to 5 have their own branches,
     * and every other value runs the default branch.
     */
    public final int mode;
    /**
     * The object that receives the result, whose runtime type depends on mode: ContactsFragment
     * for 0, ContactsFragment2 for 1, ContactPickerActivity for 2, and NewConversationActivity for
     * the default branch. A mismatch fails with ClassCastException.
     */
    public final Object target;
    /**
     * Mode-specific input: the ContactsActivity for 0, a query string for 1 and 2, a MessageRecord
     * for 3 and 5, the SocketService for 4, and the peer DNI string otherwise.
     */
    public final Object argument;

    public BackgroundTask3(Object target, Object argument, int mode) {
        super();
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object doInBackground(Void[] voids) {
        switch (this.mode) {
            case 0: {
                ContactsFragment fragment = (ContactsFragment) this.target;
                PTTClientApplication app = (PTTClientApplication) fragment.requireActivity().getApplication();
                ContactsActivity activity = (ContactsActivity) this.argument;
                // Builds the roster from the host activity's contact and recent adapters, the
                // connection code and the group id; the list reaches the UI only in onPostExecute.
                return RosterBuilder.buildList(activity.contactListAdapter,
                        activity.recentListAdapter, app.connectionCode, app.getGroupId());
            }
            case 1: {
                ContactsFragment2 fragment = (ContactsFragment2) this.target;
                PTTClientApplication app = (PTTClientApplication) fragment.requireActivity().getApplication();
                String serverUrl = app.getServerUrl();
                ContactDirectory callback = ContactDirectory.of(fragment.requireContext());
                String query = (String) this.argument;
                // A null or empty query shows a listing chosen by the fragment's mode instead of a
                // search; mode 1 and any unlisted mode load the same full list as mode 0.
                if (query == null || query.length() <= 0) {
                    switch (fragment.mode) {
                        case 0:
                        default:
                            return callback.loadContacts(serverUrl);
                        case 2: {
                            ArrayList<ContactEntry> all = callback.loadContacts(serverUrl);
                            ArrayList<ContactEntry> filtered = new ArrayList<>();
                            for (int i = 0; i < all.size(); ++i) {
                                ContactEntry entry = all.get(i);
                                // Mode 2 keeps only kind-2 entries whose owner equals the current
                                // server URL; an entry with a null owner is skipped rather than
                                // throwing.
                                if (entry.kind == 2) {
                                    String owner = entry.owner;
                                    if (owner != null && owner.equals(serverUrl))
                                        filtered.add(entry);
                                }
                            }
                            Collections.sort(filtered, new ContactComparator(2));
                            return filtered;
                        }
                        case 3: {
                            Map<String, ContactEntry> seen = new HashMap<>();
                            AppContextHolder holder = callback.appContext;
                            // Falls back to an empty string when the directory has no app context
                            // or the app has no server URL, so the add calls never receive null.
                            String url = "";
                            if (holder != null) {
                                String u = ((PTTClientApplication) holder).serverUrl;
                                if (u != null)
                                    url = u;
                            }
                            // Both calls fill the same map; because HashMap iteration order is
                            // unspecified, the flattened list is sorted afterwards.
                            callback.addGroupContacts(seen, url);
                            callback.addLabelContacts(seen, url);
                            ArrayList<ContactEntry> merged = new ArrayList<>();
                            Iterator<Map.Entry<String, ContactEntry>> it = seen.entrySet().iterator();
                            while (it.hasNext()) {
                                merged.add(it.next().getValue());
                            }
                            Collections.sort(merged, new ContactComparator(5));
                            return merged;
                        }
                        case 1:
                            return callback.loadContacts(serverUrl);
                    }
                }
                // A non-empty query is searched as typed, scoped to the server URL; unlike the
                // picker branch, it is not trimmed.
                return callback.searchContacts(query, serverUrl);
            }
            case 2: {
                ContactPickerActivity picker = (ContactPickerActivity) this.target;
                ContactDirectory callback = ContactDirectory.of(picker);
                String query = (String) this.argument;
                // Trimming makes whitespace-only input count as empty, and a null query also
                // becomes empty.
                String trim = (query != null) ? query.trim() : "";
                if (trim.length() == 0) {
                    String gid = picker.groupId;
                    ArrayList<ContactEntry> all = callback.loadContacts(gid);
                    ArrayList<ContactEntry> relevant = new ArrayList<>();
                    for (int i = 0; i < all.size(); ++i) {
                        ContactEntry entry = all.get(i);
                        // Kind-1 entries are always kept, kind-2 entries only when owned by the
                        // picker's group id, and all other kinds are dropped.
                        if (entry.kind == 1) {
                            relevant.add(entry);
                        } else if (entry.kind == 2) {
                            String owner = entry.owner;
                            if (owner != null && owner.equals(gid))
                                relevant.add(entry);
                        }
                    }
                    Collections.sort(relevant, new ContactComparator(3));
                    // Caps the default suggestions at the first 20 in comparator order; copying
                    // the subList detaches it from the larger list.
                    if (relevant.size() > 20) {
                        relevant = new ArrayList<>(relevant.subList(0, 20));
                    }
                    return relevant;
                }
                return callback.searchContacts(trim, picker.groupId);
            }
            case 3: {
                MessageListActivity activity = (MessageListActivity) this.target;
                try {
                    // A missing server URL becomes an empty string, so no null is bound as a
                    // selection argument.
                    String url = ((PTTClientApplication) activity.getApplication()).serverUrl;
                    if (url == null) url = "";
                    String peer = ((MessageRecord) this.argument).getPeerId();
                    // Removes every message of this conversation for the current server only;
                    // errors are logged and swallowed, and null is returned either way.
                    activity.dbHelper.getWritableDatabase().delete(
                            "textmessages", "peer_address = ? AND system_id = ?",
                            new String[]{peer, url});
                } catch (Exception e) {
                    Log.e("MessageListActivity", "deleteConversation failed", e);
                }
                return null;
            }
            case 4:
                // Hands a SendAlertTask for the thread's peer to the socket service; a failure
                // while submitting is only logged, and the result is null in both cases.
                try {
                    ((SocketService) this.argument).runOnExecutor(
                            new SendAlertTask(0, ((MessageThreadActivity) this.target).peerDni,
                                    (SocketService) this.argument));
                } catch (Exception e) {
                    Log.e("MessageThreadActivity", "sendAlert failed", e);
                }
                return (Object) null;
            case 5:
                try {
                    SQLiteOpenHelper helper = ((MessageThreadActivity) this.target).threadHelper;
                    long id = ((MessageRecord) this.argument).id;
                    // Deletes the single message row matching the record's id through the thread
                    // activity's helper; failures are logged and the task still returns null.
                    helper.getWritableDatabase().delete("textmessages", "id = ?",
                            new String[]{String.valueOf(id)});
                } catch (Exception e) {
                    Log.e("MessageThreadActivity", "deleteMessage failed", e);
                }
                return (Object) null;
            default: {
                String dni = (String) this.argument;
                NewConversationActivity activity = (NewConversationActivity) this.target;
                try {
                    PTTClientApplication app = (PTTClientApplication) activity.getApplication();
                    String serv = app.serverUrl;
                    if (serv == null) serv = "";
                    ArrayList<MessageRecord> contacts =
                            activity.contactHelper.getMessages(dni, serv);
                    // Any stored message with this DNI on this server counts as an existing
                    // contact.
                    boolean hasContact = !contacts.isEmpty();
                    PttDatabase db = new PttDatabase((Context) activity, (AppContextHolder) app);
                    db.setSystemId(app.serverUrl);
                    ContactRecord cr = db.findTalkgroupByUuid(dni);
                    // A key counts only when the talkgroup record exists and its publicKey is
                    // non-null and non-empty.
                    boolean hasKey = cr != null
                            && cr.publicKey != null
                            && cr.publicKey.length() > 0;
                    return new FlagPair(hasContact, hasKey);
                } catch (Exception e) {
                    Log.e("NewConversationActivity", "handleConfirm background error", e);
                    // Any failure reports both flags false, which onPostExecute turns into the
                    // missing-key message rather than opening a thread.
                    return new FlagPair(false, false);
                }
            }
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        switch (this.mode) {
            case 0: {
                ArrayList entries = (ArrayList) result;
                ContactsFragment fragment = (ContactsFragment) this.target;
                // The fragment may have been detached while the query ran, so the adapter is
                // touched only while it is still added.
                if (fragment.isAdded()) {
                    ContactListAdapter adapter = fragment.adapter;
                    adapter.items.clear();
                    // A null result leaves the list empty after the clear rather than keeping
                    // stale rows.
                    if (entries != null) adapter.items.addAll(entries);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case 1: {
                List<ContactEntry> entries = (List<ContactEntry>) result;
                ContactsFragment2 fragment = (ContactsFragment2) this.target;
                if (fragment.isAdded()) {
                    fragment.adapter.setItems(entries);
                    ContactsActivity activity = (ContactsActivity) fragment.getActivity();
                    if (activity != null && fragment.recyclerView != null) {
                        String highlight = activity.highlightDni;
                        // When the activity names a DNI to highlight, only modes 0 and 3 look for
                        // it, and the scan stops at the first kind-1 entry whose value matches.
                        if (highlight != null && highlight.length() != 0) {
                            switch (fragment.mode) {
                                case 0:
                                case 3: {
                                    int i = 0;
                                    while (i < entries.size()) {
                                        ContactEntry entry = entries.get(i);
                                        if (entry.kind == 1 && highlight.equals(entry.value)) {
                                            // Posting through the RecyclerView queues the
                                            // runnable, carrying the matched index, for a later
                                            // turn of the main thread, after setItems has already
                                            // run.
                                            fragment.recyclerView.post(new MultiTaskRunnable(this, i, activity, 1));
                                            return;
                                        }
                                        ++i;
                                    }
                                    return;
                                }
                                default:
                                    return;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                List<ContactEntry> entries = (List<ContactEntry>) result;
                boolean empty = true;
                String query = (String) this.argument;
                // The manual-address button shows only while this task's query was empty or
                // whitespace-only.
                if (query != null && query.trim().length() != 0) empty = false;
                ContactPickerActivity picker = (ContactPickerActivity) this.target;
                picker.addressButton.setVisibility(empty ? View.VISIBLE : View.GONE);
                picker.resultAdapter.setItems(entries);
                String raw = picker.input.getText().toString();
                // The hint reads the live text field, not this task's query, so it reflects what
                // is typed when the results arrive.
                boolean isEmail =
                        Patterns.EMAIL_ADDRESS.matcher(raw.trim()).matches();
                if (isEmail) {
                    picker.hintText.setText("Send email to: " + raw.trim());
                    picker.hintView.setVisibility(View.VISIBLE);
                } else {
                    String maybeDigits = AppUtils.extractDigits(raw);
                    boolean isNumeric = false;
                    // The DNI hint needs at least six extracted characters and a raw string made
                    // only of digits, spaces and dashes; for "12a456" the scan stops at the
                    // letter, i stays below the length, and no hint is shown.
                    if (maybeDigits.length() >= 6) {
                        // Only digits, spaces and dashes count as a DNI entry
                        int i = 0;
                        while (i < raw.length()) {
                            char c = raw.charAt(i);
                            if (c == ' ' || c == '-' || (c >= '0' && c <= '9')) {
                                ++i;
                                continue;
                            }
                            break;
                        }
                        if (i == raw.length()) isNumeric = true;
                    }
                    if (isNumeric) {
                        String use8 = maybeDigits;
                        // Characters past the sixteenth are dropped.
                        if (use8.length() > 16) use8 = use8.substring(0, 16);
                        // Pad to 16 characters with 'X', in dash-separated groups of four
                        StringBuilder buf = new StringBuilder();
                        // Worked example: for "12345678" a dash goes before positions 4, 8 and 12
                        // and missing places become X, giving "1234-5678-XXXX-XXXX" (19
                        // characters).
                        for (int i = 0; i < 16; ++i) {
                            if (i > 0 && i % 4 == 0) buf.append('-');
                            if (i < use8.length()) buf.append(use8.charAt(i));
                            else buf.append('X');
                        }
                        String dni = buf.toString();
                        picker.hintText.setText("Use this DNI: " + dni);
                        picker.hintView.setVisibility(View.VISIBLE);
                    } else {
                        picker.hintView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                MessageListActivity activity = (MessageListActivity) this.target;
                // Decrements the position recorded when a conversation was opened, never going
                // below zero, then reloads so the deleted conversation disappears.
                if (activity.pendingCount > 0) {
                    activity.pendingCount--;
                }
                activity.reload();
                break;
            }
            case 4:
                // Shown even when submitting the alert threw, since the background branch returns
                // null in both cases.
                Toast.makeText((MessageThreadActivity) this.target, "Alert sent.", 0).show();
                break;
            case 5: {
                MessageThreadActivity activity = (MessageThreadActivity) this.target;
                // Mirrors mode 3: steps the selected index back one, stopping at zero, before
                // reloading the thread.
                if (activity.selectedIndex > 0) {
                    activity.selectedIndex--;
                }
                activity.loadMessages();
                break;
            }
            default: {
                FlagPair res = (FlagPair) result;
                NewConversationActivity activity = (NewConversationActivity) this.target;
                // Re-enabled in every outcome, so the user can try again after the error message.
                activity.startButton.setEnabled(true);
                boolean hasContact = res.flagOne;
                String dni = (String) this.argument;
                // An existing message history or a stored public key each open the thread; only
                // when both are missing is the error shown.
                if (hasContact) {
                    activity.openThread(dni);
                } else if (res.flagTwo) {
                    activity.openThread(dni);
                } else {
                    activity.errorText.setText(
                            "No encryption key on file for this contact. Establish a voice call first to enable messaging.");
                    activity.errorText.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }
}
