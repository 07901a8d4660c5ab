/*
 * Checks how the service handles a private-call peer's public key delivered in update_target. The
 * first key is stored on the peer's contact record. Resending the same key creates no warning. A
 * different key adds one PKUPD row and posts a "WARNING: PUBLIC KEY CHANGED" notification on an
 * existing channel. The helpers build the server message, count PKUPD rows in the key store's
 * database and scan posted notifications.
 */
package net.jalrimex.ptt.core.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.ContactRecord;
import net.jalrimex.android.pttclient.PttHarness;
import net.jalrimex.android.pttclient.R;

/** Job 20: a private-call peer's public key is stored per DNI; a changed key is notified. */
@RunWith(RobolectricTestRunner.class)
public class PeerPublicKeyTest {
    static final String PEER = "1111222233334444";

    /**
     * Seeding Random makes the key deterministic: kemKey(1) always yields the same Base64 string,
     * and seeds 1 and 2 yield different ones.
     */
    static String kemKey(long seed) {
        byte[] key = new byte[1184];
        new Random(seed).nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    /** The server's update_target after a private call to PEER was answered, with the peer's key. */
    static JSONObject callAnswered(String key) throws Exception {
        // Type "P" marks the target as a private call, and the label is the peer id.
        return new JSONObject().put("targetTGID", PEER).put("targetTGType", "P").put("targetTGLabel", PEER)
                .put("targetTGPublicKey", key).put("targetTxEnabled", true).put("targetTGLocked", false);
    }

    /**
     * The query runs against keyStore's database, not the message store, and counts only PKUPD
     * rows.
     */
    static int warnings(SocketService svc) {
        try (Cursor cursor = svc.keyStore.getReadableDatabase().rawQuery(
                "SELECT id FROM textmessages WHERE msgtype = 'PKUPD'", null)) {
            return cursor.getCount();
        }
    }

    /**
     * Matches on the title text; the channel lookup means a notification only counts if it would
     * actually be shown.
     */
    static boolean notified(PttHarness h, String title) {
        NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // From API 26 the system drops a notification whose channel does not exist.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && n.getChannelId() != null && manager.getNotificationChannel(n.getChannelId()) != null) return true;
        }
        return false;
    }

    @Test
    public void peerKeyIsStoredPerDniAndAChangedKeyIsNotified() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            SocketService svc = h.service.get();

            h.serverSends("update_target", callAnswered(kemKey(1)));
            assertTrue(h.await(() -> {
                ContactRecord peer = svc.contactStore.findTalkgroupByUuid(PEER);
                return peer != null && kemKey(1).equals(peer.publicKey);
            }, 5000));
            // The identical key is sent again, and the fixed 500 ms pause gives the service time
            // to process it before the count.
            h.serverSends("update_target", callAnswered(kemKey(1)));
            h.await(() -> false, 500);
            assertEquals("the same key again is no change", 0, warnings(svc));

            h.serverSends("update_target", callAnswered(kemKey(2)));
            // A new key must produce exactly one warning row, then the notification, and must
            // replace the stored key.
            assertTrue(h.await(() -> warnings(svc) == 1, 5000));
            assertTrue(h.await(() -> notified(h, "WARNING: PUBLIC KEY CHANGED"), 5000));
            assertEquals(kemKey(2), svc.contactStore.findTalkgroupByUuid(PEER).publicKey);
        }
    }
}
