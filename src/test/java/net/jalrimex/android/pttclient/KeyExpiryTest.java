/*
 * Checks that group keys assigned to a talkgroup raise an expiry notice when they have expired or
 * will expire soon. AndroidKeyStoreStandIn is installed before each test and removed after it.
 * Keys are written straight into the voice controller's inventory, and the main looper's clock is
 * advanced so the scheduled checks run. Notices are read from the shadow NotificationManager on
 * the ptt_key_expiry channel.
 */
package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.keys.KeyEntry;
import app.model.GroupKeyInventory;

/** Job 19: the group-key expiry check, first after connecting and then every 6 hours. */
@RunWith(RobolectricTestRunner.class)
public class KeyExpiryTest {
    @Before
    public void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void noKeyStore() {
        AndroidKeyStoreStandIn.remove();
    }

    /**
     * Builds a 32-byte key whose first byte is the talkgroup number, so each call gives a distinct
     * key id; a tgid of 0 leaves the key unassigned.
     */
    static KeyEntry key(GroupKeyInventory keys, String label, long expiresAt, int tgid) throws Exception {
        byte[] raw = new byte[32];
        raw[0] = (byte) tgid;
        KeyEntry entry = new KeyEntry(KeyEntry.deriveId(raw), raw, label, expiresAt, System.currentTimeMillis());
        assertTrue(keys.putKey(entry));
        if (tgid > 0) keys.putTgKeyPref(tgid, entry.keyId);
        return entry;
    }

    /**
     * A sorted set of titles, so the check does not depend on post order and two notices with the
     * same title count once.
     */
    static TreeSet<String> titles(PttHarness h) {
        NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.stream().filter(n -> "ptt_key_expiry".equals(n.getChannelId()))
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    public void assignedKeysThatExpireSoonOrHaveExpiredAreNotified() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            GroupKeyInventory keys = h.app.getVoiceController();
            long now = System.currentTimeMillis();
            // 3 × 86,400,000 ms is three days ahead, which counts as soon; thirty days ahead
            // raises no notice, and an expired key with no talkgroup is ignored.
            key(keys, "soon", now + 3 * 86400000L, 42);
            key(keys, "gone", now - 60000L, 43);
            key(keys, "later", now + 30 * 86400000L, 44);
            key(keys, "unassigned", now - 60000L, 0);

            // Twenty idle seconds after connecting let the first check run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertTrue(h.await(() -> titles(h).size() == 2, 5000));
            assertEquals("[Group key expired, Group key expiring soon]", titles(h).toString());

            ((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // With the earlier notices cleared, six more hours bring the next check, which posts
            // both notices again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
            assertTrue("the check runs again 6 h later", h.await(() -> titles(h).size() == 2, 5000));
        }
    }
}
