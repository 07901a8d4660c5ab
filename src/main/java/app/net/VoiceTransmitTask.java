/*
 * Runs one push-to-talk transmission on an AsyncTask worker. It records 8 kHz PCM, encodes each 20
 * ms frame to Opus, and encrypts the frame with a talkgroup key or a session key, or leaves it
 * plain. Each frame goes out as a voice_data envelope, either through SocketService or directly on
 * the application's socket. The loop continues while the application's pttActive flag stays set
 * and isSocketStale passes. Afterwards it releases the recorder and encoder, clears pttActive,
 * writes an activity log entry and broadcasts the update. Once recording setup has succeeded, the
 * finally block clears pending state and ends any service session.
 */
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

public final class VoiceTransmitTask extends AsyncTask {
    public final PttDatabase activityLogStore;
    public final Application application;
    public final OpusEncoder opusEncoder;
    public final DeviceProfile sessionCounter;
    public final SocketService socketService;
    public final String logTag = "AudioTask";
    /**
     * Limits the UI refresh broadcast to one per transmission; doInBackground resets it at the
     * start of each run.
     */
    public boolean uiUpdateSent;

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
     * Clearing pttActive ends the TX loop on its next pass. The stop broadcast is limited to this
     * app through setPackage.
     */
    public final void stopTx(String reason) {
        Log.w(this.logTag, "Stopping TX (socket not live): ".concat(reason));
        ((PTTClientApplication) this.application).setPttActive(Boolean.FALSE);
        Intent intent = new Intent("net.jalrimex.android.pttclient.STOP_CURRENT_TRANSMIT");
        intent.setPackage(this.application.getPackageName());
        this.application.sendBroadcast(intent);
    }

    /**
     * The loop calls this on every frame right after markAlertPending, so this flag keeps the
     * broadcast to a single send.
     */
    public final void notifyUiUpdate() {
        if (((PTTClientApplication) this.application).alertPending && !this.uiUpdateSent) {
            this.uiUpdateSent = true;
            Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT");
            intent.setPackage(this.application.getPackageName());
            this.application.sendBroadcast(intent);
        }
    }

    /**
     * The socket counts as stale when it is missing or disconnected. In hostMode 1 it is also
     * stale once the last keepalive ack is more than 300000 ms old, unless lastSeenTime is 0 or
     * less. Example: lastSeen 1000 and now 302000 give a gap of 301000, which exceeds 300000, so
     * the socket is stale.
     */
    public final boolean isSocketStale() {
        boolean checkKeepalive;
        PTTClientApplication pttApp = (PTTClientApplication) this.application;
        Socket socket = pttApp.socket;
        if (socket == null) return true;
        if (!socket.connected()) return true;
        if (pttApp.hostMode == 1) {
            checkKeepalive = true;
        } else {
            checkKeepalive = false;
        }
        long lastSeen = pttApp.lastSeenTime;
        long currentTimeMillis = System.currentTimeMillis();
        if (!checkKeepalive || lastSeen <= 0 || currentTimeMillis - lastSeen <= 300000) {
            return false;
        }
        return true;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        AudioRecord audioRecord;
        SocketService service = this.socketService;
        // -19 is THREAD_PRIORITY_URGENT_AUDIO, so capture and encoding are scheduled ahead of
        // ordinary threads.
        Process.setThreadPriority(-19);
        ConnectivityManager connectivityManager = (ConnectivityManager) this.application.getSystemService("connectivity");
        connectivityManager.getActiveNetworkInfo();
        // One frame is 320 bytes, which is 160 mono 16-bit samples, or 20 ms at 8000 Hz. Math.max
        // keeps the recorder buffer at least one frame even when getMinBufferSize returns less or
        // a negative error code.
        byte[] pcmBytes = new byte[320];
        short[] pcmSamples = new short[160];
        int bufferSize = Math.max(320, AudioRecord.getMinBufferSize(8000, 16, 2));
        PTTClientApplication pttApp = (PTTClientApplication) this.application;
        // Source 7 is VOICE_COMMUNICATION and source 1 is MIC. Channel mask 16 is CHANNEL_IN_MONO
        // and encoding 2 is PCM 16-bit.
        if (pttApp.busy) {
            audioRecord = new AudioRecord(7, 8000, 16, 2, bufferSize);
        } else {
            audioRecord = new AudioRecord(1, 8000, 16, 2, bufferSize);
        }
        // State 1 is STATE_INITIALIZED. If the recorder is not initialized, the task ends without
        // taking audio focus and without running the finally cleanup.
        if (audioRecord.getState() != 1) {
            Log.d(this.logTag, "no record working foo");
            audioRecord.release();
            if (this.opusEncoder != null) {
                this.opusEncoder.release();
            }
        } else {
            try {
                this.uiUpdateSent = false;
                // Media control and audio focus are acquired before the pttActive check, and the
                // finally block's endSession also runs on the early returns below.
                if (service != null) {
                    if (service.mMediaController != null) {
                        service.mMediaController.acquire();
                    }
                    service.requestAudioFocusHold();
                }
                if (!((PTTClientApplication) this.application).pttActive) {
                    audioRecord.release();
                    if (this.opusEncoder != null) {
                        this.opusEncoder.release();
                    }
                    return null;
                }
                // A native handle of 0 means no native encoder exists. In that case only the
                // recorder is released.
                if (this.opusEncoder == null || this.opusEncoder.nativeHandle == 0L) {
                    Log.e(this.logTag, "Opus encoder init failed");
                    audioRecord.release();
                    return null;
                }
                this.opusEncoder.enableDtx();
                String keyId = null;
                int useGroupKey = 0;
                SecretKeySpec groupKeySpec = null;
                // Group and broadcast modes use the talkgroup key when a valid one is present
                try {
                    String pttMode = ((PTTClientApplication) this.application).pttMode;
                    if ("G".equals(pttMode) || "B".equals(pttMode)) {
                        GroupKeyInventory voiceController = ((PTTClientApplication) this.application).getVoiceController();
                        String keyIdForTg = voiceController.getKeyIdForTg(((PTTClientApplication) this.application).peerId);
                        if (keyIdForTg != null) {
                            KeyEntry keyEntry = voiceController.getKeyEntry(keyIdForTg);
                            long currentTimeMillis = System.currentTimeMillis();
                            // A missing or expired entry leaves useGroupKey at 0. An exception
                            // during the lookup is caught below with the same result, so TX falls
                            // back to the session key.
                            if (keyEntry != null && !keyEntry.isExpired(currentTimeMillis)) {
                                groupKeySpec = CompatUtils.toAes256Key(keyEntry.keyBytes);
                                useGroupKey = 1;
                                keyId = keyIdForTg;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(this.logTag, "group key TX path skipped: " + e.getMessage());
                }
                // txKey ends up as the group key when one was found, and otherwise as the session
                // key. If both are absent, txKey stays null and the plan below decides how to
                // send.
                SecretKeySpec txKey = useGroupKey != 0 ? null : (SecretKeySpec) ((PTTClientApplication) this.application).txSessionKey.get();
                if (useGroupKey != 0 || txKey == null) {
                    txKey = groupKeySpec;
                }
                ((PTTClientApplication) this.application).pendingAlertText = "";
                if (useGroupKey != 0 && keyId != null) {
                    KeyEntry keyEntry2 = ((PTTClientApplication) this.application).getVoiceController().getKeyEntry(keyId);
                    if (keyEntry2 != null) {
                        String label = KeyEntry.getLabel(keyEntry2);
                        ((PTTClientApplication) this.application).pendingAlertText = label == null ? "" : label;
                    }
                }
                // A non-negative override is used once and then reset to -1. Otherwise
                // nextSequence supplies the talkspurt id. Example: an override of 7 gives
                // talkspurt 7, and the next transmission calls nextSequence.
                int sequenceOverride = ((PTTClientApplication) this.application).sequenceOverride;
                ((PTTClientApplication) this.application).sequenceOverride = -1;
                int talkspurt = sequenceOverride < 0 ? ((PTTClientApplication) this.application).nextSequence() : sequenceOverride;
                audioRecord.startRecording();
                long lastFrameTime = 0L;
                int seq = 0;
                PTTClientApplication loopApp = (PTTClientApplication) this.application;
                while (true) {
                    if (!loopApp.pttActive) {
                        break;
                    }
                    if (isSocketStale()) {
                        stopTx("during TX loop");
                        break;
                    }
                    // Short reads are dropped, and the loop top re-checks pttActive and the socket
                    // before the next read.
                    if (audioRecord.read(pcmBytes, 0, 320) < 320) {
                        continue;
                    }
                    if (lastFrameTime > 0L) {
                        System.currentTimeMillis();
                    }
                    // AudioRecord delivers little-endian PCM, so the 320 bytes are read in that
                    // order as 160 samples.
                    ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcmSamples);
                    byte[] opusFrame = this.opusEncoder.encode(pcmSamples);
                    if (opusFrame == null) {
                        opusFrame = new byte[0];
                    }
                    int serverKeyAvailable = loopApp.targetPublicKey != null && useGroupKey == 0 ? 1 : 0;
                    int hasKey;
                    if (txKey != null) {
                        hasKey = 1;
                    } else {
                        hasKey = 0;
                    }
                    EncryptionPlan plan;
                    // Mode 4 applies to a private call toward a target public key when no key is
                    // held, and it stops TX on the first frame. Mode 1 encrypts with txKey and
                    // labels group keys "GRP:v1:<keyId>". Mode 3 sends the frame unencrypted.
                    if (seq == 0 && hasKey == 0 && serverKeyAvailable != 0 && useGroupKey == 0) {
                        plan = new EncryptionPlan(4, null, false);
                    } else if (hasKey != 0) {
                        String keyRef = useGroupKey != 0 && keyId != null ? "GRP:v1:" + keyId : null;
                        plan = new EncryptionPlan(1, keyRef, true);
                    } else {
                        plan = new EncryptionPlan(3, null, false);
                    }
                    int mode = plan.mode;
                    if (mode == 4) {
                        Log.e(this.logTag, "private encrypted TX without floor session key");
                        break;
                    }
                    // Branch 0 is AES-GCM with a fresh 12-byte nonce and "tg:" plus the talkgroup
                    // string as associated data. Branch 1 is the legacy CBC path. Any other index
                    // Base64-encodes the raw frame with an empty IV, so plain frames are
                    // Base64-encoded twice in the envelope.
                    int modeFor = EncryptionMode.indexOf(mode);
                    byte[] iv;
                    byte[] payload;
                    if (modeFor == 0) {
                        iv = CompatUtils.generateGcmNonce();
                        Log.d("IO_EMIT_VOICE_DATA", "secretKeySpec256 iv.length=" + 12);
                        String dni = loopApp.getDni();
                        payload = CompatUtils.aesGcmEncrypt(txKey, iv, ("tg:" + PlatformTrust.tgidToString(loopApp.peerId, dni)).getBytes(StandardCharsets.UTF_8), opusFrame);
                    } else if (modeFor == 1) {
                        iv = CompatUtils.generateAesBlockIv();
                        Log.d("IO_EMIT_VOICE_DATA", "secretKeySpec iv.length=" + iv.length);
                        payload = CompatUtils.encryptLegacyCbc(iv, opusFrame);
                    } else {
                        iv = new byte[0];
                        payload = Base64.encode(opusFrame, 0);
                    }
                    loopApp.sendPending = plan.sendPending;
                    ((PTTClientApplication) this.application).markAlertPending();
                    notifyUiUpdate();
                    try {
                        // Flag 2 is NO_WRAP. An empty IV is sent as an empty string.
                        String ivB64 = iv.length > 0 ? Base64.encodeToString(iv, 2) : "";
                        String planKeyId = plan.keyId;
                        long timestamp = System.currentTimeMillis();
                        String dni = loopApp.getDni();
                        Object resolveTgidValue = PlatformTrust.tgidToValue(loopApp.peerId, dni);
                        String groupId = loopApp.getGroupId();
                        String pttMode2 = loopApp.pttMode;
                        String txMode;
                        if (pttMode2 == null) {
                            txMode = "G";
                        } else {
                            txMode = pttMode2;
                        }
                        JSONObject envelope = EventMessageFactory.create(resolveTgidValue, groupId, seq, talkspurt, timestamp, txMode, Base64.encodeToString(payload, 2), ivB64, planKeyId);
                        // The socket is checked again after encryption and envelope building, so a
                        // link that dropped since the loop-top check stops TX before this frame is
                        // emitted.
                        if (isSocketStale()) {
                            stopTx("before voice_data emit");
                            break;
                        }
                        // Without a SocketService the envelope is emitted directly on the
                        // application socket. The check just above has confirmed that socket is
                        // non-null and connected.
                        if (service != null) {
                            service.sendVoiceData(envelope);
                        } else {
                            if (seq == 0) {
                                Log.d("IO_EMIT_VOICE_DATA", "transport=TCP seq=0 (direct socket, no SocketService)");
                            }
                            Socket socket = loopApp.socket;
                            Object[] emitArgs = new Object[1];
                            emitArgs[0] = envelope;
                            socket.emit("voice_data", emitArgs);
                        }
                        String groupId2 = loopApp.getGroupId();
                        Object resolveTgidValue2 = PlatformTrust.tgidToValue(loopApp.peerId, loopApp.getDni());
                        Log.d("IO_EMIT_VOICE_DATA", "srcDni=" + groupId2 + " tgid=" + resolveTgidValue2 + " seq=" + seq + " talkspurt=" + talkspurt + " ts=" + timestamp);
                    } catch (JSONException e) {
                        Log.e(this.logTag, "v2 envelope build failed: " + e.getMessage());
                    }
                    lastFrameTime = System.currentTimeMillis();
                    seq++;
                }
                // Reached only through a break. Cleanup is the same whether TX ended by PTT
                // release, a stale socket or a missing private key.
                audioRecord.stop();
                audioRecord.release();
                this.opusEncoder.release();
                ((PTTClientApplication) this.application).setPttActive(Boolean.FALSE);
                // Masking with 2147483647 keeps the low 31 bits of the time, so the log entry id
                // is a non-negative int.
                int entryId = (int) (System.currentTimeMillis() & 2147483647L);
                PTTClientApplication logApp = (PTTClientApplication) this.application;
                String groupId3;
                String dni;
                // Private calls record both 16-character DNIs in the activity log
                if ("P".equals(logApp.pttMode)) {
                    groupId3 = logApp.getGroupId();
                    // Only values exactly 16 characters long are logged; any other value, and
                    // every non-private mode, records empty strings.
                    if (groupId3 == null || groupId3.length() != 16) {
                        groupId3 = "";
                    }
                    dni = logApp.getDni();
                    if (dni == null || dni.length() != 16) {
                        dni = "";
                    }
                } else {
                    groupId3 = "";
                    dni = "";
                }
                // The entry uses type 1 and a timestamp in seconds. The broadcast that follows
                // tells this app's log view that the log has changed.
                this.activityLogStore.insertCallLog(new ActivityLogEntry(entryId, 1, logApp.getConnectionCode(), logApp.peerId, System.currentTimeMillis() / 1000, logApp.getCallSign(), groupId3, dni));
                Intent intent = new Intent("net.jalrimex.android.pttclient.ACTIVITY_LOG_UPDATED");
                intent.setPackage(this.application.getPackageName());
                this.application.sendBroadcast(intent);
                CompatUtils.prefetchIfPresent(this.sessionCounter, ((PTTClientApplication) this.application).getProfileStore(), "TONE_PTT_TX_END", 93, 25);
            } catch (Exception e) {
                // Any exception after setup is logged and swallowed here. The finally block still
                // clears pending state and ends the service session.
                Log.d("Exception: ", e.toString());
            } finally {
                pttApp.clearPending();
                if (service != null) {
                    service.endSession();
                }
            }
        }
        return null;
    }
}
