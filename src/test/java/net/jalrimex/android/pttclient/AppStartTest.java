/*
 * Starts the application and main activity through PttHarness and checks the home screen, once
 * against a local server and once against a port with nothing listening. With the server it waits
 * up to 60 s for READY, saves a screenshot, then checks network status, group id length, public
 * key size, an empty back stack and the night theme. Without one it waits a fixed 3 s and expects
 * neither CONNECTED nor READY.
 */
package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.net.ServerSocket;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: PTTClientApplication, then MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startsConnectsAndAuthenticatesAgainstTheServer() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            boolean ready = h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 60000);
            // The report runs before the assert so the screenshot is written even when READY never
            // arrives; the ptt.screenshot property overrides the path.
            report(h, System.getProperty("ptt.screenshot", "target/home.png"));
            assertTrue("home screen shows READY", ready);
            assertEquals("CONNECTED", h.text(R.id.text_network_status));
            assertEquals(16, h.app.getGroupId().length());
            // 1952 bytes is the size of an ML-DSA-65 public key.
            assertEquals(1952, h.app.dsaPublicKey.length);
            assertEquals("status refreshes keep no back stack", 0, h.main().getSupportFragmentManager().getBackStackEntryCount());
            assertEquals("the active profile's dark theme", AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        }
    }

    @Test
    public void withoutServerTheHomeScreenShowsNotConnected() throws Exception {
        int closedPort;
        // Port 0 asks the system for a free port; once the probe closes nothing listens there, so
        // connection attempts are refused.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        try (PttHarness h = new PttHarness().useServer("http://127.0.0.1:" + closedPort)) {
            h.start();
            // A condition that never holds makes await run the full 3 s, giving the failed
            // connection time to show on screen.
            h.await(() -> false, 3000);
            assertNotEquals("CONNECTED", h.text(R.id.text_network_status));
            assertNotEquals("READY", h.text(R.id.text_radio_status));
        }
    }

    /** Prints what the home screen shows and saves a screenshot of it. */
    static void report(PttHarness h, String png) throws Exception {
        System.out.println("Home screen: network=" + h.text(R.id.text_network_status)
                + " radio=" + h.text(R.id.text_radio_status) + " system=" + h.text(R.id.text_system_name)
                + " channel=" + h.text(R.id.text_target_id));
        View root = h.activity.get().getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
