package net.jalrimex.android.pttclient;

import session.PttApplicationBase;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.spec.SecretKeySpec;

import app.compat.CompatUtils;
import app.model.GroupKeyInventory;
import app.model.ProfileSettings;
import app.ptt.DeviceProfile;
import app.server.selection.ServerRepository;
import app.server.selection.ServerSelection;
import app.tls.PlatformTrust;
import app.ui.AllowAllHostnameVerifier;
import app.ui.StartupTask;
import app.ui.TrustInitThreadFactory;
import app.voice.UdpVoiceSocket;
import dilithium.DilithiumPrivateKeyParams;
import app.dni.DniUtils;
import io.socket.client.IO;
import io.socket.client.Socket;
import kyber.KyberPrivateKeyParams;
import net.jalrimex.ptt.core.android.service.SocketService;
import okhttp3.OkHttpClient;

/**
 * Process-wide state shared by the screens and SocketService: the device keys, the transmit
 * target, the RX/TX state, the socket and the running service.
 */
public class PTTClientApplication extends PttApplicationBase {

    // ---- keys / identity ----
    public PrivateKey privateKey;
    public PublicKey publicKey;
    /** ML-DSA signing key. */
    public DilithiumPrivateKeyParams keyHelper;
    public byte[] dsaPublicKey;
    /** ML-KEM private key. */
    public KyberPrivateKeyParams keyPairStore;
    public byte[] kemPublicKey;
    /** Own DNI, derived from the public keys. */
    public String groupId;
    /** Device UUID derived from the RSA public key; sent with every affiliate. */
    public String channelId;
    public int connectionCode;
    /** ML-KEM session key of the current private-call talkspurt. */
    public final AtomicReference<SecretKeySpec> txSessionKey = new AtomicReference<>();

    // ---- server / connection ----
    /** Id of the active system (the DB system_id). */
    public String serverUrl;
    /** Base URL of the active server. */
    public String serverAddress;
    /** Base URL of the bundled system's Default server. */
    public String baseUrl;
    /** Socket server URL (preference "pttServer", else the active server). */
    public String pttServer;
    public Socket socket;
    public OkHttpClient httpClient;
    public SocketService socketService;
    /** -1 no service, 0 disconnected, 1 connected, 2 connecting. */
    public int hostMode = -1;
    public boolean serviceRunning;
    public UdpVoiceSocket udpTransport;
    public boolean udpRegistered;
    public boolean udpPathActive;
    public long lastSeenTime;

    // ---- target ----
    public int peerId;
    public String targetPeerDni = "";
    /** "G", "P", "B", "H" or "Z"; "P" is a private call. */
    public String pttMode = "";
    public String accessCode = "";
    public boolean targetFlag;
    public boolean debugMode;
    public PublicKey targetPublicKey;
    public byte[] targetKemPublicKey;
    public int myTalkgroup;
    public String myTalkgroupDni;

    // ---- TX state ----
    public boolean pttActive;
    public boolean talkActive;
    public boolean isPttEnabled;
    public int floorRequestId = -1;
    public int sequenceOverride = -1;
    public String pendingAlertText = "";
    public boolean alertPending;
    public boolean sendPending;
    public boolean alertActive;
    public boolean busy;
    private int sequence;

    // ---- RX state ----
    public boolean autoAnswer;
    public String rxMode = "";
    public int selectedChannel = -1;
    public String lastPeer = "";
    public String rxTalkgroupName = "";
    public boolean socketStarted;
    public String rxGroupKeyId;
    public boolean rxDecodeFailed;
    public boolean rxClear;
    public boolean pendingStart;
    public int invalidId = Color.GRAY;

    // ---- scan / UI ----
    /** Scan on/off. */
    public boolean scanEnabled;
    public DeviceProfile keyMapper;
    /** Battery percent. */
    public float batteryLevel = 100f;
    /** Battery plugged state (EXTRA_PLUGGED). */
    public int batteryPlugged;
    public float alertRangeHigh = 30f;
    public int alertRangeLow = 15;
    public long startTime;
    public boolean openedFromKey;
    public boolean stopRequested;
    public boolean paused;
    public String lastTarget;
    public boolean notifyOnAlert;
    public Runnable alertCallback;
    public boolean isAlertEnabled;
    public boolean idleStatusOverride;
    public boolean hideStopAction;

    public SharedPreferences prefs;
    private ServerRepository serverRepository;
    private GroupKeyInventory keyInventory;
    private ProfileSettings profileStore;
    private final TrustInitThreadFactory trustThreads = new TrustInitThreadFactory();
    private volatile CountDownLatch trustLatch = new CountDownLatch(1);

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        trustThreads.newThread(new StartupTask(this, trustLatch, 0)).start();
        baseUrl = getString(R.string.default_base_url);
        serverRepository = new ServerRepository(this, baseUrl);
        keyInventory = new GroupKeyInventory(this, this, this);
        profileStore = new ProfileSettings(this);
        ProfileSettings.applyTheme(profileStore.getActiveProfile());
        ServerSelection selection = serverRepository.getActiveSelection();
        serverUrl = selection.system.id;
        serverAddress = selection.server.id;
        pttServer = prefs.getString("pttServer", serverAddress);
    }

    /** Blocks until the trust-store warm-up has finished. */
    public void awaitNetworkReady() {
        try {
            trustLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Loads the post-quantum keys if MainActivity has not loaded them yet. */
    public synchronized void ensureKeys() {
        if (keyHelper != null && keyPairStore != null) return;
        try {
            var pqKeys = CompatUtils.loadOrCreatePqKeys(getFilesDir());
            keyHelper = (DilithiumPrivateKeyParams) pqKeys.signingPrivateKey;
            dsaPublicKey = (byte[]) pqKeys.signingPublicKey;
            keyPairStore = (KyberPrivateKeyParams) pqKeys.kemPrivateKey;
            kemPublicKey = (byte[]) pqKeys.kemPublicKey;
            String dni = DniUtils.fromKeyBytes(dsaPublicKey);
            if (dni != null) groupId = dni;
        } catch (Exception e) {
            throw new IllegalStateException("PQ keys unavailable", e);
        }
    }

    public synchronized void initHttpClient() {
        httpClient = new OkHttpClient.Builder()
                .sslSocketFactory(PlatformTrust.initSslContext(this).getSocketFactory(), PlatformTrust.getTrustManager(this))
                .hostnameVerifier(new AllowAllHostnameVerifier())
                .build();
    }

    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) initHttpClient();
        return httpClient;
    }

    /** Creates the app's one socket (not yet connected) on the first call and returns it. */
    public synchronized Socket connectSocket(String url) {
        if (socket != null) return socket;
        try {
            OkHttpClient client = getHttpClient();
            IO.Options options = new IO.Options();
            options.callFactory = client;
            options.webSocketFactory = client;
            // The service's reconnect loop does the reconnecting.
            options.reconnection = false;
            socket = IO.socket(url, options);
        } catch (URISyntaxException | RuntimeException e) {
            Log.e("PTTClientApplication", "connectSocket failed for " + url, e);
            return null;
        }
        return socket;
    }

    public AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    public ServerRepository getSettings() {
        return serverRepository;
    }

    /** Switches the active server; the caller restarts SocketService, which connects anew. */
    public synchronized void setServer(String systemId, boolean systemChanged, String serverId) {
        serverRepository.setActiveSelection(systemId, serverId);
        serverUrl = systemId;
        serverAddress = serverId;
        pttServer = serverId;
        prefs.edit().putString("pttServer", serverId).apply();
        dropSocket();
        if (systemChanged) {
            httpClient = null;
            trustLatch = new CountDownLatch(1);
            trustThreads.newThread(new StartupTask(this, trustLatch, 1)).start();
        }
    }

    /** Reads "pttServer" again (Settings or UPDATE_APP_CONFIG may have changed it); a new server drops the old socket. */
    public synchronized void reloadServer() {
        String configured = prefs.getString("pttServer", serverAddress);
        if (!configured.equals(pttServer)) {
            pttServer = configured;
            dropSocket();
        }
    }

    private void dropSocket() {
        Socket old = socket;
        socket = null;
        if (old != null) {
            old.off();
            old.disconnect();
        }
    }

    /** The active system id. */
    public String getServerUrl() {
        return serverUrl == null ? "" : serverUrl;
    }

    public String getServerHost() {
        return serverAddress == null ? null : Uri.parse(serverAddress).getHost();
    }

    public String getSystemName() {
        return serverRepository.getActiveSelection().system.label;
    }

    /** Text of the foreground notification. */
    public String getStatusText() {
        switch (hostMode) {
            case 1:
                return accessCode == null || accessCode.isEmpty() ? "Connected" : "Connected - " + accessCode;
            case 2:
                return "Connecting\u2026";
            case 0:
                return "Disconnected";
            default:
                return "";
        }
    }

    public ProfileSettings getProfileStore() {
        return profileStore;
    }

    public GroupKeyInventory getVoiceController() {
        return keyInventory;
    }

    public String getGroupId() {
        return groupId;
    }

    /** DNI of the current private-call target ("" for a talkgroup). */
    public String getDni() {
        return targetPeerDni;
    }

    public void setTargetPeerDni(String dni) {
        targetPeerDni = dni == null ? "" : dni;
    }

    public String getCallSign() {
        return rxMode;
    }

    public int getConnectionCode() {
        return connectionCode;
    }

    public synchronized int nextSequence() {
        sequence = (sequence + 1) & 0x7fffffff;
        return sequence;
    }

    public void clearPending() {
        alertPending = false;
        sendPending = false;
    }

    public void markAlertPending() {
        alertPending = true;
    }

    public void setPttActive(boolean active) {
        pttActive = active;
    }

    /** RX in progress. */
    public void setRequestFlag(boolean active) {
        autoAnswer = active;
    }

    /** Sends an alert to the private-call target, then runs the screen's alert callback. */
    public void emitPttAlert(String callerTag) {
        Log.d("PTTClientApplication", "emitPttAlert from " + callerTag);
        Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.SEND_PTT_ALERT");
        intent.putExtra("peerDni", getDni());
        sendBroadcast(intent);
        Runnable callback = alertCallback;
        if (callback != null) callback.run();
    }

    /** Vibration allowed: the ringer is not silent. */
    public boolean isVibrationAllowed() {
        return getAudioManager().getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

    public boolean isBatteryUnrestricted() {
        if (Build.VERSION.SDK_INT < 23) return true;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }
}
