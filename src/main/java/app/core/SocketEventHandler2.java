/*
 * Reacts to realtime Socket.IO events for a push-to-talk client by updating the shared
 * SocketService, the application object and the local stores, and by sending broadcasts. Each
 * instance holds one fixed eventId, and call() switches on it to choose a branch. Simple branches
 * run inline, some hand work to the service executor or the main looper, and the directory,
 * talkgroup, target, room and target-unavailable events go to private helpers. Most branches first
 * call markEventReceived and end with broadcastUpdateActivity so the UI reloads. The connect,
 * authenticated and disconnect branches together run the session lifecycle: reset backoff, resume
 * or authenticate, join and affiliate, schedule keepalive alarms, and on loss cancel them and tear
 * down UDP and audio focus. The public logging methods and handleUdpVoiceFrame let the auth
 * controller and the UDP socket call back into the service through the same object.
 */
package app.core;

import app.dni.DniUtils;
import app.events.EventResult;
import app.net.PrivateCallBlockedNotifier;
import app.net.SendAlertTask;
import app.net.TalkgroupKeyTask;
import app.store.ActivityLogEntry;
import app.ui.DeferredAction;
import app.ui.DispatchRunnable;
import app.ui.SocketTask;
import app.voice.crypto.ParsedHeader;
import playservices.PlayServicesHelper;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;


import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SessionKeepaliveReceiver;
import net.jalrimex.ptt.core.android.service.SocketService;
import app.compat2.CompatHolder;
import app.data.ContactRecord;
import config.BackoffPolicy;
import retry.BackoffState;
import app.session.ControllerSession;
import parsing.EventMessageFactory;
import app.events.SessionToken;
import app.util2.AppUtils;
import floor.FloorKeyCache;
import app.voice.UdpVoiceSocket;
import auth.AuthSession;
import io.socket.client.Ack;
import io.socket.emitter.Emitter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Emitter.Listener, so the socket library calls call() with the raw event arguments,
 * and those arguments can be JSONObject, String, Number, Boolean or Map values depending on the
 * event.
 */
public final class SocketEventHandler2 implements Emitter.Listener {

    /**
     * Selects the branch taken in call(). It is fixed at construction, so one instance always
     * handles the same kind of event. Any id without its own case falls to the default branch,
     * which treats args[0] as a PTT interrupt JSONObject.
     */
    public final int eventId;

    /**
     * Shared service whose fields, stores and static helpers every branch reads or changes.
     * Handlers on different threads reach it through this reference.
     */
    public final SocketService service;

    /**
     * Stores both values only. Nothing is registered here, so the caller must attach the instance
     * to the socket itself.
     */
    public SocketEventHandler2(SocketService socketService, int eventId) {
        this.eventId = eventId;
        this.service = socketService;
    }

    /**
     * Adds or refreshes one directory entry from a JSON object with "id", "label" and an optional
     * "tgType" that defaults to "G".
     */
    private final void onDirectoryUpdate(Object... args) {
        SocketService.markEventReceived(this.service);
        JSONObject jsonMessage = (JSONObject) args[0];
        Log.d("IO_EVENT_UPD_DIRECTORY", jsonMessage.toString());
        try {
            int channelId = jsonMessage.getInt("id");
            String label = jsonMessage.getString("label");
            // The entry's timestamp is in whole seconds. For example, 1700000000123 ms becomes
            // 1700000000.
            long currentTimeMillis = System.currentTimeMillis() / 1000;
            ContactRecord contactRecord = new ContactRecord(currentTimeMillis, label, channelId);
            contactRecord.setTgType(jsonMessage.optString("tgType", "G"));
            // A negative result from insertTalkgroup is taken to mean the row was not inserted, so
            // the existing channel is touched with the same id and label instead. Without this
            // branch a known channel would never be refreshed.
            if (this.service.contactStore.insertTalkgroup(contactRecord) < 0) {
                this.service.contactStore.touchChannel(jsonMessage.getInt("id"), jsonMessage.getString("label"));
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        this.service.broadcastUpdateActivity();
    }

    /**
     * Clears the talking and PTT flags before anything else, so a talkgroup change never leaves
     * the app in a transmitting state.
     */
    private final void onTalkgroupUpdate(Object... args) {
        SocketService.markEventReceived(this.service);
        JSONObject jsonMessage = (JSONObject) args[0];
        Log.d("IO_EVENT_UPDATE_TGID", jsonMessage.toString());
        ((PTTClientApplication) this.service.getApplication()).talkActive = Boolean.FALSE;
        ((PTTClientApplication) this.service.getApplication()).setPttActive(Boolean.FALSE);
        SocketService.notifyStateChanged(this.service);
        SocketService socketService = this.service;
        try {
            // The target is only updated when the message names a targetTGID. Each missing field
            // falls back to a default: the type to the app's pttMode or "G", the label to
            // accessCode or "", the key to "", transmit-enabled to true and locked to false.
            if (jsonMessage.has("targetTGID")) {
                PTTClientApplication pttClientApplication = (PTTClientApplication) socketService.getApplication();
                SocketService.handleUpdateTarget(socketService, jsonMessage, jsonMessage.optString("targetTGType", pttClientApplication.pttMode != null ? pttClientApplication.pttMode : "G"), jsonMessage.optString("targetTGLabel", pttClientApplication.accessCode != null ? pttClientApplication.accessCode : ""), jsonMessage.optString("targetTGPublicKey", ""), jsonMessage.optBoolean("targetTxEnabled", true), jsonMessage.optBoolean("targetTGLocked", false));
            }
        } catch (Exception e) {
            Log.w("SocketService", "update_talkgroup failed", e);
        }
        this.service.broadcastUpdateActivity();
    }

    /**
     * Works like onTalkgroupUpdate but reads every target field as required and does not call
     * notifyStateChanged.
     */
    private final void onTargetUpdate(Object... args) {
        SocketService.markEventReceived(this.service);
        JSONObject jsonMessage = (JSONObject) args[0];
        Log.d("IO_EVENT_UPDATE_TARGET", jsonMessage.toString());
        ((PTTClientApplication) this.service.getApplication()).talkActive = Boolean.FALSE;
        ((PTTClientApplication) this.service.getApplication()).setPttActive(Boolean.FALSE);
        try {
            // If any of the five fields is missing, getString or getBoolean throws JSONException
            // before handleUpdateTarget runs, so the target stays unchanged.
            SocketService.handleUpdateTarget(this.service, jsonMessage, jsonMessage.getString("targetTGType"), jsonMessage.getString("targetTGLabel"), jsonMessage.getString("targetTGPublicKey"), jsonMessage.getBoolean("targetTxEnabled"), jsonMessage.getBoolean("targetTGLocked"));
        } catch (JSONException e2) {
            Log.w("SocketService", "update_target JSON error", e2);
        } catch (Exception e3) {
            Log.e("SocketService", "update_target failed", e3);
        }
        this.service.broadcastUpdateActivity();
    }

    /**
     * Reads the room's talkgroup from args[0] and its size from args[3]. It only logs the size
     * when the room matches the app's peerId and changes no state.
     */
    private final void onRoomEvent(Object... args) {
        SocketService.markEventReceived(this.service);
        try {
            int roomTgid = ((Integer) args[0]).intValue();
            int targetTgSize = ((Integer) args[3]).intValue();
            if (roomTgid == ((PTTClientApplication) this.service.getApplication()).peerId) {
                Log.d("IO_EVENT_ROOM_EVENT", "targetTGSize=" + targetTgSize);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Shows an alert that a target could not be reached, built from the id in args[0] and optional
     * detail text in args[1].
     */
    private final void onTargetUnavailable(Object... args) {
        SocketService.markEventReceived(this.service);
        Object obj = args[0];
        // Integer and Long ids are printed as int values, with a Long narrowed through intValue.
        // Any other object uses its own string form.
        String targetId = obj instanceof Integer ? String.valueOf((Integer) obj) : obj instanceof Long ? String.valueOf(((Long) obj).intValue()) : String.valueOf(obj);
        Object obj2;
        String detail = args.length > 1 && (obj2 = args[1]) != null ? String.valueOf(obj2) : "";
        Log.d("IO_EVENT_TARGET_NA", targetId);
        this.service.broadcastUpdateActivity();
        // With target 1234 and detail "busy" the alert text is "1234 busy". With no detail it is
        // "1234" followed by a trailing space.
        String alertText = targetId + " " + detail;
        if (this.service.getApplicationContext() != null) {
            // The alert task is posted to the main looper because it runs UI work. Alert type 1 is
            // passed through unchanged.
            new Handler(Looper.getMainLooper()).post(new SendAlertTask(1, alertText, this.service));
        }
    }

    @Override
    public void call(Object... args) {
        EventResult eventResult = null;
        switch (this.eventId) {
            // Call setup. args[0] is the callee and args[1] the caller, and the call only counts
            // as addressed to this device when the callee matches its own group id (as a String)
            // or its talkgroup (as a Number).
            case 3:
                SocketService socketService = this.service;
                SocketService.markEventReceived(socketService);
                boolean addressedToMe = false;
                Object target = args[0];
                PTTClientApplication pttClientApplication = (PTTClientApplication) socketService.getApplication();
                if (target instanceof String) {
                    // String targets are normalized before comparing, so formatting differences in
                    // the DNI do not stop a match.
                    String targetDni = DniUtils.normalizeTgid((String) target);
                    if (targetDni != null && targetDni.equals(pttClientApplication.getGroupId())) {
                        addressedToMe = true;
                    }
                } else if (target instanceof Number && ((Number) target).intValue() == pttClientApplication.myTalkgroup) {
                    addressedToMe = true;
                }
                // Stays -1 when the caller is neither a Number, a 16-digit DNI nor a parseable
                // integer string. That -1 is then used for the store lookup and the key storage
                // below.
                int peerTalkgroupId = -1;
                Object caller = args[1];
                String callerDni;
                if (caller instanceof Number) {
                    peerTalkgroupId = ((Number) caller).intValue();
                    callerDni = "";
                } else if (caller instanceof String) {
                    callerDni = DniUtils.normalizeTgid((String) caller);
                    // A 16-digit caller keeps its DNI. A numeric caller string, for example " 4021
                    // ", is parsed after trim into peer 4021 and its DNI is cleared to "".
                    if (callerDni != null && callerDni.length() == 16) {
                        // A 16-digit caller DNI maps to a talkgroup id by its hash
                        peerTalkgroupId = Math.abs(callerDni.hashCode());
                    } else {
                        try {
                            peerTalkgroupId = Integer.parseInt(((String) args[1]).trim());
                        } catch (NumberFormatException unused) {
                        }
                        callerDni = "";
                    }
                } else {
                    callerDni = "";
                }
                String sourceTgLabel = args[2] instanceof String ? (String) args[2] : "";
                String pubKeyB64 = args[3] instanceof String ? (String) args[3] : "";
                // The key hash and JWT are only read when at least six arguments are present, and
                // the KEM key only when at least eight. So a six-argument call has a hash and JWT
                // but an empty kemKey.
                String callerPkHash = args.length >= 6 && args[4] instanceof String ? (String) args[4] : null;
                String callerJwt = args.length >= 6 && args[5] instanceof String ? (String) args[5] : null;
                String kemKey = args.length >= 8 && args[6] instanceof String ? (String) args[6] : "";
                // The ack is built from the whole argument array. Branches that do not answer,
                // including calls not addressed to this device, send no reply.
                Ack ack = EventMessageFactory.createAckHandler(args);
                String targetText = String.valueOf(target);
                Log.d("CALL_SETUP target", targetText);
                Log.d("CALL_SETUP callerDni", callerDni);
                Log.d("CALL_SETUP peerTalkgroupId", String.valueOf(peerTalkgroupId));
                Log.d("CALL_SETUP srceTGLabel", sourceTgLabel);
                Log.d("CALL_SETUP pubKeyB64", pubKeyB64);
                Log.d("CALL_SETUP callerPKHash", String.valueOf(callerPkHash));
                // The JWT value itself is never logged, only whether it is present.
                Log.d("CALL_SETUP callerJWT", callerJwt != null ? "<present>" : "null");
                if (addressedToMe) {
                    Log.d("IO_EVENT_PTT_CALL_SETUP", targetText + "," + callerDni + "," + peerTalkgroupId + "," + sourceTgLabel + "," + (pubKeyB64 != null ? "pk" : ""));
                    ContactRecord storedContact;
                    try {
                        // A store failure is rethrown unchecked and ends the handling of this call
                        // without any ack.
                        storedContact = socketService.contactStore.getTalkgroup(peerTalkgroupId);
                    } catch (Exception e2) {
                        throw new RuntimeException(e2);
                    }
                    String peerDni = callerDni.length() == 16 ? callerDni : "";
                    // Compare the offered key with the caller's claimed hash and with the key already stored for this peer
                    String offeredKeyHash = AppUtils.computeKeyFingerprint(pubKeyB64);
                    int outcome;
                    // The hash comparison ignores case, so hex fingerprints in upper or lower case
                    // still match.
                    if (offeredKeyHash != null && callerPkHash != null && !callerPkHash.isEmpty() && offeredKeyHash.equalsIgnoreCase(callerPkHash)) {
                        if (storedContact != null) {
                            String storedKey = storedContact.publicKey;
                            if (storedKey != null && !storedKey.isEmpty()) {
                                String storedKeyHash = AppUtils.computeKeyFingerprint(storedContact.publicKey);
                                if (storedKeyHash != null && storedKeyHash.equalsIgnoreCase(offeredKeyHash)) {
                                    outcome = 2;
                                } else {
                                    String storedOwner;
                                    if (peerDni.length() == 16 && (storedOwner = storedContact.deviceUuid) != null && storedOwner.equals(peerDni)) {
                                        outcome = 3;
                                    } else if (peerDni.length() == 16) {
                                        outcome = 4;
                                    } else {
                                        outcome = 5;
                                    }
                                }
                            } else {
                                outcome = 1;
                            }
                        } else {
                            outcome = 1;
                        }
                    } else {
                        outcome = 5;
                    }
                    // Only logs a name for the outcome and does not change the flow.
                    switch (outcome) {
                        case 1:
                            Log.d("CALL_SETUP_OUTCOME", "NO_PRIOR_KEY");
                            break;
                        case 2:
                            Log.d("CALL_SETUP_OUTCOME", "KEY_MATCHES");
                            break;
                        case 3:
                            Log.d("CALL_SETUP_OUTCOME", "TRUSTED_TRANSITION");
                            break;
                        case 4:
                            Log.d("CALL_SETUP_OUTCOME", "OWNER_CHANGE");
                            break;
                        case 5:
                            Log.d("CALL_SETUP_OUTCOME", "UNVERIFIED_MISMATCH");
                            break;
                        case 6:
                            Log.d("CALL_SETUP_OUTCOME", "JWT_TGID_MISMATCH");
                            break;
                        default:
                            Log.d("CALL_SETUP_OUTCOME", "null");
                            break;
                    }
                    // A DNI of any other length is stored as null rather than "", so key storage
                    // can tell "no owner" apart from an owner.
                    if (peerDni.length() != 16) {
                        peerDni = null;
                    }
                    Log.d("CALL_SETUP_DNI_UUID", String.valueOf(peerDni));
                    // A caller with a 16-digit DNI is labelled by that DNI, otherwise by the
                    // source talkgroup label from args[2].
                    String contactLabel = callerDni.length() != 16 ? sourceTgLabel : callerDni;
                    // Shifts the outcome down by one. Outcomes 1 and 2 make cases 0 and 1, outcome
                    // 3 makes case 2, outcome 4 makes case 3, and outcome 5 makes case 4.
                    switch (outcome - 1) {
                        case 0:
                        case 1:
                            // For a new or matching key the contact is created, or touched when it
                            // already exists, before the key is stored. The ack is sent only after
                            // both steps.
                            if (socketService.contactStore.insertTalkgroup(new ContactRecord(System.currentTimeMillis() / 1000, contactLabel, peerTalkgroupId)) < 0) {
                                socketService.contactStore.touchChannel(peerTalkgroupId, contactLabel);
                            }
                            socketService.storePeerKey(peerTalkgroupId, pubKeyB64, peerDni, kemKey);
                            socketService.sendJsonAck(ack, 200, "OK");
                            break;
                        case 2:
                            // For a key change from the same owner the new key is stored and
                            // accepted without touching the contact row, and the UI is refreshed
                            // so it shows the change.
                            socketService.storePeerKey(peerTalkgroupId, pubKeyB64, peerDni, kemKey);
                            socketService.sendJsonAck(ack, 200, "OK");
                            socketService.broadcastUpdateActivity();
                            break;
                        case 3:
                            // For an owner change nothing is stored here. A TalkgroupKeyTask on
                            // the main looper gets the label, a nested task holding the key data,
                            // and the ack, so any storing and answering happen there.
                            new Handler(Looper.getMainLooper()).post(new TalkgroupKeyTask(socketService, peerTalkgroupId, contactLabel, new TalkgroupKeyTask(socketService, peerTalkgroupId, pubKeyB64, peerDni, kemKey, 0), ack, 1));
                            break;
                        case 4:
                        case 5:
                            // For rejected keys the user is told that the private call was
                            // blocked, and the caller gets a 403 with KEY_REJECTED.
                            new Handler(Looper.getMainLooper()).post(new PrivateCallBlockedNotifier(socketService, peerTalkgroupId));
                            socketService.sendJsonAck(ack, 403, "KEY_REJECTED");
                            break;
                    }
                }
                break;
            // Transport connect. Since UDP registration does not survive a new socket, it is
            // cleared first.
            case 4:
                SocketService.markEventReceived(this.service);
                ((PTTClientApplication) this.service.getApplication()).udpRegistered = false;
                long currentTimeMillis = System.currentTimeMillis();
                // Gives -1 when no disconnect has been recorded, and the log line then leaves the
                // gap out.
                long msSinceLastDisconnect = this.service.lastDisconnectAtMs > 0 ? currentTimeMillis - this.service.lastDisconnectAtMs : -1L;
                SocketService socketService2 = this.service;
                socketService2.lastConnectAtMs = currentTimeMillis;
                String id = this.service.mRealtimeChannel.socket.id();
                Log.d("IO_EVENT_CONNECT", id);
                SocketService.logConnInfo("EVENT_CONNECT socketId=" + (id != null ? id : "null") + " endpoint=" + this.service.getEndpointLabel() + (msSinceLastDisconnect >= 0 ? " msSinceLastDisconnect=" + msSinceLastDisconnect : ""));
                Log.d("SocketService", "SVRAUTH EVENT_CONNECT socket.id=" + id + " (will wait for server_challenge)");
                ReconnectLoop reconnectLoop = socketService2.mReconnectLoop;
                if (reconnectLoop != null) {
                    // Reset the reconnect backoff to its initial value
                    BackoffState backoffState = reconnectLoop.backoff;
                    backoffState.currentDelay.set(backoffState.policy.initialDelayMs);
                }
                // Sets state 2 here, while the authenticated event later sets 1. The UI is told
                // the socket is connecting, not yet connected.
                SocketService.setConnectionState(2, "EVENT_CONNECT transport up", this.service);
                SocketService.sendStateBroadcast(this.service, "net.jalrimex.android.pttclient.SOCKET_CONNECTING", "EVENT_CONNECT transport up");
                SocketService.notifyStateChanged(this.service);
                this.service.broadcastUpdateActivity();
                this.service.onTransportConnected();
                AuthSession controller = this.service.mAuth.session;
                ControllerSession attachedSession = controller.channel;
                SocketEventHandler2 eventHandler = controller.logger;
                // Without an attached channel the controller cannot emit, so only an alert is
                // logged through this handler's reportAlert.
                if (attachedSession == null) {
                    eventHandler.reportAlert("PttRealtimeSessionController.onEngineConnect: not attached");
                } else {
                    // Resume the previous session while its stored token has not expired, else authenticate anew
                    CompatHolder prefsHolder = controller.app;
                    String sessionToken = ((SharedPreferences) prefsHolder.value).getString("session_token", null);
                    SharedPreferences sessionPrefs = (SharedPreferences) prefsHolder.value;
                    long tokenExpiry = sessionPrefs.getLong("session_token_expiry", 0L);
                    // The token is used only while the current time is before the stored expiry.
                    // An expiry of 0, the default when none is stored, always sends the code to
                    // fresh authentication.
                    if (sessionToken != null && System.currentTimeMillis() < tokenExpiry) {
                        eventHandler.logEvent("SESSION_RESUME attempt token=<present>");
                        // The token and its expiry are removed before resume_session is sent. A
                        // later connect therefore never reuses the same token and authenticates
                        // anew if resume fails.
                        sessionPrefs.edit().remove("session_token").remove("session_token_expiry").apply();
                        attachedSession.emitWithAck("resume_session", new SocketEventHandler(controller, 3), sessionToken);
                    } else {
                        // Clears any earlier server authentication, then waits for the server
                        // challenge on a separate named thread so the socket callback thread is
                        // not blocked.
                        controller.resetServerAuth();
                        new Thread(new DispatchRunnable(26, controller), "srvauth-await").start();
                    }
                }
                break;
            // Disconnect. Both keepalive alarms scheduled after authentication are cancelled
            // first, so they stop firing while offline.
            case 5:
                SocketService socketService3 = this.service;
                SessionKeepaliveReceiver.cancelAlarm(socketService3, "net.jalrimex.android.pttclient.action.SQUAWK_ALARM");
                SessionKeepaliveReceiver.cancelAlarm(this.service, "net.jalrimex.android.pttclient.action.UDP_KEEPALIVE_ALARM");
                // The reason comes from args[0] and falls back to "unknown" when there is none.
                String reason = (args != null && args.length > 0 && args[0] != null) ? args[0].toString() : "unknown";
                long currentTimeMillis2 = System.currentTimeMillis();
                long sessionDurationMs = this.service.lastConnectAtMs > 0 ? currentTimeMillis2 - this.service.lastConnectAtMs : -1L;
                SocketService socketService4 = this.service;
                socketService4.lastDisconnectAtMs = currentTimeMillis2;
                Log.d("IO_EVENT_DISCONNECT", "disconnected reason=" + reason);
                // Whether the server was verified is read before ready is cleared below. Reversing
                // that order would make every disconnect log false and never write the LEAVE
                // entry.
                boolean serverVerified = this.service.mAuth != null && this.service.mAuth.session.ready;
                SocketService.logConnInfo("EVENT_DISCONNECT reason=" + reason + " endpoint=" + this.service.getEndpointLabel() + " mServerVerified=" + serverVerified + (sessionDurationMs >= 0 ? " sessionDurationMs=" + sessionDurationMs : ""));
                Log.d("SocketService", "SVRAUTH EVENT_DISCONNECT reason=" + reason + " mServerVerified=" + serverVerified);
                SocketEventHandler socketEventHandler = this.service.mAuth;
                if (socketEventHandler != null) {
                    socketEventHandler.session.ready = false;
                }
                SocketService.setConnectionState(0, "EVENT_DISCONNECT reason=" + reason, this.service);
                this.service.broadcastUpdateActivity();
                ReconnectLoop reconnectLoop2 = this.service.mReconnectLoop;
                if (reconnectLoop2 != null) {
                    BackoffState backoffState2 = reconnectLoop2.backoff;
                    // The backoff is reset here too, so reconnect attempts after this drop begin
                    // at the initial delay.
                    backoffState2.currentDelay.set(backoffState2.policy.initialDelayMs);
                }
                SocketService.sendStateBroadcast(this.service, "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_DISCONNECT reason=" + reason);
                // A LEAVE entry is logged only for a session that had been verified and only when
                // a target talkgroup of 0 or more is saved, matching the JOIN entry written on
                // authentication.
                if (serverVerified && this.service.inboundStore != null) {
                    SocketService socketService5 = this.service;
                    if (socketService5.prefs != null) {
                        int targetTgid = socketService5.prefs.getInt("targetTGID", -1);
                        if (targetTgid >= 0) {
                            this.service.inboundStore.insertCallLog(new ActivityLogEntry(System.currentTimeMillis() / 1000, "LEAVE", targetTgid));
                            SocketService.broadcastActivityLogUpdated(this.service);
                        }
                    }
                }
                SocketService socketService6 = this.service;
                // The current talkspurt and UDP registration are dropped, and the UDP transport is
                // stopped, since neither outlives the socket session.
                socketService6.currentTalkspurtUuid = null;
                ((PTTClientApplication) socketService6.getApplication()).udpRegistered = false;
                if (this.service.udpTransport != null) {
                    this.service.udpTransport.stop();
                }
                SocketService socketService7 = this.service;
                // The transmit focus hold is zeroed under the same lock other code uses for it, so
                // focus can actually be released on the next line.
                synchronized (socketService7.mAudioFocusLock) {
                    socketService7.mTxAudioFocusHold = 0;
                }
                socketService7.releaseAudioFocus();
                this.service.playToneEvent(95, 2000, "TONE_SOCKET_DISCONNECT");
                break;
            // Connect error. The state becomes -1, unlike the 0 used by disconnect and rejection.
            case 6:
                SocketService socketService8 = this.service;
                String connectErrorDetail = SocketService.describeArgs(socketService8, args);
                Log.d("IO_EVENT_CONNECT_ERROR", "connection error: " + connectErrorDetail);
                SocketService.logConnWarning("EVENT_CONNECT_ERROR endpoint=" + socketService8.getEndpointLabel() + " " + SocketService.describeSocket(socketService8.mRealtimeChannel) + " detail=" + connectErrorDetail);
                if (args != null && args.length > 0 && args[0] != null) {
                    String errorText = args[0].toString();
                    // The substring checks are case-sensitive. Text such as
                    // "SSLHandshakeException" matches, but lowercase "ssl" does not.
                    if (errorText.contains("SSL") || errorText.contains("certificate") || errorText.contains("Handshake")) {
                        Log.e("SocketService", "SRVAUTH_TLS_FAIL");
                        SocketService.logConnError("TLS/handshake failure (see EVENT_CONNECT_ERROR detail)", null);
                    }
                }
                SocketService.setConnectionState(-1, "EVENT_CONNECT_ERROR", socketService8);
                socketService8.broadcastUpdateActivity();
                SocketService.sendStateBroadcast(socketService8, "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_CONNECT_ERROR");
                break;
            // A general socket error is only logged, and the connection state stays as it was.
            case 7:
                SocketService socketService9 = this.service;
                SocketService.markEventReceived(socketService9);
                String errorDetail = SocketService.describeArgs(socketService9, args);
                SocketService.logConnWarning("EVENT_ERROR endpoint=" + socketService9.getEndpointLabel() + " " + SocketService.describeSocket(socketService9.mRealtimeChannel) + " detail=" + errorDetail);
                break;
            // Floor key delivery. The ack reply is filled with "ok": true only when a key is
            // accepted. Every other path runs jsonTask instead.
            case 9:
                SocketService socketService10 = this.service;
                SocketService.markEventReceived(socketService10);
                Ack floorKeyAck = EventMessageFactory.createAckHandler(args);
                JSONObject jsonMessage;
                // The payload may arrive as a JSONObject, a JSON string or a Map. Anything else,
                // or a parse failure, leaves it null, which leads to jsonTask.
                if (args != null && args.length >= 1 && args[0] != null) {
                    Object obj = args[0];
                    if (obj instanceof JSONObject) {
                        jsonMessage = (JSONObject) obj;
                    } else if (obj instanceof String) {
                        try {
                            jsonMessage = new JSONObject((String) obj);
                        } catch (JSONException e3) {
                            jsonMessage = null;
                        }
                    } else if (obj instanceof Map) {
                        try {
                            jsonMessage = new JSONObject((Map) obj);
                        } catch (Exception e4) {
                            jsonMessage = null;
                        }
                    } else {
                        jsonMessage = null;
                    }
                } else {
                    jsonMessage = null;
                }
                PTTClientApplication pttClientApplication2 = (PTTClientApplication) socketService10.getApplication();
                PlayServicesHelper playServicesHelper = new PlayServicesHelper(socketService10, pttClientApplication2);
                JSONObject ackResponse = new JSONObject();
                // Each rejection path runs this task synchronously on the callback thread. It
                // carries the same empty reply object and ack as the accept path.
                SocketTask jsonTask = new SocketTask(ackResponse, playServicesHelper, floorKeyAck);
                if (jsonMessage != null) {
                    String ownDni = pttClientApplication2.getGroupId();
                    if (ownDni != null && ownDni.length() == 16) {
                        // Every non-digit is stripped before checking, so "1234-5678-9012-3456"
                        // becomes a 16-digit candidate that must still pass isValidDni.
                        String senderDni = jsonMessage.optString("senderDni", "").trim().replaceAll("[^0-9]", "");
                        if (senderDni.length() == 16 && DniUtils.isValidDni(senderDni)) {
                            String talkspurtUuid = jsonMessage.optString("talkspurtUUID", "").trim();
                            // Without a talkspurt UUID there is nothing to check for replay, so
                            // the delivery goes to jsonTask.
                            if (talkspurtUuid.length() == 0) {
                                jsonTask.run();
                            } else {
                                FloorKeyCache floorKeyCache = socketService10.mFloorKeyCache;
                                if (senderDni.length() == 16 && talkspurtUuid.length() != 0) {
                                    long currentTimeMillis3 = System.currentTimeMillis();
                                    // Refreshes the sender's entry in the cache before looking up
                                    // its recorded talkspurts.
                                    floorKeyCache.touch(currentTimeMillis3, senderDni);
                                    ConcurrentHashMap senderEntries = (ConcurrentHashMap) floorKeyCache.entries;
                                    ConcurrentHashMap seenTalkspurts = (ConcurrentHashMap) senderEntries.get(senderDni);
                                    Long lastSeen;
                                    // Accept the key only if this talkspurt UUID was not seen within the replay window
                                    if (seenTalkspurts == null || (lastSeen = (Long) seenTalkspurts.get(talkspurtUuid)) == null
                                            || currentTimeMillis3 - lastSeen > floorKeyCache.windowMs) {
                                        String deliveredKey = jsonMessage.optString("key", null);
                                        // Keys starting with "GRP:v1:" and empty keys are not
                                        // handled as session keys here and go to jsonTask instead.
                                        if (deliveredKey != null && deliveredKey.length() != 0 && !deliveredKey.startsWith("GRP:v1:")) {
                                            // The UUID is recorded only after
                                            // handleSessionKeyField accepts the key. A refused key
                                            // leaves the UUID unseen, so a later resend can still
                                            // be accepted.
                                            if (!socketService10.handleSessionKeyField(senderDni, jsonMessage.optInt("talkspurt", -1), deliveredKey)) {
                                                jsonTask.run();
                                                break;
                                            }
                                            long currentTimeMillis4 = System.currentTimeMillis();
                                            ConcurrentHashMap talkspurtTimes = (ConcurrentHashMap) senderEntries.get(senderDni);
                                            if (talkspurtTimes == null) {
                                                talkspurtTimes = new ConcurrentHashMap<>();
                                                // putIfAbsent keeps the map that another thread
                                                // stored first, so a UUID timestamp written at the
                                                // same time is not lost.
                                                ConcurrentHashMap existingEntry = (ConcurrentHashMap) senderEntries.putIfAbsent(senderDni, talkspurtTimes);
                                                if (existingEntry != null) {
                                                    talkspurtTimes = existingEntry;
                                                }
                                            }
                                            floorKeyCache.touch(currentTimeMillis4, senderDni);
                                            // Recording the UUID with the acceptance time is what
                                            // makes a later delivery of the same UUID inside the
                                            // window count as a replay.
                                            talkspurtTimes.put(talkspurtUuid, currentTimeMillis4);
                                            try {
                                                ackResponse.put("ok", true);
                                            } catch (JSONException e5) {
                                                Log.w("SocketService", "floor_key_delivery ack", e5);
                                            }
                                            if (floorKeyAck != null) {
                                                // A missing ack skips the reply, but the key is
                                                // still kept.
                                                floorKeyAck.call(ackResponse);
                                            }
                                            break;
                                        }
                                        jsonTask.run();
                                        break;
                                    }
                                }
                                // Reached only when the replay check above fails. Every accepted
                                // or refused key leaves the switch through a break before this
                                // line.
                                Log.w("SocketService", "floor_key_delivery: replay duplicate uuid sender=" + senderDni);
                                jsonTask.run();
                            }
                        } else {
                            jsonTask.run();
                        }
                    } else {
                        jsonTask.run();
                    }
                } else {
                    jsonTask.run();
                }
                break;
            // Server-requested TCP fallback. UDP is paused only when a transport exists and
            // args[0] is a JSONObject.
            case 11:
                SocketService.markEventReceived(this.service);
                if (this.service.udpTransport != null && args != null && args.length >= 1) {
                    Object obj5 = args[0];
                    if (obj5 instanceof JSONObject) {
                        JSONObject jsonMessage3 = (JSONObject) obj5;
                        if (jsonMessage3 != null) {
                            // A missing durationMs gives 30000 ms. The second constructor argument
                            // is passed as 0.
                            eventResult = new EventResult(jsonMessage3.optInt("durationMs", 30000), 0);
                        }

                        if (eventResult != null) {
                            UdpVoiceSocket udpVoiceSocket = this.service.udpTransport;
                            long durationMs = eventResult.durationMs;
                            long currentTimeMillis5 = System.currentTimeMillis();
                            // Sets the pause end to now plus the duration, with negatives clamped
                            // to 0. A 30000 ms request at time T pauses UDP until T + 30000, and
                            // -5 ends the pause at T.
                            Log.d("UdpVoiceSocket", "disableTemporarily durationMs=" + durationMs + " untilWallMs=" + (udpVoiceSocket.disabledUntilWallMs = Math.max(0L, durationMs) + currentTimeMillis5));
                            ((PTTClientApplication) this.service.getApplication()).udpRegistered = false;
                            Log.w("SocketService", "[UDP] server requested TCP fallback durationMs=" + eventResult.durationMs);
                            this.service.broadcastUpdateActivity();
                        }
                    }
                }
                break;
            case 12:
                SocketService socketService17 = this.service;
                SocketService.markEventReceived(socketService17);
                Log.d("SocketService", "IO_EVENT_REGISTER_OK");
                socketService17.broadcastUpdateActivity();
                break;
            // Reached for every id without its own case. It expects args[0] to be a JSONObject,
            // and any other value throws a ClassCastException out of call().
            default:
                SocketService socketService18 = this.service;
                SocketService.markEventReceived(socketService18);
                Log.d("IO_EVENT_PTT_INTERRUPT", ((JSONObject) args[0]).toString());
                ((PTTClientApplication) socketService18.getApplication()).isPttEnabled = Boolean.TRUE;
                ((PTTClientApplication) socketService18.getApplication()).setPttActive(Boolean.FALSE);
                ((PTTClientApplication) socketService18.getApplication()).talkActive = Boolean.FALSE;
                socketService18.broadcastUpdateActivity();
                socketService18.playToneEvent(17, 200, "TONE_PTT_INTERRUPT");
                break;
            case 14:
                SocketService socketService19 = this.service;
                SocketService.markEventReceived(socketService19);
                if (args != null && args.length >= 1) {
                    Object obj3 = args[0];
                    if (obj3 instanceof JSONObject) {
                        try {
                            // Only a credential that parses is saved. Any exception while parsing
                            // or saving is logged, and the stored JWT stays as it was.
                            SessionToken credential = EventMessageFactory.parseJwtCredential((JSONObject) obj3);
                            if (credential != null) {
                                String jwt = credential.token;
                                SharedPreferences sharedPreferences = socketService19.prefs;
                                if (sharedPreferences != null) {
                                    // commit() writes synchronously on this thread, and a null
                                    // token is stored as "" rather than removing the key.
                                    sharedPreferences.edit().putString("ptt_jwt", jwt == null ? "" : jwt).commit();
                                }
                            }
                        } catch (Exception e6) {
                            Log.e("SocketService", "jwt_credential save failed", e6);
                        }
                    }
                }
                break;
            case 15:
                SocketService socketService28 = this.service;
                SocketService.markEventReceived(socketService28);
                if (socketService28.mRealtimeChannel != null) {
                    // These events are processed on the service executor by SocketTask with code 5
                    // (and code 6 in the next case), and only while a realtime channel exists.
                    socketService28.runOnExecutor(new SocketTask(this, args, 5, false));
                }
                break;
            case 16:
                SocketService socketService29 = this.service;
                SocketService.markEventReceived(socketService29);
                if (socketService29.mRealtimeChannel != null) {
                    socketService29.runOnExecutor(new SocketTask(this, args, 6, false));
                }
                break;
            case 17:
                // These two events go to the executor with codes 7 and 8 without calling
                // markEventReceived and without checking the channel.
                Runnable runnableA = new SocketTask(this, args, 7, false);
                SocketService socketService20 = this.service;
                socketService20.runOnExecutor(runnableA);
                break;
            case 18:
                Runnable runnableA2 = new SocketTask(this, args, 8, false);
                SocketService socketService21 = this.service;
                socketService21.runOnExecutor(runnableA2);
                break;
            case 19:
                SocketService socketService22 = this.service;
                SocketService.markEventReceived(socketService22);
                // Sent to the executor with code 9 after marking receipt, and with no channel
                // check.
                socketService22.runOnExecutor(new SocketTask(this, args, 9, false));
                break;
            case 20:
                SocketService socketService23 = this.service;
                SocketService.markEventReceived(socketService23);
                // Ready event. A saved target is affiliated only when a non-zero tgid is pending
                // and this call wins the compareAndSet that clears the flag.
                int pendingTgid = this.service.pendingAffiliationTgid;
                // compareAndSet turns the flag off in the same step, so repeated ready events
                // affiliate only once until authentication sets the flag again.
                if (pendingTgid != 0 && this.service.affiliationPending.compareAndSet(true, false)) {
                    SocketService.logConnDebug("ready event: affiliating tgid=" + pendingTgid);
                    SocketService.affiliateTalkgroup(this.service, pendingTgid);
                    // Told only after affiliateTalkgroup has been called for the pending tgid.
                    this.service.onAffiliationSent();
                }
                break;
            case 21:
                SocketService socketService24 = this.service;
                SocketService.markEventReceived(socketService24);
                // Starts as true, so a missing argument or one of another type counts as accepted.
                // Only a Boolean false, or a JSONObject whose "authenticated" is false, rejects.
                boolean authenticated = true;
                if (args != null && args.length > 0 && args[0] != null) {
                    Object obj4 = args[0];
                    if (!(obj4 instanceof Boolean)) {
                        if (obj4 instanceof JSONObject) {
                            authenticated = ((JSONObject) obj4).optBoolean("authenticated", true);
                        }
                    } else {
                        authenticated = ((Boolean) obj4).booleanValue();
                    }
                }
                Log.d("IO_EVENT_AUTHENTICATED", String.valueOf(authenticated));
                // A rejected session sets state 0, reports the disconnect and closes the realtime
                // channel, and none of the session setup below runs.
                if (!authenticated) {
                    SocketService.logConnWarning("EVENT_AUTHENTICATED rejected endpoint=" + this.service.getEndpointLabel() + " " + SocketService.describeSocket(this.service.mRealtimeChannel));
                    SocketService.setConnectionState(0, "EVENT_AUTHENTICATED rejected", this.service);
                    SocketService.sendStateBroadcast(this.service, "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_AUTHENTICATED rejected");
                    this.service.broadcastUpdateActivity();
                    if (this.service.mRealtimeChannel != null) {
                        this.service.mRealtimeChannel.close();
                    }
                } else {
                    if (args != null && args.length > 0 && (args[0] instanceof JSONObject)) {
                        JSONObject jsonMessage4 = (JSONObject) args[0];
                        // -999 is only a log placeholder for a myTGID that exists but cannot be
                        // read as an int.
                        String myTgidInfo = (jsonMessage4 == null || !jsonMessage4.has("myTGID")) ? "myTGID=(absent)" : "myTGID=" + jsonMessage4.optInt("myTGID", -999);
                        SocketService.logConnInfo("EVENT_AUTHENTICATED ok endpoint=" + this.service.getEndpointLabel() + " " + myTgidInfo + " " + SocketService.describeSocket(this.service.mRealtimeChannel));
                    } else {
                        SocketService.logConnInfo("EVENT_AUTHENTICATED ok endpoint=" + this.service.getEndpointLabel() + " legacyBoolean=" + authenticated + " " + SocketService.describeSocket(this.service.mRealtimeChannel));
                    }
                    SocketService.setConnectionState(1, "EVENT_AUTHENTICATED accepted", this.service);
                    SocketService.sendStateBroadcast(this.service, "net.jalrimex.android.pttclient.SOCKET_CONNECTED", "EVENT_AUTHENTICATED accepted");
                    // Writes the JOIN entry that pairs with the LEAVE entry written on a verified
                    // disconnect.
                    if (this.service.inboundStore != null && this.service.prefs != null) {
                        int targetTgid = this.service.prefs.getInt("targetTGID", -1);
                        if (targetTgid >= 0) {
                            this.service.inboundStore.insertCallLog(new ActivityLogEntry(System.currentTimeMillis() / 1000, "JOIN", targetTgid));
                            SocketService.broadcastActivityLogUpdated(this.service);
                        }
                    }
                    SocketService.notifyStateChanged(this.service);
                    this.service.broadcastUpdateActivity();
                    SocketService socketService25 = this.service;
                    if (socketService25.getApplicationContext() != null) {
                        new Handler(Looper.getMainLooper()).post(new SendAlertTask(1, "AUTHENTICATED", socketService25));
                    }
                    // Server groups are joined on a separate named thread so this socket callback
                    // returns quickly.
                    new Thread(new DispatchRunnable(11, this), "ptt-join-server-groups").start();
                    // The default is 0 here, so a saved target of 0 still gets a JOIN entry above
                    // but no affiliation.
                    int targetTgid = this.service.prefs != null ? this.service.prefs.getInt("targetTGID", 0) : 0;
                    if (targetTgid != 0) {
                        // The tgid and flag are set before the delayed action is posted. The ready
                        // event and the action 3000 ms later can therefore both see the pending
                        // affiliation, and the flag's compareAndSet lets only one affiliate.
                        this.service.pendingAffiliationTgid = targetTgid;
                        this.service.affiliationPending.set(true);
                        new Handler(Looper.getMainLooper()).postDelayed(new DeferredAction(targetTgid, 2, this), 3000L);
                    }
                    // Schedules the two alarms with 60000 ms and 25000 ms intervals, and the
                    // disconnect branch cancels both.
                    SessionKeepaliveReceiver.scheduleAlarm(this.service, "net.jalrimex.android.pttclient.action.SQUAWK_ALARM", 60000L);
                    SessionKeepaliveReceiver.scheduleAlarm(this.service, "net.jalrimex.android.pttclient.action.UDP_KEEPALIVE_ALARM", 25000L);
                    PTTClientApplication pttClientApplication3 = (PTTClientApplication) this.service.getApplication();
                    if (this.service.udpTransport != null) {
                        String udpToken = this.service.udpTransport.getSessionToken();
                        // The UDP probe runs only when the transport already holds a session token
                        // and UDP is not yet registered, which avoids probing again on an active
                        // registration.
                        if (udpToken != null && !pttClientApplication3.udpRegistered) {
                            SocketService.startUdpProbe(this.service, udpToken, false);
                        }
                    }
                    // The result is only logged. A device without the exemption still proceeds and
                    // only gets a warning.
                    boolean batteryExempt = pttClientApplication3.isBatteryUnrestricted();
                    Log.i("SocketService", "[SESSION] battery optimization exempted=" + batteryExempt);
                    if (!batteryExempt) {
                        Log.w("SocketService", "[SESSION] WARNING: UDP keepalive may be suppressed during deep sleep. Incoming UDP calls may not ring through after ~30\u2013120 s screen-off without battery optimization exemption.");
                    }
                }
                break;
            // Legacy text message. The sender DNI is stripped to digits and must be 16 valid
            // digits, otherwise the message is dropped.
            case 22:
                SocketService socketService26 = this.service;
                SocketService.markEventReceived(socketService26);
                try {
                    JSONObject textMessage = (JSONObject) args[0];
                    Log.d("SocketService", "IO_EVENT_TEXT_DATA (legacy): " + textMessage.toString());
                    String fromDni = textMessage.optString("from", "").replaceAll("[^0-9]", "");
                    if (fromDni.length() != 16 || !DniUtils.isValidDni(fromDni)) {
                        Log.w("SocketService", "onTextData: invalid/missing from DNI, discarding");
                        // This return leaves call() straight away, so a discarded message skips
                        // the broadcastUpdateActivity below.
                        return;
                    }
                    // A message without "msgid" gets a random UUID, so every stored message has an
                    // id.
                    String msgId = textMessage.optString("msgid", UUID.randomUUID().toString());
                    long timestamp = System.currentTimeMillis() / 1000L;
                    // A numeric "ts" from the sender replaces the local time in seconds. A
                    // non-numeric ts is ignored.
                    Number number = textMessage.opt("ts") instanceof Number ? (Number) textMessage.opt("ts") : null;
                    if (number != null) {
                        timestamp = number.longValue();
                    }
                    String messageText = textMessage.optString("message", "");
                    String ownName = socketService26.getSystemId();
                    // An empty message body is handled as an alert from the sender instead of
                    // stored plaintext.
                    if (messageText.length() == 0) {
                        socketService26.handleInboundAlert(fromDni, msgId, timestamp);
                    } else {
                        SocketService.handleInboundPlaintext(socketService26, fromDni, msgId, timestamp, messageText, ownName);
                    }
                } catch (Exception e8) {
                    Log.e("SocketService", "onTextData legacy handler error", e8);
                }
                socketService26.broadcastUpdateActivity();
                break;
            case 23:
                SocketService socketService27 = this.service;
                SocketService.markEventReceived(socketService27);
                String payload = SocketService.describeArgs(socketService27, args);
                Log.d("IO_EVENT_UNAUTHORIZED", payload);
                SocketService.logConnWarning("EVENT_UNAUTHORIZED endpoint=" + socketService27.getEndpointLabel() + " " + SocketService.describeSocket(socketService27.mRealtimeChannel) + " payload=" + payload);
                // Sets state 0 and reports a disconnect, but unlike the rejected-authentication
                // path the channel is not closed here.
                SocketService.setConnectionState(0, "EVENT_UNAUTHORIZED", socketService27);
                SocketService.sendStateBroadcast(socketService27, "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_UNAUTHORIZED");
                String str12 = (args != null && args.length > 0 && args[0] != null) ? args[0].toString() : "";
                str12.getClass();
                socketService27.broadcastUpdateActivity();
                break;
            case 24:
                // These ids delegate to the private helpers above, which each mark receipt
                // themselves.
                onDirectoryUpdate(args);
                break;
            case 25:
                onTalkgroupUpdate(args);
                break;
            case 26:
                onTargetUpdate(args);
                break;
            case 27:
                onRoomEvent(args);
                break;
            case 28:
                onTargetUnavailable(args);
                break;
        }
    }

    /**
     * Error-level route into the service's connection log. The auth controller uses this handler
     * as its logger through these methods.
     */
    public void reportError(String detail, Exception e) {
        SocketService.logConnError(detail, e);
    }

    /**
     * Info-level route used by the auth controller, for example for the session-resume attempt
     * logged on connect.
     */
    public void logEvent(String detail) {
        SocketService.logConnInfo(detail);
    }

    /**
     * Turns a parsed UDP voice frame into the same frame form the service builds for other voice
     * data, then hands it to handleVoiceDataV2 tagged "UDP".
     */
    public void handleUdpVoiceFrame(ParsedHeader parsedFrame) {
        try {
            String groupId = ((PTTClientApplication) this.service.getApplication()).getGroupId();
            // Flag 2 is Base64.NO_WRAP, so the encoded header has no line breaks.
            String headerB64 = Base64.encodeToString(parsedFrame.header, 2);
            // An empty payload passes null audio, so header-only frames are still delivered
            // without an empty audio string.
            String audioB64 = parsedFrame.payload.length > 0
                    ? Base64.encodeToString(parsedFrame.payload, 2) : null;
            this.service.handleVoiceDataV2(EventMessageFactory.buildVoiceFrame(
                    parsedFrame, groupId, headerB64, audioB64), "UDP");
        } catch (Exception e) {
            Log.e("SocketService", "[UDP] handleUdpVoiceFrame", e);
        }
    }

    /**
     * Warning-level route used by the auth controller, for example when it has no attached channel
     * on connect.
     */
    public void reportAlert(String detail) {
        SocketService.logConnWarning(detail);
    }
}
