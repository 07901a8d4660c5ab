/*
 * Receiver whose behaviour is fixed by the mode given at construction. Mode 0 handles the app's
 * own intents. A scan list update affiliates or deaffiliates one scan talkgroup. A config update
 * affiliates all scan talkgroups or deaffiliates every stored one. An alert request queues a
 * SendAlertTask on the service executor. Mode 1 records in the application's busy flag whether a
 * headset with a microphone is plugged in. Any other mode reacts to screen-on by deciding whether
 * the UDP voice path needs a new probe.
 */
package app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;

import app.voice.UdpVoiceSocket;
import app.data.ContactRecord;
import app.session.ControllerSession;

public final class SocketBroadcastReceiver extends BroadcastReceiver {
    public final int mode;
    public final SocketService service;

    public SocketBroadcastReceiver(SocketService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Starts as true. Mode 1 clears it for an unplug or a headset without a mic; the screen-on
        // branch never changes it, so there it acts as a constant true.
        boolean recording = true;
        switch (mode) {
            case 0: {
                String action = intent.getAction();
                Log.d("SocketService", "genericIntentReceiver-getAction:" + action);
                if ("net.jalrimex.android.pttclient.intent.action.UPDATE_SCAN_LIST".equals(action)) {
                    // Scan updates that arrive while scan is off are dropped, not queued.
                    if (((PTTClientApplication) service.getApplication()).scanEnabled) {
                        int update_talkgroup_id = intent.getIntExtra("targetTGID", -1);
                        boolean isScan = intent.getBooleanExtra("isScan", false);
                        // -1 is the default for a missing targetTGID, and such intents are
                        // ignored.
                        if (update_talkgroup_id != -1) {
                            if (isScan) {
                                service.affiliateScan(update_talkgroup_id);
                            } else {
                                service.deaffiliateScan(update_talkgroup_id);
                            }
                        }
                    }
                } else if ("net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG".equals(action)) {
                    // Without the scanEnabled extra, a config update leaves scan affiliations
                    // untouched.
                    if (intent.hasExtra("scanEnabled")) {
                        if (intent.getBooleanExtra("scanEnabled", false)) {
                            service.affiliateScanAll();
                        } else {
                            // Deaffiliates each talkgroup the contact store lists for scan, one
                            // call per talkgroup.
                            for (ContactRecord rec : (ArrayList<ContactRecord>) service.contactStore.getScanTalkgroups()) {
                                service.deaffiliateScan(rec.id);
                            }
                        }
                    }
                } else if ("net.jalrimex.android.pttclient.intent.action.SEND_PTT_ALERT".equals(action)) {
                    String peerDni = intent.getStringExtra("peerDni");
                    // Only peer ids of exactly 16 characters are sent. The alert is built and sent
                    // on the service executor, not on the receiver's thread.
                    if (peerDni != null && peerDni.length() == 16) {
                        service.runOnExecutor(new SendAlertTask(0, peerDni, service));
                    }
                }
                break;
            }
            case 1: {
                if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
                    int state = intent.getIntExtra("state", -1);
                    int mic = intent.getIntExtra("microphone", 0);
                    // Busy becomes true only when state is 1 and microphone is 1. For example,
                    // state 1 with mic 0, or any unplug, gives busy false.
                    if (state != 1 || mic != 1) {
                        recording = false;
                    }
                    ((PTTClientApplication) service.getApplication()).busy = recording;
                    Log.d("SocketService", "HEADSET_PLUG state=" + state + " mic=" + mic);
                }
                break;
            }
            default: {
                // A null intent gives a null action, which matches nothing, so the receiver
                // returns.
                String action = intent != null ? intent.getAction() : null;
                if ("android.intent.action.SCREEN_ON".equals(action)) {
                    SocketService svc = service;
                    Log.d("SocketService", "[UDP] screen on");
                    ControllerSession socket = svc.mRealtimeChannel;
                    // With no connected socket, or below with hostMode other than 1, nothing is
                    // reprobed now and the case is only logged.
                    if (socket == null || !socket.socket.connected()) {
                        Log.d("SocketService", "[UDP] screen on: socket not connected, deferred");
                    } else {
                        PTTClientApplication appContext = (PTTClientApplication) svc.getApplication();
                        if (appContext.hostMode != 1) {
                            Log.d("SocketService", "[UDP] screen on: not authenticated, deferred");
                        } else {
                            UdpVoiceSocket udpSession = svc.udpTransport;
                            if (udpSession != null) {
                                long nowMs = System.currentTimeMillis();
                                String ust = udpSession.getSessionToken();
                                long lastActivity = udpSession.lastActivityMillis;
                                boolean hasUst = ust != null && ust.length() > 0;
                                // The path counts as stale when no activity was ever recorded or
                                // more than 55 s have passed since the last activity. For example,
                                // 60000 ms since activity gives 60000 > 55000, so it is stale;
                                // 30000 ms keeps the path as is.
                                boolean kaStale = (lastActivity == 0L || (nowMs - lastActivity) > 55000L) ? recording : false;
                                // A probe also needs a non-empty session token. Without one, the
                                // path is still reset but no probe starts.
                                boolean willProbeOnly = kaStale && hasUst;
                                long staleMs = nowMs - udpSession.lastActivityMillis;
                                if (!kaStale) {
                                    Log.d("SocketService", "[UDP] screen on: keepalive maintained throughout sleep (staleMs=" + staleMs + ") — UDP path intact");
                                } else {
                                    Log.d("SocketService", "[UDP] screen on: keepalive suppressed during sleep (staleMs=" + staleMs + ") — re-probing");
                                    // Clears the UDP-active flag and resets the keepalive before
                                    // any probe, so the path counts as unconfirmed until the flag
                                    // is set again.
                                    appContext.udpPathActive = false;
                                    udpSession.resetKeepalive();
                                    if (willProbeOnly) {
                                        SocketService.startUdpProbe(svc, ust, false);
                                    } else {
                                        Log.d("SocketService", "[UDP] screen on: UST expired — probe deferred until next udp_session_token renewal");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
