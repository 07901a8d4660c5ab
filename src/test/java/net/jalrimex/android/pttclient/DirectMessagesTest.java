/*
 * Drives the direct-message thread end to end against a harness server and a second client,
 * PeerClient, connected under the DNI PEER. Each test starts from MessagesTest.ready(), has the
 * peer emit socket events, and then polls with h.await until the app's message store, home screen
 * or open thread shows the result. What the app sends back is read from the peer's recorded
 * events. The static helpers at the end read the store and thread rows; dm encrypts a message as
 * the peer would, and kemKey rebuilds the peer's private key so the test can decrypt the app's
 * replies.
 */
package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.params.MLDSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.compat.CompatUtils;
import app.data.ContactRecord;
import app.data.EncryptedPayload;
import app.data.MessageRecord;
import dilithium.DilithiumParams;
import dilithium.DilithiumPrivateKeyParams;
import dilithium.DilithiumSigner;
import kyber.KyberEngine;
import kyber.KyberPrivateKeyParams;

/** Jobs 11 and 13: a DM thread with a second device on the server, and alerts. */
@RunWith(RobolectricTestRunner.class)
public class DirectMessagesTest {
    /**
     * Sixteen-digit DNI the peer connects under; the thread intents, stored() and the alert
     * payloads all key on it.
     */
    static final String PEER = "2000000000000001";

    /**
     * Job 11: the peer calls once (its keys reach the app); its encrypted DM counts as a new message
     * at home, shows decrypted in the thread and is marked read, and a second one arrives live; a
     * multi-tap reply goes out encrypted and turns delivered on the peer's dm_ack; a message is
     * deleted; a key is requested; the peer opens in contacts.
     */
    @Test
    public void threadShowsDecryptsRepliesEncryptedAndTracksDelivery() throws Exception {
        try (PttHarness h = MessagesTest.ready(); PeerClient peer = new PeerClient(h.url, PEER).connect()) {
            String me = h.app.getGroupId();
            // Until the peer affiliates to this device's group id, the app holds no key for it, so
            // the encrypted DM below could not be opened; the wait that follows is the gate.
            peer.emit("affiliate", me, "P", "");
            assertTrue("peer key stored", h.await(() -> hasKey(h, PEER), 15000));
            peer.emit("dm", dm(peer, me, h.app.kemPublicKey, "hello"));
            assertTrue(h.await(() -> homeShows(h, "1 NEW MESG"), 15000));
            // The app acknowledges receipt to the sender on its own, before any thread is opened.
            assertNotNull(peer.await("dm_ack", 5000));
            MessageThreadActivity thread = MessagesTest.open(h,
                    new Intent(h.app, MessageThreadActivity.class).putExtra("peerDni", PEER), MessageThreadActivity.class);
            // Rows can appear after the activity starts, so the check polls; body() returns null
            // until row 0 exists, which keeps the predicate false rather than failing.
            assertTrue(h.await(() -> "hello".equals(body(thread, 0)), 15000));
            // Showing the message in the thread is what sets readIndicator to 1 in the store.
            assertTrue(h.await(() -> stored(h).get(0).readIndicator == 1, 5000));
            peer.emit("dm", dm(peer, me, h.app.kemPublicKey, "again"));
            assertTrue(h.await(() -> "again".equals(body(thread, 1)) && stored(h).get(1).readIndicator == 1, 15000));

            // Key 4 carries g, h, i, so two taps give h and three give i; "hi" comes out only if
            // the first letter is committed between the bursts, which the 1.3 s of idle
            // main-looper time allows.
            tap(thread, KeyEvent.KEYCODE_4, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
            tap(thread, KeyEvent.KEYCODE_4, 3);
            assertEquals("hi", thread.messageInput.getText().toString());
            thread.sendButton.performClick();
            // peer.await returns the event's arguments; the first is the outgoing JSON, taken
            // through its text form.
            JSONObject out = new JSONObject(String.valueOf(peer.await("dm", 15000)[0]));
            assertEquals(2, out.getInt("v"));
            assertFalse(out.getString("payload").contains("hi"));
            // Decrypting with the peer's own ML-KEM private key and checking against the app's
            // ML-DSA public key proves the reply was sealed for the peer and signed by this
            // device.
            assertEquals("hi", CompatUtils.decryptDirectMessagePq(new EncryptedPayload(out.getString("payload"),
                    out.getString("iv"), out.getString("key"), null), me, PEER, kemKey(peer), h.app.dsaPublicKey));
            // The stored reply has status 1 once sent; it becomes 2 only after the peer's dm_ack
            // below.
            assertTrue(h.await(() -> stored(h).size() == 3 && stored(h).get(2).status == 1, 10000));
            // The ack must carry the msgid the app put on the outgoing message, or it cannot be
            // matched to row 2.
            peer.emit("dm_ack", new JSONObject().put("to", me).put("msgid", out.getString("msgid")));
            // Two check marks in the status view are the delivered mark for an acknowledged row.
            assertTrue(h.await(() -> "\u2713\u2713".equals(status(thread, 2)) && "hi".equals(body(thread, 2)), 10000));
            assertEquals(2, stored(h).get(2).status);

            // A fresh row view (null convertView) is passed to the long-click listener as the real
            // list would; item 0 of the dialog it opens removes the message from both the store
            // and the adapter.
            View row = thread.messageAdapter.getView(0, null, thread.messageList);
            thread.messageList.getOnItemLongClickListener().onItemLongClick(thread.messageList, row, 0, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertTrue(h.await(() -> stored(h).size() == 2 && thread.messageAdapter.getCount() == 2, 10000));

            shadowOf(thread).clickMenuItem(R.id.action_request_key);
            // The reply was the peer's first dm event, so the key request is the second.
            assertTrue(h.await(() -> peer.events("dm").size() == 2, 10000));
            assertEquals("key_request", new JSONObject(String.valueOf(peer.events("dm").get(1)[0])).getString("msgtype"));

            shadowOf(thread).clickMenuItem(R.id.action_contact);
            // The contacts screen is opened with the peer's DNI in the highlight extra.
            assertEquals(PEER, MessagesTest.started(ContactsActivity.class)
                    .getStringExtra("net.jalrimex.android.pttclient.EXTRA_HIGHLIGHT_DNI"));
        }
    }

    /**
     * Job 13: alerts from the peer are stored, notified, counted on the home screen and reminded of; with the
     * peer as private target an alert goes out from the home options menu, from SendAlertActivity
     * and from the thread menu, each reaching the peer.
     */
    @Test
    public void alertsAreReceivedCountedAndSentThreeWays() throws Exception {
        try (PttHarness h = MessagesTest.ready(); PeerClient peer = new PeerClient(h.url, PEER).connect()) {
            String me = h.app.getGroupId();
            // Two alerts with no payload and format v 1, each with its own msgid.
            for (String id : new String[]{"a1", "a2"}) {
                peer.emit("dm", new JSONObject().put("to", me).put("from", PEER).put("msgid", id)
                        .put("ts", System.currentTimeMillis() / 1000).put("msgtype", "alert").put("v", 1));
            }
            assertTrue(h.await(() -> homeShows(h, "2 NEW ALERTS"), 15000));
            NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
            // After 61 s of idle main-looper time the service has sent exactly one reminder for
            // the unread alerts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals("one reminder after a minute", 1, h.service.get().alertRetries);

            // With no private call target set yet, the alert screen finishes as soon as it is set
            // up.
            assertTrue("no private target: the alert screen closes",
                    Robolectric.buildActivity(SendAlertActivity.class).setup().get().isFinishing());
            // The peer is set to answer the call setup with status 200 and its ML-KEM public key,
            // which lets the private call below complete.
            peer.answer("ptt_call_setup", new JSONObject().put("status_code", 200)
                    .put("kemPub", java.util.Base64.getEncoder().encodeToString(peer.kemPublicKey())));
            MessageThreadActivity thread = MessagesTest.open(h,
                    new Intent(h.app, MessageThreadActivity.class).putExtra("peerDni", PEER), MessageThreadActivity.class);
            // The PTT-up broadcast from the thread's key bindings starts a private call to its
            // peer; pttMode "P" and getDni() equal to PEER show the peer is now the target.
            h.app.sendBroadcast(new Intent(thread.keyBindings.pttUpAction));
            assertTrue("private call to the peer", h.await(() -> "P".equals(h.app.pttMode) && PEER.equals(h.app.getDni()), 15000));

            h.activity.get().optionsButton.performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // Menu item 11 is picked through the popup's listener, and the dialog that follows is
            // confirmed.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(11));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(h.await(() -> alerts(peer) == 1, 10000));

            SendAlertActivity screen = Robolectric.buildActivity(SendAlertActivity.class).setup().get();
            assertFalse(screen.isFinishing());
            // D-pad center released on the alert screen sends the alert.
            screen.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            assertTrue(h.await(() -> alerts(peer) == 2, 10000));

            MessageThreadActivity thread2 = MessagesTest.open(h,
                    new Intent(h.app, MessageThreadActivity.class).putExtra("peerDni", PEER), MessageThreadActivity.class);
            shadowOf(thread2).clickMenuItem(R.id.action_send_alert);
            assertTrue(h.await(() -> alerts(peer) == 3, 10000));
            // All three sent alerts are stored as records with direction 1 and status 1.
            assertTrue(h.await(() -> stored(h).stream().filter(r -> r.direction == 1 && r.status == 1).count() == 3, 10000));
        }
    }

    /**
     * True only when the contact store holds a record for the DNI with a non-empty public key.
     */
    static boolean hasKey(PttHarness h, String dni) {
        ContactRecord peer = h.service.get().contactStore.findTalkgroupByUuid(dni);
        return peer != null && peer.publicKey != null && !peer.publicKey.isEmpty();
    }

    /**
     * Messages with PEER on the current server, read fresh from the service's store on each call.
     */
    static List<MessageRecord> stored(PttHarness h) {
        return h.service.get().messageStore.getMessages(PEER, h.app.serverUrl);
    }

    /**
     * Counts the peer's received dm events whose JSON text holds "msgtype":"alert" written without
     * spaces, as org.json writes it.
     */
    static int alerts(PeerClient peer) {
        int n = 0;
        for (Object[] dm : peer.events("dm")) {
            if (String.valueOf(dm[0]).contains("\"msgtype\":\"alert\"")) n++;
        }
        return n;
    }

    /**
     * Matches either home status view, since the count can show in either one.
     */
    static boolean homeShows(PttHarness h, String text) {
        return text.equals(h.text(R.id.text_status_box)) || text.equals(h.text(R.id.text_status));
    }

    /** The peer's encrypted DM to the app, built as the client does (the other device runs this app too). */
    static JSONObject dm(PeerClient peer, String to, byte[] recipientKemPub, String text) throws Exception {
        // Rebuilds the peer's ML-DSA key from its Bouncy Castle seed as a level-3 Dilithium
        // signing key in the app's own types.
        byte[][] k = new DilithiumSigner(3, null).generateKeyPairData(((MLDSAPrivateKeyParameters) peer.dsa.getPrivate()).getSeed());
        DilithiumPrivateKeyParams signer = new DilithiumPrivateKeyParams(DilithiumParams.DILITHIUM3, k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7]);
        // Encrypted to the recipient's ML-KEM public key and signed with the peer's key; the
        // returned body, nonce and wrapped key become the payload, iv and key fields.
        EncryptedPayload p = CompatUtils.encryptDirectMessagePq(text, peer.dni, to, recipientKemPub, null, null, signer);
        // The nanoTime msgid keeps each call's message distinct; ts is in seconds, and the
        // sender's DSA public key travels with the message.
        return new JSONObject().put("to", to).put("from", peer.dni).put("msgid", "m-" + System.nanoTime())
                .put("ts", System.currentTimeMillis() / 1000).put("payload", p.body).put("iv", p.nonce).put("key", p.wrappedKey)
                .put("srcPubKey", java.util.Base64.getEncoder().encodeToString(peer.dsaPublicKey())).put("v", 2);
    }

    static KyberPrivateKeyParams kemKey(PeerClient peer) {
        // The Bouncy Castle seed is split into its first 32 bytes and bytes 32 to 63, the level-3
        // engine regenerates the key pair from them, and the result arrays are reordered into the
        // constructor's order.
        byte[] seed = ((MLKEMPrivateKeyParameters) peer.kem.getPrivate()).getSeed();
        byte[][] k = new KyberEngine(3).generateKemKeyPair(Arrays.copyOf(seed, 32), Arrays.copyOfRange(seed, 32, 64));
        return new KyberPrivateKeyParams(k[2], k[3], k[4], k[0], k[1], k[5]);
    }

    /**
     * Each tap is a down and an up event sent straight to the input field, as the keypad would
     * send them.
     */
    static void tap(MessageThreadActivity thread, int key, int times) {
        for (int i = 0; i < times; i++) {
            thread.messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            thread.messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    static String body(MessageThreadActivity thread, int position) {
        return field(thread, position, R.id.text_message_body);
    }

    static String status(MessageThreadActivity thread, int position) {
        return field(thread, position, R.id.text_message_status);
    }

    /**
     * Returns null when the adapter has no row at that position yet, so callers polling with
     * h.await see false instead of an exception.
     */
    static String field(MessageThreadActivity thread, int position, int id) {
        if (thread.messageAdapter.getCount() <= position) return null;
        TextView view = thread.messageAdapter.getView(position, null, thread.messageList).findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
