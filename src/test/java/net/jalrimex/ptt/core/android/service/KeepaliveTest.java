/*
 * Checks that once the session is READY and UDP is registered, two alarms are scheduled: the
 * squawk alarm about 60 s out and the UDP keepalive about 25 s out. Firing each through
 * Robolectric's ShadowAlarmManager makes the app act and re-arm. For each alarm the test zeroes a
 * timestamp, fires the alarm, waits for the timestamp to become positive, then looks for a newly
 * scheduled alarm with the same action.
 */
package net.jalrimex.ptt.core.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import net.jalrimex.android.pttclient.PttHarness;
import net.jalrimex.android.pttclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Job 3: after authentication the squawk (60 s) and UDP keepalive (25 s) alarms run SessionKeepaliveReceiver. */
@RunWith(RobolectricTestRunner.class)
public class KeepaliveTest {
    static final String SQUAWK = SessionKeepaliveReceiver.ACTION_SQUAWK_ALARM;
    /**
     * Unlike SQUAWK, this action is written as a literal, so it must be kept in step with the
     * action the app schedules.
     */
    static final String UDP = "net.jalrimex.android.pttclient.action.UDP_KEEPALIVE_ALARM";

    @Test
    public void alarmsSendTheSquawkAndTheUdpKeepaliveAndRearm() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            // The UDP alarm is examined later, so the transport must exist and report no not-ready
            // reason first.
            assertTrue("UDP registered", h.await(() -> h.app.udpTransport != null
                    && h.app.udpTransport.getNotReadyReason() == null, 10000));
            ShadowAlarmManager alarms = shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE));

            ScheduledAlarm squawk = alarm(alarms, SQUAWK);
            // Trigger time minus the current elapsed-realtime clock should be 60000 ms, with a
            // 2000 ms tolerance.
            assertEquals(60000, squawk.getTriggerAtMs() - SystemClock.elapsedRealtime(), 2000);
            // Zeroing first means a positive value afterwards can only come from the server's
            // reply to this fired squawk.
            h.app.lastSeenTime = 0;
            alarms.fireAlarm(squawk);
            assertTrue("server acked the squawk", h.await(() -> h.app.lastSeenTime > 0, 5000));
            assertTrue("squawk alarm rearmed", h.await(() -> rearmed(alarm(alarms, SQUAWK), squawk), 5000));

            ScheduledAlarm udp = alarm(alarms, UDP);
            assertEquals(25000, udp.getTriggerAtMs() - SystemClock.elapsedRealtime(), 2000);
            // Same pattern as the squawk: a positive lastActivityMillis after firing proves a
            // datagram went out.
            h.app.udpTransport.lastActivityMillis = 0;
            alarms.fireAlarm(udp);
            assertTrue("keepalive datagram sent", h.await(() -> h.app.udpTransport.lastActivityMillis > 0, 5000));
            assertTrue("keepalive alarm rearmed", h.await(() -> rearmed(alarm(alarms, UDP), udp), 5000));
        }
    }

    /**
     * Compares references: null means no alarm with that action is scheduled, and the same object
     * means the fired alarm was never replaced.
     */
    static boolean rearmed(ScheduledAlarm now, ScheduledAlarm fired) {
        return now != null && now != fired;
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent's saved intent has this action, or
     * null if there is none.
     */
    static ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }
}
