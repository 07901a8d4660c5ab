package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.net.ServerSocket;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;

/** Job 2: the server goes away, the home screen shows CONNECTING, a network change brings it back. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    @Test
    public void serverLossShowsConnectingAndANetworkChangeReconnects() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue("first connect", h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));

            ShadowAlarmManager alarms = shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE));
            assertEquals("squawk and UDP keepalive alarms", 2, alarms.getScheduledAlarms().size());
            int port = URI.create(h.url).getPort();
            h.server.destroy();
            h.server.waitFor();
            // The host stops answering: the kernel accepts connections to the port and nothing serves them.
            try (ServerSocket silent = new ServerSocket(port)) {
                assertTrue("home screen shows CONNECTING",
                        h.await(() -> "CONNECTING".equals(h.text(R.id.text_network_status)), 15000));
                assertTrue("keepalive alarms cancelled while disconnected", alarms.getScheduledAlarms().isEmpty());
                // The loop retries 1, 2, 4 and 8 s apart; after 16 s its next attempt is 16 s away.
                h.await(() -> false, 16000);
            }
            h.startServer(port);
            ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = ShadowNetwork.newInstance(1);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onAvailable(network);
            }
            // The nudge resets the backoff: the loop connects now, not in 16 s.
            assertTrue("home screen shows CONNECTED again",
                    h.await(() -> "CONNECTED".equals(h.text(R.id.text_network_status)), 8000));
            assertTrue("keepalive alarms set again", h.await(() -> alarms.getScheduledAlarms().size() == 2, 5000));
        }
    }
}
