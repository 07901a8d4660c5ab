package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.data.ContactRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 27: broadcasts another app sends to control the radio. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    static final String ACTION = "net.jalrimex.android.pttclient.intent.action.";

    @Test
    public void scanBroadcastsAffiliateAndDeaffiliateScanTalkgroups() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            h.app.scanEnabled = true; // scan is on
            List<Object> roomEvents = new CopyOnWriteArrayList<>();
            h.app.socket.on("room_event", args -> roomEvents.add(args[0]));

            h.app.sendBroadcast(new Intent(ACTION + "UPDATE_SCAN_LIST").putExtra("targetTGID", 7).putExtra("isScan", true));
            try (PeerClient peer = new PeerClient(h.url, "2000000000000002").connect()) {
                h.await(() -> false, 500);
                peer.emit("affiliate", "7", "G", "");
                // Talkgroup 7 is not in the directory: the server tells its scanners that the peer joined it.
                assertTrue("scan member of 7", h.await(() -> roomEvents.contains(7), 10000));

                h.app.sendBroadcast(new Intent(ACTION + "UPDATE_SCAN_LIST").putExtra("targetTGID", 7).putExtra("isScan", false));
                rejoin(h, peer, roomEvents);
                assertFalse("no longer a member of 7", roomEvents.contains(7));

                // Scan switched on remotely: the talkgroups on the scan list are scanned again.
                h.service.get().contactStore.insertTalkgroup(new ContactRecord(System.currentTimeMillis() / 1000, "TG 7", 7));
                h.service.get().contactStore.setScan(7, true);
                h.app.sendBroadcast(new Intent(ACTION + "UPDATE_APP_CONFIG").putExtra("scanEnabled", true));
                rejoin(h, peer, roomEvents);
                assertTrue("member of 7 again", roomEvents.contains(7));
            }
        }
    }

    /** The peer leaves talkgroup 7 and joins it again; returns once the server has told the peer. */
    static void rejoin(PttHarness h, PeerClient peer, List<Object> roomEvents) throws Exception {
        h.await(() -> false, 500);
        roomEvents.clear();
        int seen = peer.events("room_event").size();
        peer.emit("affiliate", "8", "G", "");
        peer.emit("affiliate", "7", "G", "");
        h.await(() -> peer.events("room_event").size() >= seen + 3, 10000);
        h.await(() -> false, 500);
    }

    @Test
    public void appConfigServerAndStopServiceStopTheService() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));

            int port;
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
            String other = "http://127.0.0.1:" + port;
            h.app.sendBroadcast(new Intent(ACTION + "UPDATE_APP_CONFIG").putExtra("pttServer", other));
            assertTrue("service stopped for the new server",
                    h.await(() -> "DISCONNECTED".equals(h.text(R.id.text_network_status)), 10000));
            assertEquals(other, PreferenceManager.getDefaultSharedPreferences(h.app).getString("pttServer", null));
            assertEquals(Boolean.FALSE, h.app.serviceRunning);

            // The old server goes away; the new one runs on the other port.
            h.server.destroy();
            h.startServer(port);
            // The service stop closed the home screen (STOP_ACTIVITY); the user opens the app again.
            h.activity.pause().stop().destroy();
            h.activity = Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue("the new server is reached", h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            h.app.sendBroadcast(new Intent(ACTION + "STOP_SERVICE"));
            assertTrue("service stopped",
                    h.await(() -> "DISCONNECTED".equals(h.text(R.id.text_network_status)), 10000));
            assertEquals(Boolean.FALSE, h.app.serviceRunning);
            assertTrue("STOP_ACTIVITY closes the home screen", h.main().isFinishing());
            assertTrue(shadowOf(h.service.get()).isStoppedBySelf());
            // Unbound, the stopped service is destroyed: the app's socket keeps none of its listeners.
            h.service.destroy();
            h.service = null;
            assertTrue(h.app.socket.listeners("dm").isEmpty());
        }
    }
}
