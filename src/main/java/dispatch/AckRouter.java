/*
 * Decides what happens to an encrypted private-call frame from the per-speaker state in
 * SessionStore. With a derived AES key, the payload is decrypted at once with AES-GCM. With
 * session-key material but no AES key, the message joins a pending queue, and the first arrival
 * schedules a derivation task. With neither, the frame and its transport wait in queuedFrames. The
 * outcome code is 0 for decrypted data and 2 for a queued frame.
 */
package dispatch;

import queue.QueuedFrame;

import model.ParsedVoiceMessage;

import keys.SessionStore;

import decrypt.DecryptOutcome;

import android.util.Log;

import app.compat.CompatUtils;
import app.net.SocketHost;
import app.tls.PlatformTrust;
import app.ui.SocketTask;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.spec.SecretKeySpec;

// Decrypts private-call frames with the speaker's session key. Frames that arrive before the key
// is derived wait in pendingQueues; frames that arrive before any key wait in queuedFrames.
public final class AckRouter {

    public final SessionStore store;
    public final SocketHost host;

    public AckRouter(SessionStore store, SocketHost host) {
        this.store = store;
        this.host = host;
    }

    public DecryptOutcome routeDecrypt(JSONObject message, String transport, ParsedVoiceMessage parsed, byte[] payload,
            byte[] iv, String peerKey, String mode, int seq) throws Exception {
        if (seq == 0) {
            // A new talkspurt comes with a new session key
            store.secretKeys.remove(peerKey);
        }
        // The lookup comes after the seq 0 removal, so the first frame of a talkspurt never uses
        // the previous key and falls through to queueing.
        SecretKeySpec key = (SecretKeySpec) store.secretKeys.get(peerKey);
        if (key != null) {
            // The associated data is "tg:" followed by the tgid read from the message, and the
            // sender must have used the same bytes.
            byte[] aad = ("tg:" + PlatformTrust.readTgid(message)).getBytes(StandardCharsets.UTF_8);
            return new DecryptOutcome(0, CompatUtils.aesGcmDecrypt(key, iv, aad, payload));
        }
        if (store.sessionKeys.has(peerKey)) {
            ConcurrentLinkedQueue<JSONObject> queue = new ConcurrentLinkedQueue<>();
            // Only the thread whose queue wins putIfAbsent submits the derivation task, so
            // concurrent frames from one speaker schedule it once while the others only append.
            Object existing = store.pendingQueues.putIfAbsent(peerKey, queue);
            if (existing != null) {
                ((ConcurrentLinkedQueue<JSONObject>) existing).offer(message);
            } else {
                queue.offer(message);
                host.service.runOnExecutor(new SocketTask(peerKey, host, 13));
            }
            return new DecryptOutcome(2, null);
        }
        ConcurrentLinkedQueue<QueuedFrame> waiting = new ConcurrentLinkedQueue<>();
        Object existing = store.queuedFrames.putIfAbsent(peerKey, waiting);
        ((ConcurrentLinkedQueue<QueuedFrame>) (existing != null ? existing : waiting)).offer(new QueuedFrame(message, transport));
        Log.d("SocketService", "[v2-rx] no session key yet, queued seq=" + seq + " srcUUID=" + peerKey);
        return new DecryptOutcome(2, null);
    }
}
