package app.net;

import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import app.compat.CompatUtils;
import app.compat2.PttDatabase;
import app.core.AppContextHolder;
import app.model.GroupKeyInventory;
import app.ptt.DeviceProfile;
import solver.EncryptionMode;
import app.store.ActivityLogEntry;
import app.tls.PlatformTrust;
import app.voice.EncryptionPlan;

import io.socket.client.Socket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;
import net.jalrimex.ptt.core.android.service.opus.OpusEncoder;
import parsing.EventMessageFactory;
import app.keys.KeyEntry;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one transmission. It records 8 kHz mono PCM in 20 ms frames, Opus-encodes each frame,
 * optionally encrypts it and sends it with a rising seq, then writes a call-log entry when PTT is
 * released.
 */
public final class VoiceTransmitTask extends AsyncTask {
    public final PttDatabase activityLogStore;
    public final Application application;
    public final OpusEncoder opusEncoder;
    public final DeviceProfile sessionCounter;
    public final SocketService socketService;
    public final String logTag = "AudioTask";
    public boolean uiUpdateSent;

    /**
     * Each task owns its own encoder. The encoder is released when the loop ends, so an instance
     * serves a single transmission.
     */
    public VoiceTransmitTask(Application application, SocketService socketService) {
        OpusEncoder encoder = OpusEncoder.create();
        this.application = application;
        this.socketService = socketService;
        this.opusEncoder = encoder;
        this.activityLogStore = new PttDatabase(application, (AppContextHolder) application);
        this.sessionCounter = new DeviceProfile();
        this.sessionCounter.applyModelDefaults();
    }

    /**
     * Clears the PTT flag and broadcasts a stop, so the UI and any other transmit path end as
     * well.
     */
    public final void stopTx(String str) {
        Log.w(this.logTag, "Stopping TX (socket not live): ".concat(str));
        ((PTTClientApplication) ((AppContextHolder) this.application)).setPttActive(Boolean.FALSE);
        Intent intent = new Intent("net.jalrimex.android.pttclient.STOP_CURRENT_TRANSMIT");
        intent.setPackage(this.application.getPackageName());
        this.application.sendBroadcast(intent);
    }

    /**
     * Sends the activity-fragment update at most once per transmission. uiUpdateSent is reset at
     * the start of doInBackground.
     */
    public final void notifyUiUpdate() {
        if (((PTTClientApplication) ((AppContextHolder) this.application)).alertPending && !this.uiUpdateSent) {
            this.uiUpdateSent = true;
            Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT");
            intent.setPackage(this.application.getPackageName());
            this.application.sendBroadcast(intent);
        }
    }

    /**
     * A missing or disconnected socket is always stale. In host mode 1 the socket is also stale
     * once the last keepalive ack is older than 300000 ms (5 minutes). A lastSeenTime of 0 means
     * no ack yet and does not count as stale.
     */
    public final boolean isSocketStale() {
        boolean z;
        PTTClientApplication pTTClientApplication = (PTTClientApplication) ((AppContextHolder) this.application);
        Socket socket = pTTClientApplication.socket;
        if (socket == null) return true;
        if (!socket.connected()) return true;
        if (pTTClientApplication.hostMode == 1) {
            z = true;
        } else {
            z = false;
        }
        long j = pTTClientApplication.lastSeenTime;
        long currentTimeMillis = System.currentTimeMillis();
        if (!z || j <= 0 || currentTimeMillis - j <= 300000) {
            return false;
        }
        return true;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        AudioRecord audioRecord;
        SocketService socketService2 = this.socketService;
        // -19 is THREAD_PRIORITY_URGENT_AUDIO, so capture is not starved while encoding and
        // sending.
        Process.setThreadPriority(-19);
        ConnectivityManager connectivityManager = (ConnectivityManager) this.application.getSystemService("connectivity");
        connectivityManager.getActiveNetworkInfo();
        // 320 bytes of 16-bit PCM make 160 samples, which is 20 ms at 8000 Hz.
        byte[] bArr8 = new byte[320];
        short[] sArr = new short[160];
        // 16 and 2 are CHANNEL_IN_MONO and ENCODING_PCM_16BIT. The buffer is never smaller than
        // one frame.
        int max = Math.max(320, AudioRecord.getMinBufferSize(8000, 16, 2));
        PTTClientApplication pTTClientApplication = (PTTClientApplication) ((AppContextHolder) this.application);
        if (pTTClientApplication.busy) {
            // Source 7 is VOICE_COMMUNICATION and is used while the app is busy. Otherwise source
            // 1 (MIC) is used.
            audioRecord = new AudioRecord(7, 8000, 16, 2, max);
        } else {
            audioRecord = new AudioRecord(1, 8000, 16, 2, max);
        }
        // State 1 is STATE_INITIALIZED. On any other state nothing is sent and the finally block
        // is not reached.
        if (audioRecord.getState() != 1) {
            Log.d(this.logTag, "no record working foo");
            audioRecord.release();
            if (this.opusEncoder != null) {
                this.opusEncoder.release();
            }
        } else {
            try {
                this.uiUpdateSent = false;
                if (socketService2 != null) {
                    if (socketService2.mMediaController != null) {
                        socketService2.mMediaController.acquire();
                    }
                    socketService2.requestAudioFocusHold();
                }
                // PTT may already have been released while the recorder and focus were being set
                // up.
                if (!((PTTClientApplication) ((AppContextHolder) this.application)).pttActive) {
                    audioRecord.release();
                    if (this.opusEncoder != null) {
                        this.opusEncoder.release();
                    }
                    return null;
                }
                if (this.opusEncoder == null || this.opusEncoder.nativeHandle == 0L) {
                    Log.e(this.logTag, "Opus encoder init failed");
                    audioRecord.release();
                    return null;
                }
                this.opusEncoder.enableDtx();
                String keyId = null;
                int i4 = 0;
                SecretKeySpec groupKeySpec = null;
                // Group and broadcast modes use the talkgroup key when a valid one is present
                try {
                    String pttMode = ((PTTClientApplication) ((AppContextHolder) this.application)).pttMode;
                    if ("G".equals(pttMode) || "B".equals(pttMode)) {
                        GroupKeyInventory voiceController = ((PTTClientApplication) ((AppContextHolder) this.application)).getVoiceController();
                        String keyIdForTg = voiceController.getKeyIdForTg(((PTTClientApplication) ((AppContextHolder) this.application)).peerId);
                        if (keyIdForTg != null) {
                            KeyEntry keyEntry = voiceController.getKeyEntry(keyIdForTg);
                            long currentTimeMillis = System.currentTimeMillis();
                            if (keyEntry != null && !keyEntry.isExpired(currentTimeMillis)) {
                                groupKeySpec = CompatUtils.toAes256Key(keyEntry.keyBytes);
                                i4 = 1;
                                keyId = keyIdForTg;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(this.logTag, "group key TX path skipped: " + e.getMessage());
                }
                // A valid group key always wins. Without one, the pending per-call key is used. If
                // neither exists, the key stays null and the frames are sent unencrypted.
                SecretKeySpec secretKeySpec4 = i4 != 0 ? null : (SecretKeySpec) ((PTTClientApplication) this.application).txSessionKey.get();
                if (i4 != 0 || secretKeySpec4 == null) {
                    secretKeySpec4 = groupKeySpec;
                }
                ((PTTClientApplication) ((AppContextHolder) this.application)).pendingAlertText = "";
                if (i4 != 0 && keyId != null) {
                    KeyEntry keyEntry2 = ((PTTClientApplication) ((AppContextHolder) this.application)).getVoiceController().getKeyEntry(keyId);
                    if (keyEntry2 != null) {
                        String label = KeyEntry.getLabel(keyEntry2);
                        ((PTTClientApplication) ((AppContextHolder) this.application)).pendingAlertText = label == null ? "" : label;
                    }
                }
                // The override is single-use and cleared before use. A negative value allocates a
                // fresh talkspurt number, which stays the same for every frame of this
                // transmission.
                int sequenceOverride = ((PTTClientApplication) ((AppContextHolder) this.application)).sequenceOverride;
                ((PTTClientApplication) ((AppContextHolder) this.application)).sequenceOverride = -1;
                int i9 = sequenceOverride < 0 ? ((PTTClientApplication) ((AppContextHolder) this.application)).nextSequence() : sequenceOverride;
                audioRecord.startRecording();
                long lastFrameTime = 0L;
                int seq = 0;
                PTTClientApplication pTTClientApplication2 = (PTTClientApplication) ((AppContextHolder) this.application);
                while (true) {
                    if (!pTTClientApplication2.pttActive) {
                        break;
                    }
                    if (isSocketStale()) {
                        stopTx("during TX loop");
                        break;
                    }
                    // Short reads are dropped, so only full 20 ms frames are encoded.
                    if (audioRecord.read(bArr8, 0, 320) < 320) {
                        continue;
                    }
                    if (lastFrameTime > 0L) {
                        System.currentTimeMillis();
                    }
                    // Android delivers PCM little-endian. This turns the 320 bytes into 160
                    // samples.
                    ByteBuffer.wrap(bArr8).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sArr);
                    byte[] bArr2 = this.opusEncoder.encode(sArr);
                    // A null encoder result is sent as an empty payload, so seq still advances
                    // once per frame.
                    if (bArr2 == null) {
                        bArr2 = new byte[0];
                    }
                    int serverKeyAvailable = pTTClientApplication2.targetPublicKey != null && i4 == 0 ? 1 : 0;
                    int i;
                    if (secretKeySpec4 != null) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                    EncryptionPlan plan;
                    // Plan mode 4 can only arise on the first frame. It needs a server key but no
                    // session key and no group key, and the loop then stops before any frame is
                    // sent.
                    if (seq == 0 && i == 0 && serverKeyAvailable != 0 && i4 == 0) {
                        plan = new EncryptionPlan(4, null, false);
                    } else if (i != 0) {
                        // Only group keys are named in the frame, as "GRP:v1:<keyId>". A pending
                        // per-call key sends a null key id.
                        String keyRef = i4 != 0 && keyId != null ? "GRP:v1:" + keyId : null;
                        plan = new EncryptionPlan(1, keyRef, true);
                    } else {
                        plan = new EncryptionPlan(3, null, false);
                    }
                    int mode = plan.mode;
                    if (mode == 4) {
                        Log.e(this.logTag, "private encrypted TX without floor session key");
                        break;
                    }
                    int modeFor = EncryptionMode.indexOf(mode);
                    byte[] bArr7;
                    byte[] bArr6;
                    // The GCM branch binds the ciphertext to the talkgroup through the associated
                    // data "tg:<tgid>". The receiver must use the same string or decryption fails.
                    if (modeFor == 0) {
                        bArr7 = CompatUtils.generateGcmNonce();
                        Log.d("IO_EMIT_VOICE_DATA", "secretKeySpec256 iv.length=" + 12);
                        String dni = pTTClientApplication2.getDni();
                        bArr6 = CompatUtils.aesGcmEncrypt(secretKeySpec4, bArr7, ("tg:" + PlatformTrust.tgidToString(pTTClientApplication2.peerId, dni)).getBytes(StandardCharsets.UTF_8), bArr2);
                    } else if (modeFor == 1) {
                        bArr7 = CompatUtils.generateAesBlockIv();
                        Log.d("IO_EMIT_VOICE_DATA", "secretKeySpec iv.length=" + bArr7.length);
                        bArr6 = CompatUtils.encryptLegacyCbc(bArr7, bArr2);
                    } else {
                        // An unencrypted frame carries an empty IV, which is sent as "".
                        bArr7 = new byte[0];
                        bArr6 = Base64.encode(bArr2, 0);
                    }
                    pTTClientApplication2.sendPending = plan.sendPending;
                    ((PTTClientApplication) ((AppContextHolder) this.application)).markAlertPending();
                    notifyUiUpdate();
                    try {
                        // Flag 2 is NO_WRAP, so the IV and payload contain no line breaks.
                        String str5 = bArr7.length > 0 ? Base64.encodeToString(bArr7, 2) : "";
                        String planKeyId = plan.keyId;
                        long currentTimeMillis2 = System.currentTimeMillis();
                        String dni = pTTClientApplication2.getDni();
                        Object resolveTgidValue = PlatformTrust.tgidToValue(pTTClientApplication2.peerId, dni);
                        String groupId = pTTClientApplication2.getGroupId();
                        String pttMode2 = pTTClientApplication2.pttMode;
                        String str4;
                        // A null mode is sent as group mode "G".
                        if (pttMode2 == null) {
                            str4 = "G";
                        } else {
                            str4 = pttMode2;
                        }
                        JSONObject create = EventMessageFactory.create(resolveTgidValue, groupId, seq, i9, currentTimeMillis2, str4, Base64.encodeToString(bArr6, 2), str5, planKeyId);
                        // Checked again just before sending, because the socket can go stale while
                        // the frame is encoded and encrypted.
                        if (isSocketStale()) {
                            stopTx("before voice_data emit");
                            break;
                        }
                        // Frames go through SocketService when one exists. Otherwise they are
                        // emitted as "voice_data" on the application's socket.
                        if (socketService2 != null) {
                            socketService2.sendVoiceData(create);
                        } else {
                            if (seq == 0) {
                                Log.d("IO_EMIT_VOICE_DATA", "transport=TCP seq=0 (direct socket, no SocketService)");
                            }
                            Socket socket = pTTClientApplication2.socket;
                            Object[] objArr4 = new Object[1];
                            objArr4[0] = create;
                            socket.emit("voice_data", objArr4);
                        }
                        String groupId2 = pTTClientApplication2.getGroupId();
                        Object resolveTgidValue2 = PlatformTrust.tgidToValue(pTTClientApplication2.peerId, pTTClientApplication2.getDni());
                        Log.d("IO_EMIT_VOICE_DATA", "srcDni=" + groupId2 + " tgid=" + resolveTgidValue2 + " seq=" + seq + " talkspurt=" + i9 + " ts=" + currentTimeMillis2);
                    } catch (JSONException e5) {
                        Log.e(this.logTag, "v2 envelope build failed: " + e5.getMessage());
                    }
                    lastFrameTime = System.currentTimeMillis();
                    seq++;
                }
                audioRecord.stop();
                audioRecord.release();
                this.opusEncoder.release();
                ((PTTClientApplication) ((AppContextHolder) this.application)).setPttActive(Boolean.FALSE);
                // Masking keeps 31 bits, so the entry id is never negative.
                int currentTimeMillis3 = (int) (System.currentTimeMillis() & 2147483647L);
                PTTClientApplication pTTClientApplication3 = (PTTClientApplication) ((AppContextHolder) this.application);
                String groupId3;
                String dni;
                // Private calls record both 16-character DNIs in the activity log
                if ("P".equals(pTTClientApplication3.pttMode)) {
                    groupId3 = pTTClientApplication3.getGroupId();
                    // A DNI that is not exactly 16 characters is stored as empty.
                    if (groupId3 == null || groupId3.length() != 16) {
                        groupId3 = "";
                    }
                    dni = pTTClientApplication3.getDni();
                    if (dni == null || dni.length() != 16) {
                        dni = "";
                    }
                } else {
                    groupId3 = "";
                    dni = "";
                }
                // The log timestamp is in seconds, while the entry id comes from milliseconds.
                this.activityLogStore.insertCallLog(new ActivityLogEntry(currentTimeMillis3, 1, pTTClientApplication3.getConnectionCode(), pTTClientApplication3.peerId, System.currentTimeMillis() / 1000, pTTClientApplication3.getCallSign(), groupId3, dni));
                Intent intent = new Intent("net.jalrimex.android.pttclient.ACTIVITY_LOG_UPDATED");
                intent.setPackage(this.application.getPackageName());
                this.application.sendBroadcast(intent);
                CompatUtils.prefetchIfPresent(this.sessionCounter, ((PTTClientApplication) ((AppContextHolder) this.application)).getProfileStore(), "TONE_PTT_TX_END", 93, 25);
            } catch (Exception e6) {
                Log.d("Exception: ", e6.toString());
            } finally {
                pTTClientApplication.clearPending();
                if (socketService2 != null) {
                    socketService2.endSession();
                }
            }
        }
        return null;
    }
}
