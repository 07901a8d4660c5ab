/*
 * Sends a peer-to-peer PTT alert or shows a toast, depending on mode. In mode 0 it builds an alert
 * packet from the local group id to the peer, stores an outgoing copy in the message store, and
 * broadcasts that a new message exists. It then emits the packet as "dm" with a MessageAck
 * callback. Any other mode uses the peer string only as toast text.
 */
package app.net;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.UUID;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;

import app.compat2.AckCallback;
import app.session.ControllerSession;
import org.json.JSONObject;
import app.data.MessageRecord;


public final class SendAlertTask implements Runnable {
    public final int mode;
    public final SocketService service;
    public final String peerDni;

    public SendAlertTask(int mode, String peerDni, SocketService service) {
        this.mode = mode;
        this.service = service;
        this.peerDni = peerDni;
    }

    @Override
    public final void run() {
        String peerDni = this.peerDni;
        SocketService svc = this.service;
        switch (mode) {
            case 0: {
                try {
                    String myDni = ((PTTClientApplication) svc.getApplication()).getGroupId();
                    // If either id is missing, the task ends before anything is stored or sent.
                    if (myDni == null || myDni.isEmpty()) {
                        Log.w("SocketService", "sendAlert: myDni not available");
                        return;
                    }
                    if (peerDni == null || peerDni.isEmpty()) {
                        Log.w("SocketService", "sendAlert: recipientDni is empty");
                        return;
                    }

                    // One random UUID links the packet, the stored record, the broadcast and the
                    // ack callback to the same message.
                    String msgid = UUID.randomUUID().toString();
                    // The timestamp is in seconds, and the same value goes into both the packet
                    // and the record.
                    long ts = System.currentTimeMillis() / 1000L;

                    JSONObject packet = new JSONObject();
                    packet.put("to", peerDni);
                    packet.put("from", myDni);
                    packet.put("msgid", msgid);
                    packet.put("ts", ts);
                    packet.put("msgtype", "alert");
                    packet.put("v", 1);

                    // The record is stored and broadcast before the emit, so the alert shows
                    // locally even when sending later fails.
                    MessageRecord rec = new MessageRecord();
                    rec.direction = 1;
                    rec.body = "";
                    rec.iv = "";
                    rec.timestamp = ts;
                    rec.setPeer(peerDni);
                    // The thread id depends only on the peer id, so every message with the same
                    // peer gets the same thread id.
                    rec.threadId = Math.abs(peerDni.hashCode());
                    rec.readIndicator = 1;
                    rec.msgType = "alert";
                    rec.priority = 10;
                    rec.msgId = msgid;
                    rec.keyEnvelope = "";
                    rec.status = 0;
                    svc.messageStore.insert(rec);

                    Intent bi = new Intent("sdm_new_message");
                    bi.putExtra("peerDni", peerDni);
                    bi.putExtra("msgid", msgid);
                    svc.broadcastIntent(bi);

                    Log.d("SocketService", "sendAlert: emit msgid=" + msgid + " to=" + peerDni);
                    // The pending-ack counter is raised before the emit. When emitWithAck throws,
                    // onTxReleased(svc) is called instead of waiting for an ack.
                    svc.mPendingAcks.incrementAndGet();
                    try {
                        ControllerSession s = svc.mRealtimeChannel;
                        // A null mRealtimeChannel throws here and takes the same catch path as a
                        // failed emit.
                        s.emitWithAck("dm", new MessageAck(this, msgid, 9, false), packet);
                        return;
                    } catch (Exception ex) {
                        Log.e("SocketService", "sendAlert emitWithAck failed", ex);
                        SocketService.onTxReleased(svc);
                        return;
                    }
                } catch (Exception e) {
                    Log.e("SocketService", "sendAlert failed", e);
                    return;
                }
            }

            // In this mode the peerDni field holds only the text to show, as a long toast.
            default: {
                String text = peerDni;
                Toast.makeText(svc.getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }

        }
    }
}
