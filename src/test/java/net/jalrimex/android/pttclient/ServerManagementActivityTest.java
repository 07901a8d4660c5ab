package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the Servers screen lists systems and servers, imports one from a scanned QR and switches to it. */
@RunWith(RobolectricTestRunner.class)
public class ServerManagementActivityTest {
    @Test
    public void importsAServerFromAQrCodeAndSwitchesToIt() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            ServerManagementActivity screen = h.launch(ServerManagementActivity.class, null);
            String system = h.app.getSettings().getActiveSelection().system.label;
            assertEquals("[" + system + "]", screen.items.get(0));
            assertTrue(screen.items.contains("* Local - " + h.url));

            // A QR without a server address imports nothing.
            screen.onActivityResult(2201, Activity.RESULT_OK, new Intent().putExtra("qr_result", "{\"label\":\"Ops\"}"));
            assertTrue(h.await(() -> ShadowToast.showedToast("Import failed: No value for url"), 10000));
            int rows = screen.items.size();

            // Scan: the QR names the same stand-in under another address; its root CA is fetched from there.
            String other = h.url.replace("127.0.0.1", "localhost");
            screen.findViewById(R.id.server_scan).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(QRScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
            shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                    new Intent().putExtra("qr_result", "{\"url\":\"" + other + "\",\"label\":\"Backup\"}"));
            assertTrue("imported server listed", h.await(() -> screen.items.contains("  Backup - " + other), 10000));

            assertEquals(rows + 2, screen.items.size()); // the new system's header and its server
            ListView list = screen.findViewById(R.id.server_list);
            int row = screen.items.indexOf("  Backup - " + other);
            list.performItemClick(list.getChildAt(row), row, row);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(h.await(() -> screen.items.contains("* Backup - " + other), 2000));
            assertEquals(other, h.app.getSettings().getActiveSelection().server.id);
            // The switch selected the system the import made from the root CA the server handed out.
            String rootCa = new String(Files.readAllBytes(Paths.get("stubs/server/pki/system-root-ca.crt")));
            assertEquals(rootCa.trim(), h.app.getSettings().getActiveSelection().system.caCertPem.trim());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The service restarts and connects to the new address.
            assertTrue("reconnected after the switch", h.await(() -> h.app.socket != null && h.app.socket.connected()
                    && "READY".equals(h.text(R.id.text_radio_status)), 30000));
        }
    }
}
