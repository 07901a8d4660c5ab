/*
 * Runs the push-to-talk client's long-lived foreground service around one realtime socket. The
 * start-foreground action opens the stores and builds the playback tracks and the Opus decoder. It
 * then starts a playback thread fed by a small bounded queue, wires the socket event listeners and
 * starts a reconnect loop. Inbound voice goes through parseVoiceFrame, verifySpeakerSignature,
 * session-key handling, acceptRoute, decryptVoicePayload and enqueueOpusFrame. Outbound voice goes
 * out over UDP when the packet plan allows and over the socket otherwise. activePriority,
 * activeRouteKey and lastPlaybackMillis arbitrate between routes; stopService and onDestroy tear
 * everything down.
 */
package net.jalrimex.ptt.core.android.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import app.ptt.DeviceProfile;

import auth.AuthSession;



import app.compat.CompatUtils;

import app.compat2.AckCallback;
import app.compat2.PttDatabase;

import decrypt.DecryptOutcome;

import dispatch.AckRouter;



import floor.FloorKeyCache;




import io.socket.client.Socket;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.AEADBadTagException;
import javax.crypto.spec.SecretKeySpec;


import kem.KemSharedSecret;

import keys.SessionStore;


import model.ParsedVoiceMessage;
import model.Route;

import net.jalrimex.android.pttclient.ButtonEventBroadcastReceiver;
import net.jalrimex.android.pttclient.KeyInventoryActivity;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.opus.OpusDecoder;


import parsing.EventMessageFactory;

import view.scroll.PlatformCompat;

import playback.FrameResult;
import app.dialog.MultiTypeHolder;

import queue.QueuedFrame;



import app.tls.PlatformTrust;

import app.net.AffiliateTask;
import app.net.NotificationHelper;
import servicecore.PlaybackChunk;
import servicecore.ServiceTask;
import servicecore.SocketBinder;
import app.net.SocketBroadcastReceiver;
import app.net.SocketHost;
import app.net.UdpProbeTask;
import servicecore.VoiceFrame;

import app.core.NetworkWatcher;
import session.PttApplicationBase;
import app.core.ReconnectLoop;
import app.core.SocketEventHandler;

import app.model.GroupKeyInventory;
import app.model.TextMessageStore;


import threads.NamedThreadFactory;




import android.content.pm.ServiceInfo;
import android.os.VibrationEffect;
import auth.AuthCallback;
import app.compat2.CompatHolder;
import playservices.PlayServicesHelper;
import app.data.ContactRecord;
import app.data.MessageRecord;
import app.keys.KeyEntry;
import app.keyshare.KeyShareManager;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.core.app.NotificationCompat;
import app.dni.DniUtils;
import app.dialog.MultiTaskRunnable;
import app.net.AudioFocusHelper;
import app.net.AudioFocusListener;
import config.BackoffPolicy;
import app.session.ControllerSession;
import app.net.FloorAck;
import app.net.MediaButtonCallback;
import app.net.ServerEventListener;
import app.core.CookieSyncer;
import app.core.SocketEventHandler2;
import app.store.ActivityLogEntry;
import app.ui.BackgroundTask;
import app.ui.BackgroundTask4;
import app.ui.FallbackUriHolder;
import app.voice.UdpVoiceSocket;
import app.voice.crypto.PacketCodec;
import app.voice.crypto.PacketPlan;
import okhttp3.HttpUrl;


/**
 * The platform calls onCreate first; onStartCommand with the start-foreground action then does the
 * per-session setup, and onDestroy undoes both. Most instance methods assume that setup has run,
 * because the stores, prefs, playback queue and socket wrapper are null before it.
 */
public class SocketService extends Service
{

    public static final int NO_FLAGS = 0;
    public static final int DEFAULT_PRIORITY = 0;

    /** Set at "authenticated" with the target to affiliate once "ready" arrives (or after 3 s). */
    public final AtomicBoolean affiliationPending = new AtomicBoolean(false);
    /**
     * Cleared to 0 by onAffiliationSent; volatile so a write on one thread is seen by socket
     * callbacks running on another.
     */
    public volatile int pendingAffiliationTgid = 0;
    /** Reminder rounds of the unread-alert tone (backoff 1/5/15 min). */
    public int alertRetries = 0;
    public volatile long lastConnectAtMs;
    public volatile long lastDisconnectAtMs;
    /**
     * Atomic counter, so concurrent increments from reconnect handling cannot lose counts.
     */
    public final AtomicLong reconnectAttempts = new AtomicLong(0L);

    public Vibrator vibrator;
    /**
     * Created in the start-foreground path with capacity 6. Producers drop the oldest chunk when
     * it is full, and a priority switch clears it so that audio from the preempted route is not
     * played.
     */
    public LinkedBlockingQueue mPlaybackQueue;
    /**
     * Consumer of mPlaybackQueue, started with the queue. onDestroy clears mPlaybackRunning and
     * then interrupts it so a blocking take returns.
     */
    public Thread mPlaybackThread;
    public KeyShareManager keyBundleDispatcher;
    /**
     * Created in onCreate on API 21+ or lazily in onStartCommand. Creation there and
     * stopReconnectLoop both synchronize on this service.
     */
    public ReconnectLoop mReconnectLoop;
    public volatile long lastKeepaliveMillis;
    public volatile long lastSquawkMillis;
    public ComponentName mMediaButtonReceiver;
    /**
     * Wraps the application's socket and stays null until start-foreground succeeds. Most emitters
     * check it for null and for a connected socket before sending.
     */
    public ControllerSession mRealtimeChannel;
    public MultiTypeHolder mMediaController;
    public SharedPreferences prefs;
    public String pttServerUrl;
    public AudioFocusListener audioFocusListener;
    /**
     * Typed as Object so the class loads on platforms without AudioFocusRequest. It holds the
     * request returned on API 26+ until releaseAudioFocus abandons it and clears it.
     */
    public Object audioFocusRequest;
    /**
     * Holds the MediaSession created at start; releaseMediaSession deactivates, releases and nulls
     * it.
     */
    public Object mediaSession;
    /**
     * Shared with the application through app.keyMapper, so a profile created here with model
     * defaults is reused by later service instances.
     */
    public DeviceProfile audioConfig;
    /**
     * Created lazily by ensureAuthSession. onDestroy detaches its challenge and token listeners
     * and sets it to null, so the next start builds a new one.
     */
    public SocketEventHandler mAuth;
    /**
     * A nativeHandle of 0 is treated as released; decoders in that state are skipped rather than
     * called.
     */
    public OpusDecoder opusDecoder;
    public ToneGenerator toneGenerator;
    public UdpVoiceSocket udpTransport;
    /**
     * Captured from the talkspurtUuid of the outgoing frame with seq 0 and reused for every later
     * frame of the same talkspurt; endSession clears it.
     */
    public String currentTalkspurtUuid;
    /**
     * These stores are built in the start-foreground path, so the database methods must not run
     * before that path has completed.
     */
    public PttDatabase inboundStore;
    public PttDatabase contactStore;
    public PttDatabase keyStore;
    public TextMessageStore messageStore;
    public AudioManager f_mAudioManager;
    public PowerManager mPowerManager;
    /**
     * The three wake locks are set non-reference-counted in onCreate, so one release frees them
     * however many times they were acquired.
     */
    public PowerManager.WakeLock mSquawkWakeLock;
    public PowerManager.WakeLock mReconnectWakeLock;
    public PowerManager.WakeLock mUdpRxWakeLock;
    public NotificationHelper alertNotifier;
    /**
     * Time of the last frame accepted for playback. Together with RECONNECT_PLAYBACK_WINDOW_MS it
     * decides whether the active route still blocks other routes.
     */
    public long lastPlaybackMillis = 0L;
    /**
     * A frame from another route arriving less than 2000 ms after the last accepted one is judged
     * by priority. After that gap any route takes over. Example: with the last frame at t=10000, a
     * frame at t=11500 competes and one at t=12100 simply takes over.
     */
    public final long RECONNECT_PLAYBACK_WINDOW_MS = 2000L;
    /**
     * Throttle timestamp for markRxUndecryptable, which sends at most one UI refresh per 400 ms in
     * auto-answer mode.
     */
    public volatile long lastRxRefreshMillis = 0L;
    /**
     * The encoding and sampleRate fields feed both AudioTrack.getMinBufferSize and
     * createPlaybackTrack, so the buffer size always matches the track format.
     */
    public final int audioEncoding = 2;
    public final int sampleRate = 8000;
    public final SocketBinder mBinder = new SocketBinder(this);
    /**
     * Two playback tracks of the same pooled buffer size are created at start, and each is routed
     * by applyPreferredOutput.
     */
    public AudioTrack playbackTrackA = null;
    public AudioTrack playbackTrackB = null;
    /**
     * Per-sender ML-KEM session state: session keys, failure flags, retry counts, talkspurt
     * numbers and frames queued while a key is pending. mDecryptRouter is built over the same
     * instance, so both see the same keys.
     */
    public final SessionStore mGroupKeys = new SessionStore();
    /**
     * Per-peer AES keys for group-keyed talkspurts, filled by handleGroupKeySeq0. A seq 0 frame
     * carrying a non-group key field removes the peer's entry so its frames go to the decrypt
     * router instead.
     */
    public final ConcurrentHashMap groupSessionKeys = new ConcurrentHashMap<>();
    /**
     * Public keys cached per peerKey, stored only after a talkspurt signature verified against
     * them.
     */
    public final ConcurrentHashMap peerKeys = new ConcurrentHashMap<>();
    /**
     * Lower numbers win: 1 is a call to this device's DNI, 2 is the selected target, 3 is a
     * scan-list talkgroup. The start value of 999 lets the first route take playback.
     */
    public int activePriority = 999;
    public String activeRouteKey = "";
    /**
     * mainHandler and uiHandler are two handlers on the main looper. mainHandler carries mStopTask
     * and uiHandler carries the keepalive, idle-check and tone tasks, so removeCallbacks has to be
     * called on the handler that posted the task.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public int mSquawkWithHandlerCnt = 0;
    public final ServiceTask mKeepaliveTask = new ServiceTask(this, 1);
    public final ServiceTask idleCheckTask = new ServiceTask(this, 2);
    /**
     * A single worker thread. runOnExecutor checks isShutdown so that tasks submitted after
     * onDestroy are dropped instead of submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    /**
     * Outstanding transmit acknowledgements. While it is above zero a user stop request is
     * deferred, and onTxReleased decrements it and completes the deferred stop at zero.
     */
    public final AtomicInteger mPendingAcks = new AtomicInteger(0);
    public volatile boolean mStopDeferred = false;
    /**
     * Guard so the body of stopService runs once per session. The start-foreground path resets it
     * to false.
     */
    public final AtomicBoolean mStopped = new AtomicBoolean(false);
    /**
     * Posts the fallback stop task 10 s after a deferred stop request; onTxReleased clears it when
     * the last ack arrives first.
     */
    public final Handler mDeferredStopHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 20 s after start and removed both in stopService and in onDestroy, so it cannot fire
     * into a stopped service.
     */
    public final ServiceTask mStopTask = new ServiceTask(this, 4);
    public volatile boolean mPlaybackRunning = false;
    public final AtomicBoolean mStarted = new AtomicBoolean(false);
    public volatile int mConnState = 0;
    public final AtomicLong mLastRXMessage = new AtomicLong(0L);
    /**
     * Reference count for audio focus held during call setup and transmit.
     */
    public int mTxAudioFocusHold = 0;
    /**
     * Monitor for mTxAudioFocusHold, so that request and release by different callers keep the
     * count consistent.
     */
    public final Object mAudioFocusLock = new Object();
    public final SocketBroadcastReceiver mHeadsetReceiver = new SocketBroadcastReceiver(this, 1);
    /** Receives screen-on events during receive. */
    public final SocketBroadcastReceiver mScreenOnReceiver = new SocketBroadcastReceiver(this, 2);
    /**
     * Passed to ensureAuthSession as the auth callbacks and used as the sink for the
     * ServerEventListener wrappers of voice_data, udp_session_token and group_info.
     */
    public final SocketHost mCallSetupSink = new SocketHost(this);
    public final FloorKeyCache mFloorKeyCache = new FloorKeyCache();
    /**
     * Decrypts frames that have no cached group key; it shares mGroupKeys with
     * handleSessionKeyField.
     */
    public final AckRouter mDecryptRouter = new AckRouter(mGroupKeys, new SocketHost(this));
    public final SocketBroadcastReceiver mBroadcastReceiver = new SocketBroadcastReceiver(this, 0);
    /**
     * These listener fields are created once per service instance and registered on the socket in
     * the start-foreground path; onDestroy removes them all with socket.off().
     */
    public final SocketEventHandler2 mOnWebSocketReady = new SocketEventHandler2(this, 20);
    public final SocketEventHandler2 mOnWebSocketAuthenticated = new SocketEventHandler2(this, 21);
    public final SocketEventHandler2 mTextDataListener = new SocketEventHandler2(this, 22);
    public final SocketEventHandler2 mOnWebSocketUnauthorized = new SocketEventHandler2(this, 23);
    public final SocketEventHandler2 mUpdateDirectoryListener = new SocketEventHandler2(this, 24);
    public final SocketEventHandler2 mUpdateTalkgroupListener = new SocketEventHandler2(this, 25);
    public final SocketEventHandler2 mUpdateTargetListener = new SocketEventHandler2(this, 26);
    public final SocketEventHandler2 mRoomEventListener = new SocketEventHandler2(this, 27);
    public final SocketEventHandler2 mTargetUnavailableListener = new SocketEventHandler2(this, 28);
    public final SocketEventHandler2 mPttInterruptListener = new SocketEventHandler2(this, 29);

    /**
     * The [conn] prefix on all four connection-log helpers lets connection events be filtered out
     * of the SocketService tag.
     */
    public static void logConnWarning(String msg) {
        Log.w("SocketService", "[conn] " + msg);
    }

    /**
     * Renders the socket state for connection logs. A null wrapper gives "socket=null", a live one
     * text like "connected=false id=null".
     */
    public static String describeSocket(ControllerSession channel) {
        if (channel == null) {
            return "socket=null";
        }
        Socket socket = ((ControllerSession) channel).socket;
        String id = socket.id();
        return new StringBuilder("connected=").append(socket.connected()).append(" id=").append(id == null ? "null" : id)
                .toString();
    }

    /**
     * Tries standard Base64 first and then the URL-safe alphabet, both without line wrapping. A
     * decode that throws or yields zero bytes counts as a failure, so null means neither alphabet
     * gave usable bytes, and null or empty input also gives null.
     */
    public static byte[] decodeBase64ToBytes(String text) {
        if (text != null && !text.isEmpty()) {
            try {
                byte[] bytes = Base64.decode(text, Base64.NO_WRAP);
                if (bytes != null && bytes.length > 0) {
                    return bytes;
                }
            } catch (IllegalArgumentException ignored) {}
            try {
                byte[] bytes = Base64.decode(text, Base64.NO_WRAP | Base64.URL_SAFE);
                if (bytes != null && bytes.length > 0) {
                    return bytes;
                }
            } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    /**
     * Accepts two encodings: "modulus|exponent" with each part Base64, or a Base64 X.509
     * SubjectPublicKeyInfo. Any parse failure is logged and yields null, as does null or empty
     * input. updateTargetTalkgroup calls this after it has already ruled out ML-KEM keys.
     */
    public static PublicKey getPublicKeyFromBase64(String text) {
        if (text != null && !text.isEmpty()) {
            // The size check applies only to the single-part form, where a decoded length of 1184
            // or 1952 bytes returns null instead of trying to read those bytes as X.509.
            if (!text.contains("|")) {
                // ML-KEM / ML-DSA key sizes are not RSA keys
                byte[] bytes = decodeBase64ToBytes(text);
                if (bytes != null && (bytes.length == 1184 || bytes.length == 1952)) {
                    return null;
                }
            }
            try {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                if (text.contains("|")) {
                    // modulus|exponent form
                    String[] parts = text.split("\\|", 2);
                    if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
                        byte[] modulus = decodeBase64ToBytes(parts[0]);
                        byte[] exponent = decodeBase64ToBytes(parts[1]);
                        if (modulus != null && exponent != null) {
                            // Signum 1 reads the bytes as unsigned big-endian, so a modulus whose
                            // first byte has its top bit set does not become negative.
                            BigInteger modulusValue = new BigInteger(1, modulus);
                            BigInteger exponentValue = new BigInteger(1, exponent);
                            return factory.generatePublic(new RSAPublicKeySpec(modulusValue, exponentValue));
                        }
                    }
                } else {
                    byte[] bytes = decodeBase64ToBytes(text);
                    if (bytes != null) {
                        return factory.generatePublic(new X509EncodedKeySpec(bytes));
                    }
                }
            } catch (Exception e) {
                Log.w("SocketService", "getPublicKeyFromBase64 failed", e);
            }
        }
        return null;
    }

    /**
     * Case-insensitive test of the first character only. "G", "group" and "b" give true; "P", null
     * and "" give false.
     */
    public static boolean isGroupOrBroadcastMode(String mode) {
        if (mode != null && mode.length() != 0) {
            char first = mode.charAt(0);
            return first == 'G' || first == 'g' || first == 'B' || first == 'b';
        }
        return false;
    }

    /**
     * Turns a voice_data message into a VoiceFrame, or null when the route, payload or sender id
     * is missing. A missing route and a missing payload are each logged with their own reason, and
     * the frame is built only after all three are present.
     */
    public static VoiceFrame parseVoiceFrame(JSONObject message, String transport) throws JSONException {
        ParsedVoiceMessage parsed = EventMessageFactory.parseMediaFields(message);
        if (parsed.seq == 0) {
            Log.d("IO_EVENT_VOICE_DATA", "v2 transport=" + transport + " seq=0");
        }
        // A route is required because its routeKey drives playback arbitration and its tgid feeds
        // the decryption AAD later.
        Route route = PlatformTrust.parseTalkgroup(message);
        if (route == null) {
            Log.e("SocketService", "[v2-rx] missing or invalid tgid");
            return null;
        }
        String routeKey = route.routeKey();
        String peerKey = PlatformTrust.getSourceId(message);
        String payloadText = parsed.payload;
        boolean hasPayload = payloadText != null && !payloadText.isEmpty();
        int seq = parsed.seq;
        if (!hasPayload) {
            Log.d("SocketService", "[v2-rx] return: no payload seq=" + seq);
            return null;
        }
        byte[] payload = Base64.decode(payloadText, Base64.NO_WRAP);
        String ivText = parsed.iv;
        // An absent IV becomes an empty array rather than null, which decryptVoicePayload reads as
        // the unencrypted path.
        byte[] iv = ivText != null && !ivText.isEmpty() ? Base64.decode(ivText, Base64.NO_WRAP) : new byte[0];
        Log.d("SocketService",
                new StringBuilder("[v2-rx] transport=").append(transport).append(" seq=").append(seq).append(" route=")
                .append(routeKey).append(" peerKey=").append(peerKey).append(" iv.len=").append(iv != null ? iv.length : 0)
                .append(" payload.len=").append(payload != null ? payload.length : 0).toString());
        // Checked after the summary log so that even a frame dropped for lack of a sender id shows
        // its sizes in the log.
        if (peerKey.isEmpty()) {
            Log.d("SocketService", "[v2-rx] return: no srcDni/srcUUID");
            return null;
        }
        return new VoiceFrame(parsed, route, routeKey, peerKey, parsed.index, seq, parsed.mode, payload, iv, parsed.keyField);
    }

    /**
     * Sends the affiliate event as [talkgroup, own id twice, public key]. The key sent is the
     * ML-DSA public key when the application has one, otherwise the X.509 encoding of its RSA key.
     * Nothing is sent while the socket is missing or disconnected, and a failure while building or
     * emitting is logged, not thrown.
     */
    public static void affiliateTalkgroup(SocketService service, int talkgroup) {
        ControllerSession channel = service.mRealtimeChannel;
        if (channel != null && channel.socket.connected()) {
            try {
                PTTClientApplication application = (PTTClientApplication) service.getApplication();
                String myDni = application.getGroupId();
                if (myDni == null) {
                    myDni = "";
                }
                byte[] dsaKey = application.dsaPublicKey;
                String publicKey = dsaKey != null ? Base64.encodeToString(dsaKey, Base64.NO_WRAP)
                        : Base64.encodeToString(((RSAPublicKey) application.publicKey).getEncoded(), Base64.NO_WRAP);
                service.mRealtimeChannel.emit("affiliate", new Object[]{talkgroup, myDni, myDni, publicKey});
            } catch (Exception e) {
                Log.e("SocketService", "affiliateTG emit failed: " + e.getMessage());
            }
            // Logged whenever the socket was connected, so it also appears after an emit that
            // failed above.
            Log.d("IO_EMIT_AFFILIATE", String.valueOf(talkgroup));
        }
    }

    /**
     * A string targetTGID that normalizes to a DNI selects a device target and passes talkgroup 0.
     * Anything else is read as an integer talkgroup and clears the target DNI. A numeric string
     * that is not a valid DNI also falls through to getInt, which accepts numeric strings. Without
     * targetTGID nothing happens.
     */
    public static void handleUpdateTarget(SocketService service, JSONObject message, String mode, String name, String key,
            boolean flag, boolean extraFlag) {
        if (message.has("targetTGID")) {
            Object target = message.opt("targetTGID");
            if (target instanceof String) {
                String peerDni = DniUtils.normalizeTgid((String) target);
                if (peerDni != null) {
                    ((PTTClientApplication) service.getApplication()).setTargetPeerDni(peerDni);
                    service.updateTargetTalkgroup(0, mode, name, key, flag, extraFlag);
                    return;
                }
            }
            try {
                int talkgroup = message.getInt("targetTGID");
                ((PTTClientApplication) service.getApplication()).setTargetPeerDni("");
                service.updateTargetTalkgroup(talkgroup, mode, name, key, flag, extraFlag);
            } catch (JSONException e) {
                Log.w("SocketService", "update_target: bad targetTGID", e);
            }
        }
    }

    /**
     * Package-scoped broadcast, so only this app's receivers see the activity-log refresh.
     */
    public static void broadcastActivityLogUpdated(SocketService service) {
        Intent intent = new Intent("net.jalrimex.android.pttclient.ACTIVITY_LOG_UPDATED");
        intent.setPackage(service.getPackageName());
        service.sendBroadcast(intent);
    }

    /**
     * The optional code extra is omitted when null, so receivers must treat it as absent rather
     * than empty.
     */
    public static void broadcastSendFailed(SocketService service, String msgId, String peerDni, String code) {
        Intent intent = new Intent("sdm_send_failed");
        intent.putExtra("msgid", msgId);
        intent.putExtra("peerDni", peerDni);
        if (code != null) {
            intent.putExtra("code", code);
        }
        service.broadcastIntent(intent);
    }

    /**
     * Walks the group-key inventory and notifies about keys that are assigned to some talkgroup of
     * the current system and carry an expiry time. An expired key gets an expired notice; one
     * within 604800000 ms (7 days) of expiry gets a lower-priority warning. The counter rises for
     * each assigned key with an expiry, whether or not it posted, and the scan stops once it
     * passes 40.
     */
    public static void checkGroupKeyExpiry(SocketService service) {
        GroupKeyInventory inventory = ((PTTClientApplication) service.getApplication()).getVoiceController();
        ArrayList keys = inventory.getAllKeys();
        long now = System.currentTimeMillis();
        NotificationManager manager = (NotificationManager) service.getSystemService("notification");
        if (manager != null) {
            int notified = 0;
            for (int index = 0; index < keys.size(); index++) {
                KeyEntry entry = (KeyEntry) keys.get(index);
                String keyId = entry.keyId;
                boolean assigned;
                // The inventory is locked while its readable database is opened, queried and
                // closed, so another thread cannot close it during the query.
                synchronized (inventory) {
                    if (keyId == null) {
                        assigned = false;
                    } else {
                        String systemId = inventory.getSystemId();
                        SQLiteDatabase database = inventory.getReadableDatabase();
                        Cursor cursor = null;
                        try {
                            cursor = database.query("tg_key_prefs", new String[]{"tgid"},
                                    "key_id=? AND system_id=?", new String[]{keyId.toLowerCase(), systemId}, null, null, null);
                            assigned = cursor != null && cursor.getCount() > 0;
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                            database.close();
                        }
                    }
                }
                if (assigned) {
                    long expiresAt = entry.expiresAt;
                    if (expiresAt > 0L) {
                        Intent intent = new Intent(service, KeyInventoryActivity.class);
                        intent.setFlags(335544320);
                        // Expired and expiring notices use separate id bases 100 apart; with at
                        // most 41 counted keys the two ranges cannot overlap. A key re-checked on
                        // a later run reuses the same id, which replaces its earlier notice.
                        int requestCode = 4941177 + notified;
                        PendingIntent activity = PendingIntent.getActivity(service, requestCode, intent,
                                Build.VERSION.SDK_INT >= 31 ? 67108864 : 0);
                        if (now >= expiresAt) {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "ptt_key_expiry");
                            builder.setSmallIcon(2131230832);
                            builder.setContentTitle("Group key expired");
                            builder.setContentText("Key " + entry.keyId + " \u2014 TX falls back to cleartext");
                            builder.setPriority(1);
                            builder.setContentIntent(activity);
                            manager.notify(requestCode, builder.build());
                        } else if (expiresAt - now <= 604800000L) {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "ptt_key_expiry");
                            builder.setSmallIcon(2131230832);
                            builder.setContentTitle("Group key expiring soon");
                            builder.setContentText("Key " + entry.keyId + " expires in \u22647 days");
                            builder.setPriority(-1);
                            builder.setContentIntent(activity);
                            manager.notify(4941277 + notified, builder.build());
                        }
                        // Pre-increment means the method returns after the 41st counted key.
                        if (++notified > 40) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast when service transport state updates.
     */
    public static void sendStateBroadcast(SocketService service, String action, String reason) {
        StringBuilder builder = new StringBuilder("broadcast ")
                .append("net.jalrimex.android.pttclient.SOCKET_CONNECTED".equals(action) ? "SOCKET_CONNECTED"
                : "net.jalrimex.android.pttclient.SOCKET_CONNECTING".equals(action) ? "SOCKET_CONNECTING"
                : "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED".equals(action) ? "SOCKET_DISCONNECTED" : action)
                .append(" reason=").append(reason).append(" net=");
        PttApplicationBase application = (PttApplicationBase) service.getApplication();
        logConnDebug(builder.append(application != null ? ((PTTClientApplication) application).hostMode : Integer.MIN_VALUE)
                .append(" ").append(describeSocket(service.mRealtimeChannel)).toString());
        Intent intent = new Intent(action);
        intent.setPackage(service.getPackageName());
        service.sendBroadcast(intent);
    }

    /**
     * Stores the status in the application's hostMode and logs the transition as "old -> new" with
     * the socket state. It does nothing but log when the application is null.
     */
    public static void setConnectionState(int status, String reason, SocketService service) {
        PttApplicationBase rawApp = (PttApplicationBase) service.getApplication();
        if (rawApp == null) {
            logConnWarning("networkStatus set skipped (app null) target=" + status + " reason=" + reason);
            return;
        }
        PTTClientApplication app = (PTTClientApplication) rawApp;
        int prev = app.hostMode;
        app.hostMode = status;
        logConnInfo("networkStatus " + prev + " -> " + status + " reason=" + reason + " " + describeSocket(service.mRealtimeChannel));
    }

    /**
     * Releasing the last pending ack while a stop is deferred cancels the 10 s fallback timer and
     * stops at once. With two acks pending, the first release leaves the count at 1 and the second
     * stops the service.
     */
    public static void onTxReleased(SocketService service) {
        if (service.mPendingAcks.decrementAndGet() == 0 && service.mStopDeferred) {
            service.mDeferredStopHandler.removeCallbacksAndMessages(null);
            service.stopService();
        }
    }

    /**
     * Runs only when this device's own id is a valid 16-character DNI. If a talkgroup is active
     * (myTalkgroup >= 0 and a non-zero peerId), it first emits an affiliate to "0" and starts an
     * AffiliateTask for the stored targetTGID. It then marks the own talkgroup as -999 bound to
     * the DNI and records it as a contact, touching the existing row if the insert returns a
     * negative id.
     */
    public static void notifyStateChanged(SocketService service) {
        PTTClientApplication application = (PTTClientApplication) service.getApplication();
        String dni = application.getGroupId();
        if (dni != null && dni.length() == 16 && DniUtils.isValidDni(dni)) {
            Log.d("SocketService", "updateMyTalkgroup(-999, " + dni + ")");
            if (application.myTalkgroup >= 0 && application.peerId != 0) {
                ControllerSession channel = service.mRealtimeChannel;
                if (channel != null) {
                    channel.emit("affiliate", new Object[]{String.valueOf(0)});
                }
                Log.d("IO_EMIT_AFFILIATE", String.valueOf(0));
                int oldTg = service.prefs.getInt("targetTGID", 0);
                if (oldTg != 0) {
                    new Thread(new AffiliateTask(service, oldTg, 0)).start();
                }
            }
            application.myTalkgroup = -999;
            application.myTalkgroupDni = dni;
            ContactRecord contactData = new ContactRecord(System.currentTimeMillis() / 1000L, dni, -999);
            String mode = application.pttMode;
            // An empty or null pttMode is stored as "G".
            contactData.setTgType(mode == null || mode.length() <= 0 ? "G" : mode);
            if (service.contactStore.insertTalkgroup(contactData) < 0L) {
                service.contactStore.touchChannel(-999, dni);
            }
        }
    }

    /**
     * Builds a log string of "SimpleName=value" per argument, joined by " | ", with values cut to
     * 2000 characters plus "...". Example: [null, 5] gives "null | Integer=5"; null or empty args
     * give "(no args)".
     */
    public static String describeArgs(SocketService service, Object[] args) {
        if (args != null && args.length != 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    builder.append(" | ");
                }
                Object arg = args[i];
                if (arg == null) {
                    builder.append("null");
                } else {
                    builder.append(arg.getClass().getSimpleName());
                    builder.append('=');
                    String text = arg.toString();
                    if (text.length() > 2000) {
                        text = text.substring(0, 2000) + "...";
                    }
                    builder.append(text);
                }
            }
            return builder.toString();
        }
        return "(no args)";
    }

    /**
     * Stores an inbound plaintext DM unless msgId is already known for this system. It then
     * broadcasts sdm_new_message, posts a UI task and raises a notification unless the sender is
     * the current lastTarget. Any failure is logged and the message is dropped.
     */
    public static void handleInboundPlaintext(SocketService service, String peerDni, String msgId, long timestamp,
            String body, String systemId) {
        try {
            if (!service.messageStore.isDuplicate(msgId, systemId)) {
                MessageRecord record = new MessageRecord();
                record.direction = 0;
                record.body = body;
                record.iv = "";
                // A missing or non-positive timestamp becomes the current time in seconds.
                record.timestamp = timestamp <= 0L ? System.currentTimeMillis() / 1000L : timestamp;
                record.setPeer(peerDni);
                // The thread id comes from the peer string's hash, so all messages from one peer
                // share a thread.
                record.threadId = Math.abs(peerDni.hashCode());
                record.readIndicator = 0;
                record.msgType = "plaintext";
                record.priority = 0;
                record.msgId = msgId;
                record.keyEnvelope = "";
                record.status = 0;
                service.messageStore.insert(record);
                Intent intent = new Intent("sdm_new_message");
                intent.putExtra("peerDni", peerDni);
                intent.putExtra("msgid", msgId);
                service.broadcastIntent(intent);
                service.uiHandler.post(new ServiceTask(service, 9));
                PTTClientApplication application = (PTTClientApplication) service.getApplication();
                if (!peerDni.equals(application.lastTarget != null ? application.lastTarget : "")) {
                    service.alertNotifier.postDmNotification(service, peerDni);
                }
                Log.d("SocketService", "handleInboundPlaintext: from=" + peerDni + " msgid=" + msgId);
            }
        } catch (Exception e) {
            Log.e("SocketService", "handleInboundPlaintext error", e);
        }
    }

    public static void markEventReceived(SocketService service) {
        PttApplicationBase application = (PttApplicationBase) service.getApplication();
        if (application != null) {
            ((PTTClientApplication) application).lastSeenTime = System.currentTimeMillis();
        }
    }

    /**
     * The probe makes 2 attempts in fast mode and 3 otherwise. It runs on a daemon thread so a
     * slow probe does not keep the process alive. Nothing starts without a UDP transport or with
     * an empty target.
     */
    public static void startUdpProbe(SocketService service, String target, boolean fast) {
        UdpVoiceSocket udp = service.udpTransport;
        PttApplicationBase application = (PttApplicationBase) service.getApplication();
        if (udp != null && target != null && target.length() != 0) {
            int attempts = fast ? 2 : 3;
            Thread thread = new Thread(new UdpProbeTask(service, attempts, udp, target, fast, application), "ptt-udp-probe");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Tries URI.create on the raw value first. If that throws or yields no host, it trims the
     * value, maps the ws and wss schemes to http and https, and parses again. Example: a wss URL
     * with leading spaces fails the first parse and succeeds on the trimmed second one. null means
     * no host could be found.
     */
    public static String extractHost(String url) {
        String host = null;
        if (url != null && url.length() != 0) {
            try {
                String parsedHost = URI.create(url).getHost();
                if (parsedHost != null && parsedHost.length() > 0) {
                    return parsedHost;
                }
            } catch (Exception ignored) {}
            try {
                String candidate = url.trim();
                if (candidate.startsWith("ws://")) {
                    candidate = "http://" + candidate.substring(5);
                } else if (candidate.startsWith("wss://")) {
                    candidate = "https://" + candidate.substring(6);
                }
                host = URI.create(candidate).getHost();
            } catch (Exception ignored) {}
        }
        return host;
    }

    /**
     * An explicit port wins; otherwise https and wss give 443, http and ws give 80, and anything
     * unparseable or with another scheme gives 31000. Example: a wss URL with no port gives 443,
     * while "h:5000" parses as scheme "h" with no port and so returns 31000.
     */
    public static int extractPort(String url) {
        int port = 31000;
        if (url != null && url.length() != 0) {
            try {
                URI uri = URI.create(url);
                int parsedPort = uri.getPort();
                if (parsedPort > 0) {
                    return parsedPort;
                }
                String scheme = uri.getScheme();
                if (scheme != null) {
                    if ("https".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)) {
                        return 443;
                    }
                    if ("http".equalsIgnoreCase(scheme) || "ws".equalsIgnoreCase(scheme)) {
                        return 80;
                    }
                }
            } catch (Exception ignored) {}
            try {
                String candidate = url.trim();
                if (candidate.startsWith("ws://")) {
                    candidate = "http://" + candidate.substring(5);
                } else if (candidate.startsWith("wss://")) {
                    candidate = "https://" + candidate.substring(6);
                }
                URI uri = URI.create(candidate);
                int parsedPort = uri.getPort();
                if (parsedPort > 0) {
                    port = parsedPort;
                } else {
                    String scheme = uri.getScheme();
                    if (scheme != null) {
                        if (!"https".equalsIgnoreCase(scheme) && !"wss".equalsIgnoreCase(scheme)) {
                            if (!"http".equalsIgnoreCase(scheme) && !"ws".equalsIgnoreCase(scheme)) {
                                return port;
                            }
                            port = 80;
                        } else {
                            port = 443;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        return port;
    }

    /**
     * Builds the version-2 voice header sent with a talkspurt. It throws when this device has no
     * 16-character own id. The key field is "GRP:v1:<keyId>" in G or B mode with an unexpired key
     * for the target talkgroup, or a KEM ciphertext plus ML-DSA signature for a device target with
     * a KEM key; otherwise it is left out.
     */
    public static JSONObject buildVoiceHeader(PTTClientApplication application, int talkspurt, String talkspurtUuid,
            String talkspurtSig) throws JSONException {
        String myDni = application.getGroupId();
        if (myDni == null || myDni.length() != 16) {
            throw new IllegalStateException("myDni");
        }
        String mode = application.pttMode;
        // Exact uppercase match here, unlike isGroupOrBroadcastMode on the receive side.
        boolean groupMode = "G".equals(mode) || "B".equals(mode);
        String keyField = "";
        if (groupMode) {
            GroupKeyInventory inventory = application.getVoiceController();
            String keyId = inventory.getKeyIdForTg(application.peerId);
            if (keyId != null) {
                KeyEntry entry = inventory.getKeyEntry(keyId);
                long now = System.currentTimeMillis();
                if (entry != null && !entry.isExpired(now)) {
                    keyField = "GRP:v1:".concat(keyId);
                }
            }
        } else if (application.targetKemPublicKey != null) {
            // ensureKeys may change key state, so the target KEM key is read again and a null
            // result aborts the header.
            application.ensureKeys();
            byte[] peerKemKey = application.targetKemPublicKey;
            if (peerKemKey == null) {
                throw new IllegalStateException("No ML-KEM public key for target device");
            }
            KemSharedSecret encapsulated = CompatUtils.kyberEncapsulate(peerKemKey);
            SecretKeySpec sessionKey = CompatUtils.toAes256Key(encapsulated.secret);
            // The AES key derived from the encapsulated secret goes to application.txSessionKey;
            // only the ciphertext and its signature travel in the header.
            application.txSessionKey.set(sessionKey);
            byte[] ciphertext = encapsulated.ciphertext;
            // Format "base64(ciphertext)|base64(signature)", which handleSessionKeyField on the
            // receiver splits at the first bar.
            keyField = Base64.encodeToString(ciphertext, Base64.NO_WRAP) + "|"
                    + Base64.encodeToString(CompatUtils.dilithiumSign(application.keyHelper, ciphertext), Base64.NO_WRAP);
        }
        if (keyField.length() <= 0) {
            keyField = null;
        }
        byte[] dsaKey = application.dsaPublicKey;
        String srcPubKey = dsaKey != null ? Base64.encodeToString(dsaKey, Base64.NO_WRAP)
                : Base64.encodeToString(application.publicKey.getEncoded(), Base64.NO_WRAP);
        String peerDni = application.getDni();
        Object tgid = PlatformTrust.tgidToValue(application.peerId, peerDni);
        long now = System.currentTimeMillis();
        JSONObject header = new JSONObject();
        header.put("v", 2);
        header.put("srcDni", myDni);
        header.put("tgid", tgid);
        header.put("ts", now);
        header.put("talkspurt", talkspurt);
        header.put("talkspurtUUID", talkspurtUuid);
        header.put("talkspurtSig", talkspurtSig);
        header.put("srcPubKey", srcPubKey);
        if (keyField != null && keyField.length() > 0) {
            header.put("key", keyField);
        }
        return header;
    }

    /**
     * Keeps only the digits of srcDni and keeps the result only when exactly 16 digits remain, so
     * formatted ids with separators still match. Example: a DNI written in four dash-separated
     * groups of four digits yields 16 digits.
     */
    public static ActivityLogEntry buildVoiceInfo(int id, int talkgroup, long timestamp, String mode, JSONObject message) {
        String digits = message.optString("srcDni", "").trim().replaceAll("[^0-9]", "");
        String srcDni = digits.length() == 16 ? digits : "";
        return new ActivityLogEntry(id, 0, 0, talkgroup, timestamp, mode, srcDni, "");
    }

    public static void logConnDebug(String msg) {
        Log.d("SocketService", "[conn] " + msg);
    }

    public static void logConnError(String msg, Exception ex) {
        if (ex != null) {
            Log.e("SocketService", "[conn] " + msg, ex);
            return;
        }
        Log.e("SocketService", "[conn] " + msg);
    }

    public static void logConnInfo(String msg) {
        Log.i("SocketService", "[conn] " + msg);
    }

    /**
     * Builds a streaming track at the class sample rate and encoding, with the builder on API 23+
     * and the legacy constructor below. It returns null on failure, which the start path checks
     * before routing the track.
     */
    public final AudioTrack createPlaybackTrack(int bufferSize) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                AudioAttributes attributes = new AudioAttributes.Builder().setUsage(1).setContentType(1).build();
                AudioFormat format = new AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(audioEncoding)
                        .setChannelMask(4).build();
                return new AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(format)
                        .setBufferSizeInBytes(bufferSize).setTransferMode(1).build();
            }
            return new AudioTrack(3, sampleRate, 4, audioEncoding, bufferSize, 1);
        } catch (Exception e) {
            Log.e("SocketService", "createPttPlaybackAudioTrack failed", e);
            return null;
        }
    }

    /**
     * Like affiliateScan, deaffiliateScan below emits nothing while the socket is absent or
     * disconnected.
     */
    public final void affiliateScan(int talkgroup) {
        ControllerSession channel = mRealtimeChannel;
        if (channel != null && channel.socket.connected()) {
            mRealtimeChannel.emit("affiliatescan", new Object[]{talkgroup});
            Log.d("IO_EMIT_AFFILIATESCAN", String.valueOf(talkgroup));
        }
    }

    public final void deaffiliateScan(int talkgroup) {
        ControllerSession channel = mRealtimeChannel;
        if (channel != null && channel.socket.connected()) {
            mRealtimeChannel.emit("deaffiliatescan", new Object[]{talkgroup});
            Log.d("IO_EMIT_DEAFFILIATESCAN", String.valueOf(talkgroup));
        }
    }

    /**
     * Decrypts one ciphertext frame and enqueues the decoded audio for playback.
     */
    public final void decryptAndEnqueueFrame(JSONObject dataBuffer, SecretKeySpec sessionKey, boolean isNewSpeaker) {
        try {
            ParsedVoiceMessage parsedMessage = EventMessageFactory.parseMediaFields(dataBuffer);
            Route tgObj = PlatformTrust.parseTalkgroup(dataBuffer);
            if (tgObj != null) {
                String routeKey = tgObj.routeKey();
                String peerKey = PlatformTrust.getSourceId(dataBuffer);
                int talkspurtIdx = parsedMessage.index;
                String mode = parsedMessage.mode;
                String payloadText = parsedMessage.payload;
                byte[] ciphertextFrame;
                if (payloadText != null && !payloadText.isEmpty()) {
                    ciphertextFrame = Base64.decode(parsedMessage.payload, Base64.NO_WRAP);
                } else {
                    ciphertextFrame = null;
                }
                String ivText = parsedMessage.iv;
                byte[] iv;
                if (ivText != null && ivText.length() > 0) {
                    iv = Base64.decode(parsedMessage.iv, Base64.NO_WRAP);
                } else {
                    iv = null;
                }
                if (ciphertextFrame != null && iv != null && iv.length == 12) {
                    // Negative talkspurt indexes all collapse to -1 before recordRxPeer uses them.
                    if (talkspurtIdx < 0) {
                        talkspurtIdx = -1;
                    }
                    if (isNewSpeaker) {
                        PTTClientApplication app0 = (PTTClientApplication) getApplication();
                        String myDni = app0.getGroupId();
                        String routeDni = tgObj.dni;
                        int rxPriority;
                        // Priority 1 for calls to this device's own DNI. Priority 2 covers the
                        // selected talkgroup with no target DNI set, or a route to the target DNI.
                        // Priority 3 is a scan-list talkgroup while scanning is enabled; any other
                        // route returns without playing.
                        if (routeDni != null && routeDni.equals(myDni)) {
                            rxPriority = 1;
                        } else {
                            int routeGroup = tgObj.tgid;
                            if (routeGroup < 0 || (routeGroup != app0.peerId || !app0.getDni().isEmpty())) {
                                String targetDni = tgObj.dni;
                                if (targetDni == null || !targetDni.equals(app0.getDni())) {
                                    if (!app0.scanEnabled) {
                                        return;
                                    }
                                    int scanGroup = tgObj.tgid;
                                    ContactRecord channel;
                                    if (scanGroup < 0 || (channel = contactStore.getTalkgroup(scanGroup)) == null || !channel.isScan) {
                                        return;
                                    }
                                    rxPriority = 3;
                                } else {
                                    rxPriority = 2;
                                }
                            } else {
                                rxPriority = 2;
                            }
                        }
                        tgObj.priority();
                        // Within the window a strictly better route preempts and empties the
                        // queue; a worse route, or an equal one on another key, is dropped. An
                        // equal priority on the same key continues. Example: with P2 active one
                        // second ago, a P3 frame is dropped and a P1 frame takes over.
                        if (System.currentTimeMillis() - lastPlaybackMillis < RECONNECT_PLAYBACK_WINDOW_MS) {
                            int currentPriority = activePriority;
                            if (rxPriority < currentPriority) {
                                // Higher priority preempts the active route
                                activePriority = rxPriority;
                                activeRouteKey = routeKey;
                                LinkedBlockingQueue queue = mPlaybackQueue;
                                if (queue != null) {
                                    queue.clear();
                                }
                                broadcastUpdateActivity();
                            } else if (rxPriority == currentPriority && !routeKey.equals(activeRouteKey) || rxPriority > activePriority) {
                                return;
                            }
                        } else {
                            activePriority = rxPriority;
                            activeRouteKey = routeKey;
                        }
                        lastPlaybackMillis = System.currentTimeMillis();
                        recordRxPeer(app0, tgObj, myDni, peerKey, parsedMessage.srcDni, talkspurtIdx, mode);
                        tgObj.priority();
                        if (!app0.autoAnswer) {
                            if (!Objects.equals(app0.rxMode, "B")) {
                                try {
                                    playToneEvent(36, 150, "TONE_PTT_RX_BEGIN");
                                    playVibration();
                                } catch (Exception e1) {
                                    Log.d("SocketService", "ex:" + e1.toString());
                                }
                            }
                            // Lower 31 bits of the wall clock, giving a non-negative int id for
                            // the call-log row.
                            int soundId = (int) (System.currentTimeMillis() & 0x7fffffffL);
                            inboundStore.insertCallLog(buildVoiceInfo(soundId, app0.selectedChannel, System.currentTimeMillis() / 1000L,
                                    app0.rxMode, dataBuffer));
                        }
                    }
                    byte[] rawOpus = CompatUtils.aesGcmDecrypt(sessionKey, iv,
                            ("tg:" + PlatformTrust.readTgid(dataBuffer)).getBytes(StandardCharsets.UTF_8), ciphertextFrame);
                    if (rawOpus != null) {
                        ((PTTClientApplication) getApplication()).socketStarted = true;
                        int encoding = parsedMessage.encoding;
                        OpusDecoder decoder = this.opusDecoder;
                        if (decoder != null && decoder.nativeHandle != 0L && mPlaybackQueue != null) {
                            byte[] pcm = decoder.decode(rawOpus);
                            if (pcm != null) {
                                ((PTTClientApplication) getApplication()).rxDecodeFailed = false;
                                PlaybackChunk chunk = new PlaybackChunk(encoding, pcm);
                                // On a full queue the oldest chunk is dropped so playback keeps up
                                // with live audio instead of building a backlog.
                                if (!mPlaybackQueue.offer(chunk)) {
                                    // drop oldest to prevent backlog
                                    mPlaybackQueue.poll();
                                    mPlaybackQueue.offer(chunk);
                                }
                            }
                        }
                        if (isNewSpeaker && !((PTTClientApplication) getApplication()).autoAnswer) {
                            new BackgroundTask4(this, 2).execute(new String[0]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SocketService", "[v2] decryptAndEnqueueOneFrame failed", e);
        }
    }

    /**
     * With a connected socket, emits floor_request with an ack and posts a 3 s timeout on the main
     * looper. The timeout task and the FloorAck get the same answered flag, handler and callback.
     * Without a connected socket the callback gets TARGET_OFFLINE at once.
     */
    public final void requestFloor(JSONObject request, FallbackUriHolder callback) {
        ControllerSession channel = mRealtimeChannel;
        if (channel != null && channel.socket.connected()) {
            Handler handler = new Handler(Looper.getMainLooper());
            AtomicBoolean answered = new AtomicBoolean(false);
            BackgroundTask timeout = new BackgroundTask(answered, handler, callback, 2);
            handler.postDelayed(timeout, 3000L);
            mRealtimeChannel.emitWithAck("floor_request", new FloorAck(answered, handler, timeout, callback), request);
            return;
        }
        callback.resolve("TARGET_OFFLINE", false);
    }

    /**
     * Callers must make sure mRealtimeChannel is non-null first. A parse failure only skips the
     * seq-0 log line; the message is emitted anyway.
     */
    public final void emitVoiceDataTcp(JSONObject message) {
        try {
            if (EventMessageFactory.parseMediaFields(message).seq == 0) {
                Log.d("IO_EMIT_VOICE_DATA", "transport=TCP seq=0");
            }
        } catch (JSONException ignored) {}
        mRealtimeChannel.emit("voice_data", new Object[]{message});
    }

    /**
     * Decodes one Opus frame and queues the PCM with the same drop-oldest rule as the other path.
     * A decode returning null, a released decoder or a missing queue is logged instead. The
     * BackgroundTask4 run at the end does not depend on whether audio was queued.
     */
    public final void enqueueOpusFrame(int encoding, int seq, byte[] opus, PttApplicationBase application) {
        OpusDecoder decoder = this.opusDecoder;
        if (decoder != null && decoder.nativeHandle != 0L && mPlaybackQueue != null) {
            byte[] pcm = decoder.decode(opus);
            if (pcm != null) {
                ((PTTClientApplication) application).rxDecodeFailed = false;
                PlaybackChunk chunk = new PlaybackChunk(encoding, pcm);
                boolean offer = mPlaybackQueue.offer(chunk);
                if (!offer) {
                    mPlaybackQueue.poll();
                    offer = mPlaybackQueue.offer(chunk);
                }
                Log.d("SocketService",
                        "[v2-rx] opus seq=" + seq + " pcm.len=" + pcm.length + " queueOffer=" + offer + " encoding=" + encoding);
            } else {
                Log.d("SocketService",
                        new StringBuilder("[v2-rx] opus seq=").append(seq).append(" decodeToByteArray=null decoded.len=")
                        .append(opus != null ? opus.length : 0).toString());
            }
        } else {
            StringBuilder builder = new StringBuilder("[v2-rx] opus skip seq=").append(seq).append(" opusDecoder=")
                    .append(this.opusDecoder != null).append(" released=");
            OpusDecoder current = this.opusDecoder;
            Log.d("SocketService",
                    builder.append(current != null && current.nativeHandle == 0L).append(" playbackQueue=")
                    .append(mPlaybackQueue != null).toString());
        }
        if (!((PTTClientApplication) getApplication()).autoAnswer) {
            new BackgroundTask4(this, 2).execute(new String[0]);
        }
    }

    /**
     * Idempotent: it returns at once once mAuth exists. It throws IllegalArgumentException when
     * there is no application. The handler kinds 0 and 1 are this service's challenge and auth
     * handlers. The start path calls it before it reads mAuth.session.
     */
    public final void ensureAuthSession() {
        if (mAuth != null) {
            return;
        }
        PTTClientApplication application = (PTTClientApplication) getApplication();
        SharedPreferences preferences = this.prefs;
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        CookieSyncer serviceBridge = new CookieSyncer(this, application);
        SocketEventHandler2 authHandler = new SocketEventHandler2(this, 1);
        if (preferences == null || application == null) {
            throw new IllegalArgumentException("null required arg");
        }
        CompatHolder prefsStore = new CompatHolder(23, preferences);
        CookieSyncer appBridge = new CookieSyncer(application, this);
        SocketEventHandler2 challengeHandler = new SocketEventHandler2(this, 0);
        PlayServicesHelper retryPolicy = new PlayServicesHelper(5);
        AuthCallback sink = mCallSetupSink;
        AuthCallback callbacks = sink == null ? AuthCallback.SHARED_POOL : sink;
        mAuth = new SocketEventHandler(prefsStore, appBridge, challengeHandler, retryPolicy, authHandler, serviceBridge, callbacks);
    }

    /**
     * Stores an inbound alert as a record with msgType "alert" and priority 10, broadcasts
     * sdm_new_message and posts UI task 8. It notifies unless the sender is the current
     * lastTarget, and logs any failure without rethrowing.
     */
    public final void handleInboundAlert(String peerDni, String msgId, long timestamp) {
        try {
            MessageRecord record = new MessageRecord();
            record.direction = 0;
            record.body = "";
            record.iv = "";
            record.timestamp = timestamp <= 0L ? System.currentTimeMillis() / 1000L : timestamp;
            record.setPeer(peerDni);
            record.threadId = Math.abs(peerDni.hashCode());
            record.readIndicator = 0;
            record.msgType = "alert";
            record.priority = 10;
            record.msgId = msgId;
            record.keyEnvelope = "";
            record.status = 0;
            messageStore.insert(record);
            Intent intent = new Intent("sdm_new_message");
            intent.putExtra("peerDni", peerDni);
            intent.putExtra("msgid", msgId);
            broadcastIntent(intent);
            uiHandler.post(new ServiceTask(this, 8));
            PTTClientApplication application = (PTTClientApplication) getApplication();
            if (!peerDni.equals(application.lastTarget != null ? application.lastTarget : "")) {
                alertNotifier.postAlertNotification(this, peerDni);
            }
            Log.d("SocketService", "handleInboundAlert: from=" + peerDni + " msgid=" + msgId);
        } catch (Exception e) {
            Log.e("SocketService", "handleInboundAlert error", e);
        }
    }

    /**
     * The sender comes from emailFrom, then from, then "", and threads by the hash of that
     * address. A msgId already stored for this system discards the message. Otherwise the record
     * keeps the emailMsgId and follows the same broadcast and notify steps as other DMs.
     */
    public final void handleInboundEmailDm(JSONObject message, String msgId, long timestamp) {
        try {
            String sender = message.optString("emailFrom", message.optString("from", ""));
            String emailMsgId = message.optString("emailMsgId", "");
            String body = message.optString("message", "");
            String systemId = getSystemId();
            if (messageStore.isDuplicate(msgId, systemId)) {
                Log.d("SocketService", "handleInboundEmailDm: duplicate msgid, discarding");
                return;
            }
            MessageRecord record = new MessageRecord();
            record.direction = 0;
            record.body = body;
            record.iv = "";
            record.timestamp = timestamp <= 0L ? System.currentTimeMillis() / 1000L : timestamp;
            record.setPeer(sender);
            record.threadId = Math.abs(sender.hashCode());
            record.readIndicator = 0;
            record.msgType = "email_inbound";
            record.priority = 0;
            record.msgId = msgId;
            record.keyEnvelope = "";
            record.status = 0;
            record.emailMsgId = emailMsgId;
            messageStore.insert(record);
            Intent intent = new Intent("sdm_new_message");
            intent.putExtra("peerDni", sender);
            intent.putExtra("msgid", msgId);
            broadcastIntent(intent);
            uiHandler.post(new ServiceTask(this, 7));
            PTTClientApplication application = (PTTClientApplication) getApplication();
            if (!sender.equals(application.lastTarget != null ? application.lastTarget : "")) {
                alertNotifier.postDmNotification(this, sender);
            }
        } catch (Exception e) {
            Log.e("SocketService", "handleInboundEmailDm error", e);
        }
    }

    /**
     * Records a key request with a null body stored as "". It broadcasts the new message but posts
     * no UI task and raises no notification.
     */
    public final void handleInboundKeyRequest(String peerDni, String msgId, long timestamp, String body) {
        try {
            MessageRecord record = new MessageRecord();
            record.direction = 0;
            record.body = body == null ? "" : body;
            record.iv = "";
            record.timestamp = timestamp <= 0L ? System.currentTimeMillis() / 1000L : timestamp;
            record.setPeer(peerDni);
            record.threadId = Math.abs(peerDni.hashCode());
            record.readIndicator = 0;
            record.msgType = "key_request";
            record.priority = 0;
            record.msgId = msgId;
            record.keyEnvelope = "";
            record.status = 0;
            messageStore.insert(record);
            Intent intent = new Intent("sdm_new_message");
            intent.putExtra("peerDni", peerDni);
            intent.putExtra("msgid", msgId);
            broadcastIntent(intent);
            Log.d("SocketService", "handleInboundKeyRequest: from=" + peerDni + " msgid=" + msgId);
        } catch (Exception e) {
            Log.e("SocketService", "handleInboundKeyRequest error", e);
        }
    }

    /**
     * Verifies and decapsulates an ML-KEM key field ("ciphertext|signature"), then replays queued frames.
     */
    public final boolean handleSessionKeyField(String srcUuid, int talkspurt, String keyField) {
        SessionStore store = mGroupKeys;
        if (keyField != null && !keyField.startsWith("GRP:v1:")) {
            String[] parts = keyField.split("\\|", 2);
            if (parts.length < 2) {
                Log.w("SocketService", "[v2-rx] keyField missing signature part srcUUID=".concat(srcUuid));
                return false;
            }
            String ciphertextText = parts[0];
            String signatureText = parts[1];
            try {
                byte[] ciphertext = Base64.decode(ciphertextText, Base64.NO_WRAP);
                PttDatabase contacts = this.contactStore;
                ContactRecord sender;
                if (contacts != null) {
                    sender = contacts.findTalkgroupByUuid(srcUuid);
                } else {
                    sender = null;
                }
                if (sender != null && sender.dsaPublicKey() != null && !sender.dsaPublicKey().isEmpty()) {
                    if (!CompatUtils.dilithiumVerify(Base64.decode(sender.dsaPublicKey(), Base64.NO_WRAP), ciphertext,
                            Base64.decode(signatureText, Base64.NO_WRAP))) {
                        Log.e("SocketService", "[v2-rx] ML-DSA sig invalid srcUUID=".concat(srcUuid));
                        return false;
                    }
                } else {
                    Log.w("SocketService",
                            "[v2-rx] no DSA public key for sender srcUUID=" + srcUuid + "; skipping sig verify");
                }
                byte[] secret = CompatUtils.kyberDecapsulate(((PTTClientApplication) getApplication()).keyPairStore, ciphertext);
                JSONObject entry = new JSONObject();
                entry.put("pqKey", Base64.encodeToString(secret, Base64.NO_WRAP));
                store.sessionKeys.put(srcUuid, entry);
                ((ConcurrentHashMap) store.failedFlags).remove(srcUuid);
                ((ConcurrentHashMap) store.retryCounts).remove(srcUuid);
                // A negative talkspurt means the frame carried none, so the stored talkspurt is
                // left unchanged.
                if (talkspurt >= 0) {
                    ((ConcurrentHashMap) store.talkspurts).put(srcUuid, talkspurt);
                }
                Log.d("SocketService", "[v2-rx] ML-KEM session key stored srcUUID=" + srcUuid + " talkspurt=" + talkspurt);
                // Frames queued while this key was pending go back through the whole
                // handleVoiceDataV2 pipeline, one at a time, until the queue is empty.
                ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) ((ConcurrentHashMap) store.queuedFrames).get(srcUuid);
                if (queue != null) {
                    while (true) {
                        QueuedFrame frame = (QueuedFrame) queue.poll();
                        if (frame == null) {
                            return true;
                        }
                        handleVoiceDataV2(frame.message, frame.transport);
                    }
                }
            } catch (Exception e) {
                Log.e("SocketService", "ML-KEM session key decapsulation failed from srcUUID=".concat(srcUuid), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Drops incoming voice while this device is transmitting or alerting. Otherwise each frame is
     * parsed, signature-checked, key-prepared, route-checked, decrypted and queued in that order.
     * Any check that fails ends the frame without playback.
     */
    public final void handleVoiceDataV2(JSONObject message, String transport) {
        if (!((PTTClientApplication) getApplication()).talkActive
                && !((PTTClientApplication) getApplication()).alertActive) {
            try {
                VoiceFrame frame = parseVoiceFrame(message, transport);
                if (frame != null && verifySpeakerSignature(frame)) {
                    String keyField = frame.keyField;
                    // Only the first frame of a talkspurt carries a device-to-device key. Removing
                    // the peer's cached group key makes decryptVoicePayload use the decrypt router
                    // for that peer.
                    if (frame.seq == 0 && keyField != null && !keyField.isEmpty() && !keyField.startsWith("GRP:v1:")) {
                        ConcurrentHashMap sessionKeys = groupSessionKeys;
                        String peerKey = frame.peerKey;
                        sessionKeys.remove(peerKey);
                        ParsedVoiceMessage parsed = frame.parsed;
                        // The boolean result is not used here; a frame whose key failed is later
                        // dropped by decryptVoicePayload.
                        handleSessionKeyField(peerKey, parsed.hasTalkspurt ? parsed.talkspurt : -1, keyField);
                    }
                    if (acceptRoute(frame, message) && handleGroupKeySeq0(frame)) {
                        FrameResult result = decryptVoicePayload(frame, message, transport);
                        if (!result.dropped) {
                            byte[] opus = (byte[]) result.data;
                            PttApplicationBase application = (PttApplicationBase) getApplication();
                            byte[] iv = frame.iv;
                            boolean encrypted = iv != null && iv.length > 0;
                            ((PTTClientApplication) application).socketStarted = encrypted;
                            if (frame.seq == 0) {
                                broadcastUpdateActivity();
                            }
                            enqueueOpusFrame(frame.parsed.encoding, frame.seq, opus, application);
                            return;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("SocketService", "handleVoiceDataV2", e);
            }
            return;
        }
        Log.d("SocketService", "[v2-rx] return: tx/vox active");
    }

    public final void onAffiliationSent() {
        pendingAffiliationTgid = 0;
    }

    /** The UDP voice path uses the socket server's host and port; resolved off the event thread. */
    public final void onTransportConnected() {
        UdpVoiceSocket udp = this.udpTransport;
        String url = pttServerUrl;
        String host = extractHost(url);
        if (udp != null && host != null) {
            // extractPort supplies 443, 80 or 31000 when the URL has no explicit port; nothing
            // starts without a UDP transport or a host.
            new Thread(new MultiTaskRunnable(udp, extractPort(url), host, 3), "ptt-udp-resolve").start();
        }
    }

    public final void authenticationFinished() {
        logConnDebug("SVRAUTH authentication step finished " + describeSocket(mRealtimeChannel));
    }

    /**
     * Falls back to "Network Radio" when the package label is null or empty.
     */
    public final String getAppLabel() {
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        if (label != null && label.length() > 0) {
            return label.toString();
        }
        return "Network Radio";
    }

    /**
     * Decrements the hold count without going below zero, then releases focus when it is zero.
     * Example: 2 holds become 1 and focus stays; 1 becomes 0 and focus is released; at 0 the
     * release runs again.
     */
    public final void releaseAudioFocusHold() {
        synchronized (mAudioFocusLock) {
            int holds = this.mTxAudioFocusHold;
            if (holds > 0) {
                holds--;
                this.mTxAudioFocusHold = holds;
            }
            if (this.mTxAudioFocusHold == 0) {
                releaseAudioFocus();
            }
        }
    }

    /**
     * Focus is requested only on the 0→1 transition, so nested holds share one request. On API 26+
     * the returned request is stored for releaseAudioFocus to abandon later.
     */
    public final void requestAudioFocusHold() {
        synchronized (mAudioFocusLock) {
            if (++mTxAudioFocusHold == 1) {
                AudioManager audioManager = f_mAudioManager;
                if (audioManager != null) {
                    if (audioFocusListener == null) {
                        audioFocusListener = new AudioFocusListener(this);
                    }
                    if (Build.VERSION.SDK_INT >= 26) {
                        audioFocusRequest = AudioFocusHelper.requestFocus(audioManager, audioFocusListener);
                    } else {
                        audioManager.requestAudioFocus(audioFocusListener, 0, 4);
                    }
                }
            }
        }
    }

    /**
     * Clears the talkspurt id, so the next transmission must set a fresh one on its seq-0 frame.
     * It then releases the media controller and drops one focus hold.
     */
    public final void endSession() {
        currentTalkspurtUuid = null;
        MultiTypeHolder controller = this.mMediaController;
        if (controller != null) {
            controller.release();
        }
        releaseAudioFocusHold();
    }

    /**
     * The compare-and-set makes repeated or concurrent calls return early after the first. The
     * order is: cancel the timer, stop reconnects, cancel both alarms, release media and focus,
     * and disconnect the socket. Only then does it tell activities to close, clear serviceRunning
     * and leave the foreground.
     */
    public final void stopService() {
        // Only the first caller performs the shutdown
        if (!mStopped.compareAndSet(false, true)) {
            return;
        }
        mainHandler.removeCallbacks(mStopTask);
        stopReconnectLoop();
        SessionKeepaliveReceiver.cancelAlarm(this, "net.jalrimex.android.pttclient.action.SQUAWK_ALARM");
        SessionKeepaliveReceiver.cancelAlarm(this, "net.jalrimex.android.pttclient.action.UDP_KEEPALIVE_ALARM");
        MultiTypeHolder controller = this.mMediaController;
        if (controller != null) {
            controller.forceRelease();
        }
        releaseMediaSession();
        if (mRealtimeChannel != null) {
            logConnDebug("service stop: calling mRealtimeChannel.disconnect()");
            mRealtimeChannel.disconnect();
        }
        Intent intent = new Intent();
        intent.setAction("net.jalrimex.android.pttclient.intent.action.STOP_ACTIVITY");
        getApplicationContext().sendBroadcast(intent);
        ((PTTClientApplication) getApplication()).serviceRunning = Boolean.FALSE;
        stopForeground(true);
        stopSelf();
    }

    /**
     * The DNI key is always stored; the KEM key is written only when non-empty, so an absent one
     * does not overwrite a stored one.
     */
    public final void storePeerKey(int talkgroup, String key, String peerDni, String kemKey) {
        contactStore.storeDniKey(key, talkgroup, peerDni);
        if (kemKey != null && !kemKey.isEmpty()) {
            contactStore.storeKemKey(talkgroup, kemKey);
        }
    }

    /**
     * The profile value is in tens of milliseconds; four pulses start at 0, 300, 600 and 900 ms.
     * Example: a value of 15 gives four 150 ms pulses; a value of 0 or below plays nothing.
     */
    public final void playAlertTones(boolean isReminder) {
        String cfgKey = isReminder ? "TONE_ALERT_REMINDER" : "TONE_ALERT_RX";
        int duration = ((PTTClientApplication) getApplication()).getProfileStore().getInt(cfgKey);
        if (duration > 0) {
            int ms = duration * 10;
            for (int i = 0; i < 4; i++) {
                uiHandler.postDelayed(new AffiliateTask(this, ms, 1), i * 300L);
            }
        }
    }

    /**
     * Same scaling as alert tones, but two pulses at 0 and 200 ms.
     */
    public final void playDmTones(boolean isReminder) {
        String cfgKey = isReminder ? "TONE_DM_REMINDER" : "TONE_DM_RX";
        int duration = ((PTTClientApplication) getApplication()).getProfileStore().getInt(cfgKey);
        if (duration > 0) {
            int ms = duration * 10;
            for (int i = 0; i < 2; i++) {
                uiHandler.postDelayed(new AffiliateTask(this, ms, 2), i * 200L);
            }
        }
    }

    public final void playToneEvent(int tone, int durationMs, String toneName) {
        CompatUtils.prefetchIfPresent(audioConfig, ((PTTClientApplication) getApplication()).getProfileStore(), toneName, tone, durationMs);
    }

    /**
     * Vibrates 150 ms only when the TONE_PTT_RX_BEGIN profile entry has a non-zero second element
     * and the application allows vibration; failures are logged.
     */
    public final void playVibration() {
        int[] cfg = (int[]) ((HashMap) ((PTTClientApplication) getApplication()).getProfileStore().getAll())
                .get("TONE_PTT_RX_BEGIN");
        if ((cfg != null ? cfg[1] : 0) != 0 && ((PTTClientApplication) getApplication()).isVibrationAllowed()) {
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffect.createOneShot(150L, VibrationEffect.DEFAULT_AMPLITUDE));
                    return;
                }
                vibrator.vibrate(150L);
            } catch (Exception e) {
                Log.w("SocketService", "playVibration TONE_PTT_RX_BEGIN", e);
            }
        }
    }

    /**
     * The server URL serves as the system id that scopes stored messages; it is "" when unset.
     */
    public final String getSystemId() {
        String systemId = ((PTTClientApplication) getApplication()).serverUrl;
        if (systemId != null) {
            return systemId;
        }
        return "";
    }

    public final void runOnExecutor(Runnable runnable) {
        ExecutorService service = executor;
        if (!service.isShutdown()) {
            service.execute(runnable);
        }
    }

    /**
     * Replies with status_code, status_message and publicKey. On 200 with a KEM key, both kemPub
     * and publicKey carry the Base64 KEM key; otherwise publicKey is the encoded legacy key or "".
     * Other status codes send an empty publicKey. If building the JSON fails, the ack gets the raw
     * code and message instead.
     */
    public final void sendJsonAck(io.socket.client.Ack ack, int statusCode, String statusMessage) {
        if (ack != null) {
            try {
                JSONObject reply = new JSONObject();
                reply.put("status_code", statusCode);
                reply.put("status_message", statusMessage);
                if (statusCode == 200) {
                    PTTClientApplication application = (PTTClientApplication) getApplication();
                    byte[] kemKey = application.kemPublicKey;
                    if (kemKey != null) {
                        String encoded = Base64.encodeToString(kemKey, Base64.NO_WRAP);
                        reply.put("kemPub", encoded);
                        reply.put("publicKey", encoded);
                    } else {
                        Key key = application.publicKey;
                        String encoded;
                        if (key != null) {
                            encoded = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
                        } else {
                            encoded = "";
                        }
                        reply.put("publicKey", encoded != null ? encoded : "");
                    }
                } else {
                    reply.put("publicKey", "");
                }
                ack.call(reply);
            } catch (Exception e) {
                Log.e("SocketService", "Failed to create JSON Ack", e);
                ack.call(statusCode, statusMessage);
            }
        }
    }

    /**
     * Broadcasts the intent to the activity.
     */
    public final void broadcastIntent(Intent intent) {
        // Restricting the package keeps these intents inside the app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sends a voice frame over UDP when possible, otherwise over the socket.
     */
    public final void sendVoiceData(JSONObject message) {
        ControllerSession channel = mRealtimeChannel;
        if (channel != null && channel.socket.connected()) {
            PttApplicationBase base = (PttApplicationBase) getApplication();
            ParsedVoiceMessage parsed;
            try {
                parsed = EventMessageFactory.parseMediaFields(message);
            } catch (JSONException e) {
                Log.w("SocketService", "[UDP-GATE] parseMediaFields failed \u2014 emit TCP", e);
                emitVoiceDataTcp(message);
                return;
            }
            int seq = parsed.seq;
            // The seq-0 frame starts a talkspurt and sets the UUID; later frames reuse it even if
            // theirs is absent.
            if (seq == 0) {
                String uuid = parsed.talkspurtUuid;
                if (uuid != null && uuid.length() > 0) {
                    this.currentTalkspurtUuid = uuid;
                }
            }
            String talkspurtUuid = this.currentTalkspurtUuid;
            PTTClientApplication application = (PTTClientApplication) base;
            String myDni = application.getGroupId();
            String peerDni = application.getDni();
            Object tgid = PlatformTrust.tgidToValue(application.peerId, peerDni);
            String ivText = parsed.iv;
            byte[] iv = ivText != null && ivText.length() > 0 ? Base64.decode(ivText, Base64.NO_WRAP) : new byte[0];
            String payloadText = parsed.payload;
            byte[] payload;
            // A payload that is not valid Base64 is passed to the packet builder as null rather
            // than aborting the send.
            if (payloadText != null) {
                try {
                    payload = Base64.decode(payloadText, Base64.NO_WRAP);
                } catch (IllegalArgumentException e) {
                    payload = null;
                }
            } else {
                payload = null;
            }
            PacketPlan plan;
            try {
                boolean udpPathActive = application.udpPathActive;
                UdpVoiceSocket udp = this.udpTransport;
                boolean noUdp = udp == null;
                String notReadyReason = udp != null ? udp.getNotReadyReason() : null;
                boolean udpReady = udp != null && notReadyReason == null;
                UdpVoiceSocket udpForToken = this.udpTransport;
                String token = udpForToken != null ? udpForToken.getSessionToken() : null;
                UdpVoiceSocket udpForHost = this.udpTransport;
                String host = udpForHost != null ? udpForHost.getServerHost() : null;
                UdpVoiceSocket udpForAddress = this.udpTransport;
                plan = PacketCodec.buildPacket(seq, talkspurtUuid, myDni, udpPathActive, noUdp, udpReady, notReadyReason, token,
                        "host=" + host + " address=" + (udpForAddress != null ? udpForAddress.getServerAddress() : null), message, tgid,
                        iv, payload);
            } catch (Exception e) {
                Log.w("SocketService",
                        "[UDP-GATE] plan/build exception seq=" + seq
                        + " \u2014 clearing UDP path flag, emitting TCP for this frame", e);
                application.udpPathActive = false;
                broadcastUpdateActivity();
                emitVoiceDataTcp(message);
                return;
            }
            // Reached when plan.a is set or plan.c holds bytes. When both are unset the frame is
            // sent on neither path.
            if (plan.a || (byte[]) plan.c != null) {
                byte[] packet = (byte[]) plan.c;
                if (packet != null) {
                    try {
                        // A true return counts as sent; only the seq-0 success is logged, to keep
                        // per-frame logging quiet.
                        if (this.udpTransport.sendDatagram(this.udpTransport.encodeFrame(packet))) {
                            if (seq == 0) {
                                Log.d("IO_EMIT_VOICE_DATA", "transport=UDP seq=0");
                                Log.d("SocketService", "[UDP-GATE] ok seq=0 pktLen=" + ((byte[]) plan.c).length);
                            }
                            return;
                        }
                        Log.w("SocketService",
                                "[UDP-GATE] sendVoicePacket_false seq=" + seq + " pktLen=" + ((byte[]) plan.c).length
                                + " \u2014 clearing UDP path flag, emitting TCP for this frame");
                    } catch (Exception e) {
                        Log.w("SocketService",
                                "[UDP-GATE] UDP TX exception seq=" + seq
                                + " \u2014 clearing UDP path flag, emitting TCP for this frame", e);
                    }
                    application.udpPathActive = false;
                    broadcastUpdateActivity();
                    emitVoiceDataTcp(message);
                    return;
                }
                // With plan.c null, plan.e is logged as a warning, plan.b clears the UDP path flag
                // and plan.d gives the fallback reason. The frame then goes out over TCP.
                String warning = (String) plan.e;
                if (warning != null) {
                    Log.w("SocketService", warning);
                }
                if (plan.b) {
                    application.udpPathActive = false;
                    broadcastUpdateActivity();
                }
                String reason = (String) plan.d;
                if (reason != null) {
                    if (seq == 0) {
                        Log.d("SocketService", "[UDP-GATE] TCP fallback seq=0 ".concat(reason));
                    } else {
                        Log.v("SocketService", "[UDP-GATE] TCP fallback seq=" + seq + " " + reason);
                    }
                }
                emitVoiceDataTcp(message);
            }
            return;
        }
        StringBuilder builder = new StringBuilder("[UDP-GATE] skip emit (no TCP socket) connected=");
        ControllerSession current = mRealtimeChannel;
        Log.v("SocketService", builder.append(current != null && current.socket.connected()).toString());
    }

    /**
     * Updating lastPlaybackMillis keeps the route held during the arbitration window even though
     * nothing plays. In auto-answer mode UI refreshes are throttled to one per 400 ms: calls at 0,
     * 100 and 450 ms refresh at 0 and 450.
     */
    public final void markRxUndecryptable(PttApplicationBase application) {
        ((PTTClientApplication) application).rxDecodeFailed = true;
        lastPlaybackMillis = System.currentTimeMillis();
        if (!((PTTClientApplication) application).autoAnswer) {
            new BackgroundTask4(this, 2).execute(new String[0]);
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastRxRefreshMillis >= 400L) {
            lastRxRefreshMillis = now;
            broadcastUpdateActivity();
        }
    }

    /**
     * Synchronized on this service, like the creation of mReconnectLoop in onStartCommand, so a
     * stop cannot interleave with that creation.
     */
    public final synchronized void stopReconnectLoop() {
        ReconnectLoop loop = mReconnectLoop;
        if (loop != null) {
            loop.stop();
        }
    }

    /**
     * Zeroes the hold count before releasing focus, so later releaseAudioFocusHold calls stay at
     * zero. On API 21+ the MediaSession is deactivated and released; below that the media button
     * receiver is unregistered.
     */
    public final void releaseMediaSession() {
        synchronized (mAudioFocusLock) {
            mTxAudioFocusHold = 0;
        }
        releaseAudioFocus();
        if (Build.VERSION.SDK_INT >= 21) {
            Object session = this.mediaSession;
            if (session != null) {
                MediaSession ms = (MediaSession) session;
                PlatformCompat.deactivateSession(ms);
                ms.release();
            }
        } else {
            ComponentName receiver = this.mMediaButtonReceiver;
            if (receiver != null) {
                try {
                    f_mAudioManager.unregisterMediaButtonEventReceiver(receiver);
                } catch (Exception ignored) {}
                this.mMediaButtonReceiver = null;
            }
        }
        this.mediaSession = null;
    }

    public final void broadcastUpdateActivity() {
        Intent intent = new Intent();
        intent.setAction("net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT");
        intent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Sets the transmit target: a talkgroup, or a device when talkgroup is 0 and a target DNI is
     * set. It stores the target in prefs and records it as a contact. It then reconciles the
     * peer's public key with the stored one and selects ML-KEM or RSA keys for transmit. Last, it
     * may start VOX, plays a confirm tone and re-affiliates the scan list.
     */
    public final void updateTargetTalkgroup(int talkgroup, String mode, String clearTG, String first, Boolean flag,
            Boolean extraFlag) {
        Log.d("SocketService", "updateTargetTalkgroup()");
        PTTClientApplication application = (PTTClientApplication) getApplication();
        // Keep the target DNI when the target is a device
        if (talkgroup != 0 || application.getDni().isEmpty()) {
            application.peerId = talkgroup;
            application.targetPeerDni = "";
        }
        application.accessCode = clearTG;
        application.pttMode = mode;
        application.targetFlag = flag;
        application.debugMode = extraFlag;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("targetTGID", application.peerId);
        if (!application.getDni().isEmpty()) {
            editor.putString("targetPeerDni", application.getDni());
        } else {
            editor.remove("targetPeerDni");
        }
        // commit writes synchronously, so targetTGID and targetPeerDni are on disk before the
        // method continues.
        editor.commit();
        // Read now; the default -999 means no VOX target, so the start check at the end fails.
        int initVOXTGID = prefs.getInt("VOXTargetTGID", -999);
        boolean isDNI = true;
        int channelId;
        // A device target is stored under a talkgroup derived from its DNI
        if (talkgroup == 0 && !application.getDni().isEmpty()) {
            channelId = Math.abs(application.getDni().hashCode());
            // A hash of 0 is bumped to 1, because 0 already means a device target.
            if (channelId == 0) {
                channelId = 1;
            }
        } else {
            channelId = talkgroup;
        }
        String dni = application.getDni();
        // Only a 16-character target DNI stores the key with its DNI; otherwise it is stored by
        // channel id alone.
        if (dni == null || dni.length() != 16) {
            isDNI = false;
        }
        if (contactStore.insertTalkgroup(new ContactRecord(System.currentTimeMillis() / 1000L, clearTG, channelId)) < 0L) {
            contactStore.touchChannel(channelId, clearTG);
        }
        if (Objects.equals(first, "")) {
            ((PTTClientApplication) getApplication()).targetPublicKey = null;
        } else {
            ContactRecord stored;
            try {
                stored = contactStore.getTalkgroup(channelId);
            } catch (Exception e) {
                // Lookup failures propagate to the caller as unchecked exceptions instead of
                // continuing with an unknown key state.
                throw new RuntimeException(e);
            }
            keyCheck: {
                // With no stored contact row, nothing is stored and no warning is raised.
                if (stored != null && stored.publicKey == null) {
                    if (isDNI) {
                        contactStore.storeDniKey(first, channelId, dni);
                    } else {
                        contactStore.storeKey(channelId, first);
                    }
                } else if (stored != null) {
                    String storedKey = stored.publicKey;
                    if (!Objects.equals(storedKey, first)) {
                        if (storedKey != null && first != null) {
                            byte[] previousKey = decodeBase64ToBytes(storedKey);
                            byte[] newKey = decodeBase64ToBytes(first);
                            // ML-DSA to ML-KEM upgrade, or the same ML-KEM key in another encoding
                            if (previousKey != null && newKey != null && (previousKey.length == 1952 && newKey.length == 1184
                                    || previousKey.length == 1184 && newKey.length == 1184 && Arrays.equals(previousKey, newKey))) {
                                byte[] kemKey = decodeBase64ToBytes(first);
                                if (kemKey != null && kemKey.length == 1184) {
                                    contactStore.storeKemKey(channelId, first);
                                }
                                break keyCheck;
                            }
                        }
                        PttDatabase messageDb = keyStore;
                        String warning = "WARNING: PUBLIC KEY CHANGED FOR PEER " + channelId
                                + "\nThis means that the peer ID has been assigned to a different device than previously. This is likely legitimate but care should be taken to understand this has occurred.";
                        long timestamp = System.currentTimeMillis() / 1000L;
                        // The warning is written as a PKUPD row in textmessages for the channel,
                        // scoped to the message store's system id, and announced by a notification
                        // before the new key is stored.
                        SQLiteDatabase writableDatabase = messageDb.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("peer", Integer.valueOf(channelId));
                        values.put("direction", Integer.valueOf(0));
                        values.put("message", warning);
                        values.put("iv", "");
                        values.put("timestamp", Long.valueOf(timestamp));
                        values.put("readindicator", Integer.valueOf(0));
                        values.put("msgtype", "PKUPD");
                        values.put("msgpriority", Integer.valueOf(0));
                        values.put("peer_address", "");
                        values.put("system_id", messageDb.getSystemId());
                        writableDatabase.insert("textmessages", null, values);
                        alertNotifier.showInfoNotification("WARNING: PUBLIC KEY CHANGED", "PUBLIC KEY CHANGED");
                        new Thread(new ServiceTask(this, 5)).start();
                        if (isDNI) {
                            contactStore.storeDniKey(first, channelId, dni);
                        } else {
                            contactStore.storeKey(channelId, first);
                        }
                    }
                }
            }
            // A 1184-byte key selects ML-KEM for transmit and clears the RSA key; anything else
            // clears the KEM key and is parsed as RSA, which may leave both null.
            byte[] data = decodeBase64ToBytes(first);
            if (data != null && data.length == 1184) {
                ((PTTClientApplication) getApplication()).targetKemPublicKey = data;
                ((PTTClientApplication) getApplication()).targetPublicKey = null;
            } else {
                ((PTTClientApplication) getApplication()).targetKemPublicKey = null;
                PublicKey key = getPublicKeyFromBase64(first);
                ((PTTClientApplication) getApplication()).targetPublicKey = key;
            }
        }
        // Start the VOX transmit once its target is configured
        if (initVOXTGID >= 0 && initVOXTGID == talkgroup) {
            ((PTTClientApplication) getApplication()).alertActive = Boolean.FALSE;
            Intent sendIntent = new Intent();
            sendIntent.setAction("net.jalrimex.android.pttclient.intent.action.START_VOX_TRANSMIT");
            getApplicationContext().sendBroadcast(sendIntent);
        }
        try {
            playToneEvent(97, 150, "TONE_ALERT_TX_CONFIRM");
        } catch (Exception e) {
            Log.d("SocketService", "ex:" + e.toString());
        }
        affiliateScanAll();
    }

    /**
     * Checks the speaker's public key against its DNI or UUID and the talkspurt signature on the first frame.
     */
    public final boolean verifySpeakerSignature(VoiceFrame frame) {
        ParsedVoiceMessage parsed = frame.parsed;
        String peerKey = frame.peerKey;
        if (frame.seq == 0) {
            String talkspurtUuid = parsed.talkspurtUuid;
            if (talkspurtUuid != null) {
                String talkspurtSig = parsed.talkspurtSig;
                if (talkspurtSig != null) {
                    String srcPubKey = parsed.srcPubKey;
                    if (srcPubKey != null && !srcPubKey.isEmpty()) {
                        byte[] keyBytes;
                        try {
                            keyBytes = Base64.decode(srcPubKey, Base64.NO_WRAP);
                        } catch (Exception e) {
                            Log.e("SocketService", "[PTT-v2] verify error", e);
                            Log.d("SocketService", "[v2-rx] return: verify exception");
                            return false;
                        }
                        ConcurrentHashMap cache = peerKeys;
                        try {
                            PublicKey key = (PublicKey) cache.get(peerKey);
                            if (key == null) {
                                // A key cached for this peer takes precedence over the srcPubKey
                                // bytes carried in the frame.
                                key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
                            }
                            String srcDni = parsed.srcDni;
                            if (srcDni.length() == 16 && DniUtils.isValidDni(srcDni)) {
                                String expectedDni = DniUtils.fromPublicKey(key);
                                if (expectedDni == null || !expectedDni.equals(srcDni)) {
                                    Log.e("SocketService", "[PTT-v2] DNI/key mismatch");
                                    Log.d("SocketService", "[v2-rx] return: DNI mismatch");
                                    return false;
                                }
                            } else {
                                // UUID is the first 8 bytes of the key's SHA-256 in hex
                                byte[] encoded = key.getEncoded();
                                byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded);
                                StringBuilder builder = new StringBuilder(16);
                                for (int i = 0; i < 8; i++) {
                                    // Each byte is masked to 0..255 and printed as two hex digits,
                                    // giving 16 characters; digest bytes 0x0a, 0xff give "0aff" at
                                    // the start.
                                    builder.append(String.format("%02x", Integer.valueOf(digest[i] & 0xff)));
                                }
                                String expected = builder.toString();
                                if (!expected.equalsIgnoreCase(peerKey)) {
                                    Log.e("SocketService",
                                            "[PTT-v2] UUID/key hash mismatch peerKey=" + peerKey + " expected=" + expected);
                                    Log.d("SocketService", "[v2-rx] return: UUID mismatch");
                                    return false;
                                }
                            }
                            Signature signature = CompatUtils.getSha256RsaSignature(null);
                            signature.initVerify(key);
                            signature.update(talkspurtUuid.getBytes(StandardCharsets.UTF_8));
                            if (!signature.verify(Base64.decode(talkspurtSig, Base64.NO_WRAP))) {
                                Log.e("SocketService", "[PTT-v2] SIG_FAIL peerKey=" + peerKey + " talkspurt=" + parsed.talkspurt);
                                Log.d("SocketService", "[v2-rx] return: sig verify fail");
                                return false;
                            }
                            // Cached only after every check passed, so a failed talkspurt never
                            // adds a key.
                            cache.put(peerKey, key);
                            return true;
                        } catch (Exception e) {
                            Log.e("SocketService", "[PTT-v2] verify error", e);
                            Log.d("SocketService", "[v2-rx] return: verify exception");
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * A non-empty IV selects the encrypted path. A cached group key needs a 12-byte IV and
     * decrypts with AES-GCM using "tg:<tgid>" as additional data; other frames go to
     * mDecryptRouter, where status 2 means drop. Without an IV, group-mode reception is flagged
     * clear and the payload bytes are decoded once more as Base64 text.
     */
    public final FrameResult decryptVoicePayload(VoiceFrame frame, JSONObject message, String transport) {
        PttApplicationBase application = (PttApplicationBase) getApplication();
        byte[] iv = frame.iv;
        byte[] payload = frame.payload;
        String mode = frame.mode;
        String peerKey = frame.peerKey;
        int seq = frame.seq;
        ParsedVoiceMessage parsed = frame.parsed;
        if (iv != null && iv.length > 0) {
            if (isGroupOrBroadcastMode(mode)) {
                ((PTTClientApplication) application).rxClear = false;
            }
            SecretKeySpec groupKey = (SecretKeySpec) groupSessionKeys.get(peerKey);
            if (groupKey != null) {
                // A group frame with an IV of any other length is dropped before decryption is
                // tried.
                if (iv.length != 12) {
                    Log.d("SocketService", "[v2-rx] return: group iv len");
                    return new FrameResult(true, null);
                }
                try {
                    byte[] opus = CompatUtils.aesGcmDecrypt(groupKey, iv,
                            ("tg:" + PlatformTrust.readTgid(message)).getBytes(StandardCharsets.UTF_8), payload);
                    return new FrameResult(false, opus);
                } catch (AEADBadTagException e) {
                    Log.d("SocketService", "[v2-rx] group GCM discard");
                    if (isGroupOrBroadcastMode(mode)) {
                        markRxUndecryptable(application);
                    }
                    return new FrameResult(true, null);
                } catch (Exception e) {
                    Log.e("SocketService", "[v2] group decrypt failed", e);
                    if (isGroupOrBroadcastMode(mode)) {
                        markRxUndecryptable(application);
                    }
                    return new FrameResult(true, null);
                }
            }
            DecryptOutcome outcome;
            try {
                outcome = mDecryptRouter.routeDecrypt(message, transport, parsed, payload, iv, peerKey, mode, seq);
            } catch (Exception e) {
                Log.e("SocketService", "[v2] decrypt router failed", e);
                return new FrameResult(true, null);
            }
            if (outcome.status == 2) {
                return new FrameResult(true, null);
            }
            return new FrameResult(false, outcome.data);
        }
        Log.d("SocketService", "[v2-rx] unencrypted path seq=" + seq);
        if (isGroupOrBroadcastMode(mode)) {
            PTTClientApplication app = (PTTClientApplication) application;
            app.rxClear = true;
            app.rxGroupKeyId = "";
        }
        try {
            // parseVoiceFrame has already Base64-decoded the payload; on this path those bytes are
            // themselves Base64 text.
            byte[] decoded = Base64.decode(payload, Base64.DEFAULT);
            Log.d("SocketService",
                    new StringBuilder("[v2-rx] decodeVoice ok seq=").append(seq).append(" decoded.len=")
                    .append(decoded != null ? decoded.length : 0).toString());
            return new FrameResult(false, decoded);
        } catch (Exception e) {
            Log.e("SocketService", "[v2] decodeVoice failed", e);
            Log.d("SocketService", "[v2-rx] return: decodeVoice exception");
            return new FrameResult(true, null);
        }
    }

    /**
     * Resets the shown group key id on each group-mode seq-0 frame. A "GRP:v1:" field takes the
     * key id after the 7-character prefix, trimmed and lowercased: " AB12 " gives "ab12". An
     * unexpired inventory key is cached as the peer's AES key and true is returned. Missing,
     * expired or failing keys return false and, in group mode, mark reception undecryptable;
     * frames without such a field return true.
     */
    public final boolean handleGroupKeySeq0(VoiceFrame frame) {
        PttApplicationBase application = (PttApplicationBase) getApplication();
        int seq = frame.seq;
        String peerKey = frame.peerKey;
        String mode = frame.mode;
        if (seq == 0 && isGroupOrBroadcastMode(mode)) {
            ((PTTClientApplication) application).rxGroupKeyId = "";
        }
        String keyField = frame.keyField;
        if (keyField != null && !keyField.isEmpty() && keyField.startsWith("GRP:v1:")) {
            try {
                if (keyField.startsWith("GRP:v1:")) {
                    String keyId = keyField.substring(7).trim().toLowerCase();
                    if (keyId.length() != 0) {
                        KeyEntry entry = ((PTTClientApplication) getApplication()).getVoiceController().getKeyEntry(keyId);
                        if (entry != null && !entry.isExpired(System.currentTimeMillis())) {
                            groupSessionKeys.put(peerKey, CompatUtils.toAes256Key(entry.keyBytes));
                            ((PTTClientApplication) getApplication()).rxGroupKeyId = keyId;
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("SocketService", "handleGroupKeySeq0", e);
            }
            Log.d("SocketService", "[v2-rx] return: GRP key missing/expired");
            if (isGroupOrBroadcastMode(mode)) {
                markRxUndecryptable(application);
            }
            return false;
        }
        return true;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService("power");
        mPowerManager = pm;
        if (pm != null) {
            (this.mSquawkWakeLock = pm.newWakeLock(1, "pttclient::SquawkWakeLock")).setReferenceCounted(false);
            (this.mReconnectWakeLock = mPowerManager.newWakeLock(1, "pttclient::ReconnectWakeLock")).setReferenceCounted(false);
            (mUdpRxWakeLock = mPowerManager.newWakeLock(1, "pttclient::UdpRxBridgeWakeLock")).setReferenceCounted(false);
        }
        ((PTTClientApplication) getApplication()).socketService = this;
        mMediaController = new MultiTypeHolder(this);
        Application application = getApplication();
        alertNotifier = new NotificationHelper(application);
        vibrator = (Vibrator) getSystemService("vibrator");
        f_mAudioManager = (AudioManager) getSystemService("audio");
        PTTClientApplication app = (PTTClientApplication) getApplication();
        DeviceProfile audioProf = app.keyMapper;
        if (audioProf != null) {
            audioConfig = audioProf;
        } else {
            (audioConfig = new DeviceProfile()).applyModelDefaults();
            app.keyMapper = audioConfig;
        }
        try {
            int toneVolume = audioConfig.toneVolume;
            toneGenerator = new ToneGenerator(3, toneVolume);
        } catch (Exception e) {
            Log.e("SocketService", e.toString());
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.jalrimex.android.pttclient.intent.action.UPDATE_SCAN_LIST");
        intentFilter.addAction("net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG");
        intentFilter.addAction("net.jalrimex.android.pttclient.intent.action.SEND_PTT_ALERT");
        int build = Build.VERSION.SDK_INT;
        if (build >= 33) {
            // On API 33+ the app-action receiver is registered as exported, while the headset and
            // screen-on receivers are registered as not exported.
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }
        IntentFilter headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        if (build >= 33) {
            registerReceiver(mHeadsetReceiver, headsetFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHeadsetReceiver, headsetFilter);
        }
        IntentFilter screenOnFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        if (build >= 33) {
            registerReceiver(mScreenOnReceiver, screenOnFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mScreenOnReceiver, screenOnFilter);
        }
        if (build >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService("notification");
            manager.createNotificationChannel(new NotificationChannel("net.jalrimex.android.pttclient",
                    "App Service", 3));
            manager.createNotificationChannel(new NotificationChannel("net.jalrimex.android.pttclient",
                    "Download Info", 3));
            manager.createNotificationChannel(new NotificationChannel("ptt_key_expiry", "Key expiry", 2));
        }
        if (build >= 21) {
            if (mReconnectLoop == null) {
                mReconnectLoop = new ReconnectLoop(new SocketHost(this), BackoffPolicy.SYSTEM, this.mReconnectWakeLock);
            }
            ReconnectLoop loop = mReconnectLoop;
            // Drop any earlier network callback before registering a new one
            ConnectivityManager previousManager = loop.connectivityManager;
            if (previousManager != null) {
                NetworkWatcher previousCallback = loop.networkCallback;
                if (previousCallback != null) {
                    try {
                        previousManager.unregisterNetworkCallback(previousCallback);
                    } catch (RuntimeException ignored) {}
                }
            }
            loop.connectivityManager = null;
            loop.networkCallback = null;
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
            if (connectivityManager != null) {
                // The callback is stored on the loop together with its manager, so onDestroy can
                // unregister it later.
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(12).build(),
                        loop.networkCallback = new NetworkWatcher(loop));
                loop.connectivityManager = connectivityManager;
                String message = "NetworkCallback registered (API " + build + ")";
                loop.service.log(message);
            }
        }
    }

    @Override
    public final void onDestroy() {
        SocketEventHandler auth = this.mAuth;
        if (auth != null) {
            AuthSession authSession = auth.session;
            ControllerSession boundChannel = authSession.channel;
            if (boundChannel != null) {
                boundChannel.socket.off("server_challenge");
                authSession.channel.socket.off("session_token");
                authSession.channel = null;
            }
            authSession.ready = false;
            this.mAuth = null;
        }
        // The app's socket outlives this service: the listeners registered at its start go with it.
        if (mRealtimeChannel != null) {
            mRealtimeChannel.socket.off();
        }
        ((PTTClientApplication) getApplication()).socketService = null;
        SessionKeepaliveReceiver.cancelAlarm(this, "net.jalrimex.android.pttclient.action.SQUAWK_ALARM");
        SessionKeepaliveReceiver.cancelAlarm(this, "net.jalrimex.android.pttclient.action.UDP_KEEPALIVE_ALARM");
        ((PTTClientApplication) getApplication()).udpTransport = null;
        UdpVoiceSocket udp = this.udpTransport;
        if (udp != null) {
            // The transport is marked closed and its token cleared under tokenLock before its
            // thread is interrupted and its channel closed.
            udp.closed.set(true);
            PowerManager.WakeLock udpWakeLock = udp.wakeLock;
            if (udpWakeLock != null && udpWakeLock.isHeld()) {
                try {
                    udp.wakeLock.release();
                } catch (RuntimeException ignored) {}
            }
            synchronized (udp.tokenLock) {
                udp.token = null;
                udp.tokenTimestamp = 0L;
            }
            udp.remoteAddress = null;
            AbstractInterruptibleChannel channel = udp.channel;
            // Both fields are read and nulled before interrupting and closing, and the transport
            // is dropped from this service at the end.
            udp.channel = null;
            Thread rxThread = udp.rxThread;
            udp.rxThread = null;
            if (rxThread != null) {
                rxThread.interrupt();
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {}
            }
            this.udpTransport = null;
        }
        stopReconnectLoop();
        PowerManager.WakeLock udpRxWakeLock = this.mUdpRxWakeLock;
        if (udpRxWakeLock != null && udpRxWakeLock.isHeld()) {
            try {
                this.mUdpRxWakeLock.release();
            } catch (RuntimeException ignored) {}
        }
        PowerManager.WakeLock squawkWakeLock = this.mSquawkWakeLock;
        if (squawkWakeLock != null && squawkWakeLock.isHeld()) {
            this.mSquawkWakeLock.release();
        }
        PowerManager.WakeLock reconnectWakeLock = this.mReconnectWakeLock;
        if (reconnectWakeLock != null && reconnectWakeLock.isHeld()) {
            try {
                this.mReconnectWakeLock.release();
            } catch (RuntimeException ignored) {}
        }
        MultiTypeHolder controller = this.mMediaController;
        if (controller != null) {
            controller.forceRelease();
        }
        releaseMediaSession();
        mPlaybackRunning = false;
        Thread thread = mPlaybackThread;
        if (thread != null) {
            thread.interrupt();
        }
        OpusDecoder decoder = this.opusDecoder;
        if (decoder != null) {
            decoder.release();
            this.opusDecoder = null;
        }
        ToneGenerator tones = this.toneGenerator;
        if (tones != null) {
            tones.release();
            this.toneGenerator = null;
        }
        mainHandler.removeCallbacks(mStopTask);
        uiHandler.removeCallbacks(mKeepaliveTask);
        uiHandler.removeCallbacks(idleCheckTask);
        executor.shutdown();
        ReconnectLoop loop = mReconnectLoop;
        if (loop != null && Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager cm0 = loop.connectivityManager;
            if (cm0 != null) {
                NetworkWatcher netCb0 = loop.networkCallback;
                if (netCb0 != null) {
                    try {
                        cm0.unregisterNetworkCallback(netCb0);
                    } catch (RuntimeException ignored) {}
                }
            }
            loop.connectivityManager = null;
            loop.networkCallback = null;
        }
        super.onDestroy();
        SocketBroadcastReceiver receiver = this.mBroadcastReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        try {
            // These two unregisters are wrapped because unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            unregisterReceiver(mHeadsetReceiver);
        } catch (IllegalArgumentException ignored) {}
        try {
            unregisterReceiver(mScreenOnReceiver);
        } catch (IllegalArgumentException ignored) {}
        ((PTTClientApplication) getApplication()).serviceRunning = Boolean.FALSE;
        Log.i("SocketService", "In onDestroy");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        logConnInfo("onStartCommand action=" + action + " startId=" + startId + " flags=" + flags + " endpoint="
                + getEndpointLabel() + " " + describeSocket(mRealtimeChannel));
        if (action.equals("net.jalrimex.android.pttclient.action.startforeground")) {
            Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager) getApplicationContext()
                    .getSystemService("activity")).getRunningServices(Integer.MAX_VALUE).iterator();
            boolean isServiceRunningInForeground;
            // Scans running services for this class flagged as foreground; a match returns
            // START_STICKY without repeating setup.
            while (true) {
                if (!iterator.hasNext()) {
                    isServiceRunningInForeground = false;
                    break;
                }
                ActivityManager.RunningServiceInfo info = iterator.next();
                if (SocketService.class.getName().equals(info.service.getClassName()) && info.foreground) {
                    isServiceRunningInForeground = true;
                    break;
                }
            }
            Log.i("SocketService", "Received Start Foreground Intent isServiceRunningInForeground=" + isServiceRunningInForeground);
            if (isServiceRunningInForeground) {
                return START_STICKY;
            }
            PttApplicationBase base = (PttApplicationBase) getApplication();
            Intent startingIntent = new Intent(this, MainActivity.class);
            startingIntent.setAction("net.jalrimex.android.pttclient.action.main");
            startingIntent.setFlags(268468224);
            int sdk = Build.VERSION.SDK_INT;
            PendingIntent startingPendingIntent = sdk >= 31 ? PendingIntent.getActivity(this, 0, startingIntent, 33554432)
                    : PendingIntent.getActivity(this, 0, startingIntent, 1140850688);
            NotificationCompat.Builder startingBuilder = new NotificationCompat.Builder(this, "net.jalrimex.android.pttclient");
            startingBuilder.setContentTitle(getAppLabel());
            startingBuilder.setContentText("Starting\u2026");
            startingBuilder.setSmallIcon(2131230832);
            startingBuilder.setContentIntent(startingPendingIntent);
            startingBuilder.setOngoing(true);
            // A placeholder "Starting…" notification goes up before the heavier setup; the later
            // startForeground with the same id 101 replaces it.
            Notification startingNotification = startingBuilder.build();
            if (sdk >= 29) {
                startForeground(101, startingNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
            } else {
                startForeground(101, startingNotification);
            }
            Settings.Secure.getString(getContentResolver(), "android_id");
            // The stores are tied to the server URL as system id, so data from different servers
            // stays apart.
            inboundStore = new PttDatabase(this, base);
            this.contactStore = new PttDatabase((Context) this, base);
            keyStore = new PttDatabase(this, base, 0);
            messageStore = new TextMessageStore(this, base);
            String systemId = ((PTTClientApplication) base).serverUrl;
            inboundStore.setSystemId(systemId);
            this.contactStore.setSystemId(systemId);
            keyStore.systemIdOverride = systemId == null ? "" : systemId;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
            ((PTTClientApplication) getApplication()).reloadServer();
            pttServerUrl = ((PTTClientApplication) getApplication()).pttServer;
            // Keys and caches from an earlier session are cleared so nothing decrypts or verifies
            // with a previous server's state.
            SessionStore store = mGroupKeys;
            store.sessionKeys = new JSONObject();
            ((ConcurrentHashMap) store.failedFlags).clear();
            ((ConcurrentHashMap) store.retryCounts).clear();
            ((ConcurrentHashMap) store.handshakes).clear();
            ((ConcurrentHashMap) store.talkspurts).clear();
            ((ConcurrentHashMap) store.queuedFrames).clear();
            groupSessionKeys.clear();
            peerKeys.clear();
            ((ConcurrentHashMap) mFloorKeyCache.entries).clear();
            int minBufSizePlayback = AudioTrack.getMinBufferSize(sampleRate, 4, audioEncoding);
            if (minBufSizePlayback <= 0) {
                Log.w("SocketService",
                        "AudioTrack.getMinBufferSize returned " + minBufSizePlayback + "; using fallback buffer");
                // Non-positive results from getMinBufferSize signal an error, so 4096 is used
                // instead.
                minBufSizePlayback = 4096;
            }
            // Twice the minimum, but at least 4096 bytes: a minimum of 1280 gives 4096 and one of
            // 3000 gives 6000.
            int poolBufSize = Math.max(minBufSizePlayback * 2, 4096);
            this.playbackTrackA = createPlaybackTrack(poolBufSize);
            this.playbackTrackB = createPlaybackTrack(poolBufSize);
            AudioTrack trackA = this.playbackTrackA;
            if (trackA != null) {
                applyPreferredOutput(trackA);
            }
            AudioTrack trackB = this.playbackTrackB;
            if (trackB != null) {
                applyPreferredOutput(trackB);
            }
            opusDecoder = OpusDecoder.create();
            Log.d("SocketService", "[rx-init] opusDecoder=".concat("ok"));
            // Start the playback consumer before the socket so the first voice packet has a reader
            mPlaybackQueue = new LinkedBlockingQueue<>(6);
            mPlaybackRunning = true;
            ServiceTask playbackTask = new ServiceTask(this, 0);
            (mPlaybackThread = new Thread(playbackTask, "ptt-playback")).start();
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction("net.jalrimex.android.pttclient.action.main");
            notificationIntent.setFlags(268468224);
            PendingIntent pendingIntent;
            if (sdk >= 31) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 33554432);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 1140850688);
            }
            new Intent(this, SocketService.class).setAction("net.jalrimex.android.pttclient.action.prev");
            BitmapFactory.decodeResource(getResources(), 2131230839);
            // With hideStopAction the ongoing notification has no Stop button. Otherwise its Stop
            // action sends the stopforeground action back to this service.
            if (((PTTClientApplication) getApplication()).hideStopAction) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "net.jalrimex.android.pttclient");
                builder.setContentTitle(getAppLabel());
                String label = getAppLabel();
                builder.setTicker(label);
                String status = ((PTTClientApplication) getApplication()).getStatusText();
                builder.setContentText(status == null || status.length() <= 0 ? getAppLabel() : status);
                builder.setSmallIcon(2131230832);
                builder.setContentIntent(pendingIntent);
                builder.setOngoing(true);
                Notification notification = builder.build();
                if (sdk >= 29) {
                    startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
                } else {
                    startForeground(101, notification);
                }
            } else {
                Intent m_PauseIntent = new Intent(this, SocketService.class);
                m_PauseIntent.setAction("net.jalrimex.android.pttclient.action.stopforeground");
                PendingIntent m_PausePendingIntent = PendingIntent.getService(this, 123, m_PauseIntent, 201326592);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "net.jalrimex.android.pttclient");
                builder.setContentTitle(getAppLabel());
                String label = getAppLabel();
                builder.setTicker(label);
                String status = ((PTTClientApplication) getApplication()).getStatusText();
                builder.setContentText(status == null || status.length() <= 0 ? getAppLabel() : status);
                builder.setSmallIcon(2131230832);
                builder.setContentIntent(pendingIntent);
                builder.addAction(2131230832, "Stop", m_PausePendingIntent);
                builder.setOngoing(true);
                Notification notification = builder.build();
                if (sdk >= 29) {
                    startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
                } else {
                    startForeground(101, notification);
                }
            }
            PttApplicationBase appBase = (PttApplicationBase) getApplication();
            PTTClientApplication _app = (PTTClientApplication) appBase;
            // Reuses the application's socket when there is one, so the connection can outlive
            // this service; otherwise a new one is created. A socket that still cannot be created
            // stops the service.
            Socket socket = _app.socket;
            if (socket == null) {
                logConnInfo("socket acquire: creating new stack (app socket was null) endpoint=" + getEndpointLabel());
                _app.initHttpClient();
                socket = _app.connectSocket(pttServerUrl);
            } else {
                StringBuilder builder = new StringBuilder("socket acquire: reusing app singleton socket endpoint=")
                        .append(getEndpointLabel()).append(" ");
                String id = socket.id();
                logConnInfo(builder.append(new StringBuilder("connected=").append(socket.connected()).append(" id=")
                        .append(id == null ? "null" : id).toString()).toString());
            }
            if (socket == null) {
                logConnError("socket init failed during STARTFOREGROUND_ACTION (rawSocket still null)", null);
                Log.e("SocketService", "Socket init failed during STARTFOREGROUND_ACTION");
                stopSelf();
                return START_NOT_STICKY;
            }
            mRealtimeChannel = new ControllerSession(socket);
            PttApplicationBase udpApp = (PttApplicationBase) getApplication();
            UdpVoiceSocket udp = this.udpTransport;
            // One UDP transport per service, shared with the application; a reused transport only
            // gets its DNI refreshed, with null stored as "".
            if (udp == null) {
                this.udpTransport = new UdpVoiceSocket(new SocketEventHandler2(this, 2), ((PTTClientApplication) udpApp).getGroupId(),
                        mUdpRxWakeLock);
                ((PTTClientApplication) getApplication()).udpTransport = this.udpTransport;
            } else {
                String dni = ((PTTClientApplication) udpApp).getGroupId();
                udp.dni = dni == null ? "" : dni;
            }
            // Must run before mAuth.session is read on the next lines.
            ensureAuthSession();
            Log.d("SocketService",
                    "SVRAUTH registering PttRealtimeSession listeners (connected=" + mRealtimeChannel.socket.connected() + ")");
            SocketEventHandler auth = this.mAuth;
            ControllerSession channel = mRealtimeChannel;
            AuthSession authSession = auth.session;
            if (channel == null) {
                throw new IllegalArgumentException("realtimeChannel");
            }
            // Listeners from a previous channel are removed before binding the new one, so
            // challenge and token events are not handled twice.
            ControllerSession previousChannel = authSession.channel;
            if (previousChannel != null) {
                previousChannel.socket.off("server_challenge");
                authSession.channel.socket.off("session_token");
                authSession.channel = null;
            }
            authSession.ready = false;
            authSession.channel = channel;
            channel.on("server_challenge", new SocketEventHandler(authSession, 1));
            channel.on("session_token", new SocketEventHandler(authSession, 2));
            mRealtimeChannel.on("ptt_call_setup", new SocketEventHandler2(this, 3));
            mRealtimeChannel.on("connect", new SocketEventHandler2(this, 4));
            mRealtimeChannel.on("disconnect", new SocketEventHandler2(this, 5));
            mRealtimeChannel.on("connect_error", new SocketEventHandler2(this, 6));
            mRealtimeChannel.on("error", new SocketEventHandler2(this, 7));
            ControllerSession voiceChannel = mRealtimeChannel;
            SocketHost voiceSink = mCallSetupSink;
            SocketEventHandler2 voiceHandler = new SocketEventHandler2(this, 8);
            if (voiceSink == null) {
                throw new IllegalArgumentException("null");
            }
            // voice_data, udp_session_token and group_info go through ServerEventListener wrappers
            // that pair mCallSetupSink with the service handler.
            voiceChannel.on("voice_data", new ServerEventListener(voiceSink, voiceHandler, 26));
            mRealtimeChannel.on("floor_key_delivery", new SocketEventHandler2(this, 9));
            ControllerSession routeChannel = mRealtimeChannel;
            routeChannel.on("update_target", this.mUpdateTargetListener);
            routeChannel.on("update_talkgroup", this.mUpdateTalkgroupListener);
            routeChannel.on("room_event", this.mRoomEventListener);
            routeChannel.on("update_directory", this.mUpdateDirectoryListener);
            routeChannel.on("target_unavailable", this.mTargetUnavailableListener);
            routeChannel.on("ptt_interrupt", this.mPttInterruptListener);
            ControllerSession statusChannel = mRealtimeChannel;
            statusChannel.on("authenticated", this.mOnWebSocketAuthenticated);
            statusChannel.on("unauthorized", this.mOnWebSocketUnauthorized);
            statusChannel.on("ready", this.mOnWebSocketReady);
            ControllerSession udpChannel = mRealtimeChannel;
            SocketHost udpSink = mCallSetupSink;
            SocketEventHandler2 udpTokenHandler = new SocketEventHandler2(this, 10);
            if (udpSink == null) {
                throw new IllegalArgumentException("null");
            }
            udpChannel.on("udp_session_token", new ServerEventListener(udpSink, udpTokenHandler, 28));
            mRealtimeChannel.on("udp_fallback", new SocketEventHandler2(this, 11));
            mRealtimeChannel.on("register_ok", new SocketEventHandler2(this, 12));
            ControllerSession groupChannel = mRealtimeChannel;
            SocketHost groupSink = mCallSetupSink;
            SocketEventHandler2 groupHandler = new SocketEventHandler2(this, 13);
            if (groupSink == null) {
                throw new IllegalArgumentException("null");
            }
            groupChannel.on("group_info", new ServerEventListener(groupSink, groupHandler, 27));
            mRealtimeChannel.on("jwt_credential", new SocketEventHandler2(this, 14));
            mRealtimeChannel.on("text_data", mTextDataListener);
            ControllerSession keyChannel = mRealtimeChannel;
            PttDatabase contacts = this.contactStore;
            GroupKeyInventory inventory = _app.getVoiceController();
            // Built per session over the new channel and the stores opened above.
            keyBundleDispatcher = new KeyShareManager(keyChannel, _app, contacts, inventory);
            mRealtimeChannel.on("key_share_delivery", new SocketEventHandler2(this, 15));
            mRealtimeChannel.on("key_inbox_batch", new SocketEventHandler2(this, 16));
            mRealtimeChannel.on("dm", new SocketEventHandler2(this, 17));
            mRealtimeChannel.on("dm_ack", new SocketEventHandler2(this, 18));
            mRealtimeChannel.on("ptt_peer_alert", new SocketEventHandler2(this, 19));
            ((PTTClientApplication) getApplication()).serviceRunning = Boolean.TRUE;
            // Re-arms stopService for this session, since a previous stop left the flag set.
            mStopped.set(false);
            // First group-key expiry check; it then repeats every 6 h
            mainHandler.postDelayed(mStopTask, 20000L);
            if (audioFocusListener == null) {
                audioFocusListener = new AudioFocusListener(this);
            }
            MediaSession session = new MediaSession(this, "SocketService");
            session.setCallback(new MediaButtonCallback(this));
            session.setActive(true);
            mediaSession = session;
            // Synchronized like stopReconnectLoop, so creating and starting the loop does not
            // interleave with stopping it.
            synchronized (this) {
                if (mReconnectLoop == null) {
                    mReconnectLoop = new ReconnectLoop(new SocketHost(this), BackoffPolicy.SYSTEM, this.mReconnectWakeLock);
                }
                logConnInfo("reconnect loop starting endpoint=" + getEndpointLabel()
                        + " transport=websocket (engine reconnection disabled)");
                mReconnectLoop.start();
            }
            return START_STICKY;
        }
        if (action.equals("net.jalrimex.android.pttclient.action.change_talkgroup")) {
            Log.i("SocketService", "Clicked CHANGETG_ACTION");
            return START_STICKY;
        }
        if (action.equals("net.jalrimex.android.pttclient.action.play")) {
            Log.i("SocketService", "Clicked Play");
            return START_STICKY;
        }
        if (action.equals("net.jalrimex.android.pttclient.action.next")) {
            Log.i("SocketService", "Clicked Next");
            return START_STICKY;
        }
        // Keepalive and idle checks are cancelled first. With acks pending, the stop waits up to
        // 10 s; onTxReleased ends it sooner when the count reaches zero. With no acks pending,
        // stopService runs at once.
        if (action.equals("net.jalrimex.android.pttclient.action.stopforeground")) {
            Log.i("SocketService", "Received Stop Foreground Intent");
            logConnInfo("service stop: user STOPFOREGROUND endpoint=" + getEndpointLabel() + " " + describeSocket(mRealtimeChannel));
            uiHandler.removeCallbacks(mKeepaliveTask);
            uiHandler.removeCallbacks(idleCheckTask);
            if (mPendingAcks.get() > 0) {
                mStopDeferred = true;
                mDeferredStopHandler.postDelayed(new ServiceTask(this, 3), 10000L);
                Log.i("SocketService", "service stop: deferred \u2014 waiting for " + mPendingAcks.get() + " pending ack(s)");
                return START_STICKY;
            }
            stopService();
        }
        return START_STICKY;
    }

    /**
     * On API 26+ the stored request is abandoned and cleared; older platforms abandon by listener.
     * Nothing happens without an AudioManager.
     */
    public final void releaseAudioFocus() {
        AudioManager audioManager = f_mAudioManager;
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                Object request = this.audioFocusRequest;
                if (request != null) {
                    audioManager.abandonAudioFocusRequest((AudioFocusRequest) request);
                }
                this.audioFocusRequest = null;
                return;
            }
            AudioFocusListener listener = this.audioFocusListener;
            if (listener != null) {
                audioManager.abandonAudioFocus(listener);
            }
        }
    }

    /**
     * Emits affiliatescan for each scan-list talkgroup except the current target, and only while
     * scanning is enabled and the socket is connected.
     */
    public final void affiliateScanAll() {
        ControllerSession channel = mRealtimeChannel;
        if (channel != null && channel.socket.connected() && ((PTTClientApplication) getApplication()).scanEnabled) {
            for (ContactRecord entry : (ArrayList<ContactRecord>) contactStore.getScanTalkgroups()) {
                if (entry.id != ((PTTClientApplication) getApplication()).peerId) {
                    mRealtimeChannel.emit("affiliatescan", new Object[]{entry.id});
                    Log.d("IO_EMIT_AFFILIATESCAN", String.valueOf(entry.id));
                }
            }
        }
    }

    /**
     * Chooses the built-in speaker first, then wired or line outputs, then USB or A2DP Bluetooth,
     * and otherwise the first output listed. Example: outputs [A2DP, speaker] pick the speaker.
     * Failures are logged and leave the track's routing unchanged.
     */
    public final void applyPreferredOutput(AudioTrack track) {
        if (track != null && Build.VERSION.SDK_INT >= 23) {
            AudioManager audioManager = f_mAudioManager;
            if (audioManager != null) {
                try {
                    AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                    if (outputs != null && outputs.length != 0) {
                        AudioDeviceInfo preferred = null;
                        for (AudioDeviceInfo info : outputs) {
                            if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                preferred = info;
                                break;
                            }
                        }
                        if (preferred == null) {
                            for (AudioDeviceInfo info : outputs) {
                                int type = info.getType();
                                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                                        || type == AudioDeviceInfo.TYPE_LINE_ANALOG
                                        || type == AudioDeviceInfo.TYPE_LINE_DIGITAL) {
                                    preferred = info;
                                    break;
                                }
                            }
                        }
                        if (preferred == null) {
                            for (AudioDeviceInfo info : outputs) {
                                int type = info.getType();
                                if (type == AudioDeviceInfo.TYPE_USB_DEVICE
                                        || type == AudioDeviceInfo.TYPE_USB_HEADSET
                                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                                    preferred = info;
                                    break;
                                }
                            }
                        }
                        track.setPreferredDevice(preferred == null ? outputs[0] : preferred);
                    }
                } catch (Exception e) {
                    Log.w("SocketService", "applyPreferredPlaybackOutput skipped", e);
                }
            }
        }
    }

    /**
     * A route addressed to this device's DNI is shown as private mode "P": the channel is the
     * talkspurt index (0 if negative) and the peer is the formatted srcDni or the peer key. Other
     * routes store the mode (null becomes "G"), the talkgroup (negative becomes 0) and its contact
     * label. The peer shown is the formatted srcDni or else that label.
     */
    public final void recordRxPeer(PTTClientApplication application, Route route, String myDni, String peerKey,
            String srcDni, int talkspurtIndex, String mode) {
        String routeDni = route.dni;
        if (routeDni != null && routeDni.equals(myDni)) {
            application.rxTalkgroupName = "";
            application.rxMode = "P";
            application.selectedChannel = talkspurtIndex < 0 ? 0 : talkspurtIndex;
            if (srcDni != null && srcDni.length() == 16 && DniUtils.isValidDni(srcDni)) {
                peerKey = CompatHolder.formatDni(srcDni);
            } else if (peerKey.isEmpty()) {
                peerKey = "";
            }
            application.lastPeer = peerKey;
            return;
        }
        application.rxMode = mode == null ? "G" : mode;
        int group = 0;
        int routeGroup = route.tgid;
        if (routeGroup >= 0) {
            group = routeGroup;
        }
        application.selectedChannel = group;
        String name;
        if (group > 0) {
            try {
                // Any exception from the lookup falls back to the talkgroup number; an empty label
                // is also replaced by it, so talkgroup 0 shows as "0".
                name = contactStore.getTalkgroup(group).label;
            } catch (Exception e) {
                name = String.valueOf(group);
            }
        } else {
            name = "";
        }
        if (name == null || name.isEmpty()) {
            name = String.valueOf(group);
        }
        application.rxTalkgroupName = name != null ? name : "";
        String label = name != null ? name : "";
        application.lastPeer = srcDni != null && srcDni.length() == 16 && DniUtils.isValidDni(srcDni)
                ? CompatHolder.formatDni(srcDni) : label;
    }

    /**
     * Decides whether a first frame's route may take playback, by priority (own DNI, target, scan list).
     */
    public final boolean acceptRoute(VoiceFrame frame, JSONObject message) {
        Route route = frame.route;
        PTTClientApplication application = (PTTClientApplication) getApplication();
        String myDni = application.getGroupId();
        int index = frame.talkspurtIndex;
        int talkspurtIndex = index >= 0 ? index : -1;
        int routeGroup = route.tgid;
        String routeDni = route.dni;
        Log.d("SocketService",
                "[v2-rx] route check: routeGroup=" + routeGroup + " routeDni=" + routeDni + " targetTGID=" + application.peerId
                + " targetPeerDni='" + application.getDni() + "' scanEnabled=" + application.scanEnabled
                + " myDni=" + myDni);
        String routeKey = frame.routeKey;
        int seq = frame.seq;
        int priority;
        if (routeDni != null && routeDni.equals(myDni)) {
            priority = 1;
        } else {
            priority = 2;
            if ((routeGroup < 0 || routeGroup != application.peerId || !application.getDni().isEmpty())
                    && (routeDni == null || !routeDni.equals(application.getDni()))) {
                if (!application.scanEnabled) {
                    Log.d("SocketService",
                            "[v2-rx] return: not my route/target, scan disabled seq=" + seq + " key=" + routeKey);
                    return false;
                }
                ContactRecord channel;
                if (routeGroup < 0 || (channel = contactStore.getTalkgroup(routeGroup)) == null || !channel.isScan) {
                    Log.d("SocketService", "[v2-rx] return: tg null or not scan seq=" + seq);
                    return false;
                }
                priority = 3;
            }
        }
        long now = System.currentTimeMillis();
        route.priority();
        // Outside the window the frame's route becomes active whatever its priority, so a stale
        // route cannot block new audio.
        if (now - lastPlaybackMillis < RECONNECT_PLAYBACK_WINDOW_MS) {
            int currentPriority = activePriority;
            if (priority < currentPriority) {
                Log.d("SocketService", "Priority Switch (v2): " + activeRouteKey + " (P" + activePriority + ") -> "
                        + routeKey + " (P" + priority + ")");
                activePriority = priority;
                activeRouteKey = routeKey;
                LinkedBlockingQueue queue = mPlaybackQueue;
                if (queue != null) {
                    queue.clear();
                }
                broadcastUpdateActivity();
            } else {
                if (priority != currentPriority) {
                    Log.d("SocketService", "[v2-rx] return: lower priority seq=" + seq + " p=" + priority + " activeP=" + activePriority);
                    return false;
                }
                if (!routeKey.equals(activeRouteKey)) {
                    Log.d("SocketService", "[v2-rx] return: same priority different route seq=" + seq);
                    return false;
                }
            }
        } else {
            activePriority = priority;
            activeRouteKey = routeKey;
        }
        lastPlaybackMillis = System.currentTimeMillis();
        ParsedVoiceMessage parsed = frame.parsed;
        String peerKey = frame.peerKey;
        String mode = frame.mode;
        recordRxPeer(application, route, myDni, peerKey, parsed.srcDni, talkspurtIndex, mode);
        Log.d("SocketService", "[v2-rx] accept seq=" + seq + " route=" + routeKey + " (lastRXMessage updated)");
        route.priority();
        if (!((PTTClientApplication) getApplication()).autoAnswer) {
            PTTClientApplication current = (PTTClientApplication) getApplication();
            if (!Objects.equals(current.rxMode, "B")) {
                try {
                    playToneEvent(36, 150, "TONE_PTT_RX_BEGIN");
                    playVibration();
                } catch (Exception e) {
                    Log.d("SocketService", "ex:" + e.toString());
                }
            }
            // Same non-negative time-based id as in decryptAndEnqueueFrame; rows are written
            // unless auto-answer is on.
            int soundId = (int) (System.currentTimeMillis() & 0x7fffffffL);
            inboundStore.insertCallLog(buildVoiceInfo(soundId, ((PTTClientApplication) getApplication()).selectedChannel,
                    System.currentTimeMillis() / 1000L, ((PTTClientApplication) getApplication()).rxMode, message));
        }
        return true;
    }

    /**
     * Server URL as scheme://host[:port]path for logs.
     */
    public final String getEndpointLabel() {
        String url = pttServerUrl;
        if (url != null && !url.isEmpty()) {
            try {
                String candidate = url.contains("://") ? url : "https://".concat(url);
                HttpUrl parsedUrl = HttpUrl.parse(candidate);
                if (parsedUrl != null) {
                    String scheme = parsedUrl.scheme();
                    String path = parsedUrl.encodedPath();
                    String pathPart = path == null || path.length() <= 1 ? "" : path;
                    int port = parsedUrl.port();
                    int defaultPort = "https".equalsIgnoreCase(scheme) ? 443 : 80;
                    String portPart = port > 0 && port != defaultPort ? ":" + port : "";
                    return scheme + "://" + parsedUrl.host() + portPart + pathPart;
                }
            } catch (Throwable ignored) {}
            return url;
        }
        return "(no pttServer)";
    }
}
