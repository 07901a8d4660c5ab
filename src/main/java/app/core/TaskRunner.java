/*
 * Runs one of three background jobs chosen by kind. Its four Object fields hold job-specific
 * values that each branch casts back. Kind 0 encrypts a group key entry for one contact with a
 * KEM-derived AES-GCM key, signs it and emits it as a key share offer. Kind 1 runs a keepalive
 * alarm action for a broadcast receiver and always finishes the broadcast. Kind 2 records an
 * outgoing email DM locally, notifies the UI and emits it over the realtime channel.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;


import app.compat.CompatUtils;
import app.compat2.AckCallback;
import app.compat2.CompatHolder;
import app.compat2.PttDatabase;
import app.data.ContactRecord;
import app.data.MessageRecord;
import app.keys.KeyEntry;
import app.model.GroupKeyInventory;
import app.session.ControllerSession;


import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SessionKeepaliveReceiver;
import net.jalrimex.ptt.core.android.service.SocketService;
import org.json.JSONObject;
import kem.KemSharedSecret;
import app.keyshare.KeyShareManager;
import app.net.MessageAck;

// Runs one of several tasks, selected by kind.
public final class TaskRunner implements Runnable {

    public final int kind;
    /**
     * The meaning of each field depends on kind. For kind 0 they are the key share manager,
     * contact id, key id and ack callback. For kind 1 they are the receiver, action, Context and
     * pending result. For kind 2 they are the socket service, recipient, message body and reply-to
     * id.
     */
    public final Object service, text, callback, context;

    /**
     * The arguments come in the order service, text, context, callback, kind. Among the
     * constructors here, kind 2 can only be built through this one.
     */
    public TaskRunner(final Object service, final Object text, final Object context, final Object callback, final int kind) {
        this.kind = kind;
        this.service = service;
        this.text = text;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    String dni = (String) text;
                    // The id must be exactly 16 characters. Anything else, including null, is
                    // answered with an empty JSON object and nothing is sent.
                    if (dni == null || dni.length() != 16) {
                        ((AckCallback) callback).call(new JSONObject());
                        return;
                    }
                    ContactRecord conn = ((PttDatabase) ((KeyShareManager) service).database)
                            .findTalkgroupByUuid(dni);
                    // If the contact has no stored KEM public key, there is nothing to encapsulate
                    // to, so the offer is abandoned with an empty reply.
                    if (conn == null || conn.kemPublicKey == null || conn.kemPublicKey.isEmpty()) {
                        Log.w("KeyShareManager", "sendOffer: no ML-KEM public key for " + dni);
                        ((AckCallback) callback).call(new JSONObject());
                        return;
                    }

                    KeyEntry entry = ((GroupKeyInventory) ((KeyShareManager) service).keyInventory)
                            .getKeyEntry(((String) context));
                    // An unknown key id also ends the job with an empty reply before any crypto
                    // work.
                    if (entry == null) {
                        Log.w("KeyShareManager", "sendOffer: unknown keyId");
                        ((AckCallback) callback).call(new JSONObject());
                        return;
                    }

                    byte[] peerPublicKey = Base64.decode(conn.kemPublicKey, Base64.NO_WRAP);
                    // Encapsulation yields two things: a shared secret, used directly as the AES
                    // key, and a KEM ciphertext that goes first in the blob.
                    KemSharedSecret encap = CompatUtils.kyberEncapsulate(peerPublicKey);


                    byte[] iv = CompatUtils.generateGcmNonce();
                    // The AAD ties the encrypted entry to its key id. Under GCM, decrypting with a
                    // different key id in the AAD fails authentication.
                    String aadStr = "ptt-grpkey-v2:" + ((String) context);
                    byte[] aad = aadStr.getBytes(StandardCharsets.UTF_8);
                    SecretKeySpec key = new SecretKeySpec(encap.secret, "AES");
                    byte[] plaintext = entry.toJson().toString().getBytes(StandardCharsets.UTF_8);
                    byte[] ciphertextAndTag = CompatUtils.aesGcmEncrypt(key, iv, aad, plaintext);


                    // Blob layout: KEM ciphertext, 12-byte nonce, then the encrypted key.
                    byte[] payload = new byte[encap.ciphertext.length + 12 + ciphertextAndTag.length];
                    // With a KEM ciphertext of N bytes and encrypted output of M bytes, the buffer
                    // is N+12+M long. For N=10 and M=50, the nonce fills bytes 10 to 21 and the
                    // encrypted key starts at byte 22, for 72 bytes in all.
                    System.arraycopy(encap.ciphertext, 0, payload, 0, encap.ciphertext.length);
                    System.arraycopy(iv, 0, payload, encap.ciphertext.length, 12);
                    System.arraycopy(ciphertextAndTag, 0, payload, encap.ciphertext.length + 12, ciphertextAndTag.length);
                    String encryptedBlob = Base64.encodeToString(payload, Base64.NO_WRAP);


                    // The signature covers the raw payload bytes, not the Base64 text, and uses
                    // the application's key helper.
                    byte[] sigBytes = CompatUtils.dilithiumSign(((PTTClientApplication) ((KeyShareManager) service).app).keyHelper, payload);
                    String sig = Base64.encodeToString(sigBytes, Base64.NO_WRAP);

                    JSONObject msg = new JSONObject();
                    msg.put("recipientDni", dni);
                    msg.put("encryptedBlob", encryptedBlob);
                    msg.put("signature", sig);
                    msg.put("keyId", ((String) context));
                    ControllerSession s = ((ControllerSession) ((KeyShareManager) service).controller);
                    // If the controller is missing, the job ends with an empty reply even though
                    // all the crypto work has already run.
                    if (s == null) {
                        ((AckCallback) callback).call(new JSONObject());
                        return;
                    }
                    // The server's acknowledgement goes to a CompatHolder that wraps this runner.
                    // callback is not called here on success.
                    s.emit("key_share_offer", new CompatHolder(22, this), msg);
                } catch (Exception e) {
                    // Any exception, including JSON or crypto failures, is logged and the callback
                    // still gets an empty object. A failure inside that call is ignored.
                    Log.e("KeyShareManager", "sendOffer", e);
                    try {
                        ((AckCallback) callback).call(new JSONObject());
                    } catch (Exception ignored) {
                    }
                }
                return;
            case 1:
                SessionKeepaliveReceiver receiver = (SessionKeepaliveReceiver) service;
                BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) callback;
                Context context1 = (Context) context;
                String action = (String) text;
                try {
                    // Returning here when the service is not running still passes through finally.
                    // So in every case the broadcast is finished and chain termination is handled.
                    PTTClientApplication ctx = (PTTClientApplication) context1.getApplicationContext();
                    if (!((PTTClientApplication) ctx).serviceRunning) {
                        Log.d("SessionKeepaliveReceiver", action.concat(": service not running, chain terminated"));
                        return;
                    }
                    // Actions other than these two do nothing here but still reach the finally
                    // block.
                    if ("net.jalrimex.android.pttclient.action.SQUAWK_ALARM".equals(action)) {
                        SessionKeepaliveReceiver.sendSquawkDirect(receiver, ctx);
                    } else if ("net.jalrimex.android.pttclient.action.UDP_KEEPALIVE_ALARM".equals(action)) {
                        SessionKeepaliveReceiver.sendUdpKeepaliveDirect(receiver, ctx);
                    }
                } catch (Exception e) {
                    Log.e("SessionKeepaliveReceiver", "keepalive receiver error action=".concat(action), e);
                } finally {
                    // The pending broadcast result is finished before chain termination handling
                    // runs.
                    pending.finish();
                    SessionKeepaliveReceiver.handleChainTermination(receiver, context1, action);
                }
                return;



            case 2:
                SocketService socketService = (SocketService) service;
                String content = (String) context;
                String to = (String) text;
                try {
                    PTTClientApplication app = (PTTClientApplication) socketService.getApplication();
                    String senderDni = ((PTTClientApplication) app).getGroupId();
                    // inReplyTo comes from the callback field and is added to the payload only
                    // when it is non-empty.
                    String inReplyTo = (String) callback;

                    String msgid = UUID.randomUUID().toString();
                    JSONObject data = new JSONObject();
                    data.put("to", to);
                    data.put("from", senderDni);
                    data.put("msgid", msgid);
                    // Timestamps in both the payload and the record are Unix seconds: for example,
                    // 1,234,567 ms becomes 1,234.
                    data.put("ts", System.currentTimeMillis() / 1000L);
                    data.put("msgtype", "email_outbound");
                    data.put("message", content);
                    if (inReplyTo != null && !inReplyTo.isEmpty()) data.put("inReplyTo", inReplyTo);

                    // Per-DM row keyed to the addressed email peer.
                    MessageRecord sentRecord = new MessageRecord();
                    // The stored copy has direction 1 and status 0 and is marked read. Its thread
                    // id is the absolute hash of the recipient, and it shares msgid with both the
                    // payload and the MessageAck.
                    sentRecord.direction = 1;
                    sentRecord.body = content;
                    sentRecord.iv = "";
                    sentRecord.timestamp = System.currentTimeMillis() / 1000L;
                    sentRecord.setPeer(to);
                    sentRecord.threadId = Math.abs(to.hashCode());
                    sentRecord.readIndicator = 1;
                    sentRecord.msgType = "email_outbound";
                    sentRecord.priority = 0;
                    sentRecord.msgId = msgid;
                    sentRecord.keyEnvelope = "";
                    sentRecord.status = 0;
                    // The row is stored and the UI notified before the emit, so the message
                    // appears locally even if the emit then fails.
                    socketService.messageStore.insert(sentRecord);

                    Intent uiIntent = new Intent("sdm_new_message");
                    uiIntent.putExtra("peerDni", to);
                    socketService.broadcastIntent(uiIntent);

                    Log.d("SocketService", "sendEmailDm: emit msgid=" + msgid + " to=" + to);
                    // The pending-ack counter is raised before the emit. If the emit throws,
                    // onTxReleased is called on the service instead.
                    socketService.mPendingAcks.incrementAndGet();
                    try {
                        socketService.mRealtimeChannel.emit("dm",
                                new MessageAck(this, msgid, 7, false), data);
                    } catch (Exception e) {
                        Log.e("SocketService", "sendEmailDm emitWithAck failed", e);
                        SocketService.onTxReleased(socketService);
                    }
                } catch (Exception e) {
                    Log.e("SocketService", "sendEmailDm failed", e);
                }
                return;
        }
    }

    /**
     * Fills the fields for kind 0: the id goes to text, the key id to context and the ack to
     * callback.
     */
    public TaskRunner(final KeyShareManager cert, final String dni, final AckCallback cb, final String keyId) {
        this.kind = 0;
        this.service = cert;
        this.text = dni;
        this.callback = cb;
        this.context = keyId;
    }

    /**
     * Fills the fields for kind 1: the action goes to text and the pending result to callback.
     */
    public TaskRunner(final SessionKeepaliveReceiver receiver, final Context context, final String action, final BroadcastReceiver.PendingResult pendingResult) {
        this.kind = 1;
        this.service = receiver;
        this.context = context;
        this.text = action;
        this.callback = pendingResult;
    }
}
