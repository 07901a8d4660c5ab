package net.jalrimex.ptt.core.android.service;


import app.core.AppContextHolder;


import app.core.ReconnectLoop;
import app.core.TaskRunner;

import app.net.DelegatingAck;

import app.voice.UdpVoiceSocket;

import app.voice.crypto.PacketCodec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import io.socket.client.Socket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jalrimex.android.pttclient.PTTClientApplication;

/**
 * Receives AlarmManager alarms to:
 *  1. Send periodic squawk battery/timestamp updates (every {@link #SQUAWK_INTERVAL_MS}).
 *  2. Send UDP keepalive pings (every {@link #UDP_KEEPALIVE_INTERVAL_MS}).
 *
 * Each alarm uses its own PendingIntent request code, so the two chains are
 * independent. A chain re-schedules itself after each run until the
 * application flag reports that the service has stopped.
 */
public class SessionKeepaliveReceiver extends BroadcastReceiver {

    private static final String TAG = "SessionKeepaliveReceiver";

    /** Periodic alarm — prompts a socket emit of battery / timestamp. */
    public static final String ACTION_SQUAWK_ALARM =
            "net.jalrimex.android.pttclient.action.SQUAWK_ALARM";

    // ── Intervals ───────────────────────────────────────────────────────────
    /** Squawk interval: 1 minute. */
    public static final long SQUAWK_INTERVAL_MS = 60 * 1000L;
    
    /** UDP keepalive interval: 25 seconds. */
    static final long UDP_KEEPALIVE_INTERVAL_MS = 25 * 1000L;

    // ── Request codes — one per alarm chain ────────────────────────────────
    private static final int REQUEST_CODE_SQUAWK     = 1001;
    private static final int REQUEST_CODE_UDP_KEEPALIVE = 1002;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Work is chosen by action, so a broadcast with no intent or no action has nothing to run
        // and is dropped.
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;

        // The work runs on a background thread; goAsync() keeps the broadcast pending meanwhile.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        new Thread(new TaskRunner(this, context, action, pendingResult), "ptt-keepalive-alarm").start();
    }

    /** Emits a squawk over the socket, or nudges the reconnect loop when the socket is down. */
    public static void sendSquawkDirect(SessionKeepaliveReceiver receiver,
                                        AppContextHolder holder) {
        // The cast requires holder to be the PTTClientApplication instance.
        PTTClientApplication app = (PTTClientApplication) holder;
        Socket s = app.socket;
        if (s != null && s.connected()) {
            // The payload is concatenated into a String and emitted as a string argument, not as a
            // JSON object.
            String msg = "{\"batteryLevel\":" + app.batteryLevel + ",\"timestamp\":" + System.currentTimeMillis() + "}";
            s.emit("squawk", msg, new DelegatingAck(0, holder));
            Log.d(TAG, "squawk emitted batteryOptExempt=" + app.isBatteryUnrestricted());
        } else {
            Log.d(TAG, "squawk: socket not connected, nudging reconnect");
            SocketService svc = app.socketService;
            if (svc != null && svc.mReconnectLoop != null) {
                SocketService.logConnDebug("reconnect nudge from squawk alarm or network");
                ReconnectLoop loop  = svc.mReconnectLoop;
                Thread        thread = loop.loopThread;
                // The nudge only reaches a live loop thread. With no loop or a dead thread this
                // branch only logs.
                if (thread != null && thread.isAlive()) {
                    loop.service.wake("reconnect nudge");
                    // interrupt() ends any sleep or wait the loop thread is blocked in, after
                    // wake() has been called.
                    thread.interrupt();
                }
            }
        }
    }

    /** Sends one UDP keepalive ping when the voice socket is ready. */
    public static void sendUdpKeepaliveDirect(SessionKeepaliveReceiver receiver,
                                              AppContextHolder holder) {
        PTTClientApplication app = (PTTClientApplication) holder;
        UdpVoiceSocket socket = app.udpTransport;
        if (socket == null) {
            Log.d(TAG, "udp keepalive: no UdpVoiceSocket, skipped");
            return;
        }

        if (socket.getNotReadyReason() != null) {
            Log.d(TAG, "udp keepalive: not ready (" + socket.getNotReadyReason() + "), skipped");
            return;
        }

        // Only a 16-character peerDigits is parsed and sent. Any other length skips the ping.
        if (socket.getNotReadyReason() == null && socket.dni.length() == 16) {
            long digits = PacketCodec.parseDigits(socket.dni);
            // 12-byte packet: header bytes 1, 2, 0, 0 followed by the 64-bit id.
            ByteBuffer buf = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
            buf.put((byte) 0x01);
            buf.put((byte) 0x02);
            buf.put((byte) 0x00);
            buf.put((byte) 0x00);
            // putLong writes the id big-endian into bytes 4..11, most significant byte first.
            buf.putLong(digits);
            byte[] udpPacket = socket.encodeFrame(buf.array());
            if (socket.sendDatagram(udpPacket)) {
                // The timestamp moves only when send() reports success.
                socket.lastActivityMillis = System.currentTimeMillis();
            }
        }
        Log.d(TAG, "udp keepalive ping sent batteryOptExempt=" + app.isBatteryUnrestricted());
    }

    /**
     * Re-schedules the alarm chain for {@code action}, or ends it when the
     * application flag reports that the service has stopped.
     */
    public static void handleChainTermination(SessionKeepaliveReceiver receiver,
                                              Context context,
                                              String action) {
        // The chain continues only while mutedFlag is true. Once it is false, this run is the last
        // and nothing is rescheduled.
        if (!((PTTClientApplication) context.getApplicationContext()).serviceRunning) {
            Log.d(TAG, action.concat(": service stopped, alarm chain terminated"));
            return;
        }
        // Re-register for next cycle.
        long interval = ACTION_SQUAWK_ALARM.equals(action)
                ? SQUAWK_INTERVAL_MS : UDP_KEEPALIVE_INTERVAL_MS;
        scheduleAlarm(context, action, interval);
    }

    // ── Alarm scheduling / cancellation helpers ─────────────────────────────

    /**
     * Schedules the alarm for {@code action} to fire after {@code delayMs},
     * exact where the platform and permission allow it.
     */
    public static void scheduleAlarm(Context context,
                                     String action,
                                     long delayMs) {
        Intent i = new Intent(context, SessionKeepaliveReceiver.class);
        i.setAction(action);
        // An explicit component plus package keeps the broadcast inside this app.
        i.setPackage(context.getPackageName());

        // ── PendingIntent mutability gating ────────────────────────────────
        int baseFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // From Android 12, a PendingIntent must declare FLAG_MUTABLE or FLAG_IMMUTABLE, or
            // creation throws.
            baseFlags |= PendingIntent.FLAG_MUTABLE;
        }

        // One fixed request code per chain plus FLAG_UPDATE_CURRENT reuses the same PendingIntent.
        // Setting the alarm again replaces the pending one instead of adding a second.
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                ACTION_SQUAWK_ALARM.equals(action) ? REQUEST_CODE_SQUAWK : REQUEST_CODE_UDP_KEEPALIVE,
                i,
                baseFlags
        );

        android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            Log.e(TAG, "scheduleAlarm: AlarmManager null action=".concat(action));
            return;
        }
        // The elapsed-realtime base ignores wall-clock changes and counts through sleep. A delay
        // of 25000 fires 25 s after this call.
        long triggerAtMs = SystemClock.elapsedRealtime() + delayMs;

        // ── API level check for exact alarm permission (Android 12+) ────────
        // On Android 12+, exact alarms need the SCHEDULE_EXACT_ALARM permission;
        // without it, fall back to an inexact alarm.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // canScheduleExactAlarms() exists only from API 31, which is why it sits inside the S
            // check.
            if (!am.canScheduleExactAlarms()) {
                // Permission not granted — fall back to inexact alarm.
                am.setAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs, pending);
                Log.w(TAG, "SCHEDULE_EXACT_ALARM not granted, using inexact for ".concat(action));
            } else {
                // Permission granted — use exact alarm.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs, pending);
                } else {
                    am.setExact(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs, pending);
                }
            }
        } else {
            // Pre-Android 12: exact alarm permission not required.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs, pending);
            } else {
                // ELAPSED_REALTIME_WAKEUP wakes the device when the alarm fires.
                am.setExact(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs, pending);
            }
        }
        Log.d(TAG, "alarm scheduled action=" + action + " in " + delayMs + " ms");
    }

    /**
     * Cancels the alarm registered under {@code action} and frees its PendingIntent slot.
     *
     * <p>Safe to call even if no such alarm is currently registered (no-op).</p>
     */
    public static void cancelAlarm(SocketService service, String action) {
        Intent i = new Intent(service, SessionKeepaliveReceiver.class);
        i.setAction(action);
        i.setPackage(service.getPackageName());

        // FLAG_NO_CREATE: only look up an existing PendingIntent.
        int flags = PendingIntent.FLAG_NO_CREATE;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        
        // The lookup finds the PendingIntent only if action, component, package and request code
        // match scheduleAlarm. Otherwise it returns null and nothing is cancelled.
        PendingIntent pending = PendingIntent.getBroadcast(
                service,
                ACTION_SQUAWK_ALARM.equals(action) ? REQUEST_CODE_SQUAWK : REQUEST_CODE_UDP_KEEPALIVE,
                i,
                flags
        );
        if (pending != null) {
            android.app.AlarmManager am =
                    (android.app.AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // The alarm is removed first. pending.cancel() then frees the PendingIntent, so a
                // later FLAG_NO_CREATE lookup returns null.
                am.cancel(pending);
                pending.cancel();
                Log.d(TAG, "alarm cancelled action=".concat(action));
            }
        }
    }
}
