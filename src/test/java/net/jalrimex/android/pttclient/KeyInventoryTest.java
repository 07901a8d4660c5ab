/*
 * Drives the key inventory screen against a harness with a server, with AndroidKeyStoreStandIn
 * installed before each test and removed after it. answer fills a dialog's text field, confirms it
 * and idles the looper. keyMenu opens the first key's menu, and onlyKey asserts there is a single
 * key and returns it. Results are read from the activity's adapter and from the voice controller's
 * stores.
 */
package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.ContactRecord;
import app.keys.KeyEntry;

/**
 * Job 18: the key inventory: generate, rename, set expiry, choose as a talkgroup's transmit key,
 * delete. The payloads are sealed with the platform key store, played here by AndroidKeyStoreStandIn.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyInventoryTest {
    @Before
    public void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void noKeyStore() {
        AndroidKeyStoreStandIn.remove();
    }

    /**
     * Idling after the positive button lets the dialog's handler update the adapter before the
     * caller reads it.
     */
    static AlertDialog answer(int field, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Taps the key's row and picks an item of its menu (0 share, 1 rename, 2 expiry, 3 delete). */
    static void keyMenu(KeyInventoryActivity a, int item) {
        ListView list = a.findViewById(R.id.key_list);
        // Position 0 is the only key in these tests.
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static KeyEntry onlyKey(KeyInventoryActivity a) {
        assertEquals(1, a.keyAdapter.getCount());
        return (KeyEntry) a.keyAdapter.getItem(0);
    }

    @Test
    public void generateRenameExpireAssignAndDeleteAKey() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            KeyInventoryActivity a = Robolectric.buildActivity(KeyInventoryActivity.class).setup().get();
            assertEquals(0, a.keyAdapter.getCount());

            a.findViewById(R.id.key_generate).performClick();
            answer(R.id.et, "Ops");
            KeyEntry key = onlyKey(a);
            assertEquals("Ops", key.label);
            // The stored key material is 32 bytes.
            assertEquals(32, h.app.getVoiceController().getKeyEntry(key.keyId).keyBytes.length);

            keyMenu(a, 1);
            answer(R.id.dialog_group_et, "Ops east");
            assertEquals("Ops east", onlyKey(a).label);

            keyMenu(a, 2);
            answer(R.id.dialog_group_et, "3");
            // Adding an hour absorbs the milliseconds elapsed since the expiry was set: with 50 ms
            // gone the raw difference 259,199,950 divides to 2 days, while 262,799,950 divides to
            // 3.
            long days = (onlyKey(a).expiresAt - System.currentTimeMillis() + 3600000L) / 86400000L;
            assertEquals(3, days);

            ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
            contacts.showTransmitKeyDialog("42");
            // Item 1 of the talkgroup's transmit-key list is the generated key, which becomes
            // talkgroup 42's transmit key.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals(key.keyId, h.app.getVoiceController().getKeyIdForTg(42));

            keyMenu(a, 3);
            assertEquals(0, a.keyAdapter.getCount());
            // Deleting the key also clears talkgroup 42's transmit key.
            assertNull(h.app.getVoiceController().getKeyIdForTg(42));
        }
    }

    /**
     * One device plays both ends: the recipient is a contact holding this device's own DNI and ML-KEM key,
     * and the server relays the offer to whoever holds that DNI.
     */
    @Test
    public void aSharedKeyIsOfferedAndItsDeliveryReceived() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            String me = h.app.getGroupId();
            // A contact that holds this device's own DNI and ML-KEM key, encoded without line
            // breaks, is inserted so the offer comes back to this same device.
            ContactRecord contact = new ContactRecord(1L, "", 7);
            contact.deviceUuid = me;
            contact.publicKey = contact.kemPublicKey = Base64.encodeToString(h.app.kemPublicKey, Base64.NO_WRAP);
            h.service.get().contactStore.insertTalkgroup(contact);

            KeyInventoryActivity a = Robolectric.buildActivity(KeyInventoryActivity.class).setup().get();
            a.findViewById(R.id.key_generate).performClick();
            answer(R.id.et, "Shared");
            String keyId = onlyKey(a).keyId;

            keyMenu(a, 0);
            AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
            ListView recipients = share.findViewById(R.id.rs_members_list);
            // Idling fills the recipient list before it is clicked; the header count is the
            // position of the first contact row.
            shadowOf(Looper.getMainLooper()).idle();
            recipients.performItemClick(null, recipients.getHeaderViewsCount(), 0);
            share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(h.await(() -> "Sent: 1, failed: 0".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertTrue("the delivery is opened and recorded", h.await(() -> {
                // The received delivery is stored as a key_delivery row from this DNI whose
                // message is the shared key's id; the cursor is closed on each poll.
                try (Cursor c = h.service.get().messageStore.getReadableDatabase().rawQuery(
                        "SELECT message FROM textmessages WHERE msgtype = 'key_delivery' AND peer_address = ?",
                        new String[]{me})) {
                    return c.moveToFirst() && keyId.equals(c.getString(0));
                }
            }, 10000));
        }
    }

    @Test
    public void aKeyIsNotSharedWithOneself() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            KeyInventoryActivity a = Robolectric.buildActivity(KeyInventoryActivity.class).setup().get();
            a.findViewById(R.id.key_generate).performClick();
            // An empty label is accepted, so one key exists to share.
            answer(R.id.et, "");

            keyMenu(a, 0);
            AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) share.findViewById(R.id.rs_add_dni)).setText(h.app.getGroupId());
            share.findViewById(R.id.rs_add_btn).performClick();
            assertEquals("Cannot send to self", ShadowToast.getTextOfLatestToast());
        }
    }
}
