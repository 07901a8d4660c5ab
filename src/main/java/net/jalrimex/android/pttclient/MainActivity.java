/*
 * Runs the main screen of a push-to-talk client: it turns hardware PTT keys, held volume keys and
 * touch captures into transmit start and stop calls, and redraws the home status fragment from
 * application state. startTransmit2 checks application flags, the socket session and the bound
 * SocketService, then sends a signed floor request or posts a direct-message task. stopTransmit2
 * clears the same flags. The PTTClientApplication object holds the shared state read and written
 * throughout. The socket service is bound in onStart when already running, started in onResume
 * when startPending is set, and unbound in onStop and onDestroy.
 */
package net.jalrimex.android.pttclient;

import app.ui.BackgroundTask2;
import app.ui.EventReceiver;
import app.ui.FallbackUriHolder;
import app.ui.DebugBroadcastReceiver;
import app.ui.MenuClickListener2;
import app.ui.MenuDismissListener;
import app.ui.NavigationMenuListener;
import app.ui.SocketServiceConnection;

import app.compat2.CompatHolder;
import app.compat2.PttDatabase;
import app.compat.CompatUtils;
import app.net.NotificationHelper;
import app.ptt.DeviceProfile;
import app.ptt.PttDebouncer;
import app.session.ControllerSession;
import app.server.selection.ServerSelection;
import solver.EncryptionMode;
import app.dialog.MultiTaskRunnable;
import app.dni.DniUtils;
import app.databinding.MainBinding;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import io.socket.client.Socket;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jalrimex.android.pttclient.ui.home.HomeFragment;
import net.jalrimex.ptt.core.android.service.SocketService;

public class MainActivity extends AppCompatActivity {
    public static EventReceiver tonePlayer;
    /**
     * A single worker thread runs queued tasks one at a time, in the order submitted; onCreate
     * queues BackgroundTask2 here so that it runs off the main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts work to the main looper; startTransmit2 uses it for the direct-message path, so that
     * runnable runs on the UI thread after the current key or touch handler returns.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());


    public final int initialState = 2;
    public final int toneDurationMs = 8000;
    public final int maxChannel = 1;
    public final int zoneId = 1;
    /**
     * Shared with the application's keyMapper, so every activity sees the same key codes and the
     * same hasHardwarePtt flag. The key handlers read all their key codes from it.
     */
    public DeviceProfile deviceProfile;
    public String activeServer = null;
    public MainBinding binding;
    /**
     * Bounded by the dpad handlers: down only steps while the value is not 1, and up only while it
     * is not maxChannel. Starting at 1 with maxChannel 1, neither key changes it.
     */
    public int currentChannel = 1;
    public int lastTxState;

    /**
     * Set while a transmission is active.
     */
    public volatile boolean transmitting = false;
    /**
     * Set from a PTT press that starts a transmit request until the
     * request fails or the PTT is released.
     */
    public volatile boolean txStarting = false;
    public SharedPreferences preferences;
    public SocketService socketService;
    public PttDatabase pttDatabase;
    /**
     * Created with the extra 0 argument and used for the unread alert and message counts in
     * updateActivityFragment2; its systemIdOverride follows the active system on create and on
     * each resume.
     */
    public PttDatabase callLogDatabase;
    public PttDatabase appDatabase;
    /**
     * Debounces PTT press and release from hardware keys and touch.
     */
    public PttDebouncer keyPressTracker;
    /**
     * Rebuilt on each transmit attempt while the application has a socket; when the socket is
     * null, the previous session object is kept and then checked for a live connection.
     */
    public ControllerSession controllerSession = null;
    /**
     * View holding the current touch capture.
     */
    public View touchedView;
    /**
     * Pointer id of the active touch capture; -1 means no capture in progress.
     */
    public int touchPointerId = -1;
    public Button drawerButton;
    public Button optionsButton;
    public Window mainWindow;
    public final int defaultMode = 1;
    public boolean inForeground = false;
    /**
     * When set, the next {@link #onResume()} starts the socket service.
     */
    public boolean startPending = false;
    public final String[] permissions = new String[]{
            "android.permission.RECORD_AUDIO",
            "android.permission.CALL_PHONE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    /** The only request code onRequestPermissionsResult handles. */
    public final int permissionRequestCode = 1234;
    public final int sampleRate = 8000;
    public final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int minBufferSize;
    public boolean isSystemApp;
    /** Socket server URL, taken from the application at onCreate. */
    public String serverUrl;
    public final SocketServiceConnection serviceConnection = new SocketServiceConnection(this);
    /**
     * True only after bindService returned true, and cleared by unbindSocketService, so bind and
     * unbind each act at most once per pairing.
     */
    public boolean bound;
    public final DebugBroadcastReceiver ringerModeReceiver;
    public final DebugBroadcastReceiver sosKeyReceiver;
    public final EventReceiver appEventReceiver;
    public final DebugBroadcastReceiver downloadReceiver;
    public final EventReceiver pttKeyReceiver;
    public final DebugBroadcastReceiver callKeyReceiver;
    public final EventReceiver fragmentUpdateReceiver;
    public final EventReceiver batteryReceiver;

    /**
     * All receiver fields are final, so they are built here before any lifecycle callback can
     * register or use them.
     */
    public MainActivity() {
        ringerModeReceiver = new DebugBroadcastReceiver(0);
        sosKeyReceiver = new DebugBroadcastReceiver(1);
        appEventReceiver = new EventReceiver(this, 3);
        downloadReceiver = new DebugBroadcastReceiver(2);
        pttKeyReceiver = new EventReceiver(this, 4);
        callKeyReceiver = new DebugBroadcastReceiver(3);
        new EventReceiver(this, 5);
        fragmentUpdateReceiver = new EventReceiver(this, 6);
        batteryReceiver = new EventReceiver(this, 0);
        new EventReceiver(this, 1);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void activityResumed() {
        Log.d("ActivityLifecycleEvent", "activityResumed()");
    }

    /**
     * True only in "P" mode and only when the application's DNI is exactly 16 characters and
     * passes DniUtils.isValidDni; a null DNI returns false before validation. This decides between
     * the floor-request path and the direct-message path.
     */
    public static boolean isDirectMessageTarget(PTTClientApplication app) {
        if ("P".equals(app.pttMode)) {
            String dni = app.getDni();
            return dni != null && dni.length() == 16 && DniUtils.isValidDni(dni);
        }
        return false;
    }

    /**
     * Scans the running services for SocketService and needs a foreground one; a running but
     * non-foreground instance counts as false, so callers start it with the startforeground action
     * instead of only binding.
     */
    public static boolean isSocketServiceForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (SocketService.class.getName().equals(service.service.getClassName()) && service.foreground) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in a fixed order, and each denial plays the deny tone and returns false, so
     * callers can reset the debouncer. The order is: target permission, an attempt already in
     * progress, a pending reconnect, an existing PTT or alert, session and flag state, then the
     * service binding. repeatCount only appears in the TX status label.
     */
    public final boolean startTransmit2(int repeatCount) {
        PTTClientApplication application = (PTTClientApplication) getApplication();
        if (!application.targetFlag) {
            Log.d("MainActivity", "startTransmit: TX not permitted on target");
            playToneFeedback(17, 75, "TONE_PTT_TX_DENIED");
            return false;
        }
        // Both flags are checked because txStarting covers the gap between the floor request and
        // the transmission; without this, a key repeat would send a second request.
        if (transmitting || txStarting) {
            Log.w("MainActivity",
                    "startTransmit() called while already transmitting \u2014 ignoring");
            return false;
        }
        // Network is mid-(re)connect — do not act on PTT.
        if (application.hostMode == 2) {
            Log.d("MainActivity", "PTT denied: network connecting (session pending)");
            playToneFeedback(17, 75, "TONE_PTT_TX_DENIED");
            return false;
        }
        // A new session is wrapped around the current socket, so the connected() check below sees
        // the socket in its present state.
        if (application.socket != null) {
            controllerSession = new ControllerSession(application.socket);
        }
        long startTime = System.currentTimeMillis();
        // When a PTT or alert is already active, only the home fragment is replaced with a
        // "TX<repeatCount>" status. For example, repeat 3 gives "TX3". No request is sent, yet
        // true is returned, so the caller keeps the press.
        if (application.pttActive || application.alertActive) {
            Bundle args = new Bundle();
            HomeFragment fragment = new HomeFragment();
            args.putString("message", "CH " + currentChannel);
            args.putString("status", "TX" + repeatCount);
            args.putString("channelID", "" + currentChannel);
            fragment.setArguments(args);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainerView, fragment);
            fragmentTransaction.commit();
            return true;
        }
        // Denied when there is no session, the socket is down, autoAnswer is set or isPttEnabled
        // is already set.
        if (controllerSession == null || !controllerSession.socket.connected() || application.autoAnswer || application.isPttEnabled) {
            Log.d("MainActivity", "bail out");
            playToneFeedback(17, 75, "TONE_PTT_TX_DENIED");
            return false;
        }
        if (socketService == null) {
            Log.d("MainActivity", "startTransmit: SocketService not bound");
            playToneFeedback(17, 75, "TONE_PTT_TX_DENIED");
            return false;
        }
        // The request id is stored on the application before sending, so the floor reply can be
        // matched to it; sendFloorRequest resets it to -1 on failure.
        int reqId = application.nextSequence();
        application.floorRequestId = reqId;
        // Floor-request path: txStarting is raised and the display refreshed before sending, so a
        // failed send can clear both again inside sendFloorRequest.
        if (!isDirectMessageTarget(application)) {
            txStarting = true;
            updateActivityFragment2();
            int token = reqId;
            if (!sendFloorRequest(application, token)) {
                return false;
            }
            return true;
        }
        // Direct-message path: txStarting makes updateActivityFragment2 show the pending status
        // while connected, and the MultiTaskRunnable carries the request id to the main thread.
        txStarting = true;
        updateActivityFragment2();
        mainHandler.post(new MultiTaskRunnable(this, application, reqId, 2));
        return true;
    }

    /**
     * Clears txStarting first, so a request still in flight is no longer treated as pending. It
     * broadcasts TX_END, then drops transmitting and the application's PTT flags before redrawing,
     * so the redraw shows idle.
     */
    public final void stopTransmit2() {
        Log.d("MainActivity", "stopTransmit");
        txStarting = false;
        // setPackage limits delivery to receivers inside this app's own package.
        sendBroadcast(new Intent("net.jalrimex.android.pttclient.TX_END").setPackage(getPackageName()));
        transmitting = false;
        ((PTTClientApplication) this.getApplication()).setPttActive(false);
        ((PTTClientApplication) this.getApplication()).isPttEnabled = false;
        updateActivityFragment2();
    }

    /**
     * The bound check makes repeat calls from onStop and onDestroy harmless; socketService is
     * nulled so that startTransmit2 refuses to transmit until the service is bound again.
     */
    public final void unbindSocketService() {
        if (!bound) {
            return;
        }
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException ex) {
            Log.w("MainActivity", "unbindSocketService: " + ex.getMessage());
        }
        bound = false;
        socketService = null;
    }

    /**
     * Rebuilds the whole home fragment from application state on every call: network status from
     * hostMode, radio status from the derived mode, unread counts from the call log database,
     * volume and target ids. It replaces the container fragment and reapplies status bar colours.
     * Any exception is logged and the screen is left as it was.
     */
    public final void updateActivityFragment2() {
        Log.d("updateActivityFragment", "updateActivityFragment()");
        int hostMode = ((PTTClientApplication) this.getApplication()).hostMode;
        // The argument is 2 when autoAnswer is set without pttActive, 3 when pttActive is set
        // without autoAnswer, and 1 otherwise, including both set or neither. The index
        // EncryptionMode returns for it selects the radio status case below.
        int encryptionMode = EncryptionMode.indexOf((
                Boolean.TRUE.equals(((PTTClientApplication) this.getApplication()).autoAnswer) &&
                !Boolean.TRUE.equals(((PTTClientApplication) this.getApplication()).pttActive)) ? 2 :
                (!Boolean.TRUE.equals(((PTTClientApplication) this.getApplication()).autoAnswer) &&
                 Boolean.TRUE.equals(((PTTClientApplication) this.getApplication()).pttActive)) ? 3 : 1);
        // Stays empty unless lastPeer has non-blank text, so the "RX name" label below never shows
        // a blank name.
        String peerDisplayName = "";
        String lp = ((PTTClientApplication) this.getApplication()).lastPeer;
        if (lp != null && lp.trim().length() > 0) peerDisplayName = lp.trim();
        int targetId = ((PTTClientApplication) this.getApplication()).peerId;
        int alertCount;
        // Counts unread alert rows for the current system id; the cursor is closed in finally,
        // even if getCount throws.
        Cursor alertCursor = callLogDatabase.getReadableDatabase().rawQuery(
                "SELECT id FROM textmessages WHERE msgtype = 'alert' AND readindicator = 0 AND system_id = ?",
                new String[]{callLogDatabase.getSystemId()});
        try {
            alertCount = alertCursor.getCount();
        } finally {
            alertCursor.close();
        }
        // Counts unread non-alert rows with the same system filter, so alerts are never counted
        // twice.
        int mesgCount;
        Cursor mesgCursor = callLogDatabase.getReadableDatabase().rawQuery(
                "SELECT id FROM textmessages WHERE msgtype != 'alert' AND readindicator = 0 AND system_id = ?",
                new String[]{callLogDatabase.getSystemId()});
        try {
            mesgCount = mesgCursor.getCount();
        } finally {
            mesgCursor.close();
        }

        String systemDisplayName = ((PTTClientApplication) this.getApplication()).getSystemName();
        int musicVolume = ((PTTClientApplication) this.getApplication()).getAudioManager()
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        try {
            Bundle args = new Bundle();
            args.putBoolean("flashNetworkStatusRed", false);
            HomeFragment fragment = new HomeFragment();
            args.putString("message", "CH " + currentChannel);
            args.putString("channelID", "" + currentChannel);
            args.putString("zoneID", "" + this.zoneId);
            args.putString("targetTGID", "" + targetId);
            args.putString("systemName", "" + systemDisplayName);
            // Active alerts take priority over new messages in the status bar.
            if (alertCount > 0) {
                // For example, one alert gives "1 NEW ALERT" and three give "3 NEW ALERTS"; only
                // alerts set the flashing flag.
                args.putString("displayMessage",
                        alertCount + (alertCount > 1 ? " NEW ALERTS" : " NEW ALERT"));
                args.putBoolean("flashDisplayMessage", true);
            } else if (mesgCount > 0) {
                args.putString("displayMessage",
                        mesgCount + (mesgCount > 1 ? " NEW MESGS" : " NEW MESG"));
                args.putBoolean("flashDisplayMessage", false);
            } else {
                args.putString("displayMessage", "");
                args.putBoolean("flashDisplayMessage", false);
            }
            args.putString("currentVolume", "" + musicVolume);
            // hostMode values: 1 connected, 0 disconnected, 2 connecting; -1 and any other value
            // both show NO SERVICE in flashing red.
            switch (hostMode) {
                case 1: {
                    args.putString("networkStatus", "CONNECTED");
                    // A pending direct-message transmit overrides the mode-based status, so the
                    // user sees it pending until the task finishes or PTT is released.
                    boolean dmTx = txStarting && isDirectMessageTarget((PTTClientApplication) getApplication());
                    if (dmTx) {
                        args.putString("radioStatus", this.getString(R.string.status_pending));
                    } else {
                        // 0: idle, 1: receiving, 2: transmitting.
                        switch (encryptionMode) {
                            case 0:
                                if (((PTTClientApplication) this.getApplication()).alertActive) {
                                    args.putString("radioStatus", "VOX BROADCAST ACTIVE");
                                } else if (((PTTClientApplication) this.getApplication()).idleStatusOverride) {
                                    args.putString("radioStatus", this.getString(R.string.status_connected));
                                } else {
                                    args.putString("radioStatus", "READY");
                                }
                                break;
                            case 1:
                                // With socketStarted set, both branches show the same status_rx
                                // string; the peer name is only added when socketStarted is false.
                                if (((PTTClientApplication) this.getApplication()).socketStarted) {
                                    if (peerDisplayName != null && peerDisplayName.length() > 0) {
                                        args.putString("radioStatus", this.getString(R.string.status_rx));
                                    } else {
                                        args.putString("radioStatus", this.getString(R.string.status_rx));
                                    }
                                } else {
                                    if (peerDisplayName != null && peerDisplayName.length() > 0) {
                                        args.putString("radioStatus", "RX " + peerDisplayName);
                                    } else {
                                        args.putString("radioStatus", "RX");
                                    }
                                }
                                break;
                            case 2: {
                                PTTClientApplication app = (PTTClientApplication) this.getApplication();
                                String txLabel = "TX";
                                // Pending alert text is added only while scan is on and the
                                // text is non-empty, giving "TX [text]".
                                if (app.scanEnabled) {
                                    String msg = app.pendingAlertText;
                                    if (msg != null && msg.length() > 0) {
                                        txLabel = "TX [" + msg + "]";
                                    }
                                }
                                args.putString("radioStatus", txLabel);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // connectedTcpVoiceOnly is the inverse of udpPathActive.
                    args.putBoolean("connectedTcpVoiceOnly",
                            !((PTTClientApplication) this.getApplication()).udpPathActive);
                    break;
                }
                // Disconnected and connecting leave connectedTcpVoiceOnly unset; only the
                // connected case writes it.
                case 0: {
                    args.putString("networkStatus", "DISCONNECTED");
                    args.putString("radioStatus", "");
                    break;
                }
                case 2: {
                    args.putString("networkStatus", "CONNECTING");
                    args.putString("radioStatus", "WAIT");
                    break;
                }
                case -1: {
                    args.putString("networkStatus", "NO SERVICE");
                    args.putString("radioStatus", "");
                    args.putBoolean("flashNetworkStatusRed", true);
                    break;
                }
                default: {
                    args.putString("networkStatus", "NO SERVICE");
                    args.putString("radioStatus", "");
                    args.putBoolean("flashNetworkStatusRed", true);
                }
            }
            fragment.setArguments(args);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainerView, fragment);
            // commitAllowingStateLoss lets the refresh run even after the state has been saved,
            // for example from onPause-era callbacks, where plain commit would throw.
            fragmentTransaction.commitAllowingStateLoss();
            updateStatusBarAppearance();
        } catch (Exception e) {
            Log.e("MainActivity", e.toString());
        }
    }

    /**
     * Releases the touch capture when the captured pointer goes up,
     * before the event reaches the views.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Only runs the release check while a capture is held, and always passes the event on to
        // the views afterwards, so buttons still get the up event.
        int touchedId = touchPointerId;
        if (touchedId >= 0) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP) {
                // For ACTION_UP the lifting pointer is the only one left, so index 0 is the one
                // compared with the captured id.
                releaseTouchCapture(event, 0);
            } else if (action == MotionEvent.ACTION_POINTER_UP) {
                releaseTouchCapture(event, event.getActionIndex());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().applyDayNight();
        updateStatusBarAppearance();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d("ActivityLifecycleEvent", "onCreate(MainActivity.class)");
        super.onCreate(savedInstanceState);
        PTTClientApplication application = (PTTClientApplication) this.getApplication();
        // The profile is reused from the application when present; otherwise model defaults are
        // applied once and stored back for later activities.
        if (application.keyMapper != null) {
            deviceProfile = application.keyMapper;
        } else {
            deviceProfile = new DeviceProfile();
            deviceProfile.applyModelDefaults();
            application.keyMapper = deviceProfile;
        }
        new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        keyPressTracker = new PttDebouncer();
        Application application2 = this.getApplication();
        new NotificationHelper(application2);
        // Three database helpers: two built with the same arguments and one with the extra 0. All
        // three are bound to the active system id below.
        pttDatabase = new PttDatabase(this, application);
        appDatabase = new PttDatabase((Context) this, (PTTClientApplication) application);
        callLogDatabase = new PttDatabase(this, application, 0);
        this.getPackageManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The active selection supplies the server id, kept in activeServer and the application's
        // serverAddress, and the system id, stored as the application's serverUrl.
        ServerSelection selection = ((PTTClientApplication) this.getApplication()).getSettings().getActiveSelection();
        this.activeServer = selection.server.id;
        ((PTTClientApplication) this.getApplication()).serverAddress = this.activeServer;
        ((PTTClientApplication) this.getApplication()).serverUrl = selection.system.id;
        serverUrl = ((PTTClientApplication) this.getApplication()).pttServer;
        String activeSystemId = selection.system.id;
        pttDatabase.setSystemId(activeSystemId);
        appDatabase.setSystemId(activeSystemId);
        // A null system id is stored as an empty string on the call log database, so the unread
        // queries still get a non-null argument.
        callLogDatabase.systemIdOverride = activeSystemId == null ? "" : activeSystemId;
        try {
            // Main layout and its content frame.
            View view = this.getLayoutInflater().inflate(2131492899, null, false);
            ConstraintLayout root = (ConstraintLayout) view;
            FrameLayout frame = (FrameLayout) view.findViewById(2131296715);
            // A missing content frame is turned into an exception that names the resource, so the
            // catch below ends the activity.
            if (frame == null) {
                throw new NullPointerException(
                        "Missing required view with ID: ".concat(view.getResources().getResourceName(2131296715)));
            }
            this.binding = new MainBinding(root, frame);
            this.setContentView(root);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        executor.execute(new BackgroundTask2(0, this));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "add").setIcon(2131230832).setShowAsAction(2);
        menu.add(0, 1, 0, "Settings").setIcon(2131230832);
        menu.add(0, 2, 0, "Info").setIcon(2131230832);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        unbindSocketService();
        Log.d("ActivityLifecycleEvent", "onDestroy()");
        Intent stopIntent = new Intent(this, SocketService.class);
        stopIntent.setAction("net.jalrimex.android.pttclient.action.stopforeground");
        startService(stopIntent);
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("KeyEvent", "onKeyDown " + event);
        ((PTTClientApplication) this.getApplication()).startTime = System.currentTimeMillis();
        Log.d("KeyEvent", "deviceProfile.hasHardwareKey(PTT):" + deviceProfile.hasHardwarePtt);
        // Without a hardware PTT key, a held volume key acts as PTT.
        if ((!deviceProfile.hasHardwarePtt) && (keyCode == 24 || keyCode == 25)) {
            // Only repeats start a transmit, so a short tap on a volume key does nothing on
            // key-down, and the matching key-up adjusts the volume instead.
            if (event.getRepeatCount() > 0) {
                if (keyPressTracker != null &&
                        keyPressTracker.press(SystemClock.elapsedRealtime(), keyCode)) {
                    // Resetting the debouncer after a refused start lets the next press be
                    // accepted rather than seen as a held press.
                    if (!startTransmit2(event.getRepeatCount())) {
                        keyPressTracker.reset();
                    }
                }
            }
            return true;
        }
        Log.d("KeyEvent1", "keyCode " + keyCode);
        Log.d("KeyEvent1", "deviceProfile.getPTTHardwareKeyCode() " + deviceProfile.pttKeyCode);
        // Hardware PTT starts on the first press the debouncer accepts, with no repeat needed.
        if (deviceProfile.isPttKey(keyCode)) {
            if (keyPressTracker != null &&
                    keyPressTracker.press(SystemClock.elapsedRealtime(), keyCode)) {
                if (!startTransmit2(event.getRepeatCount())) {
                    keyPressTracker.reset();
                }
            }
            return true;
        }
        // Key code 278 clears alertActive and always plays the deny tone; it never starts a
        // transmission.
        if (keyCode == 278) {
            ((PTTClientApplication) this.getApplication()).alertActive = false;
            Log.i("MainActivity", "VOX transmit is deprecated; use manual PTT only.");
            playToneFeedback(17, 75, "TONE_PTT_TX_DENIED");
            return true;
        }
        // The back, primary and secondary key mappings only apply when the model is known; on an
        // unknown model these keys fall through and are swallowed.
        if (keyCode == deviceProfile.backKeyCode && !deviceProfile.unknownModel) {
            updateActivityFragment2();
            showPopupMenu(drawerButton, "app_drawer_menu");
            return true;
        }
        if (keyCode == deviceProfile.primaryKeyCode && !deviceProfile.unknownModel) {
            showPopupMenu(optionsButton, "options_menu");
            return true;
        }
        if (keyCode == deviceProfile.secondaryKeyCode && !deviceProfile.unknownModel) {
            startActivity(new Intent(this, MenuActivity.class));
            return true;
        }
        // The dpad keys are consumed on key-down; their actions run in onKeyUp.
        if (keyCode == deviceProfile.dpadDownKeyCode) {
            return true;
        }
        if (keyCode == deviceProfile.dpadUpKeyCode) {
            return true;
        }
        return true;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("KeyEvent", "onKeyUp " + event);
        int volumeChange;
        if (!deviceProfile.hasHardwarePtt &&
                (keyCode == 24 || keyCode == 25)) {
            // While PTT is active or its floor request is pending, releasing the volume key ends
            // the transmission and leaves the volume unchanged.
            if (((PTTClientApplication) this.getApplication()).pttActive || txStarting) {
                Log.d("Test", "call stopTransmit()");
                // A release the debouncer rejects still returns true without changing the volume,
                // so the key-up never falls through to the volume code.
                if (keyPressTracker != null &&
                        keyPressTracker.release(SystemClock.elapsedRealtime(), keyCode)) {
                    stopTransmit2();
                }
                return true;
            }
            // The volume step uses adjustVolume with a sound, whereas the mapped volume keys below
            // set STREAM_MUSIC directly without one; both redraw the volume shown.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                ((PTTClientApplication) this.getApplication()).getAudioManager().adjustVolume(-1, AudioManager.FLAG_PLAY_SOUND);
            }
            if (keyCode == 24) {
                ((PTTClientApplication) this.getApplication()).getAudioManager().adjustVolume(1, AudioManager.FLAG_PLAY_SOUND);
            }
            updateActivityFragment2();
            return true;
        }
        if (deviceProfile.isPttKey(keyCode)) {
            if (keyPressTracker != null &&
                    keyPressTracker.release(SystemClock.elapsedRealtime(), keyCode)) {
                stopTransmit2();
            }
            return true;
        }
        // Steps the channel down only above 1 and pushes the new fragment onto the back stack. For
        // example, channel 2 becomes 1, and a further press at 1 does nothing.
        if (keyCode == deviceProfile.dpadDownKeyCode) {
            Log.d("MainActivity", "setChannelDown");
            if (currentChannel != 1) {
                currentChannel = currentChannel - 1;
                {
                    try {
                        Bundle args = new Bundle();
                        HomeFragment fragment = new HomeFragment();
                        args.putString("message", "CH " + currentChannel);
                        args.putString("channelID", "" + currentChannel);
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.fragmentContainerView, fragment);
                        fragmentTransaction.addToBackStack((String) null);
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        Log.d("MainActivity", "Exception");
                    }
                }
            }
            return true;
        }
        if (keyCode == deviceProfile.primaryKeyCode) {
            showPopupMenu(optionsButton, "options_menu");
            return true;
        }
        // Opens the contacts screen on every press; the channel step is tried as well, but it only
        // moves when currentChannel is below maxChannel.
        if (keyCode == deviceProfile.dpadUpKeyCode) {
            Log.d("MainActivity", "setChannelUp");
            startActivity(new Intent(this, ContactsActivity.class));
            if (currentChannel != maxChannel) {
                currentChannel = currentChannel + 1;
                {
                    try {
                        Bundle args = new Bundle();
                        HomeFragment fragment = new HomeFragment();
                        args.putString("message", "CH " + currentChannel);
                        args.putString("channelID", "" + currentChannel);
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.fragmentContainerView, fragment);
                        fragmentTransaction.addToBackStack((String) null);
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        Log.d("MainActivity", "Exception");
                    }
                }
            }
            return true;
        }
        if (keyCode == deviceProfile.volumeDownKeyCode) {
            Log.d("MainActivity", "setVolumeDown");
            {
                volumeChange = ((PTTClientApplication) this.getApplication()).getAudioManager()
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = ((PTTClientApplication) this.getApplication()).getAudioManager()
                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                Log.d("MainActivity", "currentVolume(STREAM_MUSIC).currentVolume: " + volumeChange);
                Log.d("MainActivity", "currentVolume(STREAM_MUSIC).maxVolume: " + maxVolume);
                ((PTTClientApplication) this.getApplication()).getAudioManager().setStreamVolume(
                        AudioManager.STREAM_MUSIC, volumeChange - 1, 0);
                updateActivityFragment2();
                return true;
            }
        }
        if (keyCode == deviceProfile.volumeUpKeyCode) {
            Log.d("MainActivity", "setVolumeUp");
            {
                volumeChange = ((PTTClientApplication) this.getApplication()).getAudioManager()
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = ((PTTClientApplication) this.getApplication()).getAudioManager()
                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                Log.d("MainActivity", "currentVolume(STREAM_MUSIC).currentVolume: " + volumeChange);
                Log.d("MainActivity", "currentVolume(STREAM_MUSIC).maxVolume: " + maxVolume);
                ((PTTClientApplication) this.getApplication()).getAudioManager().setStreamVolume(
                        AudioManager.STREAM_MUSIC, volumeChange + 1, 0);
                updateActivityFragment2();
                return true;
            }
        }

        // The sideUp key does nothing here; otherwise key code 21 opens the message list and the
        // emergency mapping opens contacts.
        if (keyCode != deviceProfile.sideUpKeyCode) {
            if (keyCode == 21) {
                startActivity(new Intent(this, MessageListActivity.class));
            }
            if (keyCode == deviceProfile.emergencyKeyCode) {
                startActivity(new Intent(this, ContactsActivity.class));
            }
        }

        return true;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        getDelegate().applyDayNight();
        updateStatusBarAppearance();
    }

    @Override
    public final void onPause() {
        // Release a touch capture that is still held when the activity goes to the background.
        if (touchPointerId >= 0) {
            View v = touchedView;
            touchedView = null;
            touchPointerId = -1;
            if (v != null) {
                ViewParent p = v.getParent();
                while (p != null) {
                    p.requestDisallowInterceptTouchEvent(false);
                    p = p.getParent();
                }
            }
            if (keyPressTracker != null
                    && keyPressTracker.release(SystemClock.elapsedRealtime(), -3)) {
                stopTransmit2();
            }
        }
        super.onPause();
        // Cleared after super.onPause, so code running during the pause still sees the activity as
        // in the foreground.
        inForeground = false;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1234: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("TAG", "permission granted by user");
                    break;
                } else {
                    Log.d("TAG", "permission denied by user");
                    break;
                }
            }
            default:
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        inForeground = true;
        Log.d("ActivityLifecycleEvent", "onResume()");
        // The flag is cleared before starting, so a later resume does not start the service again.
        if (startPending) {
            startPending = false;
            startSocketService();
        }
        ServerSelection selection = ((PTTClientApplication) this.getApplication()).getSettings().getActiveSelection();
        if (selection.server != null) {
            String currentServerId = selection.server.id;
            // activeServer only changes to a non-null id that differs, so a null server id keeps
            // the last known value.
            if (!Objects.equals(currentServerId, activeServer) && currentServerId != null) {
                activeServer = currentServerId;
            }
            ((PTTClientApplication) this.getApplication()).serverAddress = activeServer;
            ((PTTClientApplication) this.getApplication()).serverUrl = selection.system.id;
            String activeSystemId = selection.system.id;
            pttDatabase.setSystemId(activeSystemId);
            appDatabase.setSystemId(activeSystemId);
            callLogDatabase.systemIdOverride = activeSystemId == null ? "" : activeSystemId;
            Log.d("ActivityLifecycleEvent", "activeSelectionServer:" + activeServer);
        }
        // Affiliate with a talkgroup passed in the intent; the extra is consumed.
        Intent intent = getIntent();
        selectGroup:
        if (intent != null && intent.hasExtra("net.jalrimex.android.pttclient.EXTRA_SELECT_GROUP_ID")) {
            String stringExtra = intent.getStringExtra("net.jalrimex.android.pttclient.EXTRA_SELECT_GROUP_ID");
            // The extra is removed before it is parsed, so a bad value is reported once and not
            // again on the next resume.
            intent.removeExtra("net.jalrimex.android.pttclient.EXTRA_SELECT_GROUP_ID");
            if (stringExtra == null) {
                break selectGroup;
            }
            String trimmed = stringExtra.trim();
            if (trimmed.length() == 0) {
                break selectGroup;
            }
            int groupId;
            try {
                // For example, " 42 " is trimmed to "42" and parsed to 42; "abc" shows "Invalid
                // group ID" and leaves the extra consumed.
                groupId = Integer.parseInt(trimmed);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Invalid group ID", Toast.LENGTH_SHORT).show();
                break selectGroup;
            }
            PTTClientApplication app = (PTTClientApplication) getApplication();
            // While debugMode is set, the talkgroup is reported as locked and nothing is sent.
            if (app.debugMode) {
                Toast.makeText(this, "Talkgroup is locked", Toast.LENGTH_SHORT).show();
            } else {
                Socket socket = app.socket;
                ControllerSession groupSession = socket != null ? new ControllerSession(socket) : null;
                if (groupSession != null && groupSession.socket.connected()) {
                    try {
                        // The affiliate event carries the group id, the application's channel id
                        // and the DER-encoded public key as unwrapped Base64; any failure,
                        // including a key that is not RSA, shows a toast.
                        String publicKey = Base64.encodeToString(((RSAPublicKey) app.publicKey).getEncoded(), Base64.NO_WRAP);
                        groupSession.emit("affiliate", new Object[]{groupId, app.channelId, publicKey});
                        playToneFeedback(17, 75, "TONE_PTT_TX_DENIED");
                    } catch (Exception e) {
                        Log.e("MainActivity", "consumeSelectGroupIntentExtra", e);
                        Toast.makeText(this, "Could not select talkgroup", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Not connected to server", Toast.LENGTH_SHORT).show();
                }
            }
        }
        {
            // openedFromKey is consumed before the attempt, so a refused transmit or a later
            // resume does not retry it.
            PTTClientApplication app = (PTTClientApplication) getApplication();
            boolean wantTransmit = app.openedFromKey;
            app.openedFromKey = false;
            if (wantTransmit) {
                if (!startTransmit2(0)) {
                    ((PTTClientApplication) getApplication()).openedFromKey = false;
                }
            }
        }
        // Always redrawn, so selection or affiliation changes made while paused show at once.
        updateActivityFragment2();
        updateStatusBarAppearance();
    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.d("ActivityLifecycleEvent", "onStart()");
        if (isSocketServiceForeground(this.getApplicationContext())) {
            bindSocketService();
        }
        Log.d("ActivityLifecycleEvent", "build_env: " + this.getString(R.string.build_env));
    }

    @Override
    public final void onStop() {
        unbindSocketService();
        super.onStop();
    }

    /**
     * Applies theme colours to the menu buttons and the status bar.
     */
    public final void updateStatusBarAppearance() {
        // Button background and text colours are theme attributes of the app.
        if (drawerButton != null) {
            // Both buttons take their background and text colours through resolveThemeColor, which
            // falls back to black when an attribute is missing.
            drawerButton.setBackgroundColor(resolveThemeColor(2130969454));
            drawerButton.setTextColor(resolveThemeColor(2130969456));
        }
        if (optionsButton != null) {
            optionsButton.setBackgroundColor(resolveThemeColor(2130969454));
            optionsButton.setTextColor(resolveThemeColor(2130969456));
        }
        // Status bar colour and light icons are applied only on Lollipop or later and only when a
        // window exists.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            if (window != null) {
                TypedValue statusValue = new TypedValue();
                Resources.Theme theme = this.getTheme();
                if (theme.resolveAttribute(android.R.attr.statusBarColor, statusValue, true)) {
                    int type = statusValue.type;
                    // A colour attribute may hold a literal colour or a colour resource reference;
                    // the literal is used directly, otherwise the resource is looked up.
                    int colour = (type >= TypedValue.TYPE_FIRST_COLOR_INT
                            && type <= TypedValue.TYPE_LAST_COLOR_INT)
                            ? statusValue.data
                            : ContextCompat.getColor(this, statusValue.resourceId);
                    window.setStatusBarColor(colour);
                }
                window.getDecorView();
                // From API R the window's insets controller is wrapped; below that the window
                // itself is wrapped. A null controller skips the light-icon step.
                CompatHolder controller = null;
                if (sdk >= Build.VERSION_CODES.R) {
                    WindowInsetsController ic = window.getInsetsController();
                    if (ic != null) controller = new CompatHolder(ic);
                } else {
                    controller = new CompatHolder(window);
                }
                if (controller != null) {
                    // Light status bar icons follow the theme's windowLightStatusBar.
                    TypedValue lightStatusValue = new TypedValue();
                    // Light icons are set only when the attribute resolves to a boolean with a
                    // non-zero value; an absent or non-boolean attribute gives dark-background
                    // icons.
                    boolean truthy = this.getTheme().resolveAttribute(
                            android.R.attr.windowLightStatusBar, lightStatusValue, true)
                            && lightStatusValue.type == TypedValue.TYPE_INT_BOOLEAN
                            && lightStatusValue.data != 0;
                    ((androidx.core.view.WindowInsetsControllerCompat) controller.value).setAppearanceLightStatusBars(truthy);
                }
            }
        }
    }

    /**
     * Binds to {@code SocketService}; {@link #bound} gates
     * {@link #unbindSocketService()}.
     */
    public final void bindSocketService() {
        if (bound) {
            return;
        }
        Intent i = new Intent(this, SocketService.class);
        // When bindService returns false, bound stays false, so a later onStart or
        // startSocketService can try again.
        if (!bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e("MainActivity", "bindService(SocketService) returned false");
            return;
        }
        bound = true;
    }

    /**
     * Clears the touch capture when the captured pointer goes up and
     * releases the PTT.
     */
    public final void releaseTouchCapture(MotionEvent event, int actionIndex) {
        // Ignores events when nothing is captured and when a different pointer went up, so a
        // second finger lifting keeps the PTT held.
        if (touchPointerId < 0) return;
        int capturedId = touchPointerId;
        int incomingId = event.getPointerId(actionIndex);
        // Only the pointer that started the capture may end it, so multi-touch release order does
        // not matter.
        if (capturedId != incomingId) return;
        View v = touchedView;
        touchedView = null;
        touchPointerId = -1;
        if (v != null) {
            // Let the parents intercept touch events again.
            ViewParent p = v.getParent();
            while (p != null) {
                p.requestDisallowInterceptTouchEvent(false);
                p = p.getParent();
            }
            // The haptic constant is chosen by API level: REJECT from 30, VIRTUAL_KEY_RELEASE from
            // 27, and VIRTUAL_KEY below that.
            if (Build.VERSION.SDK_INT >= 30) {
                v.performHapticFeedback(HapticFeedbackConstants.REJECT);
            } else if (Build.VERSION.SDK_INT >= 27) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY_RELEASE);
            } else {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        }
        // The touch release goes through the debouncer with the touch key code -3, the same code
        // onPause uses, and stops transmission only when the release is accepted.
        if (keyPressTracker != null &&
                keyPressTracker.release(SystemClock.elapsedRealtime(), -3)) {
            stopTransmit2();
        }
    }

    /**
     * Plays the named feedback tone for the current device profile.
     */
    public final void playToneFeedback(int range, int volume, String callerTag) {
        PTTClientApplication application = (PTTClientApplication) getApplication();
        // Passes the profile, the application's profile store, the caller tag and the two numbers
        // on to CompatUtils.prefetchIfPresent.
        CompatUtils.prefetchIfPresent(deviceProfile, application.getProfileStore(),
                callerTag, range, volume);
    }

    /**
     * Resolves a theme attribute to a colour int in the same way the status bar code does; an
     * unresolved attribute yields black.
     */
    public final int resolveThemeColor(int attr) {
        TypedValue tv = new TypedValue();
        Resources.Theme theme = this.getTheme();
        if (!theme.resolveAttribute(attr, tv, true)) return android.graphics.Color.BLACK;
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        return ContextCompat.getColor(this, tv.resourceId);
    }

    /**
     * Builds and sends a signed {@code floor_request} for the given request id.
     * On failure the pending transmit state is cleared and {@code false} is returned.
     */
    public final boolean sendFloorRequest(PTTClientApplication application, int reqId) {
        try {
            // Each request gets a fresh random session id; its UTF-8 bytes are what is signed, and
            // the same id goes into the header and into the reply holder.
            String sessionId = UUID.randomUUID().toString();
            // The signature comes from CompatUtils.dilithiumSign with the application's key helper
            // and is sent as unwrapped Base64 inside the voice header.
            byte[] sigBytes = CompatUtils.dilithiumSign(application.keyHelper, sessionId.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(sigBytes, Base64.NO_WRAP);
            JSONObject out = SocketService.buildVoiceHeader(application, reqId, sessionId, signature);
            // The FallbackUriHolder keeps this activity, the application and the session id, so
            // the reply can be linked to this request.
            socketService.requestFloor(out, new FallbackUriHolder(this, application, sessionId));
            return true;
        } catch (Exception e) {
            // Any failure undoes what startTransmit2 set: txStarting, the stored request id (set
            // to -1) and the pending state. It then plays the deny tone and redraws, so the screen
            // no longer shows a pending transmit.
            txStarting = false;
            application.floorRequestId = -1;
            application.clearPending();
            Log.e("MainActivity", "floor_request build failed", e);
            playToneFeedback(17, 75, "TONE_PTT_TX_DENIED");
            updateActivityFragment2();
            return false;
        }
    }

    /**
     * The anchor falls back from the given button to the content view and then to the binding
     * root; with no anchor at all it logs and shows nothing.
     */
    public final void showPopupMenu(Button soundsButton3, String s) {
        View anchor = soundsButton3;
        if (anchor == null) {
            anchor = this.findViewById(android.R.id.content);
        }
        if (anchor == null && binding != null) {
            anchor = (ConstraintLayout) binding.root;
        }
        if (anchor == null) {
            Log.w("MainActivity", "showPopup called without anchor");
            return;
        }
        Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.MenuStyle);
        PopupMenu popup = new PopupMenu(contextThemeWrapper, anchor);
        popup.getMenuInflater();
        // The options menu depends on direct-message mode: a valid DNI in "P" mode offers items 10
        // to 12, labelled with the peer's display name; otherwise items 20 and 21. The listener
        // receives the DNI for those actions.
        if (s.equals("options_menu")) {
            String pttMode = ((PTTClientApplication) this.getApplication()).pttMode;
            String dni = ((PTTClientApplication) this.getApplication()).getDni();
            boolean isDM = "P".equals(pttMode) && DniUtils.isValidDni(dni);
            if (isDM) {
                String peerLabel = CompatHolder.getInstance(this).getDisplayName(dni);
                popup.getMenu().add(0, 10, 0, "Direct Message " + peerLabel);
                popup.getMenu().add(0, 11, 1, "Send Alert");
                popup.getMenu().add(0, 12, 2, "Toggle Scan");
            } else {
                popup.getMenu().add(0, 20, 0, "Select Transmit Key");
                popup.getMenu().add(0, 21, 1, "Toggle Scan");
            }
            popup.setOnMenuItemClickListener(new MenuClickListener2(this, dni, 1));
            popup.setOnDismissListener(new MenuDismissListener(this, 1));
        } else if (s.equals("app_drawer_menu")) {
            // Drawer items use ids 1 to 8 in display order, and NavigationMenuListener handles
            // them by id.
            popup.getMenu().add(0, 1, 0, "Messages");
            popup.getMenu().add(0, 2, 1, "Contacts");
            popup.getMenu().add(0, 3, 2, "Profiles");
            popup.getMenu().add(0, 4, 3, "Device Identity");
            popup.getMenu().add(0, 5, 4, "Key Inventory");
            popup.getMenu().add(0, 6, 5, "Device Settings");
            popup.getMenu().add(0, 7, 6, "Server Settings");
            popup.getMenu().add(0, 8, 7, "About Network Radio");
            popup.setOnMenuItemClickListener(new NavigationMenuListener(this, 0));
            popup.setOnDismissListener(new MenuDismissListener(this, 0));
        }
        // Any menu name other than the two handled ones still shows an empty popup.
        popup.show();
    }

    /**
     * A service already in the foreground is only bound. Otherwise it is started with the
     * startforeground action and then bound at once.
     */
    public final void startSocketService() {
        if (isSocketServiceForeground(this.getApplicationContext())) {
            bindSocketService();
            return;
        }

        Intent intent = new Intent(this, SocketService.class);
        intent.setAction("net.jalrimex.android.pttclient.action.startforeground");

        // From Android O a background app must use startForegroundService for a service that will
        // enter the foreground; earlier versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
        Log.d("ActivityLifecycleEvent", "socketServiceState=Starting");
        // The bind right after starting lets socketService be set once the connection callback
        // arrives, without waiting for the next onStart.
        bindSocketService();
    }
}
