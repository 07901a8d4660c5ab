/*
 * Runs one of many unrelated jobs, chosen by the integer kind fixed at construction, where the
 * meaning and type of target and data depend on that kind. Most kinds handle socket events for
 * SocketService. They take the first element of an Object[] event array as a JSONObject, either
 * directly or by parsing its toString. Then they update the message store, send local broadcasts,
 * or reply over the realtime channel. The three send-acknowledgement handlers (kinds 10, 11 and
 * 12) mark status 1 on success, broadcast a failure otherwise, and call SocketService.onTxReleased
 * in a finally block. The remaining kinds finish UI or lifecycle work such as hiding a view,
 * returning a QR result, starting a service, or delivering a font.
 */
package app.ui;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.security.PublicKey;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.spec.SecretKeySpec;

import app.compat.CompatUtils;
import app.compat2.AckCallback;
import app.compat2.CompatHolder;
import app.data.ContactRecord;
import app.data.EncryptedPayload;
import app.data.MessageRecord;
import app.core.SocketEventHandler2;
import app.core.TaskRunner;
import app.net.SendAlertTask;
import app.net.SocketHost;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.QRScannerActivity;
import net.jalrimex.android.pttclient.ServerManagementActivity;
import net.jalrimex.ptt.core.android.service.SocketService;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import app.dni.DniUtils;
import kyber.KyberPrivateKeyParams;
import keys.SessionStore;
import app.net.MessageAck;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;
import io.socket.client.Ack;
import playservices.PlayServicesHelper;
import servicecore.ServiceTask;

/**
 * Runnable that performs one of several small tasks, selected by {@link #kind}.
 */
public final class SocketTask implements Runnable {

    /**
     * Selects the branch in run. Kinds 11 and 12 go to private helpers, and any value without a
     * case falls to the font-callback default.
     */
    public final int kind;
    /**
     * Object the job acts on, cast in run according to kind. A target of the wrong type for its
     * kind therefore fails with ClassCastException when run executes, not at construction.
     */
    public final Object target;
    /**
     * Payload for the job. For socket kinds this is the Object[] of event arguments, and for
     * others it is a view, intent, callback holder, application or typeface.
     */
    public final Object data;

    /**
     * Takes data before target. Otherwise this gives the same result as the four-argument form
     * with its first two arguments swapped.
     */
    public SocketTask(Object data, Object target, int kind) {
        this.kind = kind;
        this.data = data;
        this.target = target;
    }

    // The flag only selects this overload, which takes the target before the data.
    public SocketTask(Object target, Object data, int kind, boolean targetFirst) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    /**
     * Fixes kind 18, so run answers the given Ack with this message after setting its ok field to
     * false.
     */
    public SocketTask(JSONObject message, PlayServicesHelper context, Ack ack) {
        this.kind = 18;
        this.data = message;
        this.target = ack;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 restores full opacity after hiding the view, so a later show starts opaque.
            // It then runs the Runnable held in target.
            case 0: {
                View decor = (View) data;
                decor.setVisibility(View.GONE);
                decor.setAlpha(1.0f);
                ((Runnable) target).run();
                break;
            }

            case 1: {
                // Kind 1: target is a CompatHolder wrapping the activity, and data is the ZXing
                // scan Result.
                androidx.fragment.app.FragmentActivity activity = (androidx.fragment.app.FragmentActivity) ((CompatHolder) target).value;
                String qrContent = ((com.google.zxing.Result) data).getText();
                // Precondition: an activity implementing QrResultReceiver must also be a
                // QRScannerActivity, or the cast below throws. It returns the text under
                // "qr_result" with RESULT_OK (-1) and finishes.
                if (activity instanceof QrResultReceiver) {
                    QrResultReceiver scan2 = (QrResultReceiver) activity;
                    QRScannerActivity ca = (QRScannerActivity) scan2;
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("qr_result", qrContent);
                    ca.setResult(-1, resultIntent);
                    ca.finish();
                } else {
                    // Any other activity just shows the scanned text in a short toast (0 is
                    // Toast.LENGTH_SHORT).
                    Toast.makeText(activity, qrContent, 0).show();
                }
                break;
            }

            case 2: {
                Intent serviceIntent0 = (Intent) data;
                ServerManagementActivity receiver = (ServerManagementActivity) target;
                // From API 26, starting a service that will run in the foreground goes through
                // startForegroundService. Earlier versions use plain startService.
                if (Build.VERSION.SDK_INT >= 26) {
                    receiver.startForegroundService(serviceIntent0);
                } else {
                    receiver.startService(serviceIntent0);
                }
                break;
            }

            case 3: {
                // Kind 3 gets the callback wrapped in a CompatHolder in data and the Typeface in
                // target, and skips a null callback. The default branch uses the reverse layout.
                ResourcesCompat.FontCallback cb0 = (ResourcesCompat.FontCallback) ((CompatHolder) data).value;
                if (cb0 != null) {
                    cb0.onFontRetrieved((Typeface) target);
                }
                break;
            }

            case 4: {
                // Kind 4 hands target to the Consumer stored in data.
                Consumer cb = (Consumer) data;
                cb.accept(target);
                break;
            }

            case 5: {
                // Kind 5 handles a key-share delivery event. A null or empty argument array does
                // nothing, and a non-JSON argument throws while parsing and is only logged.
                Object[] args = (Object[]) data;
                try {
                    JSONObject dlvAck = null;
                    if (args != null && args.length >= 1 && args[0] instanceof JSONObject) {
                        dlvAck = (JSONObject) args[0];
                    } else if (args != null && args.length >= 1) {
                        dlvAck = new JSONObject(args[0].toString());
                    }
                    if (dlvAck != null) {
                        ((SocketEventHandler2) target).service.keyBundleDispatcher
                                .applyEmailMetadataToKeyInbox(dlvAck, new CompatHolder(25, this));
                    }
                } catch (Exception e) {
                    Log.w("SocketService", "key_share_delivery", e);
                }
                break;
            }

            case 6: {
                // Kind 6 stores a key inbox batch, using the same argument parsing as kind 5 but
                // logging failures at error level.
                Object[] args = (Object[]) data;
                SocketEventHandler2 handler = (SocketEventHandler2) target;
                try {
                    if (args != null && args.length >= 1 && args[0] instanceof JSONObject) {
                        handler.service.keyBundleDispatcher.storeInbox((JSONObject) args[0]);
                    } else if (args != null && args.length >= 1) {
                        JSONTokener payload0 = new JSONTokener(args[0].toString());
                        handler.service.keyBundleDispatcher.storeInbox(new JSONObject(payload0));
                    }
                } catch (Exception e) {
                    Log.e("SocketService", "key_inbox_batch", e);
                }
                break;
            }

            case 7: {
                // Kind 7 handles an inbound direct message. It checks, in order: recipient, email
                // type, sender validity, duplicate, then alert or key request, and decrypts
                // everything else.
                SocketService svc = ((SocketEventHandler2) target).service;
                int msgPriorityRaw = SocketService.DEFAULT_PRIORITY;
                Object[] args = (Object[]) data;
                try {
                    if (args == null || args.length < 1 || args[0] == null) {
                        Log.w("SocketService", "handleInboundDm: null/empty args");
                    } else {
                        JSONObject jsonMessage = null;
                        if (args[0] instanceof JSONObject) {
                            jsonMessage = (JSONObject) args[0];
                        } else {
                            jsonMessage = new JSONObject(args[0].toString());
                        }
                        // optString with "" defaults turns missing fields into empty strings
                        // rather than null.
                        String _dmTo = jsonMessage.optString("to", "");
                        String _dmFrom = jsonMessage.optString("from", "");
                        String _dmMsgId = jsonMessage.optString("msgid", "");
                        // ts is only accepted as a JSON number. A string value such as "1700"
                        // yields 0, which later falls back to the current time.
                        Number _tsNum = (jsonMessage.opt("ts") instanceof Number ? (Number) jsonMessage.opt("ts") : null);
                        long _dmTs = (_tsNum == null) ? 0L : _tsNum.longValue();
                        String _dmMsgType = jsonMessage.optString("msgtype", "");
                        String _dmPayload = jsonMessage.optString("payload", "");
                        String _dmIv = jsonMessage.optString("iv", "");
                        String _dmKey = jsonMessage.optString("key", "");
                        String _dmSrcPubKey = jsonMessage.optString("srcPubKey", "");

                        PTTClientApplication __a = (PTTClientApplication) svc.getApplication();
                        String _myDni = __a.getGroupId();
                        // The normalized "to" must equal this app's group id. A null group id
                        // causes every message to be discarded.
                        if (_myDni == null || !_myDni.equals(DniUtils.normalizeTgid(_dmTo))) {
                            Log.d("SocketService", "handleInboundDm: to mismatch, discarding");
                        } else if ("email_inbound".equals(_dmMsgType)) {
                            // email_inbound is dispatched before the sender and duplicate checks,
                            // so those checks do not apply to it here.
                            svc.handleInboundEmailDm(jsonMessage, _dmMsgId, _dmTs);
                        } else if (!DniUtils.isValidDni(_dmFrom)) {
                            Log.w("SocketService", "handleInboundDm: invalid from DNI, discarding");
                        } else {
                            String _senderDni = DniUtils.normalizeTgid(_dmFrom);
                            String _localDni = svc.getSystemId();
                            // The duplicate check is keyed by msgid and the local system id and
                            // runs before type dispatch. A repeated alert or key request is
                            // therefore dropped as well.
                            if (svc.messageStore.isDuplicate(_dmMsgId, _localDni)) {
                                Log.d("SocketService", "handleInboundDm: duplicate msgid, discarding");
                            } else if ("alert".equals(_dmMsgType)) {
                                svc.handleInboundAlert(_senderDni, _dmMsgId, _dmTs);
                            } else if ("key_request".equals(_dmMsgType)) {
                                String _rotSeedB64 = jsonMessage.optString("body", "");
                                svc.handleInboundKeyRequest(_senderDni, _dmMsgId, _dmTs, _rotSeedB64);
                            } else {
                                // A missing v defaults to 1. So v 2, or a key field recognised as
                                // a KEM ciphertext, selects the post-quantum path, and anything
                                // else takes the RSA path.
                                int wireV = jsonMessage.optInt("v", 1);
                                boolean _usePqEnvelope = wireV == 2 || CompatUtils.isKemCiphertextField(_dmKey);
                                EncryptedPayload _encPayload =
                                        new EncryptedPayload(_dmPayload, _dmIv, _dmKey, null);
                                String _plaintext = null;
                                try {
                                    if (_usePqEnvelope) {
                                        byte[] _signerPubBytes = SocketService.decodeBase64ToBytes(_dmSrcPubKey);
                                        // An ML-DSA public key is 1952 bytes long
                                        if (_signerPubBytes == null || _signerPubBytes.length != 1952) {
                                            Log.w("SocketService",
                                                    "handleInboundDm: PQ envelope requires srcPubKey (ML-DSA), discarding");
                                            // These returns leave run entirely. Nothing is stored,
                                            // no broadcast or dm_ack is sent, and the outer catch
                                            // is not reached.
                                            return;
                                        } else {
                                            KyberPrivateKeyParams _myKemPriv = __a.keyPairStore;
                                            if (_myKemPriv == null) {
                                                Log.w("SocketService",
                                                        "handleInboundDm: PQ envelope requires local ML-KEM private key, discarding");
                                                return;
                                            } else {
                                                _plaintext = CompatUtils.decryptDirectMessagePq(
                                                        _encPayload, _senderDni, _myDni,
                                                        _myKemPriv, _signerPubBytes);
                                                // On success the signer key is appended after "|",
                                                // so the stored keyEnvelope holds both parts, e.g.
                                                // key K and signer S give "K|S".
                                                if (_plaintext != null && _dmSrcPubKey != null && !_dmSrcPubKey.isEmpty()) {
                                                    _dmKey = _dmKey + "|" + _dmSrcPubKey;
                                                }
                                            }
                                        }
                                    } else {
                                        PublicKey _senderPub = null;
                                        // A public key saved on the sender's contact takes
                                        // precedence. The srcPubKey sent with the message is used
                                        // only when the contact is missing or its key is empty or
                                        // unparsable.
                                        ContactRecord _contact = svc.contactStore.findTalkgroupByUuid(_senderDni);
                                        if (_contact != null && _contact.publicKey != null && !_contact.publicKey.isEmpty()) {
                                            _senderPub = SocketService.getPublicKeyFromBase64(_contact.publicKey);
                                        }
                                        if (_senderPub == null && _dmSrcPubKey != null && !_dmSrcPubKey.isEmpty()) {
                                            _senderPub = SocketService.getPublicKeyFromBase64(_dmSrcPubKey);
                                        }
                                        if (_senderPub == null) {
                                            Log.w("SocketService",
                                                    "handleInboundDm: no sender RSA public key available, discarding");
                                            return;
                                        } else {
                                            _plaintext = CompatUtils.decryptDirectMessage(
                                                    _encPayload, _senderDni, _myDni,
                                                    __a.privateKey, _senderPub);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w("SocketService", "handleInboundDm: decrypt exception, discarding", e);
                                    return;
                                }

                                // A null result means decryption refused the message, so nothing
                                // is stored or acknowledged.
                                if (_plaintext == null) {
                                    Log.w("SocketService", "handleInboundDm: decrypt returned null (bad sig or tag), discarding");
                                } else {
                                    // The record keeps the encrypted payload and iv, not the
                                    // plaintext; the plaintext only decides whether the message is
                                    // accepted. Inbound rows start with direction, status,
                                    // priority and read indicator all 0.
                                    MessageRecord _msgRecord = new MessageRecord();
                                    _msgRecord.direction = 0;
                                    _msgRecord.body = _dmPayload;
                                    _msgRecord.iv = _dmIv;
                                    // A ts of 0 or less is replaced by the current epoch time in
                                    // seconds, matching the seconds unit of ts.
                                    _msgRecord.timestamp = (_dmTs > 0L) ? _dmTs : System.currentTimeMillis() / 1000L;
                                    _msgRecord.setPeer(_senderDni);
                                    // Derives the thread id from the sender's hash, so every
                                    // message from one sender maps to the same thread.
                                    _msgRecord.threadId = Math.abs(_senderDni.hashCode());
                                    _msgRecord.readIndicator = 0;
                                    _msgRecord.msgType = "dm";
                                    _msgRecord.priority = 0;
                                    _msgRecord.msgId = _dmMsgId;
                                    _msgRecord.keyEnvelope = _dmKey;
                                    _msgRecord.status = 0;
                                    svc.messageStore.insert(_msgRecord);

                                    // The broadcast is sent after the insert, so a receiver
                                    // reading the store finds the new row.
                                    Intent bcast = new Intent("sdm_new_message");
                                    bcast.putExtra("peerDni", _senderDni);
                                    bcast.putExtra("msgid", _dmMsgId);
                                    svc.broadcastIntent(bcast);

                                    svc.uiHandler.post(new ServiceTask(svc, 6));

                                    // A null lastTarget counts as "", so a notification is posted
                                    // unless the user's current target is exactly this sender.
                                    String _currentTarget = (__a.lastTarget != null) ? __a.lastTarget : "";
                                    if (!_senderDni.equals(_currentTarget)) {
                                        svc.alertNotifier.postDmNotification(svc, _senderDni);
                                    }

                                    try {
                                        // The dm_ack goes back to the sender only after the
                                        // message is stored. An emit failure is only logged, and
                                        // the stored message remains.
                                        JSONObject _dmAckEmit = new JSONObject();
                                        _dmAckEmit.put("to", _senderDni);
                                        _dmAckEmit.put("from", _myDni);
                                        _dmAckEmit.put("msgid", _dmMsgId);
                                        svc.mRealtimeChannel.emit("dm_ack", new Object[]{_dmAckEmit});
                                    } catch (Exception e) {
                                        Log.w("SocketService", "dm_ack emit failed", e);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("SocketService", "handleInboundDm error", e);
                }
                break;
            }

            case 8: {
                // Kind 8 handles a peer delivery ack, raising the message to status 2 (server acks
                // set 1). A null array, a missing first argument or an empty msgid changes
                // nothing.
                SocketService svc = ((SocketEventHandler2) target).service;
                int msgPriorityRaw = SocketService.DEFAULT_PRIORITY;
                Object[] ackArgs = (Object[]) data;
                if (ackArgs != null) {
                    try {
                        if (ackArgs.length >= 1 && ackArgs[0] != null) {
                            String ackMsgId = (ackArgs[0] instanceof JSONObject
                                    ? (JSONObject) ackArgs[0] : new JSONObject(ackArgs[0].toString()))
                                    .optString("msgid", "");
                            if (ackMsgId.length() != 0) {
                                svc.messageStore.updateStatus(2, ackMsgId);
                                Intent bcast = new Intent("sdm_delivery_update");
                                bcast.putExtra("msgid", ackMsgId);
                                bcast.putExtra("status", 2);
                                svc.broadcastIntent(bcast);
                                Log.d("SocketService", "handleInboundDmAck: msgid=" + ackMsgId + " status=2");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SocketService", "handleInboundDmAck error", e);
                    }
                }
                break;
            }

            case 9: {
                // Kind 9 is the legacy peer alert. Missing fields get defaults: from falls back to
                // srcDni, msgid to a random UUID, and ts to now in seconds. For example
                // {"srcDni":"X"} gives from X, a fresh UUID and the current time.
                Object[] alertArgs = (Object[]) data;
                try {
                    String _alertFrom = "";
                    String _alertMsgId = UUID.randomUUID().toString();
                    long _alertTs = System.currentTimeMillis() / 1000L;
                    if (alertArgs != null && alertArgs.length >= 1 && alertArgs[0] != null) {
                        JSONObject aJson;
                        if (alertArgs[0] instanceof JSONObject) {
                            aJson = (JSONObject) alertArgs[0];
                        } else {
                            aJson = new JSONObject(alertArgs[0].toString());
                        }
                        _alertFrom = aJson.optString("from", aJson.optString("srcDni", ""));
                        _alertMsgId = aJson.optString("msgid", _alertMsgId);
                        Number _alertTsNum = (aJson.opt("ts") instanceof Number ? (Number) aJson.opt("ts") : null);
                        if (_alertTsNum != null) _alertTs = _alertTsNum.longValue();
                    }
                    // Without any sender id the alert is dropped silently.
                    if (!_alertFrom.isEmpty()) {
                        SocketService aSvc = ((SocketEventHandler2) target).service;
                        int aRaw = SocketService.DEFAULT_PRIORITY;
                        aSvc.getSystemId();
                        aSvc.handleInboundAlert(_alertFrom, _alertMsgId, _alertTs);
                    }
                } catch (Exception e) {
                    Log.w("SocketService", "ptt_peer_alert legacy handler", e);
                }
                break;
            }

            case 10: {
                // Kind 10 handles the server ack for an email send. ack.target is a TaskRunner
                // whose service is the SocketService and whose text is passed to the failure
                // broadcast.
                MessageAck ack = (MessageAck) target;
                Object[] ackArgs = (Object[]) data;
                try {
                    if (ackArgs != null && ackArgs.length >= 1 && ackArgs[0] != null) {
                        JSONObject ackJson = ackArgs[0] instanceof JSONObject
                                ? (JSONObject) ackArgs[0] : new JSONObject(ackArgs[0].toString());
                        boolean ok = ackJson.optBoolean("ok", false);
                        int code = ackJson.optInt("code", 0);
                        // Success needs both ok true and code 200; for example
                        // {"ok":true,"code":500} is treated as a rejection.
                        if (ok && code == 200) {
                            ((SocketService) ((TaskRunner) ack.target).service).messageStore.updateStatus(1, (String) ack.msgId);
                            Intent bcastAckId = new Intent("sdm_delivery_update");
                            bcastAckId.putExtra("msgid", (String) ack.msgId);
                            bcastAckId.putExtra("status", 1);
                            ((SocketService) ((TaskRunner) ack.target).service).broadcastIntent(bcastAckId);
                            Log.d("SocketService", "sendEmailDm: server ack msgid=" + (String) ack.msgId);
                        } else {
                            // The code is reread as a string for the failure report. A missing
                            // code becomes "UNKNOWN" and 403 becomes "403".
                            String rejectCode = ackJson.optString("code", "UNKNOWN");
                            Log.w("SocketService", "sendEmailDm: server rejected msgid=" + (String) ack.msgId + " code=" + rejectCode);
                            TaskRunner tr = (TaskRunner) ack.target;
                            SocketService.broadcastSendFailed((SocketService) tr.service, (String) ack.msgId, (String) tr.text, rejectCode);
                        }
                    }
                } catch (Exception e) {
                    Log.w("SocketService", "sendEmailDm ack callback error", e);
                } finally {
                    // Release runs even when the arguments are empty or parsing throws, so every
                    // ack callback releases exactly once.
                    SocketService.onTxReleased((SocketService) ((TaskRunner) ack.target).service);
                }
                break;
            }

            case 11:
                handleDmAck();
                break;
            case 12:
                handleAlertAck();
                break;
            case 13: {
                // Kind 13 builds the AES key for one source from its stored session bundle, then
                // decrypts frames that were queued while the key was missing.
                SocketService svc = ((SocketHost) target).service;
                String _srcUUID = (String) data;
                boolean _firstDecrypt = true;
                SessionStore _ss = svc.mGroupKeys;
                JSONObject _bundle = null;
                try {
                    // Only a JSONObject bundle counts; any other stored value is treated like a
                    // missing one.
                    Object _rawBundle = _ss.sessionKeys.opt(_srcUUID);
                    if (_rawBundle instanceof JSONObject) {
                        _bundle = (JSONObject) _rawBundle;
                    }

                    if (_bundle == null) {
                        // Every path here, including the missing-bundle and exception paths,
                        // records FALSE for srcUUID in failedFlags.
                        Log.e("SocketService", "[v2] deriveAndFlush: no secretKey for srcUUID=" + _srcUUID);
                        ((ConcurrentHashMap) _ss.failedFlags).put(_srcUUID, Boolean.FALSE);
                    } else {
                        SecretKeySpec _aesKey;
                        String _pqKeyB64 = _bundle.optString("pqKey", "");
                        // A non-empty pqKey is Base64-decoded (flag 2 is NO_WRAP) and turned into
                        // an AES-256 key directly. Otherwise the key is derived from password and
                        // salt.
                        if (!_pqKeyB64.isEmpty()) {
                            byte[] _pqKeyBytes = Base64.decode(_pqKeyB64, 2);
                            _aesKey = CompatUtils.toAes256Key(_pqKeyBytes);
                        } else {
                            String _password = _bundle.optString("password", "");
                            String _salt = _bundle.optString("salt", "");
                            _aesKey = CompatUtils.deriveAesKey(_password, _salt);
                        }

                        ((ConcurrentHashMap) _ss.secretKeys).put(_srcUUID, _aesKey);
                        ((ConcurrentHashMap) _ss.failedFlags).put(_srcUUID, Boolean.FALSE);

                        // Decrypt the frames that arrived before the key was available
                        ConcurrentLinkedQueue _queue = (ConcurrentLinkedQueue) ((ConcurrentHashMap) _ss.pendingQueues).get(_srcUUID);
                        // The key is stored before draining, and the queue is removed only after
                        // it is empty. If a decrypt throws midway, the remaining frames stay
                        // queued and the catch logs the failure.
                        if (_queue != null) {
                            JSONObject _frame;
                            while ((_frame = (JSONObject) _queue.poll()) != null) {
                                // Only the first frame drained is flagged as first; three queued
                                // frames are passed true, false, false.
                                boolean _isFirst = _firstDecrypt;
                                _firstDecrypt = false;
                                svc.decryptAndEnqueueFrame(_frame, _aesKey, _isFirst);
                            }
                            ((ConcurrentHashMap) _ss.pendingQueues).remove(_srcUUID);
                        }
                    }
                } catch (Exception e) {
                    Log.e("SocketService", "[v2] deriveAndFlush failed srcUUID=" + _srcUUID, e);
                    ((ConcurrentHashMap) _ss.failedFlags).put(_srcUUID, Boolean.FALSE);
                }
                break;
            }

            case 18: {
                // Kind 18 replies through the Ack with the message after setting ok to false. A
                // JSON error is only logged and the reply is still sent, while a null Ack is
                // skipped.
                JSONObject msg = (JSONObject) data;
                try {
                    msg.put("ok", false);
                } catch (JSONException e) {
                    Log.w("SocketService", "floor_key_delivery ack", e);
                }
                Ack cb1 = (Ack) target;
                if (cb1 != null) {
                    cb1.call(msg);
                }
                break;
            }

            case 21: {
                // Kind 21 removes the lifecycle callbacks in target from the Application in data.
                Application application = (Application) data;
                application.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) target);
                break;
            }

            // Every kind without its own case lands here, with target as the FontCallback and data
            // as the Typeface. This is the reverse of kind 3, and there is no null check.
            default:
                ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) data);
                break;
        }
    }

    /**
     * Handles the server ack for a sent direct message.
     */
    private void handleDmAck() {
        // ack.target is a BackgroundTask whose payloadC is the SocketService and whose payloadA
        // goes into the failure broadcast.
        MessageAck ack = (MessageAck) target;
        Object[] event = (Object[]) data;
        try {
            if (event != null && event.length >= 1 && event[0] != null) {
                JSONObject ackJson = (event[0] instanceof JSONObject)
                        ? (JSONObject) event[0]
                        : new JSONObject(event[0].toString());

                boolean ok = ackJson.optBoolean("ok", false);
                int code = ackJson.optInt("code", 0);

                if (ok && code == 200) {
                    // relay is only written to the log.
                    String relay = ackJson.optString("relay", "");
                    ((SocketService) ((BackgroundTask) ack.target).payloadC).messageStore.updateStatus(1, (String) ack.msgId);
                    Intent bcast = new Intent("sdm_delivery_update");
                    bcast.putExtra("msgid", (String) ack.msgId);
                    bcast.putExtra("status", 1);
                    ((SocketService) ((BackgroundTask) ack.target).payloadC).broadcastIntent(bcast);
                    Log.d("SocketService", "sendDm: server ack msgid=" + (String) ack.msgId + " relay=" + relay + " status=1");
                } else {
                    String rejectCode = ackJson.optString("code", "");
                    // Both a missing and an empty code are reported as "UNKNOWN", unlike kind 10,
                    // which lets an empty code through.
                    if (rejectCode == null || rejectCode.length() == 0) rejectCode = "UNKNOWN";
                    Log.w("SocketService", "sendDm: server rejected msgid=" + (String) ack.msgId + " code=" + rejectCode);
                    BackgroundTask sr = (BackgroundTask) ack.target;
                    SocketService.broadcastSendFailed((SocketService) sr.payloadC, (String) ack.msgId, (String) sr.payloadA, rejectCode);
                }
            }
        } catch (Exception e) {
            Log.w("SocketService", "sendDm ack callback error", e);
        } finally {
            // Releases in finally so a parse error or empty event still frees the send.
            SocketService.onTxReleased((SocketService) ((BackgroundTask) ack.target).payloadC);
        }
    }


    /**
     * Handles the server ack for a sent alert with the same rules as handleDmAck. Here ack.target
     * is a SendAlertTask, whose service is updated and whose peerDni is reported on rejection.
     */
    private void handleAlertAck() {
        MessageAck ack = (MessageAck) target;
        Object[] event = (Object[]) data;
        try {
            if (event != null && event.length >= 1 && event[0] != null) {
                JSONObject ackJson = (event[0] instanceof JSONObject)
                        ? (JSONObject) event[0]
                        : new JSONObject(event[0].toString());

                boolean ok = ackJson.optBoolean("ok", false);
                int code = ackJson.optInt("code", 0);

                if (ok && code == 200) {
                    String relay = ackJson.optString("relay", "");
                    ((SendAlertTask) ack.target).service.messageStore.updateStatus(1, (String) ack.msgId);
                    Intent bcast = new Intent("sdm_delivery_update");
                    bcast.putExtra("msgid", (String) ack.msgId);
                    bcast.putExtra("status", 1);
                    ((SendAlertTask) ack.target).service.broadcastIntent(bcast);
                    Log.d("SocketService", "sendAlert: server ack msgid=" + (String) ack.msgId + " relay=" + relay);
                } else {
                    String rejectCode = ackJson.optString("code", "");
                    if (rejectCode == null || rejectCode.length() == 0) rejectCode = "UNKNOWN";
                    Log.w("SocketService", "sendAlert: server rejected msgid=" + (String) ack.msgId + " code=" + rejectCode);
                    SendAlertTask target0 = (SendAlertTask) ack.target;
                    SocketService.broadcastSendFailed(target0.service, (String) ack.msgId, target0.peerDni, rejectCode);
                }
            }
        } catch (Exception e) {
            Log.w("SocketService", "sendAlert ack callback error", e);
        } finally {
            // Releases in finally, regardless of ack content or parsing errors.
            SocketService.onTxReleased(((SendAlertTask) ack.target).service);
        }
    }
}
