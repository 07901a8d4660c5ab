/*
 * Checks that a direct message delivered twice with the same msgid ends up as one row in the
 * message store. The test starts the harness with a server and waits for READY. It then encrypts a
 * message to this device's own public key and has the server send the same JSON twice. After each
 * delivery it counts rows in textmessages with that msgid, using SQL against the service's message
 * database.
 */
package net.jalrimex.ptt.core.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.compat.CompatUtils;
import app.data.EncryptedPayload;
import net.jalrimex.android.pttclient.PttHarness;
import net.jalrimex.android.pttclient.R;

/** Issue 5: a DM delivered twice with the same msgid is stored once (the duplicate check is per system id). */
@RunWith(RobolectricTestRunner.class)
public class DuplicateDmTest {
    static final String SENDER = "5555666677778888";

    /**
     * Counts matching rows, not distinct ids, so a stored duplicate shows up as 2;
     * try-with-resources closes the cursor before the count is used.
     */
    static int rows(SocketService svc, String msgId) {
        try (Cursor cursor = svc.messageStore.getReadableDatabase().rawQuery(
                "SELECT id FROM textmessages WHERE msgid = ?", new String[]{msgId})) {
            return cursor.getCount();
        }
    }

    @Test
    public void theSameDmDeliveredTwiceIsStoredOnce() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            SocketService svc = h.service.get();
            // The group id serves both as the "to" address and as the recipient id given to the
            // encryption.
            String me = h.app.getGroupId();

            // The sender encrypts to this device's RSA key as the app's own sender does.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A fresh 2048-bit pair per run: the private half goes into encryptDirectMessage and
            // the public half, Base64 without line breaks, into srcPubKey.
            generator.initialize(2048);
            KeyPair sender = generator.generateKeyPair();
            EncryptedPayload sealed = CompatUtils.encryptDirectMessage("hello", SENDER, me, h.app.publicKey,
                    sender.getPrivate(), null);
            // The payload fields map body to payload, nonce to iv and wrappedKey to key; ts is in
            // seconds. Both sends reuse this same object, so the msgid "dup-1" matches.
            JSONObject dm = new JSONObject().put("to", me).put("from", SENDER).put("msgid", "dup-1")
                    .put("ts", System.currentTimeMillis() / 1000).put("msgtype", "dm")
                    .put("payload", sealed.body).put("iv", sealed.nonce).put("key", sealed.wrappedKey)
                    .put("srcPubKey", Base64.encodeToString(sender.getPublic().getEncoded(), Base64.NO_WRAP));

            h.serverSends("dm", dm);
            // The first copy must be stored before the second is sent; otherwise a count of 1
            // could mean the first copy was merely slow.
            assertTrue("the DM is stored", h.await(() -> rows(svc, "dup-1") == 1, 5000));
            h.serverSends("dm", dm);
            // A predicate that is never true turns await into a plain one-second pause for the
            // second copy to be handled; its false result is ignored.
            h.await(() -> false, 1000);
            assertEquals(1, rows(svc, "dup-1"));
        }
    }
}
