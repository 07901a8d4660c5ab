/*
 * Shows one text-message thread with the peer named by the "peerDni" extra, with input set up for
 * hardware keys because the soft keyboard is suppressed. onCreate wires the list, input and send
 * button and registers a PTT key receiver that lives until onDestroy. onResume registers three
 * message broadcast receivers, reloads the thread and marks it read, and onPause removes those
 * receivers again. Sending checks the socket and, for non-email peers, a stored public key, then
 * shows a placeholder row and hands the text to SendDmTask. The PTT key instead affiliates to the
 * peer over the socket and returns to MainActivity, and holding left or right offers to delete the
 * selected message.
 */
package net.jalrimex.android.pttclient;

import app.ui.ActionClickListener;
import app.ui.ItemClickDispatcher;
import app.ui.ItemLongClickDispatcher;
import app.ui.ItemSelectedDispatcher;
import app.ui.DialogClickHandler;
import app.ui.DialogClickListener;
import app.ui.BackgroundTask3;
import app.ui.MessageThreadAdapter;
import app.ui.MessageThreadReceiver;
import app.ui.MarkReadTask;
import app.ui.MessageThreadTask;
import app.ui.MessageThreadRunnable;
import app.ui.SendDmTask;
import app.ui.DialpadKeyListener;

import app.compat.CompatUtils;
import app.compat2.CompatHolder;
import app.compat2.PttDatabase;

import app.ptt.DeviceProfile;

import app.model.TextMessageStore;

import app.core.AppContextHolder;

import app.dni.DniUtils;

import app.data.MessageRecord;
import app.data.ContactRecord;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Editable;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.socket.client.Socket;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import net.jalrimex.ptt.core.android.service.SocketService;

public class MessageThreadActivity extends AppCompatActivity
{
    /**
     * Peer address, which onCreate reads from the "peerDni" extra and sets to "" when the extra is
     * missing. When it contains "@" it is treated as an email address, which changes the send path
     * and the toolbar subtitle.
     */
    public String peerDni;
   
    public int selectedIndex = 0;  // last selected message index

    public static int initialState;

    public TextView peerLabel;

    public Button sendButton;

    /**
     * Registered in onResume and set back to null by unregisterReceivers, so a null field means
     * this receiver is not registered. The same holds for the two fields below.
     */
    public MessageThreadReceiver newMessageReceiver;

    public MessageThreadReceiver deliveryUpdateReceiver;

    public MessageThreadReceiver sendFailedReceiver;

    public long lastEventTime;

    /**
     * Key codes and PTT broadcast actions for the device model, filled by applyModelDefaults in
     * onCreate before the receiver filter reads them.
     */
    public final DeviceProfile keyBindings = new DeviceProfile();

    /**
     * Receiver for the PTT down and up actions. It is registered once in onCreate and removed in
     * onDestroy, and receiverRegistered tracks that state.
     */
    public final MessageThreadReceiver updateReceiver = new MessageThreadReceiver(this, 2);

    public boolean receiverRegistered = false;

    /**
     * Uptime in ms of the last PTT press accepted by the debounce in startPrivateCall.
     */
    public long lastAffiliateTime = 0;

    /**
     * Handed to the adapter in onCreate and searched by id in syncSelection.
     */
    public final ArrayList messages = new ArrayList<>();

    public MessageThreadAdapter messageAdapter;
    public EditText messageInput;

    public final Handler handler = new Handler();

    public ListView messageList;

    /**
     * onPause, sendMessage and appendChar remove this callback from handler, so no queued run of
     * it fires after the text changes or the screen leaves the foreground.
     */
    public final MessageThreadRunnable saveDraftTask =
        new MessageThreadRunnable(this, 2);

    /**
     * Captured at send time and passed to SendDmTask along with the text.
     */
    public String draft = "";

    public TextMessageStore threadHelper;

    /**
     * Reset to -1 whenever the draft callback is cancelled or the activity pauses.
     */
    public int pendingSelection = -1;

    public Vibrator vibrator;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent e)
    {
        if (this.keyBindings != null)
        {
            // Only key-up events are intercepted, so the down event of these keys still reaches
            // super.
            if (e.getAction() == 1 && e.getKeyCode() == this.keyBindings.emergencyKeyCode)
            {
                startActivity(new Intent((Context)this, ContactsActivity.class));
                return true;
            }

            // ── PTT key → private call via affiliate ──────────────────
            if (e.getAction() == 1
                    && this.keyBindings.isPttKey(e.getKeyCode()))
            {
                // The event is consumed even when startPrivateCall refuses the call and returns
                // early.
                startPrivateCall();
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getWindow().setSoftInputMode(18);
        setContentView(2131492903);
        // Must run before the receiver filter below reads pttDownAction and pttUpAction.
        this.keyBindings.applyModelDefaults();

        this.peerDni = getIntent().getStringExtra("peerDni");
        if (this.peerDni == null) this.peerDni = "";

        Toolbar toolBar = (Toolbar)findViewById(2131296854);
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.threadHelper = new TextMessageStore(this, (PTTClientApplication)getApplication());

        this.vibrator = (Vibrator)getSystemService("vibrator");

        this.peerLabel = (TextView)findViewById(2131296824);
        this.peerLabel.setText(CompatHolder.getInstance((Context)this).getDisplayName(this.peerDni));
        // The label shows the display name, so an email peer's full address is also shown as the
        // toolbar subtitle.
        if (this.peerDni != null && this.peerDni.contains("@") && getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(this.peerDni);

        this.peerLabel.setOnClickListener(new ActionClickListener(MessageThreadActivity.this, 0));

        this.messageList = (ListView)findViewById(2131296558);
        // Single-choice mode with focusable items lets D-pad navigation move a selection that
        // getSelectedItem reads in the key handlers.
        this.messageList.setChoiceMode(1);
        this.messageList.setItemsCanFocus(true);
        this.messageAdapter = new MessageThreadAdapter(getApplicationContext(), this, this.messages);
        this.messageList.setAdapter(this.messageAdapter);
        this.messageList.setOnItemClickListener(new ItemClickDispatcher(1, MessageThreadActivity.this));
        this.messageList.setOnItemLongClickListener(new ItemLongClickDispatcher(MessageThreadActivity.this, 1));
        this.messageList.setOnItemSelectedListener(new ItemSelectedDispatcher(1, MessageThreadActivity.this));

        this.messageInput = (EditText)findViewById(2131296471);
        this.sendButton = (Button)findViewById(2131296382);
        this.sendButton.setOnClickListener(new ActionClickListener(MessageThreadActivity.this, 1));

        // Input type 0 together with setShowSoftInputOnFocus(false) on API 21 and later keeps the
        // soft keyboard from appearing, and typed keys go through DialpadKeyListener.
        this.messageInput.setInputType(0);
        if (Build.VERSION.SDK_INT >= 21)
            this.messageInput.setShowSoftInputOnFocus(false);

        this.messageInput.setOnKeyListener(new DialpadKeyListener(1, MessageThreadActivity.this));

        if (!this.receiverRegistered)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(this.keyBindings.pttDownAction);
            filter.addAction(this.keyBindings.pttUpAction);
            // Priority 1000 places this receiver early among the ordered-broadcast receivers of
            // these actions.
            filter.setPriority(1000);
            // The three-argument call bypasses the registerReceiver override below, so on API 33
            // and later this receiver is exported while the message receivers are not.
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(this.updateReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(this.updateReceiver, filter);
            this.receiverRegistered = true;
        }
    }

    // -----------------------------------------------------------------------
    // Options menu
    // -----------------------------------------------------------------------

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(2131558409, menu);
        return true;
    }
    
    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    @Override
    public final void onDestroy()
    {
        if (this.receiverRegistered)
        {
            try
            {
                // IllegalArgumentException means the receiver was not registered; it is ignored so
                // teardown continues.
                unregisterReceiver(this.updateReceiver);
            }
            catch (IllegalArgumentException illegalArgumentException) {}
            this.receiverRegistered = false;
        }
        super.onDestroy();
        // This also clears the message receivers in case onPause did not. After onPause their
        // fields are null, so the call does nothing.
        unregisterReceivers();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent e)
    {
        // Refreshes selectedIndex from the list's current selection before the key is handled.
        syncSelection();
        // Left or right held past 1500 ms (event time minus down time) gives a 50 ms vibration
        // when isVibrationAllowed is set. This matches the delete threshold in onKeyUp. Any failure is
        // ignored.
        if ((keyCode == 21 || keyCode == 22)
                && e.getEventTime() - e.getDownTime() > 1500L)
        {
            try
            {
                if (((PTTClientApplication)getApplication()).isVibrationAllowed() && this.vibrator != null)
                    this.vibrator.vibrate(50L);
            }
            catch (Exception hasLowVolumeMethod) {}
        }
        return super.onKeyDown(keyCode, e);
    }

    // -----------------------------------------------------------------------
    // Arrow key / D-pad navigation
    // -----------------------------------------------------------------------

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent e)
    {
        // Back (4) and menu (82) are handled on key-up and consumed, so they never reach the
        // default handlers.
        if (keyCode == 4)
        {
            finish();
            return true;
        }
        if (keyCode == 82)
        {
            openOptionsMenu();
            return true;
        }
        syncSelection();
        // This is null when no row is selected, for example while focus is on the input or the
        // button.
        MessageRecord selected = (MessageRecord)this.messageList.getSelectedItem();

        // Example: down at 10000 ms and up at 11700 ms gives 1700 > 1500, so the delete dialog
        // opens for the selected row. A shorter press falls through to super.
        if ((keyCode == 21 || keyCode == 22)
                && selected != null
                && e.getEventTime() - e.getDownTime() > 1500L)
        {
            confirmDelete(selected);
            return true;
        }

        // On D-pad down (20), when focus is in the list and no row lies below the selection, focus
        // jumps to the input field instead of stopping at the list.
        if (keyCode == 20)
        {
        	// Confirm the ListView actually has user focus before intercepting.
            View focused = getCurrentFocus();
            boolean inList = (focused == this.messageList);
            // Also accept if the focused view is a child of the list
            // (e.g. a row item) — walk up the hierarchy.
            if (!inList)
            {
                View v = focused;
                while (v != null)
                {
                    if (v == this.messageList) { inList = true; break; }
                    ViewParent parent = v.getParent();
                    v = (parent instanceof View) ? (View)parent : null;
                }
            }

            if (inList)
            {
                int count = this.messageAdapter.items.size();
                int lastVisible = this.messageList.getSelectedItemPosition(); 
                // Example: 5 rows with row 4 selected gives 4 == 5 - 1, so focus moves to the
                // input. A position of -1 means no selection and behaves the same way.
                if (count == 0 || lastVisible == count - 1 || lastVisible < 0)
                {
                    this.messageInput.requestFocus();
                    return true;
                }
            }
        }

        // D-pad center (23) or Enter (66) on the label or the send button acts as a click, since
        // both views are reached by D-pad focus.
        if (keyCode == 23 || keyCode == 66)
        {
            View focused = getCurrentFocus();
            if (focused == this.peerLabel)
            {
                Intent intent = new Intent((Context)this, ContactsActivity.class);
                intent.putExtra("net.jalrimex.android.pttclient.EXTRA_HIGHLIGHT_DNI",
                        this.peerDni);
                startActivity(intent);
                return true;
            }
            if (focused == this.sendButton)
            {
                sendMessage();
                return true;
            }
        }

        return super.onKeyUp(keyCode, e);
    }

    // -----------------------------------------------------------------------
    // Options-menu handlers
    // -----------------------------------------------------------------------

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // Items are matched by resource id, and any unmatched id goes to super.
        int id = item.getItemId();

        if (id == 2131296317)
        {
            Intent intent = new Intent((Context)this, ContactsActivity.class);
            intent.putExtra("net.jalrimex.android.pttclient.EXTRA_HIGHLIGHT_DNI",
                    this.peerDni);
            startActivity(intent);
            return true;
        }

        if (id == 2131296320)
        {
        	// Nothing further happens until the positive button, which DialogClickListener mode 1
        	// handles; Cancel only dismisses the dialog.
        	new AlertDialog.Builder((Context)this)
            .setTitle("Delete conversation")
            .setMessage("Delete all messages with "
                    + CompatHolder.getInstance((Context)this).getDisplayName(this.peerDni) + "?")
            .setPositiveButton("Delete", new DialogClickListener(1, MessageThreadActivity.this))
            .setNegativeButton("Cancel", null)
            .show();
            return true;
        }
        // ── Send urgent alert ──────────────────────────────────────
        if (id == 2131296332)
        {
            // The alert and the key request both check the service and the peer first and report
            // whichever is missing with a toast, consuming the item either way.
            SocketService svc = ((PTTClientApplication)getApplication()).socketService;
            if (svc == null)
            {
                Toast.makeText(
                        this, "Cannot send alert — not connected.",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            if (this.peerDni == null || this.peerDni.isEmpty())
            {
                Toast.makeText(
                        this, "Cannot send alert — peer not set.",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            // Runs on a background thread.
            new BackgroundTask3(MessageThreadActivity.this, svc, 4).execute(new Void[0]);
            return true;
        }
        if (id == 2131296334)
        {
            // key inventory flow
            Intent intent = new Intent((Context)this, KeyInventoryActivity.class);
            intent.putExtra("peerDni", this.peerDni);
            startActivity(intent);
            return true;
        }
        // ── Request key ────────────────────────────────────────
        if (id == 2131296331)
        {
            // Runs on a background thread.
            SocketService svc = ((PTTClientApplication)getApplication()).socketService;
            if (svc == null)
            {
                Toast.makeText(this, "Cannot request key — not connected.",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            if (this.peerDni == null || this.peerDni.isEmpty())
            {
                Toast.makeText(this, "Cannot request key — peer not set.",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            // The request itself runs through MessageThreadTask mode 1; svc is used only for the
            // check above.
            new MessageThreadTask(MessageThreadActivity.this, 1).execute(new Void[0]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause()
    {
        // Sets the application's paused flag to false and clears lastTarget, while onResume sets
        // the flag to true and lastTarget to this peer.
        PTTClientApplication app = (PTTClientApplication)getApplication();
        app.paused = false;
        super.onPause();
        // Cancels a queued draft save so it cannot run while the activity is in the background.
        this.handler.removeCallbacks(this.saveDraftTask);
        this.pendingSelection = -1;
        app.lastTarget = "";
        // The receivers registered in onResume are removed here, so message broadcasts are handled
        // only while the thread is in the foreground.
        unregisterReceivers();
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        PTTClientApplication app = (PTTClientApplication)getApplication();
        app.paused = true;
        app.lastTarget = (this.peerDni != null) ? this.peerDni : "";

        // New receiver instances are created on each resume because unregisterReceivers set the
        // old fields to null on pause.
        this.newMessageReceiver =
            new MessageThreadReceiver(this, 3);
        // This goes through the registerReceiver override, so the receiver is not exported on API
        // 33 and later.
        registerReceiver(this.newMessageReceiver, new IntentFilter("sdm_new_message"));

        this.deliveryUpdateReceiver =
            new MessageThreadReceiver(this, 0);
        registerReceiver(this.deliveryUpdateReceiver, new IntentFilter("sdm_delivery_update"));

        this.sendFailedReceiver =
            new MessageThreadReceiver(this, 1);
        registerReceiver(this.sendFailedReceiver, new IntentFilter("sdm_send_failed"));

        // The thread is reloaded on every resume because no message receiver was registered while
        // the screen was paused.
        loadMessages();

        // Mark messages from this peer as read
        final String serverUrl = (((PTTClientApplication)getApplication()).serverUrl != null)
                ? ((PTTClientApplication)getApplication()).serverUrl : "";
        final String peerDniCopy = this.peerDni;
        new MarkReadTask(this, peerDniCopy, serverUrl).execute(new Void[0]);
    }

    // -----------------------------------------------------------------------
    // PTT key → private call via affiliate.
    // -----------------------------------------------------------------------

    public final void startPrivateCall()
    {
        // Debounce: ignore PTT presses within 600ms of the last affiliate.
        long now = SystemClock.uptimeMillis();
        // The timestamp is saved before the peer, mode and socket checks, so a press refused by
        // those checks still restarts the window. Example: with presses at 1000 and 1400 ms, the
        // second gives 400 < 600 and is ignored; a third press at 1700 ms gives 700 and goes
        // ahead.
        if (now - this.lastAffiliateTime < 600L) return;
        this.lastAffiliateTime = now;

        // An empty peer, or one that DniUtils.isValidDni rejects, ends the call here with no
        // message.
        if (this.peerDni == null || this.peerDni.length() == 0
                || !DniUtils.isValidDni(this.peerDni)) return;

        PTTClientApplication app = (PTTClientApplication)getApplication();

        // When the application's debugMode flag is set, the call is refused with a toast.
        if (app.debugMode)
        {
            Toast.makeText(this, "Target is locked",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Socket socket = app.socket;
        if (socket == null || !socket.connected())
        {
            Toast.makeText(this, "Not connected to server",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String normalDni = DniUtils.normalizeTgid(this.peerDni);

        try
        {
            // The cast throws ClassCastException for a key of another type, and getEncoded throws
            // NullPointerException for a null key. Either failure lands in the catch below, just
            // like a failed emit. NO_WRAP keeps the Base64 text on one line.
            String publicKey = Base64.encodeToString(
                    ((RSAPublicKey)app.publicKey).getEncoded(), Base64.NO_WRAP);
            // The affiliate event carries the normalized peer id, the application's channel id and
            // the public key, in that order.
            socket.emit("affiliate", normalDni, app.channelId, publicKey);
        }
        catch (Exception e)
        {
            Log.e("MessageThreadActivity", "affiliateToThreadPeerFromHardwarePtt", (Throwable)e);
            Toast.makeText(this, "Could not start private call",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            // Failures here are ignored so the switch to MainActivity still happens.
            CompatUtils.startBackgroundTask(3, 30, 17, 75);
        }
        catch (Exception confEx) { /* best-effort */ }

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and clears
        // activities above it instead of starting a new one. Finishing this activity keeps the
        // thread off the back stack.
        startActivity(new Intent((Context)this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    
    // -----------------------------------------------------------------------
    // Send
    // -----------------------------------------------------------------------

    public final void sendMessage()
    {
        String text = this.messageInput.getText().toString().trim();
        // Blank or whitespace-only text returns without touching the input or showing anything.
        if (text.length() == 0) return;

        this.handler.removeCallbacks(this.saveDraftTask);
        this.pendingSelection = -1;

        PTTClientApplication app = (PTTClientApplication)getApplication();
        // Every check runs before the input is cleared, so on any refusal the typed text stays in
        // place.
        if (app.socket == null || !app.socket.connected())
        {
            Toast.makeText(this, "Cannot send — not connected to server.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final boolean isEmailOutbound =
                this.peerDni != null && this.peerDni.contains("@");
        if (!isEmailOutbound)
        {
            // DM path: require an encryption key on file for the peer.
            PttDatabase dbH =
                new PttDatabase((Context)this, (AppContextHolder)(PTTClientApplication)getApplication());
            dbH.setSystemId(app.serverUrl);
            ContactRecord entry = dbH.findTalkgroupByUuid(this.peerDni);
            boolean hasKey = (entry != null && entry.publicKey != null
                    && entry.publicKey.length() > 0);
            if (!hasKey)
            {
                Toast t = Toast.makeText(this,
                        "Cannot send — no encryption key on file for this contact. "
                        + "A voice call must be established first to exchange keys.",
                        Toast.LENGTH_LONG);
                t.show();
                return;
            }
        }

        this.messageInput.setText("");

        // Insert a temporary placeholder so the bubble appears immediately.
        MessageRecord temp = new MessageRecord();
        temp.direction = 1;
        temp.body = "...";
        temp.iv = "";
        // The value is in seconds, not milliseconds: 12345678 ms becomes 12345.
        temp.timestamp = System.currentTimeMillis() / 1000L;
        temp.setPeer(this.peerDni);
        // Derived from the peer string's hash, so every placeholder for one peer gets the same
        // thread id.
        temp.threadId = Math.abs(this.peerDni.hashCode());

        temp.readIndicator = 1;
        // msgType follows the same "@" test as the key check above.
        temp.msgType = isEmailOutbound ? "email_outbound" : "dm";
        temp.priority = 0;
        temp.msgId = "";
        temp.keyEnvelope = ""; 
        temp.status = 0;

        // Drop any prior selection.
        this.messageList.setSelection(-1);

        MessageThreadAdapter adapter = this.messageAdapter;
        adapter.items.add(temp);
        adapter.notifyDataSetChanged();
        // Posting defers MessageThreadRunnable mode 0 until after the current UI work, including
        // the data-change notification above.
        this.messageList.post(new MessageThreadRunnable(MessageThreadActivity.this, 0));

        app = (PTTClientApplication)getApplication();
        SocketService svc = app.socketService;
        final String sentText = text;
        final String preservedDraft = this.draft;
        if (svc != null)
        {
            // Send on a background thread.
            new SendDmTask(
                    MessageThreadActivity.this, isEmailOutbound, svc, sentText,
                    preservedDraft).execute(new Void[0]);
        }
        else
        {
            // No service — remove the placeholder after a delay.
            final MessageThreadRunnable restoreAndRemove =
                new MessageThreadRunnable(MessageThreadActivity.this, 1);
            
            this.handler.postDelayed(restoreAndRemove, 1500L);
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /** Inserts {@code c} at the cursor of the message input field, replacing any selection. */
    public final void appendChar(char c)
    {
        // Cancel any pending draft save — we are intentionally changing the text.
        this.handler.removeCallbacks(this.saveDraftTask);
        // Cancels any pending draft save before the text changes, as sendMessage and onPause do.
        this.pendingSelection = -1;
        Editable editable = this.messageInput.getText();
        int start = this.messageInput.getSelectionStart();
        int end   = this.messageInput.getSelectionEnd();
        // A negative selection, meaning no cursor, is clamped to 0, so the character goes at the
        // start. Example: text "abc" with 1..3 selected becomes "ax", and the cursor moves to 2.
        if (start < 0) start = 0;
        if (end   < 0) end   = 0;
        editable.replace(start, end, String.valueOf(c));
        this.messageInput.setSelection(start + 1);
    }

    public final void loadMessages()
    {
        // The send button is disabled before MessageThreadTask mode 0 starts, and nothing in this
        // class itself re-enables it.
        this.sendButton.setEnabled(false);
        new MessageThreadTask(MessageThreadActivity.this, 0).execute(new Void[0]);
    }
    /** Confirms deletion of a single message row. */
    public final void confirmDelete(final MessageRecord msg)
    {
        new AlertDialog.Builder((Context)this)
            .setTitle("Delete message")
            .setMessage("Delete this message?")
            .setPositiveButton("Delete", new DialogClickHandler(MessageThreadActivity.this, msg, 2))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Receivers registered without flags are the app's own message broadcasts; API 33 and later
     * require the export flag for them.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= 33)
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return super.registerReceiver(receiver, filter);
    }

    /** Offers the actions for a long-pressed message row. */
    public final void showReplyDialog(final MessageRecord msg)
    {
        // The single list item goes to DialogClickHandler mode 2 with the same record, just like
        // confirmDelete's positive button.
        new AlertDialog.Builder((Context)this)
            .setItems(new String[] {"Delete message"}, new DialogClickHandler(MessageThreadActivity.this, msg, 2))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** Syncs selectedIndex with the ListView's actual keyboard/D-pad selection. */
    public final void syncSelection()
    {
        MessageRecord selected = (MessageRecord)this.messageList.getSelectedItem();
        if (selected == null) return;

        // Rows are matched by id rather than by position, and the first match wins. With no match,
        // selectedIndex keeps its old value.
        for (int i = 0; i < this.messages.size(); i++)
        {
            if (((MessageRecord)this.messages.get(i)).id == selected.id)
            {
                this.selectedIndex = i;
                break;
            }
        }
    }

    /** Unregisters all three broadcast receivers if currently registered. */
    public final void unregisterReceivers()
    {
        if (this.newMessageReceiver != null)
        {
            try { unregisterReceiver(this.newMessageReceiver); }
            catch (IllegalArgumentException illegalArgumentException) {}
            // Setting the field to null makes a second call, such as onDestroy after onPause, a
            // no-op for this receiver.
            this.newMessageReceiver = null;
        }
        if (this.deliveryUpdateReceiver != null)
        {
            try { unregisterReceiver(this.deliveryUpdateReceiver); }
            catch (IllegalArgumentException illegalArgumentException) {}
            this.deliveryUpdateReceiver = null;
        }
        if (this.sendFailedReceiver != null)
        {
            try { unregisterReceiver(this.sendFailedReceiver); }
            catch (IllegalArgumentException illegalArgumentException) {}
            this.sendFailedReceiver = null;
        }
    }
}
