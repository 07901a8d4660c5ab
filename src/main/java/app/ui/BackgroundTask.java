/*
 * Runnable that does one of four jobs picked by kind, casting its three payload slots to suit each
 * job. Kind 0 moves focus to a list's first data row or to a text field. Kind 1 runs a Callable
 * and posts its result to a Handler, and kind 2 posts a follow-up only once per shared flag. Kind
 * 3 encrypts a direct message, stores the outgoing copy and sends it through the socket service.
 * Any other kind does nothing.
 */
package app.ui;

import android.content.Intent;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.util.Consumer;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.compat.CompatUtils;
import app.data.ContactRecord;
import app.data.EncryptedPayload;
import app.data.MessageRecord;
import app.net.MessageAck;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;

public final class BackgroundTask implements Runnable {

    /**
     * Selects the branch in run; any value outside 0 to 3 makes run a no-op.
     */
    public final int kind;

    public final Object payloadA;

    public final Object payloadB;

    public final Object payloadC;

    public BackgroundTask(Object a, Object b, Object c, int kind) {
        this.kind = kind;
        this.payloadA = a;
        this.payloadB = b;
        this.payloadC = c;
    }

    /**
     * Takes the same slots in a different order, with c first; the boolean only sets this overload
     * apart from the other one and is not stored.
     */
    public BackgroundTask(Object c, Object a, Object b, int kind, boolean marker) {
        this.kind = kind;
        this.payloadA = a;
        this.payloadB = b;
        this.payloadC = c;
    }

    public final void run() {
        Object a = this.payloadA;
        Object b = this.payloadB;
        Object c = this.payloadC;
        switch (kind) {
            case 0: {
                ListView lv = (ListView) a;
                // Header rows come before the data rows, so selecting index headerCount lands on
                // the first real item.
                int headerCount = lv.getHeaderViewsCount();
                // Argument b is the backing list: when it is empty, focus goes to the text field
                // instead of the list.
                if (((ArrayList) b).isEmpty()) {
                    ((EditText) c).requestFocus();
                } else {
                    lv.requestFocus();
                    lv.setSelection(headerCount);
                }
                return;
            }

            case 1: {
                Object result = null;
                try {
                    // If the call throws, the exception is dropped and result stays null, so the
                    // consumer is still posted and receives null.
                    result = ((Callable) a).call();
                } catch (Exception e) {
                }
                // SocketTask kind 4 carries the consumer and result, so delivery happens on
                // whatever thread owns the handler.
                SocketTask r = new SocketTask((Consumer) b, result, 4);
                ((Handler) c).post(r);
                return;
            }

            case 2: {
                AtomicBoolean flag = (AtomicBoolean) a;
                // compareAndSet lets only the first run that finds the flag false post the
                // follow-up; later runs sharing the same flag post nothing.
                if (flag.compareAndSet(false, true)) {
                    DispatchRunnable r = new DispatchRunnable(13, this);
                    ((Handler) b).post(r);
                }
                return;
            }

            case 3: {
                // For this kind, a is the peer id, b the plaintext and c the service that owns the
                // contact and message stores.
                String peerDni = (String) a;
                SocketService service = (SocketService) c;

                PTTClientApplication app;
                try {
                    app = (PTTClientApplication) service.getApplication();

                    // Starts empty, so a contact without a stored key still yields a string to
                    // decode and pass on.
                    String senderRsaKeyRaw = "";
                    byte[] pqPubBytesForSend = null;
                    ContactRecord rec = service.contactStore.findTalkgroupByUuid(peerDni);
                    if (rec != null && rec.publicKey != null) senderRsaKeyRaw = rec.publicKey;
                    if (rec != null && rec.kemPublicKey != null && !rec.kemPublicKey.isEmpty()) {
                        pqPubBytesForSend = SocketService.decodeBase64ToBytes(rec.kemPublicKey);
                    }
                    // fall back to legacy length-sniff if pqKey is missing or has the wrong length
                    if (pqPubBytesForSend == null || pqPubBytesForSend.length != 1184) {
                        // Example: with kemPublicKey absent and publicKey decoding to 1184 bytes,
                        // the message takes the PQ path; any other decoded length leaves pqPub
                        // null and the legacy path is used.
                        byte[] sniffed = SocketService.decodeBase64ToBytes(senderRsaKeyRaw);
                        if (sniffed != null && sniffed.length == 1184) pqPubBytesForSend = sniffed;
                        else pqPubBytesForSend = null;
                    }

                    final byte[] pqPub = pqPubBytesForSend;
                    String plaintext = (String) b;

                    EncryptedPayload encryptedPayload;
                    int protoVersion;

                    // Only a key of exactly 1184 bytes takes the version 2 path; every other case,
                    // including no key at all, goes to version 1.
                    if (pqPub != null && pqPub.length == 1184) {
                        // PQ branch: protocol version 2
                        if (app.keyHelper == null || app.privateKey == null || app.publicKey == null) {
                            // Returning here stores and sends nothing, so no local copy of the
                            // message is kept.
                            Log.w("SocketService", "sendDm: PQ recipient but local RSA or ML-DSA keys missing, aborting");
                            return;
                        }
                        try {
                            encryptedPayload = CompatUtils.encryptDirectMessagePq(
                                    plaintext,
                                    app.getGroupId(),
                                    peerDni,
                                    pqPub,
                                    app.privateKey,
                                    app.publicKey,
                                    app.keyHelper);
                            // This version decides the srcPubKey format and the v field of the
                            // outgoing JSON.
                            protoVersion = 2;
                        } catch (Exception ex) {
                            Log.w("SocketService", "sendDm: PQ encrypt failed", ex);
                            return;
                        }
                    } else {
                        // legacy RSA branch
                        PublicKey recipientKey = SocketService.getPublicKeyFromBase64(senderRsaKeyRaw);
                        try {
                            // recipientKey may come from an empty string when the contact has no
                            // key; a null payload from this call is checked next.
                            encryptedPayload = CompatUtils.encryptDirectMessage(
                                    plaintext,
                                    app.getGroupId(),
                                    peerDni,
                                    recipientKey,
                                    app.privateKey,
                                    app.publicKey);
                        } catch (Exception ex) {
                            Log.w("SocketService", "sendDm: encrypt failed", ex);
                            return;
                        }
                        if (encryptedPayload == null) {
                            Log.w("SocketService", "sendDm: encrypt returned null (no recipient key), aborting");
                            return;
                        }
                        protoVersion = 1;
                    }

                    String iv = encryptedPayload.nonce;
                    String ciphertextSent = encryptedPayload.body;

                    // One random id ties together the local record, the outgoing JSON and the ack
                    // callback for this message.
                    String messageId = java.util.UUID.randomUUID().toString();

                    JSONObject msg = new JSONObject();
                    msg.put("to", peerDni);
                    msg.put("from", app.getGroupId());
                    msg.put("msgid", messageId);
                    // Timestamps are whole seconds since the epoch, the same unit as the record's
                    // timestamp below.
                    msg.put("ts", System.currentTimeMillis() / 1000L);
                    msg.put("payload", ciphertextSent);
                    msg.put("iv", iv);
                    // wrappedKey goes out on the wire, while selfWrappedKey is kept only in the
                    // local record.
                    msg.put("key", encryptedPayload.wrappedKey);

                    // srcPubKey: v2 sends the local ML-DSA public key, v1 the local public key
                    if (protoVersion == 2) {
                        byte[] mldsaLocal = app.dsaPublicKey;
                        // If the local ML-DSA key is missing, an empty string is sent rather than
                        // leaving the field out.
                        msg.put("srcPubKey", mldsaLocal != null
                                        ? android.util.Base64.encodeToString(mldsaLocal, android.util.Base64.NO_WRAP)
                                        : "");
                    } else {
                        msg.put("srcPubKey", Base64.encodeToString(app.publicKey.getEncoded(), Base64.NO_WRAP));
                    }
                    msg.put("v", protoVersion);

                    MessageRecord record = new MessageRecord();
                    // The record stores the ciphertext, not the plaintext, as its body, with the
                    // same iv and msgid as the sent JSON.
                    record.direction = 1;
                    record.body = ciphertextSent;
                    record.iv = iv;
                    record.timestamp = System.currentTimeMillis() / 1000L;
                    record.setPeer(peerDni);
                    // The thread id comes from the peer id's hash, so every message with the same
                    // peer goes into the same thread.
                    record.threadId = Math.abs(peerDni.hashCode());
                    record.readIndicator = 1;
                    record.msgType = "dm";
                    record.priority = 0;
                    record.msgId = messageId;
                    String skBase64 = encryptedPayload.selfWrappedKey;
                    record.keyEnvelope = skBase64 != null ? skBase64 : "";
                    record.status = 0;
                    // The record is saved and the UI is notified before the emit, so the message
                    // shows even when sending fails later.
                    service.messageStore.insert(record);

                    Intent broadcast = new Intent("sdm_new_message");
                    broadcast.putExtra("peerDni", peerDni);
                    service.broadcastIntent(broadcast);
                    Log.d("SocketService", "sendDm: emit msgid=" + messageId + " to=" + peerDni);

                    // The pending-ack count goes up before the emit; if emitting throws,
                    // onTxReleased is called for the service instead.
                    service.mPendingAcks.incrementAndGet();
                    try {
                        // The callback gets the same message id that the record and the JSON use.
                        MessageAck cb = new MessageAck(this, messageId, 8, false);
                        service.mRealtimeChannel.emitWithAck("dm", cb, msg);
                    } catch (Exception emitEx) {
                        Log.e("SocketService", "sendDm emitWithAck failed", emitEx);
                        SocketService.onTxReleased(service);
                    }
                } catch (Exception e) {
                    // Any other failure, such as a JSON error, ends the send with only a log line.
                    Log.e("SocketService", "sendDm failed", e);
                }
                return;
            }

            default:
                return;
        }
    }
}
