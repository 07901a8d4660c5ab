package app.ui;

import android.content.Intent;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.OverScroller;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.async.ValueCallback;
import app.async.ValueProducer;
import app.behavior.HeaderScrollBehavior;
import app.compat.CompatUtils;
import app.compat2.AckCallback;
import app.data.ContactRecord;
import app.data.EncryptedPayload;
import app.data.MessageRecord;
import app.fragment.StringFormat;
import app.json.JsonMessage;
import app.view.ViewAnimationHelper;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;

/**
 * Runnable that picks its work by kind. The payload slots hold different types per kind and are
 * cast without checks.
 */
public final class BackgroundTask implements Runnable {

    public final int kind;

    public final Object payloadA;

    public final Object payloadB;

    public final Object payloadC;

    /**
     * Fixes kind 4: key in payloadA, list in payloadB, view hierarchy in payloadC.
     */
    public BackgroundTask(androidx.fragment.app.h_2 viewHierarchy, ArrayList subscriptionList, androidx.fragment.app.O_2 param2) {
        kind = 4;
        this.payloadC = viewHierarchy;
        this.payloadB = subscriptionList;
        this.payloadA = param2;
    }

    public BackgroundTask(Object a, Object b, Object c, int kind) {
        this.kind = kind;
        this.payloadA = a;
        this.payloadB = b;
        this.payloadC = c;
    }

    /**
     * The marker value is ignored; it only sets this overload apart from the (a, b, c, kind) one.
     * Note that the first argument lands in payloadC.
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
                int headerCount = lv.getHeaderViewsCount();
                // An empty list sends focus to the text field. Otherwise the first row after the
                // headers is selected. For example, with 2 headers, row index 2 is selected.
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
                // If the producer throws, the callback still runs, with a null result, on the
                // handler's thread.
                try {
                    result = ((ValueProducer) a).call();
                } catch (Exception e) {
                }
                SocketTask r = new SocketTask((ValueCallback) b, result, 4);
                ((Handler) c).post(r);
                return;
            }

            case 2: {
                AtomicBoolean flag = (AtomicBoolean) a;
                // compareAndSet lets only the first run that shares this flag post the dispatch.
                // Later runs do nothing.
                if (flag.compareAndSet(false, true)) {
                    DispatchRunnable r = new DispatchRunnable(13, this);
                    ((Handler) b).post(r);
                }
                return;
            }

            case 3: {
                String peerDni = (String) a;
                SocketService service = (SocketService) c;

                PTTClientApplication app;
                try {
                    app = (PTTClientApplication) service.getApplication();

                    String senderRsaKeyRaw = "";
                    byte[] pqPubBytesForSend = null;
                    ContactRecord rec = service.contactStore.findContact(peerDni);
                    if (rec != null && rec.rsaKey != null) senderRsaKeyRaw = rec.rsaKey;
                    // pqKey is used only if it decodes to exactly 1184 bytes. Otherwise rsaKey is
                    // tried with the same length test, and if that fails too, the RSA path is
                    // taken.
                    if (rec != null && rec.pqKey != null && !rec.pqKey.isEmpty()) {
                        pqPubBytesForSend = SocketService.decodeBase64(rec.pqKey);
                    }
                    // fall back to legacy length-sniff if pqKey is missing or has the wrong length
                    if (pqPubBytesForSend == null || pqPubBytesForSend.length != 1184) {
                        byte[] sniffed = SocketService.decodeBase64(senderRsaKeyRaw);
                        if (sniffed != null && sniffed.length == 1184) pqPubBytesForSend = sniffed;
                        else pqPubBytesForSend = null;
                    }

                    final byte[] pqPub = pqPubBytesForSend;
                    String plaintext = (String) b;

                    EncryptedPayload encryptedPayload;
                    int protoVersion;

                    if (pqPub != null && pqPub.length == 1184) {
                        // PQ branch: protocol version 2
                        if (app.keyHelper == null || app.privateKey == null || app.publicKey == null) {
                            Log.w("SocketService", "sendDm: PQ recipient but local RSA or ML-DSA keys missing, aborting");
                            return;
                        }
                        try {
                            encryptedPayload = CompatUtils.encryptKemMessage(
                                    plaintext,
                                    app.getDni(),
                                    peerDni,
                                    pqPub,
                                    app.privateKey,
                                    app.publicKey,
                                    app.keyHelper);
                            protoVersion = 2;
                        } catch (Exception ex) {
                            Log.w("SocketService", "sendDm: PQ encrypt failed", ex);
                            return;
                        }
                    } else {
                        // legacy RSA branch
                        PublicKey recipientKey = SocketService.parsePublicKey(senderRsaKeyRaw);
                        try {
                            encryptedPayload = CompatUtils.encryptSignedMessage(
                                    plaintext,
                                    app.getDni(),
                                    peerDni,
                                    recipientKey,
                                    app.privateKey,
                                    app.publicKey);
                        } catch (Exception ex) {
                            Log.w("SocketService", "sendDm: encrypt failed", ex);
                            return;
                        }
                        // Only the v1 path checks for a null payload. A failure in either path
                        // returns before anything is stored or sent.
                        if (encryptedPayload == null) {
                            Log.w("SocketService", "sendDm: encrypt returned null (no recipient key), aborting");
                            return;
                        }
                        protoVersion = 1;
                    }

                    String iv = encryptedPayload.iv;
                    String ciphertextSent = encryptedPayload.ciphertext;

                    String messageId = java.util.UUID.randomUUID().toString();

                    JsonMessage msg = new JsonMessage();
                    // JsonMessage.put takes the value first and the field name second.
                    msg.put(peerDni, "to");
                    msg.put(app.getDni(), "from");
                    msg.put(messageId, "msgid");
                    // Whole seconds. For example, 12345678 ms gives 12345.
                    msg.put(System.currentTimeMillis() / 1000L, "ts");
                    msg.put(ciphertextSent, "payload");
                    msg.put(iv, "iv");
                    msg.put(encryptedPayload.key, "key");

                    // srcPubKey: v2 sends the local ML-DSA public key, v1 the local public key
                    if (protoVersion == 2) {
                        byte[] mldsaLocal = app.dsaPublicKey;
                        msg.put(mldsaLocal != null
                                        ? android.util.Base64.encodeToString(mldsaLocal, android.util.Base64.NO_WRAP)
                                        : "",
                                "srcPubKey");
                    } else {
                        msg.put(Base64.encodeToString(app.publicKey.getEncoded(), Base64.NO_WRAP), "srcPubKey");
                    }
                    msg.put(protoVersion, "v");

                    MessageRecord record = new MessageRecord();
                    record.direction = 1;
                    record.payload = ciphertextSent;
                    record.iv = iv;
                    record.timestamp = System.currentTimeMillis() / 1000L;
                    record.setPeer(peerDni);
                    // Derived only from peerDni, so every message with one peer gets the same
                    // threadId.
                    record.threadId = Math.abs(peerDni.hashCode());
                    record.status = 1;
                    record.type = "dm";
                    record.flags = 0;
                    record.messageId = messageId;
                    String skBase64 = encryptedPayload.senderKey;
                    record.senderKey = skBase64 != null ? skBase64 : "";
                    record.read = 0;
                    // The record is stored and announced before the emit. It therefore exists even
                    // when the emit fails.
                    service.messageStore.insertMessage(record);

                    Intent broadcast = new Intent("sdm_new_message");
                    broadcast.putExtra("peerDni", peerDni);
                    service.broadcastIntent(broadcast);
                    Log.d("SocketService", "sendDm: emit msgid=" + messageId + " to=" + peerDni);

                    // Counted before the emit. If emitWithAck throws, onTxReleased is called,
                    // since no ack will arrive.
                    service.pendingAcks.incrementAndGet();
                    try {
                        AckCallback cb = new AckCallback(this, messageId, 8, false);
                        service.realtimeChannel.emitWithAck("dm", cb, msg);
                    } catch (Exception emitEx) {
                        Log.e("SocketService", "sendDm emitWithAck failed", emitEx);
                        SocketService.onTxReleased(service);
                    }
                } catch (Exception e) {
                    Log.e("SocketService", "sendDm failed", e);
                }
                return;
            }

            case 4: {
                ArrayList list = (ArrayList) b;
                androidx.fragment.app.O_2 key = (androidx.fragment.app.O_2) a;
                // Acts only while the key is still listed. Removing it first means a second run of
                // this task does nothing.
                if (list.contains(key)) {
                    list.remove(key);
                    androidx.fragment.app.h_2 fm = (androidx.fragment.app.h_2) c;
                    fm.getClass();
                    StringFormat.format(key.c.H, key.a);
                }
                return;
            }

            default: {
                View child = (View) b;
                if (child != null) {
                    HeaderScrollBehavior behavior = (HeaderScrollBehavior) c;
                    OverScroller scroller = behavior.scroller;
                    if (scroller != null) {
                        CoordinatorLayout parent = (CoordinatorLayout) a;
                        // While the fling is still running, the offset is applied and this task is
                        // posted again for the next animation frame. Once the scroller has
                        // finished, the settling calls below run once.
                        if (scroller.computeScrollOffset()) {
                            behavior.applyOffset(parent, child, behavior.scroller.getCurrY());
                            ViewAnimationHelper.postOnAnimation(child, this);
                            return;
                        }
                        AppBarLayout.BaseBehavior bb = (AppBarLayout.BaseBehavior) behavior;
                        AppBarLayout abl = (AppBarLayout) child;
                        bb.A(parent, abl);
                        if (abl.m) {
                            abl.c(abl.d(AppBarLayout.BaseBehavior.y(parent)));
                        }
                    }
                }
            }
        }
    }
}
