/*
 * Runs a key-operated contacts screen: a dial field that takes key events only, a search field
 * that stays hidden until Up is pressed, and a three-page pager of contact lists. A confirm, PTT
 * or (with no hardware PTT) volume key-up calls handleDialAction. That method runs a **code**
 * command, affiliates to a 1–5 digit group or 16-digit identity typed in the dial field, or
 * affiliates to the row focused on the pager's first page. Every affiliation path Base64-encodes
 * the application's RSA public key, emits "affiliate" on the application's socket, starts a
 * background task and finishes the activity. The inSearchMode flag is saved across recreation,
 * picks which field is visible and blocks dial actions while it is set.
 */
package net.jalrimex.android.pttclient;

import app.ui.ActionCallback;
import app.ui.ActivityBroadcastReceiver;
import app.ui.ContactsFragment;
import app.ui.ContactsPagerAdapter;
import app.ui.ContactsTextWatcher;
import app.ui.DialogPopupPresenter;
import app.ui.DialpadKeyListener;
import app.ui.FocusChangeHandler;
import app.ui.FocusRunnable;
import app.ui.TypingDebouncer;

import app.compat2.PttDatabase;
import app.compat2.RosterBuilder;

import app.util2.AppUtils;

import app.compat.CompatUtils;

import app.ptt.DeviceProfile;

import app.model.GroupKeyInventory;

import app.keys.KeyEntry;

import app.data.ContactEntry;
import app.data.ContactRecord;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

/**
 * Numeric contact browser with dialpad entry.
 * Type group/DNI/** codes then press the dial/PTT key to affiliate.
 * Back with an empty field closes the screen.
 */
public class ContactsActivity extends AppCompatActivity {
    private static final String TAG = "ContactsActivity";
    /**
     * Used both by the QR menu item and by the **2223** code, so onActivityResult can recognise
     * the scanner's reply from either entry point.
     */
    private static final int REQUEST_CODE_QR_SCAN = 10042;

    /**
     * Dial field for digits and ** codes; onCreate sets its input type to TYPE_NULL, so text
     * arrives through key events handled by DialpadKeyListener rather than from a soft keyboard.
     */
    public EditText contactSearchInput;
    public ViewPager channelPager;

    /**
     * The contact and recent adapters get the server URL as their system id here and again on
     * every resume; the favorites adapter never gets one and is only used to mark all messages
     * read.
     */
    public PttDatabase contactListAdapter;
    public PttDatabase recentListAdapter;
    public PttDatabase favoritesAdapter;

    /**
     * Holds device key codes, PTT broadcast actions and the config URI; applyModelDefaults must
     * run before any of these are read, which onCreate does before building the receiver filter or
     * setting window flags.
     */
    public final DeviceProfile keyMap = new DeviceProfile();
    public String localUserId;
    /**
     * Taken from the launching intent; a non-empty value makes the pager open on page 2 instead of
     * page 0.
     */
    public String highlightDni;
    public SharedPreferences prefs;
    public String currentIdentity;
    /**
     * Created with the activity's thread looper; shared with the search debouncer and used to post
     * focus restoration after resume.
     */
    public final Handler uiHandler = new Handler();
    public boolean suppressFocus = false;

    /**
     * Passed as the mode argument to several helpers and also used as the page-0 index in
     * onCreate.
     */
    public static final int DEFAULT_MODE = 0;
    public EditText searchField;
    /**
     * Saved under "mInSearchMode" in onSaveInstanceState and restored in onCreate, so a rotation
     * keeps the search field showing.
     */
    public boolean inSearchMode = false;

    public final ActivityBroadcastReceiver callStateReceiver =
            new ActivityBroadcastReceiver(DEFAULT_MODE, this);
    /**
     * Guards registration so the receiver is registered once in onCreate and unregistered at most
     * once in onDestroy.
     */
    public boolean receiverRegistered = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        PTTClientApplication app = (PTTClientApplication) getApplication();
        // The same server URL becomes the system id of both database adapters below.
        String systemId = app.serverUrl;

        contactListAdapter = new PttDatabase((Context) this, app);
        contactListAdapter.setSystemId(systemId);

        recentListAdapter = new PttDatabase(this, app);
        recentListAdapter.setSystemId(systemId);

        favoritesAdapter = new PttDatabase(this, app, DEFAULT_MODE);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run before keyMap's key codes and actions are used by the listeners, the window
        // flag or the intent filter further down.
        keyMap.applyModelDefaults();

        localUserId = String.valueOf(app.connectionCode);
        highlightDni = getIntent().getStringExtra("net.jalrimex.android.pttclient.EXTRA_HIGHLIGHT_DNI");
        currentIdentity = app.getServerUrl();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Contacts");
        }

        contactSearchInput = findViewById(R.id.contact_search_input);
        contactSearchInput.setInputType(android.text.InputType.TYPE_NULL);
        contactSearchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // The dial field's watcher is built with mode 0 and the search field's with mode 1, so one
        // watcher class serves both fields.
        contactSearchInput.addTextChangedListener(new ContactsTextWatcher(this, DEFAULT_MODE));
        contactSearchInput.setOnFocusChangeListener(new FocusChangeHandler(DEFAULT_MODE, this));
        contactSearchInput.setOnKeyListener(new DialpadKeyListener(DEFAULT_MODE, this));

        // Search field (hidden until up arrow pressed)
		searchField = findViewById(R.id.search_field);
		searchField.setVisibility(View.GONE);
		searchField.addTextChangedListener(new ContactsTextWatcher(this, 1));
		TypingDebouncer.attach(searchField, uiHandler);

		// Restore search mode from saved state
if (savedInstanceState != null) {
    // Restores the saved flag and swaps field visibility to match, since the layout always starts
    // with the dial field visible.
    inSearchMode = savedInstanceState.getBoolean("mInSearchMode", false);
    if (inSearchMode) {
        contactSearchInput.setVisibility(View.GONE);
        searchField.setVisibility(View.VISIBLE);
    }
}

        channelPager = findViewById(R.id.channel_viewpager);
        TabLayout tabLayout = findViewById(R.id.channel_tab_layout);
        ContactsPagerAdapter pagerAdapter = new ContactsPagerAdapter(getSupportFragmentManager());
        channelPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(channelPager);

        boolean hasHighlight = highlightDni != null && highlightDni.length() > 0;
        // Picks page 2 when a highlight id was passed; a null or empty extra opens page 0.
        channelPager.setCurrentItem(hasHighlight ? 2 : DEFAULT_MODE);

        android.view.Window win = getWindow();
        // On recognised models the window is made non-touchable, so the screen is driven by keys
        // alone; unknown models keep touch input.
        if (!keyMap.unknownModel) {
            win.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        // Posted so focus is requested after the view is attached and laid out, not during
        // onCreate.
        contactSearchInput.post(new FocusRunnable(this, DEFAULT_MODE));

		if (!receiverRegistered) {
			android.content.IntentFilter f = new android.content.IntentFilter();
			f.addAction(keyMap.pttDownAction);
			f.addAction(keyMap.pttUpAction);
			// Priority 1000 is the highest normal ordered-broadcast priority, so this receiver is
			// offered the PTT actions early.
			f.setPriority(1000);
			// From API 33 the overload with a flag is used and RECEIVER_EXPORTED lets broadcasts
			// from other apps reach the receiver.
			if (android.os.Build.VERSION.SDK_INT >= 33)
				registerReceiver(callStateReceiver, f, Context.RECEIVER_EXPORTED);
			else
				registerReceiver(callStateReceiver, f);
			receiverRegistered = true;
		}
    }

    @Override
    public final void onResume() {
        super.onResume();
        PTTClientApplication app = (PTTClientApplication) getApplication();
        // Set while this screen is resumed and cleared again in onPause.
        app.stopRequested = true;
        String now = app.getServerUrl();
        if (!now.equals(currentIdentity)) {
            currentIdentity = now;
        }
        // Re-applies the server URL on each resume, in case it changed while another screen was in
        // front.
        contactListAdapter.setSystemId(app.serverUrl);
        recentListAdapter.setSystemId(app.serverUrl);
        // Forces onPrepareOptionsMenu to rerun so the scan title matches app.scanEnabled.
        invalidateOptionsMenu();
        refreshTabs();
        // Posted instead of run directly so it executes after the resumed views settle; mode 1 is
        // passed to the focus runnable here.
        uiHandler.post(new FocusRunnable(this, 1));
    }

    @Override
    public final void onPause() {
        ((PTTClientApplication) getApplication()).stopRequested = false;
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mInSearchMode", inSearchMode);
    }

    @Override
    public final void onDestroy() {
        if (receiverRegistered) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is swallowed so teardown always reaches super.onDestroy.
                unregisterReceiver(callStateReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful reply to this activity's own scan request with an intent attached is
        // handled; cancel or other codes fall through silently.
        if (requestCode == REQUEST_CODE_QR_SCAN && resultCode == RESULT_OK && data != null) {
            String qrContent = data.getStringExtra("qr_result");
            if (qrContent != null) {
                String scannedNumber = AppUtils.extractDigits(qrContent);
                // The scanned text is reduced with AppUtils.extractDigits, and only a 16-character
                // result is treated as a device identity.
                if (scannedNumber.length() != 16) {
                    Toast.makeText(this, "QR must contain a 16-digit device identity", Toast.LENGTH_LONG).show();
                } else {
                    PTTClientApplication app = (PTTClientApplication) getApplication();
                    // With app.debugMode set, no call is placed and a toast is shown instead.
                    if (!app.debugMode) {
                        callSetupToDni(scannedNumber);
                    } else {
                        Toast.makeText(this, "Target is locked", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Acting on key-up fires the dial action once per press; returning true keeps the event
        // from the views and from onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int kc = event.getKeyCode();
            if (kc == KeyEvent.KEYCODE_DPAD_CENTER ||
                    kc == KeyEvent.KEYCODE_ENTER ||
                    kc == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                    kc == keyMap.centerKeyCode ||
                    kc == keyMap.pttKeyCode ||
                    kc == keyMap.centerKeyCode ||
                    (!keyMap.hasHardwarePtt && kc == 24) ||
                    (!keyMap.hasHardwarePtt && kc == 25)) {
                handleDialAction();
                return true;
            }
        }

        // UP arrow switches to search field when contact input has focus
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            // Up from the dial field enters search mode, Up from the search field leaves it, and
            // any other focus state is steered back to the field matching the current mode.
            if (getCurrentFocus() == contactSearchInput) {
                inSearchMode = true;
                contactSearchInput.setVisibility(View.GONE);
                searchField.setVisibility(View.VISIBLE);
                searchField.requestFocus();
                // The soft keyboard is shown only on unknown models, since recognised ones are
                // driven by keys.
                if (keyMap.unknownModel) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                }
            } else if (getCurrentFocus() == searchField) {
                exitSearchMode();
            } else if (inSearchMode) {
                searchField.requestFocus();
            } else {
                // Focus lost? Recover on contact search input
                contactSearchInput.requestFocus();
                // Moves the caret to the end of the dial field; any failure here is ignored so
                // focus recovery still consumes the key.
                try { contactSearchInput.setSelection(contactSearchInput.getText().length()); } catch (Exception ignored) {}
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown " + event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves search mode, then deletes one dial character, and only closes the
            // screen when the dial field is empty or unfocused.
            if (inSearchMode) {
                exitSearchMode();
                return true;
            }
            String num = contactSearchInput.getText().toString();
            // Back deletes the last digit while the dial field has text
            if (contactSearchInput != null && contactSearchInput.hasFocus() && num.length() > 0) {
                // Sends a synthetic delete to the field, so "123" becomes "12" on one Back press.
                contactSearchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                return true;
            }
            finish();
            return true;
        }
        // Down from the dial field moves focus into the pager so the list rows can be reached by
        // key.
        if (contactSearchInput != null && contactSearchInput.hasFocus() && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            channelPager.requestFocus();
            return true;
        }
        if (keyCode == keyMap.emergencyKeyCode) {
            String num = contactSearchInput.getText().toString();
            // A ** code must be run with the PTT or confirm key, so the emergency key only shows a
            // hint for it.
            if (num.startsWith("**") && num.endsWith("**")) {
                Toast.makeText(this, "Use PTT Key", Toast.LENGTH_LONG).show();
                return true;
            }
            if (num.isEmpty()) {
                // With an empty field the emergency key opens the system dialer with an empty tel:
                // URI; onKeyUp then finishes this screen when the key is released.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(dialIntent);
                return true;
            }
            Toast.makeText(this, "Check If Number is supported...", Toast.LENGTH_LONG).show();
            return true;
        }
        // Holding the settings key opens settings once, when the key-down repeat count reaches 3.
        if (keyCode == keyMap.sideUpKeyCode && event.getRepeatCount() == 3) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp " + event);
        // Every key-up other than a menu key is consumed here, so the superclass never sees it.
        if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != keyMap.primaryKeyCode) {
            if (keyCode == keyMap.emergencyKeyCode) {
                // Releasing the emergency key with an empty dial field closes the screen.
                if (contactSearchInput.getText().toString().isEmpty()) {
                    finish();
                    return true;
                }
            }
            return true;
        }
        openOptionsMenu();
        return true;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem scanItem = menu.findItem(R.id.action_toggle_scan);
        if (scanItem != null) {
            PTTClientApplication app = (PTTClientApplication) getApplication();
		    // app.scanEnabled serves as the scan on/off state shown in the menu title.
		    scanItem.setTitle(app.scanEnabled ? "Scan: ON" : "Scan: OFF");
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_contact) {
            startActivity(new Intent(this, ContactPickerActivity.class));
            return true;
        }
        if (id == R.id.action_toggle_scan) {
            PTTClientApplication app = (PTTClientApplication) getApplication();
            // Flips the shared scan flag, starts a background task whose third argument differs by
            // the new state, and broadcasts the new state so other components can update.
            app.scanEnabled = !app.scanEnabled;
            if (app.scanEnabled) CompatUtils.startBackgroundTask(3, 30, 27, 150);
            else CompatUtils.startBackgroundTask(3, 30, 26, 150);
            Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG");
            intent.putExtra("scanEnabled", app.scanEnabled);
            sendBroadcast(intent);
            // Refreshes the menu so the title shows the new scan state.
            invalidateOptionsMenu();
            return true;
        }
        if (id == R.id.action_qr_scan) {
            startActivityForResult(new Intent(this, QRScannerActivity.class), REQUEST_CODE_QR_SCAN);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void handleDialAction() {
        // Dial actions are ignored while the search field is active
        if (inSearchMode) {
            return;
        }

        String num = contactSearchInput != null ?
                contactSearchInput.getText().toString() : "";
        // The dial branch runs when the dial field has focus, the text starts with "**", or the
        // text has only digits, dashes and spaces and is not blank ("12-3" qualifies, "abc" does
        // not).
        boolean isSettings = num.startsWith("**");
        boolean isGroup = num.replaceAll("[\\d\\-\\s]", "").isEmpty() &&
                !num.trim().isEmpty();
        if (contactSearchInput != null && contactSearchInput.hasFocus() ||
                isSettings || isGroup) {
            SharedPreferences.Editor editsrv = prefs.edit();
            String settingsCode = contactSearchInput.getText().toString();
            // Stays -1 for unknown codes, which then reach the default branch and are handed to
            // the system dialer.
            int action = -1;
            // A code must start and end with "**" to be looked up; anything else is treated as a
            // number to affiliate.
            if (settingsCode.startsWith("**") && settingsCode.endsWith("**")) {
                switch (settingsCode) {
                    case "**1212**":
                        action = 0;
                        break; // exit
                    case "**2121**":
                        action = 1;
                        break; // settings
                    case "**2122**":
                        action = 2;
                        break; // notifications
                    case "**2123**":
                        action = 3;
                        break; // server preset
                    case "**2124**":
                        action = 4;
                        break; // server preset
                    case "**2125**":
                        action = 5;
                        break; // server preset
                    case "**2126**":
                        action = 6;
                        break; // mark read
                    case "**2221**":
                        action = 7;
                        break; // openvpn
                    case "**2222**":
                        action = 8;
                        break; // qr code
                    case "**2223**":
                        action = 9;
                        break; // qr scan
                }
                switch (action) {
                    case 0:
                        // Ends the whole process, not just this activity.
                        System.exit(9);
                        break;
                    case 1:
                        startActivity(new Intent(this, SettingsActivity.class));
                        break;
                    case 2: {
                        Intent ni = new Intent(Intent.ACTION_MAIN);
                        ni.setComponent(new android.content.ComponentName("com.android.systemui", "com.android.systemui.NotificationManagerActivity"));
                        startActivity(ni);
                        break;
                    }
                    case 3:
                        editsrv.putString("pttServer", "https://socket.server-a.example");
                        // commit writes synchronously, so the new server preference is on disk
                        // before System.exit ends the process; apply could lose it.
                        editsrv.commit();
                        System.exit(9);
                        break;
                    case 4:
                        editsrv.putString("pttServer", "https://socket.server-b.example");
                        editsrv.commit();
                        System.exit(9);
                        break;
                    case 5:
                        editsrv.putString("pttServer", "http://socket.server-c.example:31000");
                        editsrv.commit();
                        System.exit(9);
                        break;
                    case 6: {
                        // Marks every message read through the favorites adapter; the screen stays
                        // open.
                        favoritesAdapter.markAllMessagesRead();
                        break;
                    }
                    case 7: {
                        // The config URI comes from the device profile; when it is null the code
                        // is reported as not supported.
                        Uri ovpnUri = keyMap.configUri;
                        if (ovpnUri != null) {
                            Intent vpnIntent = new Intent(Intent.ACTION_VIEW);
                            vpnIntent.setDataAndType(ovpnUri, "application/x-openvpn-profile");
                            // Grants the receiving app read access to the URI; a failure to start,
                            // for example when no app handles the type, is only logged.
                            vpnIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            vpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(vpnIntent);
                            } catch (Exception e) {
                                Log.e(TAG, "OpenVPN intent", e);
                            }
                        } else {
                            Toast.makeText(this, "Not Supported", Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    case 8:
                        startActivity(new Intent(this, QRCodeActivity.class));
                        break;
                    case 9:
                        startActivityForResult(new Intent(this, QRScannerActivity.class), REQUEST_CODE_QR_SCAN);
                        break;
                    default: {
                        // Unknown ** codes go to the system dialer unless debug mode is on, in
                        // which case nothing happens.
                        PTTClientApplication app = (PTTClientApplication) getApplication();
                        if (!app.debugMode) {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + settingsCode));
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(callIntent);
                        }
                        break;
                    }
                }
            } else if (!settingsCode.isEmpty()) {
                PTTClientApplication app = (PTTClientApplication) getApplication();
                // In debug mode a non-code entry does nothing at all.
                if (!app.debugMode) {
                    contactSearchInput.getText().toString();
                    String target = contactSearchInput != null
                            ? AppUtils.extractDigits(contactSearchInput.getText().toString())
                            : "";
                    if (target.isEmpty()) {
                        Toast.makeText(this, "Enter a group or DNI", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // getEncoded yields the key's standard encoded form, sent as one
                            // Base64 line; a non-RSA key throws ClassCastException, which is
                            // caught below and only logged.
                            String encodedKey = Base64.encodeToString(
                                    ((RSAPublicKey) app.publicKey).getEncoded(), Base64.NO_WRAP);
                            // Exactly 16 digits is a device identity and goes to callSetupToDni;
                            // 6–15 or more than 16 digits get the length toast.
                            if (target.length() == 16) {
                                // Full device identity, no group ID
                                callSetupToDni(target);
                            } else if (target.length() >= 1 && target.length() <= 5) {
                                int groupId = Integer.parseInt(target);
                                // One to five digits can be up to 99999, so this range check
                                // rejects 60000 and above; "00123" becomes group 123.
                                if (groupId >= 0 && groupId <= 59999) {
                                    app.socket.emit("affiliate", groupId, app.channelId, encodedKey);
                                    Log.d("IO_EMIT_AFFILIATE", groupId + "," + app.channelId);
                                    // Affiliation succeeded locally, so the screen is closed; on
                                    // the invalid-group path it stays open for correction.
                                    CompatUtils.startBackgroundTask(3, 30, 17, 75);
                                    finish();
                                } else {
                                    Toast.makeText(this, "Invalid group ID", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(this, "Enter 1-5 digit group or 16-digit DNI", Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {
                            Toast.makeText(this, "Invalid number", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.e(TAG, "affiliateFromDialField", e);
                        }
                    }
                }
            }
            // The dial branch always returns here, so a typed entry never falls through to the
            // list selection below.
            return;
        }

        RosterBuilder selected = null;
        int selPos = -1;
        if (channelPager != null) {
            // Looks up the first pager page by its switcher tag; if that fragment does not exist
            // or is not a ContactsFragment, nothing is selected.
            String fragTag = "android:switcher:" + channelPager.getId() + ":0";
            Fragment frag = getSupportFragmentManager().findFragmentByTag(fragTag);
            if (frag instanceof ContactsFragment) {
                ContactsFragment cf = (ContactsFragment) frag;
                if (cf.recyclerView != null && cf.adapter != null &&
                        (LinearLayoutManager) cf.recyclerView.getLayoutManager() != null) {
                    View row = cf.recyclerView.getFocusedChild();
                    if (row != null) {
                        RecyclerView.ViewHolder vh = cf.recyclerView.getChildViewHolder(row);
                        if (vh != null) {
                            RecyclerView owner = cf.recyclerView;
                            if (owner != null) {
                                // The adapter position of the focused row is used, and the bounds
                                // check below discards NO_POSITION (-1) and stale positions.
                                selPos = owner.getChildAdapterPosition(row);
                            }
                        }
                        if (selPos >= 0 && selPos < cf.adapter.items.size()) {
                            selected = (RosterBuilder) cf.adapter.items.get(selPos);
                        }
                    }
                }
            }
        }
        if (selected != null) {
            PTTClientApplication app = (PTTClientApplication) getApplication();
            // No affiliation happens in debug mode; affiliateChannelItem repeats the same check.
            if (!app.debugMode) {
                affiliateChannelItem(selected);
            }
        }
    }

    /**
     * Private entries are affiliated by their string id, others by their integer group index; any
     * exception is logged and the screen stays open.
     */
    public final void affiliateChannelItem(RosterBuilder channel) {
        PTTClientApplication app = (PTTClientApplication) getApplication();
        if (!app.debugMode) {
            try {
                String encodedKey = Base64.encodeToString(
                        ((RSAPublicKey) app.publicKey).getEncoded(), Base64.NO_WRAP);
                boolean isPrivate = channel.isPrivate;
                int groupId = channel.groupIndex;
                String dni = channel.id;
                if (isPrivate) {
                    app.socket.emit("affiliate", dni, app.channelId, encodedKey);
                    Log.d("IO_EMIT_AFFILIATE", dni + "," + app.channelId);
                } else {
                    app.socket.emit("affiliate", groupId, app.channelId, encodedKey);
                    Log.d("IO_EMIT_AFFILIATE", groupId + "," + app.channelId);
                }
                CompatUtils.startBackgroundTask(3, 30, 17, 75);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "affiliateChannelItem", e);
            }
        }
    }

    public final void affiliateContact(ContactEntry contact) {
        PTTClientApplication app = (PTTClientApplication) getApplication();
        if (!app.debugMode) {
            try {
                String encodedKey = Base64.encodeToString(
                        ((RSAPublicKey) app.publicKey).getEncoded(), Base64.NO_WRAP);
                // Kind 1 is sent by its string value; every other kind parses the value as an
                // integer group, and a non-numeric value throws inside the try, so it is logged
                // and the screen stays open.
                boolean isPrivate = contact.kind == 1;
                String dni = contact.value;
                if (isPrivate) {
                    app.socket.emit("affiliate", dni, app.channelId, encodedKey);
                    Log.d("IO_EMIT_AFFILIATE", dni + "," + app.channelId);
                } else {
                    int groupId = Integer.parseInt(dni);
                    app.socket.emit("affiliate", groupId, app.channelId, encodedKey);
                    Log.d("IO_EMIT_AFFILIATE", groupId + "," + app.channelId);
                }
                CompatUtils.startBackgroundTask(3, 30, 17, 75);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "affiliateContact", e);
            }
        }
    }

    public final void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The soft keyboard is closed through whichever field is active for the current mode.
            View focusedView = inSearchMode ? searchField : contactSearchInput;
            if (focusedView != null) imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    public final void exitSearchMode() {
        // The flag is cleared first so dial actions work again by the time focus returns to the
        // dial field.
        inSearchMode = false;
        hideSoftInput();
        searchField.setVisibility(View.GONE);
        contactSearchInput.setVisibility(View.VISIBLE);
        contactSearchInput.requestFocus();
        try { contactSearchInput.setSelection(contactSearchInput.getText().length()); } catch (Exception ignored) {}
    }

    public final void callSetupToDni(String dni) {
        // Rejects anything but 16 characters; the debug-mode check is left to the callers shown,
        // which each apply it before calling.
        if (dni.length() != 16) return;
        try {
            PTTClientApplication app = (PTTClientApplication) getApplication();
            String encodedKey = Base64.encodeToString(
                    ((RSAPublicKey) app.publicKey).getEncoded(), Base64.NO_WRAP);
            app.socket.emit("affiliate", dni, app.channelId, encodedKey);
            Log.d("IO_EMIT_AFFILIATE", dni + "," + app.channelId);
            CompatUtils.startBackgroundTask(3, 30, 17, 75);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "attemptPttCallSetupToDni", e);
        }
    }

    public final void refreshTabs() {
        FragmentManager fm = getSupportFragmentManager();
        int vid = channelPager != null ? channelPager.getId() : 0;
        // Visits pages 0 to 2 by their switcher tags; pages not yet created return null and are
        // skipped, and a missing pager uses id 0.
        for (int j = 0; j < 3; j++) {
            Fragment f = fm.findFragmentByTag("android:switcher:" + vid + ":" + j);
            if (f instanceof ActionCallback) {
                ((ActionCallback) f).perform();
            }
        }
    }

    public static String formatLastContact(long timestampSeconds) {
        // Zero or negative timestamps mean no contact was recorded.
        if (timestampSeconds <= 0) return "No contact yet";
        // Seconds are scaled to milliseconds and shown in the default time zone; 86400 is 01/02
        // 00:00 in UTC.
        return "Last: " + new java.text.SimpleDateFormat("MM/dd HH:mm", java.util.Locale.US)
                .format(new java.util.Date(timestampSeconds * 1000));
    }

    public final ContactRecord resolveContact(ContactEntry entry) {
        // Only kind 2 entries are resolved; other kinds and non-numeric values return null.
        if (entry.kind == 2) {
            int gi;
            try { gi = Integer.parseInt(entry.value); }
            catch (NumberFormatException e) { return null; }
            // Tries getTalkgroup, then findTalkgroup, and if both miss inserts a new record with
            // the current Unix time in seconds, an empty string and the group number, typed "G",
            // then reads it back the same two ways.
            ContactRecord g = contactListAdapter.getTalkgroup(gi);
            if (g != null) return g;
            g = contactListAdapter.findTalkgroup(gi);
            if (g != null) return g;
            long now = System.currentTimeMillis() / 1000;
            ContactRecord ng = new ContactRecord(now, "", gi);
            ng.setTgType("G");
            contactListAdapter.insertTalkgroup(ng);
            ContactRecord gr = contactListAdapter.getTalkgroup(gi);
            if (gr != null) return gr;
            return contactListAdapter.findTalkgroup(gi);
        }
        return null;
    }

    /* ---------- Transmit key picker ---------- */
    public final void showTransmitKeyDialog(final String groupId) {
        PTTClientApplication app = (PTTClientApplication) getApplication();
        GroupKeyInventory voices = app.getVoiceController();
        ArrayList<KeyEntry> available = voices.getAllKeys();

        ArrayList<String> displayNames = new ArrayList<>();
        ArrayList<String> keyNames     = new ArrayList<>();
        // Index 0 is the unencrypted choice with a null key name, so displayNames and keyNames
        // stay parallel and index i of one matches index i of the other.
        displayNames.add("None (Unencrypted)");
        keyNames.add(null);
        for (KeyEntry k : available) {
            long now = System.currentTimeMillis();
            // Each key is labelled "label · keyId", with " [expired]" appended when isExpired
            // reports true for the current time.
            displayNames.add(k.label + " \u00b7 " + k.keyId
                    + (k.isExpired(now) ? " [expired]" : ""));
            keyNames.add(k.keyId);
        }

        // DialogPopupPresenter receives the key-name list, group id and key inventory, so it can
        // map the tapped row back to a key id.
        new android.app.AlertDialog.Builder(this)
                .setTitle("Transmit key for group " + groupId)
                .setItems(displayNames.toArray(new String[0]),
                        new DialogPopupPresenter(this, keyNames, groupId, voices))
                .show();
    }

}
