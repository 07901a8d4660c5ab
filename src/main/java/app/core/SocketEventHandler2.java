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

public final class SocketEventHandler2 implements Emitter.Listener {

    public final int eventId;

    public final SocketService service;

    public SocketEventHandler2(SocketService socketService, int i2) {
        this.eventId = i2;
        this.service = socketService;
    }

    private final void onDirectoryUpdate(Object... objArr) {
        SocketService.markEventReceived(this.service);
        JSONObject jsonMessage = (JSONObject) objArr[0];
        Log.d("IO_EVENT_UPD_DIRECTORY", jsonMessage.toString());
        try {
            int i2 = jsonMessage.getInt("id");
            String string = jsonMessage.getString("label");
            long currentTimeMillis = System.currentTimeMillis() / 1000;
            ContactRecord contactRecord = new ContactRecord(currentTimeMillis, string, i2);
            contactRecord.setTgType(jsonMessage.optString("tgType", "G"));
            if (this.service.contactStore.insertTalkgroup(contactRecord) < 0) {
                this.service.contactStore.touchChannel(jsonMessage.getInt("id"), jsonMessage.getString("label"));
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        this.service.broadcastUpdateActivity();
    }

    private final void onTalkgroupUpdate(Object... objArr) {
        SocketService.markEventReceived(this.service);
        JSONObject jsonMessage = (JSONObject) objArr[0];
        Log.d("IO_EVENT_UPDATE_TGID", jsonMessage.toString());
        ((PTTClientApplication) this.service.getApplication()).talkActive = Boolean.FALSE;
        ((PTTClientApplication) this.service.getApplication()).setPttActive(Boolean.FALSE);
        SocketService.notifyStateChanged(this.service);
        SocketService socketService = this.service;
        try {
            if (jsonMessage.has("targetTGID")) {
                PTTClientApplication pttClientApplication = (PTTClientApplication) socketService.getApplication();
                SocketService.handleUpdateTarget(socketService, jsonMessage, jsonMessage.optString("targetTGType", pttClientApplication.pttMode != null ? pttClientApplication.pttMode : "G"), jsonMessage.optString("targetTGLabel", pttClientApplication.accessCode != null ? pttClientApplication.accessCode : ""), jsonMessage.optString("targetTGPublicKey", ""), jsonMessage.optBoolean("targetTxEnabled", true), jsonMessage.optBoolean("targetTGLocked", false));
            }
        } catch (Exception e) {
            Log.w("SocketService", "update_talkgroup failed", e);
        }
        this.service.broadcastUpdateActivity();
    }

    private final void onTargetUpdate(Object... objArr) {
        SocketService.markEventReceived(this.service);
        JSONObject jsonMessage = (JSONObject) objArr[0];
        Log.d("IO_EVENT_UPDATE_TARGET", jsonMessage.toString());
        ((PTTClientApplication) this.service.getApplication()).talkActive = Boolean.FALSE;
        ((PTTClientApplication) this.service.getApplication()).setPttActive(Boolean.FALSE);
        try {
            SocketService.handleUpdateTarget(this.service, jsonMessage, jsonMessage.getString("targetTGType"), jsonMessage.getString("targetTGLabel"), jsonMessage.getString("targetTGPublicKey"), jsonMessage.getBoolean("targetTxEnabled"), jsonMessage.getBoolean("targetTGLocked"));
        } catch (JSONException e2) {
            Log.w("SocketService", "update_target JSON error", e2);
        } catch (Exception e3) {
            Log.e("SocketService", "update_target failed", e3);
        }
        this.service.broadcastUpdateActivity();
    }

    private final void onRoomEvent(Object... objArr) {
        SocketService.markEventReceived(this.service);
        try {
            int intValue = ((Integer) objArr[0]).intValue();
            int intValue2 = ((Integer) objArr[3]).intValue();
            if (intValue == ((PTTClientApplication) this.service.getApplication()).peerId) {
                Log.d("IO_EVENT_ROOM_EVENT", "targetTGSize=" + intValue2);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private final void onTargetUnavailable(Object... objArr) {
        SocketService.markEventReceived(this.service);
        Object obj = objArr[0];
        String str = obj instanceof Integer ? String.valueOf((Integer) obj) : obj instanceof Long ? String.valueOf(((Long) obj).intValue()) : String.valueOf(obj);
        Object obj2;
        String strValueOf = objArr.length > 1 && (obj2 = objArr[1]) != null ? String.valueOf(obj2) : "";
        Log.d("IO_EVENT_TARGET_NA", str);
        this.service.broadcastUpdateActivity();
        String str2 = str + " " + strValueOf;
        if (this.service.getApplicationContext() != null) {
            new Handler(Looper.getMainLooper()).post(new SendAlertTask(1, str2, this.service));
        }
    }

    @Override
    public void call(Object... objArr) {
        EventResult eventResult = null;
        switch (this.eventId) {
            case 3:
                SocketService socketService = this.service;
                SocketService.markEventReceived(socketService);
                boolean z2 = false;
                Object target = objArr[0];
                PTTClientApplication pttClientApplication = (PTTClientApplication) socketService.getApplication();
                if (target instanceof String) {
                    String targetDni = DniUtils.normalizeTgid((String) target);
                    if (targetDni != null && targetDni.equals(pttClientApplication.getGroupId())) {
                        z2 = true;
                    }
                } else if (target instanceof Number && ((Number) target).intValue() == pttClientApplication.myTalkgroup) {
                    z2 = true;
                }
                int iA = -1;
                Object caller = objArr[1];
                String str2;
                if (caller instanceof Number) {
                    iA = ((Number) caller).intValue();
                    str2 = "";
                } else if (caller instanceof String) {
                    str2 = DniUtils.normalizeTgid((String) caller);
                    if (str2 != null && str2.length() == 16) {
                        // A 16-digit caller DNI maps to a talkgroup id by its hash
                        iA = Math.abs(str2.hashCode());
                    } else {
                        try {
                            iA = Integer.parseInt(((String) objArr[1]).trim());
                        } catch (NumberFormatException unused) {
                        }
                        str2 = "";
                    }
                } else {
                    str2 = "";
                }
                String str3 = objArr[2] instanceof String ? (String) objArr[2] : "";
                String str4 = objArr[3] instanceof String ? (String) objArr[3] : "";
                String str5 = objArr.length >= 6 && objArr[4] instanceof String ? (String) objArr[4] : null;
                String str6 = objArr.length >= 6 && objArr[5] instanceof String ? (String) objArr[5] : null;
                String str7 = objArr.length >= 8 && objArr[6] instanceof String ? (String) objArr[6] : "";
                Ack ackHandlerCreateAckHandler = EventMessageFactory.createAckHandler(objArr);
                String str = String.valueOf(target);
                Log.d("CALL_SETUP target", str);
                Log.d("CALL_SETUP callerDni", str2);
                Log.d("CALL_SETUP peerTalkgroupId", String.valueOf(iA));
                Log.d("CALL_SETUP srceTGLabel", str3);
                Log.d("CALL_SETUP pubKeyB64", str4);
                Log.d("CALL_SETUP callerPKHash", String.valueOf(str5));
                Log.d("CALL_SETUP callerJWT", str6 != null ? "<present>" : "null");
                if (z2) {
                    Log.d("IO_EVENT_PTT_CALL_SETUP", str + "," + str2 + "," + iA + "," + str3 + "," + (str4 != null ? "pk" : ""));
                    ContactRecord contactRecordFindById;
                    try {
                        contactRecordFindById = socketService.contactStore.getTalkgroup(iA);
                    } catch (Exception e2) {
                        throw new RuntimeException(e2);
                    }
                    String str8 = str2.length() == 16 ? str2 : "";
                    // Compare the offered key with the caller's claimed hash and with the key already stored for this peer
                    String offeredKeyHash = AppUtils.computeKeyFingerprint(str4);
                    int intA;
                    if (offeredKeyHash != null && str5 != null && !str5.isEmpty() && offeredKeyHash.equalsIgnoreCase(str5)) {
                        if (contactRecordFindById != null) {
                            String storedKey = contactRecordFindById.publicKey;
                            if (storedKey != null && !storedKey.isEmpty()) {
                                String storedKeyHash = AppUtils.computeKeyFingerprint(contactRecordFindById.publicKey);
                                if (storedKeyHash != null && storedKeyHash.equalsIgnoreCase(offeredKeyHash)) {
                                    intA = 2;
                                } else {
                                    String storedOwner;
                                    if (str8.length() == 16 && (storedOwner = contactRecordFindById.deviceUuid) != null && storedOwner.equals(str8)) {
                                        intA = 3;
                                    } else if (str8.length() == 16) {
                                        intA = 4;
                                    } else {
                                        intA = 5;
                                    }
                                }
                            } else {
                                intA = 1;
                            }
                        } else {
                            intA = 1;
                        }
                    } else {
                        intA = 5;
                    }
                    switch (intA) {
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
                    if (str8.length() != 16) {
                        str8 = null;
                    }
                    Log.d("CALL_SETUP_DNI_UUID", String.valueOf(str8));
                    String str9 = str2.length() != 16 ? str3 : str2;
                    switch (intA - 1) {
                        case 0:
                        case 1:
                            if (socketService.contactStore.insertTalkgroup(new ContactRecord(System.currentTimeMillis() / 1000, str9, iA)) < 0) {
                                socketService.contactStore.touchChannel(iA, str9);
                            }
                            socketService.storePeerKey(iA, str4, str8, str7);
                            socketService.sendJsonAck(ackHandlerCreateAckHandler, 200, "OK");
                            break;
                        case 2:
                            socketService.storePeerKey(iA, str4, str8, str7);
                            socketService.sendJsonAck(ackHandlerCreateAckHandler, 200, "OK");
                            socketService.broadcastUpdateActivity();
                            break;
                        case 3:
                            new Handler(Looper.getMainLooper()).post(new TalkgroupKeyTask(socketService, iA, str9, new TalkgroupKeyTask(socketService, iA, str4, str8, str7, 0), ackHandlerCreateAckHandler, 1));
                            break;
                        case 4:
                        case 5:
                            new Handler(Looper.getMainLooper()).post(new PrivateCallBlockedNotifier(socketService, iA));
                            socketService.sendJsonAck(ackHandlerCreateAckHandler, 403, "KEY_REJECTED");
                            break;
                    }
                }
                break;
            case 4:
                SocketService.markEventReceived(this.service);
                ((PTTClientApplication) this.service.getApplication()).udpRegistered = false;
                long currentTimeMillis = System.currentTimeMillis();
                long j = this.service.lastDisconnectAtMs > 0 ? currentTimeMillis - this.service.lastDisconnectAtMs : -1L;
                SocketService socketService2 = this.service;
                socketService2.lastConnectAtMs = currentTimeMillis;
                String id = this.service.mRealtimeChannel.socket.id();
                Log.d("IO_EVENT_CONNECT", id);
                SocketService.logConnInfo("EVENT_CONNECT socketId=" + (id != null ? id : "null") + " endpoint=" + this.service.getEndpointLabel() + (j >= 0 ? " msSinceLastDisconnect=" + j : ""));
                Log.d("SocketService", "SVRAUTH EVENT_CONNECT socket.id=" + id + " (will wait for server_challenge)");
                ReconnectLoop reconnectLoop = socketService2.mReconnectLoop;
                if (reconnectLoop != null) {
                    // Reset the reconnect backoff to its initial value
                    BackoffState backoffState = reconnectLoop.backoff;
                    backoffState.currentDelay.set(backoffState.policy.initialDelayMs);
                }
                SocketService.setConnectionState(2, "EVENT_CONNECT transport up", this.service);
                SocketService.sendStateBroadcast(this.service, "net.jalrimex.android.pttclient.SOCKET_CONNECTING", "EVENT_CONNECT transport up");
                SocketService.notifyStateChanged(this.service);
                this.service.broadcastUpdateActivity();
                this.service.onTransportConnected();
                AuthSession controller = this.service.mAuth.session;
                ControllerSession attachedSession = controller.channel;
                SocketEventHandler2 eventHandler = controller.logger;
                if (attachedSession == null) {
                    eventHandler.reportAlert("PttRealtimeSessionController.onEngineConnect: not attached");
                } else {
                    // Resume the previous session while its stored token has not expired, else authenticate anew
                    CompatHolder prefsHolder = controller.app;
                    String sessionToken = ((SharedPreferences) prefsHolder.value).getString("session_token", null);
                    SharedPreferences sessionPrefs = (SharedPreferences) prefsHolder.value;
                    long tokenExpiry = sessionPrefs.getLong("session_token_expiry", 0L);
                    if (sessionToken != null && System.currentTimeMillis() < tokenExpiry) {
                        eventHandler.logEvent("SESSION_RESUME attempt token=<present>");
                        sessionPrefs.edit().remove("session_token").remove("session_token_expiry").apply();
                        attachedSession.emitWithAck("resume_session", new SocketEventHandler(controller, 3), sessionToken);
                    } else {
                        controller.resetServerAuth();
                        new Thread(new DispatchRunnable(26, controller), "srvauth-await").start();
                    }
                }
                break;
            case 5:
                SocketService socketService3 = this.service;
                SessionKeepaliveReceiver.cancelAlarm(socketService3, "net.jalrimex.android.pttclient.action.SQUAWK_ALARM");
                SessionKeepaliveReceiver.cancelAlarm(this.service, "net.jalrimex.android.pttclient.action.UDP_KEEPALIVE_ALARM");
                String string = (objArr != null && objArr.length > 0 && objArr[0] != null) ? objArr[0].toString() : "unknown";
                long currentTimeMillis2 = System.currentTimeMillis();
                long j2 = this.service.lastConnectAtMs > 0 ? currentTimeMillis2 - this.service.lastConnectAtMs : -1L;
                SocketService socketService4 = this.service;
                socketService4.lastDisconnectAtMs = currentTimeMillis2;
                Log.d("IO_EVENT_DISCONNECT", "disconnected reason=" + string);
                boolean z3 = this.service.mAuth != null && this.service.mAuth.session.ready;
                SocketService.logConnInfo("EVENT_DISCONNECT reason=" + string + " endpoint=" + this.service.getEndpointLabel() + " mServerVerified=" + z3 + (j2 >= 0 ? " sessionDurationMs=" + j2 : ""));
                Log.d("SocketService", "SVRAUTH EVENT_DISCONNECT reason=" + string + " mServerVerified=" + z3);
                SocketEventHandler socketEventHandler = this.service.mAuth;
                if (socketEventHandler != null) {
                    socketEventHandler.session.ready = false;
                }
                SocketService.setConnectionState(0, "EVENT_DISCONNECT reason=" + string, this.service);
                this.service.broadcastUpdateActivity();
                ReconnectLoop reconnectLoop2 = this.service.mReconnectLoop;
                if (reconnectLoop2 != null) {
                    BackoffState backoffState2 = reconnectLoop2.backoff;
                    backoffState2.currentDelay.set(backoffState2.policy.initialDelayMs);
                }
                SocketService.sendStateBroadcast(this.service, "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_DISCONNECT reason=" + string);
                if (z3 && this.service.inboundStore != null) {
                    SocketService socketService5 = this.service;
                    if (socketService5.prefs != null) {
                        int i2 = socketService5.prefs.getInt("targetTGID", -1);
                        if (i2 >= 0) {
                            this.service.inboundStore.insertCallLog(new ActivityLogEntry(System.currentTimeMillis() / 1000, "LEAVE", i2));
                            SocketService.broadcastActivityLogUpdated(this.service);
                        }
                    }
                }
                SocketService socketService6 = this.service;
                socketService6.currentTalkspurtUuid = null;
                ((PTTClientApplication) socketService6.getApplication()).udpRegistered = false;
                if (this.service.udpTransport != null) {
                    this.service.udpTransport.stop();
                }
                SocketService socketService7 = this.service;
                synchronized (socketService7.mAudioFocusLock) {
                    socketService7.mTxAudioFocusHold = 0;
                }
                socketService7.releaseAudioFocus();
                this.service.playToneEvent(95, 2000, "TONE_SOCKET_DISCONNECT");
                break;
            case 6:
                SocketService socketService8 = this.service;
                String strJ = SocketService.describeArgs(socketService8, objArr);
                Log.d("IO_EVENT_CONNECT_ERROR", "connection error: " + strJ);
                SocketService.logConnWarning("EVENT_CONNECT_ERROR endpoint=" + socketService8.getEndpointLabel() + " " + SocketService.describeSocket(socketService8.mRealtimeChannel) + " detail=" + strJ);
                if (objArr != null && objArr.length > 0 && objArr[0] != null) {
                    String string2 = objArr[0].toString();
                    if (string2.contains("SSL") || string2.contains("certificate") || string2.contains("Handshake")) {
                        Log.e("SocketService", "SRVAUTH_TLS_FAIL");
                        SocketService.logConnError("TLS/handshake failure (see EVENT_CONNECT_ERROR detail)", null);
                    }
                }
                SocketService.setConnectionState(-1, "EVENT_CONNECT_ERROR", socketService8);
                socketService8.broadcastUpdateActivity();
                SocketService.sendStateBroadcast(socketService8, "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_CONNECT_ERROR");
                break;
            case 7:
                SocketService socketService9 = this.service;
                SocketService.markEventReceived(socketService9);
                String strJ2 = SocketService.describeArgs(socketService9, objArr);
                SocketService.logConnWarning("EVENT_ERROR endpoint=" + socketService9.getEndpointLabel() + " " + SocketService.describeSocket(socketService9.mRealtimeChannel) + " detail=" + strJ2);
                break;
            case 9:
                SocketService socketService10 = this.service;
                SocketService.markEventReceived(socketService10);
                Ack ackHandlerCreateAckHandler2 = EventMessageFactory.createAckHandler(objArr);
                JSONObject jsonMessage;
                if (objArr != null && objArr.length >= 1 && objArr[0] != null) {
                    Object obj = objArr[0];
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
                JSONObject jsonMessage2 = new JSONObject();
                SocketTask jsonTask = new SocketTask(jsonMessage2, playServicesHelper, ackHandlerCreateAckHandler2);
                if (jsonMessage != null) {
                    String strH = pttClientApplication2.getGroupId();
                    if (strH != null && strH.length() == 16) {
                        String strReplaceAll = jsonMessage.optString("senderDni", "").trim().replaceAll("[^0-9]", "");
                        if (strReplaceAll.length() == 16 && DniUtils.isValidDni(strReplaceAll)) {
                            String strTrim = jsonMessage.optString("talkspurtUUID", "").trim();
                            if (strTrim.length() == 0) {
                                jsonTask.run();
                            } else {
                                FloorKeyCache floorKeyCache = socketService10.mFloorKeyCache;
                                if (strReplaceAll.length() == 16 && strTrim.length() != 0) {
                                    long currentTimeMillis3 = System.currentTimeMillis();
                                    floorKeyCache.touch(currentTimeMillis3, strReplaceAll);
                                    ConcurrentHashMap senderEntries = (ConcurrentHashMap) floorKeyCache.entries;
                                    ConcurrentHashMap seenTalkspurts = (ConcurrentHashMap) senderEntries.get(strReplaceAll);
                                    Long lastSeen;
                                    // Accept the key only if this talkspurt UUID was not seen within the replay window
                                    if (seenTalkspurts == null || (lastSeen = (Long) seenTalkspurts.get(strTrim)) == null
                                            || currentTimeMillis3 - lastSeen > floorKeyCache.windowMs) {
                                        String strOptString = jsonMessage.optString("key", null);
                                        if (strOptString != null && strOptString.length() != 0 && !strOptString.startsWith("GRP:v1:")) {
                                            if (!socketService10.handleSessionKeyField(strReplaceAll, jsonMessage.optInt("talkspurt", -1), strOptString)) {
                                                jsonTask.run();
                                                break;
                                            }
                                            long currentTimeMillis4 = System.currentTimeMillis();
                                            ConcurrentHashMap storeEntry32 = (ConcurrentHashMap) senderEntries.get(strReplaceAll);
                                            if (storeEntry32 == null) {
                                                storeEntry32 = new ConcurrentHashMap<>();
                                                ConcurrentHashMap existingEntry = (ConcurrentHashMap) senderEntries.putIfAbsent(strReplaceAll, storeEntry32);
                                                if (existingEntry != null) {
                                                    storeEntry32 = existingEntry;
                                                }
                                            }
                                            floorKeyCache.touch(currentTimeMillis4, strReplaceAll);
                                            storeEntry32.put(strTrim, currentTimeMillis4);
                                            try {
                                                jsonMessage2.put("ok", true);
                                            } catch (JSONException e5) {
                                                Log.w("SocketService", "floor_key_delivery ack", e5);
                                            }
                                            if (ackHandlerCreateAckHandler2 != null) {
                                                ackHandlerCreateAckHandler2.call(jsonMessage2);
                                            }
                                            break;
                                        }
                                        jsonTask.run();
                                        break;
                                    }
                                }
                                Log.w("SocketService", "floor_key_delivery: replay duplicate uuid sender=" + strReplaceAll);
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
            case 11:
                SocketService.markEventReceived(this.service);
                if (this.service.udpTransport != null && objArr != null && objArr.length >= 1) {
                    Object obj5 = objArr[0];
                    if (obj5 instanceof JSONObject) {
                        JSONObject jsonMessage3 = (JSONObject) obj5;
                        if (jsonMessage3 != null) {
                            eventResult = new EventResult(jsonMessage3.optInt("durationMs", 30000), 0);
                        }

                        if (eventResult != null) {
                            UdpVoiceSocket udpVoiceSocket = this.service.udpTransport;
                            long durationMs = eventResult.durationMs;
                            long currentTimeMillis5 = System.currentTimeMillis();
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
            default:
                SocketService socketService18 = this.service;
                SocketService.markEventReceived(socketService18);
                Log.d("IO_EVENT_PTT_INTERRUPT", ((JSONObject) objArr[0]).toString());
                ((PTTClientApplication) socketService18.getApplication()).isPttEnabled = Boolean.TRUE;
                ((PTTClientApplication) socketService18.getApplication()).setPttActive(Boolean.FALSE);
                ((PTTClientApplication) socketService18.getApplication()).talkActive = Boolean.FALSE;
                socketService18.broadcastUpdateActivity();
                socketService18.playToneEvent(17, 200, "TONE_PTT_INTERRUPT");
                break;
            case 14:
                SocketService socketService19 = this.service;
                SocketService.markEventReceived(socketService19);
                if (objArr != null && objArr.length >= 1) {
                    Object obj3 = objArr[0];
                    if (obj3 instanceof JSONObject) {
                        try {
                            SessionToken jwtCredentialParseJwtCredential = EventMessageFactory.parseJwtCredential((JSONObject) obj3);
                            if (jwtCredentialParseJwtCredential != null) {
                                String str10 = jwtCredentialParseJwtCredential.token;
                                SharedPreferences sharedPreferences = socketService19.prefs;
                                if (sharedPreferences != null) {
                                    sharedPreferences.edit().putString("ptt_jwt", str10 == null ? "" : str10).commit();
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
                    socketService28.runOnExecutor(new SocketTask(this, objArr, 5, false));
                }
                break;
            case 16:
                SocketService socketService29 = this.service;
                SocketService.markEventReceived(socketService29);
                if (socketService29.mRealtimeChannel != null) {
                    socketService29.runOnExecutor(new SocketTask(this, objArr, 6, false));
                }
                break;
            case 17:
                Runnable runnableA = new SocketTask(this, objArr, 7, false);
                SocketService socketService20 = this.service;
                socketService20.runOnExecutor(runnableA);
                break;
            case 18:
                Runnable runnableA2 = new SocketTask(this, objArr, 8, false);
                SocketService socketService21 = this.service;
                socketService21.runOnExecutor(runnableA2);
                break;
            case 19:
                SocketService socketService22 = this.service;
                SocketService.markEventReceived(socketService22);
                socketService22.runOnExecutor(new SocketTask(this, objArr, 9, false));
                break;
            case 20:
                SocketService socketService23 = this.service;
                SocketService.markEventReceived(socketService23);
                int i4 = this.service.pendingAffiliationTgid;
                if (i4 != 0 && this.service.affiliationPending.compareAndSet(true, false)) {
                    SocketService.logConnDebug("ready event: affiliating tgid=" + i4);
                    SocketService.affiliateTalkgroup(this.service, i4);
                    this.service.onAffiliationSent();
                }
                break;
            case 21:
                SocketService socketService24 = this.service;
                SocketService.markEventReceived(socketService24);
                boolean zBooleanValue = true;
                if (objArr != null && objArr.length > 0 && objArr[0] != null) {
                    Object obj4 = objArr[0];
                    if (!(obj4 instanceof Boolean)) {
                        if (obj4 instanceof JSONObject) {
                            zBooleanValue = ((JSONObject) obj4).optBoolean("authenticated", true);
                        }
                    } else {
                        zBooleanValue = ((Boolean) obj4).booleanValue();
                    }
                }
                Log.d("IO_EVENT_AUTHENTICATED", String.valueOf(zBooleanValue));
                if (!zBooleanValue) {
                    SocketService.logConnWarning("EVENT_AUTHENTICATED rejected endpoint=" + this.service.getEndpointLabel() + " " + SocketService.describeSocket(this.service.mRealtimeChannel));
                    SocketService.setConnectionState(0, "EVENT_AUTHENTICATED rejected", this.service);
                    SocketService.sendStateBroadcast(this.service, "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_AUTHENTICATED rejected");
                    this.service.broadcastUpdateActivity();
                    if (this.service.mRealtimeChannel != null) {
                        this.service.mRealtimeChannel.close();
                    }
                } else {
                    if (objArr != null && objArr.length > 0 && (objArr[0] instanceof JSONObject)) {
                        JSONObject jsonMessage4 = (JSONObject) objArr[0];
                        String str11 = (jsonMessage4 == null || !jsonMessage4.has("myTGID")) ? "myTGID=(absent)" : "myTGID=" + jsonMessage4.optInt("myTGID", -999);
                        SocketService.logConnInfo("EVENT_AUTHENTICATED ok endpoint=" + this.service.getEndpointLabel() + " " + str11 + " " + SocketService.describeSocket(this.service.mRealtimeChannel));
                    } else {
                        SocketService.logConnInfo("EVENT_AUTHENTICATED ok endpoint=" + this.service.getEndpointLabel() + " legacyBoolean=" + zBooleanValue + " " + SocketService.describeSocket(this.service.mRealtimeChannel));
                    }
                    SocketService.setConnectionState(1, "EVENT_AUTHENTICATED accepted", this.service);
                    SocketService.sendStateBroadcast(this.service, "net.jalrimex.android.pttclient.SOCKET_CONNECTED", "EVENT_AUTHENTICATED accepted");
                    if (this.service.inboundStore != null && this.service.prefs != null) {
                        int i5 = this.service.prefs.getInt("targetTGID", -1);
                        if (i5 >= 0) {
                            this.service.inboundStore.insertCallLog(new ActivityLogEntry(System.currentTimeMillis() / 1000, "JOIN", i5));
                            SocketService.broadcastActivityLogUpdated(this.service);
                        }
                    }
                    SocketService.notifyStateChanged(this.service);
                    this.service.broadcastUpdateActivity();
                    SocketService socketService25 = this.service;
                    if (socketService25.getApplicationContext() != null) {
                        new Handler(Looper.getMainLooper()).post(new SendAlertTask(1, "AUTHENTICATED", socketService25));
                    }
                    new Thread(new DispatchRunnable(11, this), "ptt-join-server-groups").start();
                    int i6 = this.service.prefs != null ? this.service.prefs.getInt("targetTGID", 0) : 0;
                    if (i6 != 0) {
                        this.service.pendingAffiliationTgid = i6;
                        this.service.affiliationPending.set(true);
                        new Handler(Looper.getMainLooper()).postDelayed(new DeferredAction(i6, 2, this), 3000L);
                    }
                    SessionKeepaliveReceiver.scheduleAlarm(this.service, "net.jalrimex.android.pttclient.action.SQUAWK_ALARM", 60000L);
                    SessionKeepaliveReceiver.scheduleAlarm(this.service, "net.jalrimex.android.pttclient.action.UDP_KEEPALIVE_ALARM", 25000L);
                    PTTClientApplication pttClientApplication3 = (PTTClientApplication) this.service.getApplication();
                    if (this.service.udpTransport != null) {
                        String strA = this.service.udpTransport.getSessionToken();
                        if (strA != null && !pttClientApplication3.udpRegistered) {
                            SocketService.startUdpProbe(this.service, strA, false);
                        }
                    }
                    boolean zS = pttClientApplication3.isBatteryUnrestricted();
                    Log.i("SocketService", "[SESSION] battery optimization exempted=" + zS);
                    if (!zS) {
                        Log.w("SocketService", "[SESSION] WARNING: UDP keepalive may be suppressed during deep sleep. Incoming UDP calls may not ring through after ~30\u2013120 s screen-off without battery optimization exemption.");
                    }
                }
                break;
            case 22:
                SocketService socketService26 = this.service;
                SocketService.markEventReceived(socketService26);
                try {
                    JSONObject textMessage = (JSONObject) objArr[0];
                    Log.d("SocketService", "IO_EVENT_TEXT_DATA (legacy): " + textMessage.toString());
                    String fromDni = textMessage.optString("from", "").replaceAll("[^0-9]", "");
                    if (fromDni.length() != 16 || !DniUtils.isValidDni(fromDni)) {
                        Log.w("SocketService", "onTextData: invalid/missing from DNI, discarding");
                        return;
                    }
                    String msgId = textMessage.optString("msgid", UUID.randomUUID().toString());
                    long timestamp = System.currentTimeMillis() / 1000L;
                    Number number = textMessage.opt("ts") instanceof Number ? (Number) textMessage.opt("ts") : null;
                    if (number != null) {
                        timestamp = number.longValue();
                    }
                    String messageText = textMessage.optString("message", "");
                    String ownName = socketService26.getSystemId();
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
                String strJ3 = SocketService.describeArgs(socketService27, objArr);
                Log.d("IO_EVENT_UNAUTHORIZED", strJ3);
                SocketService.logConnWarning("EVENT_UNAUTHORIZED endpoint=" + socketService27.getEndpointLabel() + " " + SocketService.describeSocket(socketService27.mRealtimeChannel) + " payload=" + strJ3);
                SocketService.setConnectionState(0, "EVENT_UNAUTHORIZED", socketService27);
                SocketService.sendStateBroadcast(socketService27, "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_UNAUTHORIZED");
                String str12 = (objArr != null && objArr.length > 0 && objArr[0] != null) ? objArr[0].toString() : "";
                str12.getClass();
                socketService27.broadcastUpdateActivity();
                break;
            case 24:
                onDirectoryUpdate(objArr);
                break;
            case 25:
                onTalkgroupUpdate(objArr);
                break;
            case 26:
                onTargetUpdate(objArr);
                break;
            case 27:
                onRoomEvent(objArr);
                break;
            case 28:
                onTargetUnavailable(objArr);
                break;
        }
    }

    public void reportError(String detail, Exception e) {
        SocketService.logConnError(detail, e);
    }

    public void logEvent(String detail) {
        SocketService.logConnInfo(detail);
    }

    public void handleUdpVoiceFrame(ParsedHeader parsedFrame) {
        try {
            String groupId = ((PTTClientApplication) this.service.getApplication()).getGroupId();
            String headerB64 = Base64.encodeToString(parsedFrame.header, 2);
            String audioB64 = parsedFrame.payload.length > 0
                    ? Base64.encodeToString(parsedFrame.payload, 2) : null;
            this.service.handleVoiceDataV2(EventMessageFactory.buildVoiceFrame(
                    parsedFrame, groupId, headerB64, audioB64), "UDP");
        } catch (Exception e) {
            Log.e("SocketService", "[UDP] handleUdpVoiceFrame", e);
        }
    }

    public void reportAlert(String detail) {
        SocketService.logConnWarning(detail);
    }
}
