/*
 * Dials special codes into the contacts screen and checks what each one starts, reusing
 * ContactsActivityTest's dial and press helpers. Two codes open settings and the QR display; a
 * third opens the scanner, whose result is fed back as the app's own group id and must close the
 * screen; an unknown code goes to the phone dialer as a tel: URI. Finally one unread message is
 * inserted into the service's message store, and a further code must mark it read.
 */
package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.MessageRecord;

/** Job 16: `**code**` dialled on the contacts screen and sent with the dial key. */
@RunWith(RobolectricTestRunner.class)
public class DialCodesTest {

    static Intent send(PttHarness h, String code) throws InterruptedException {
        ContactsActivity c = ContactsActivityTest.dial(h, code);
        ContactsActivityTest.press(c, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse("a code keeps the screen open", c.isFinishing());
        // Returns the next intent the screen started, or null if it started none.
        return shadowOf(c).getNextStartedActivity();
    }

    static int unread(PttHarness h) {
        try (Cursor cursor = h.service.get().messageStore.getReadableDatabase().rawQuery(
                "SELECT id FROM textmessages WHERE readindicator = 0", null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void codesOpenScreensAndMarkAllRead() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));

            assertEquals(SettingsActivity.class.getName(), send(h, "**2121**").getComponent().getClassName());
            assertEquals(QRCodeActivity.class.getName(), send(h, "**2222**").getComponent().getClassName());
            ContactsActivity scanFrom = ContactsActivityTest.dial(h, "**2223**");
            ContactsActivityTest.press(scanFrom, KeyEvent.KEYCODE_DPAD_CENTER);
            Intent scan = shadowOf(scanFrom).getNextStartedActivity();
            assertEquals(QRScannerActivity.class.getName(), scan.getComponent().getClassName());
            // receiveResult delivers the scanner's answer as if it returned RESULT_OK with
            // qr_result set, here to the device's own identity.
            shadowOf(scanFrom).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_result", h.app.getGroupId()));
            assertTrue("the scanned identity is called", scanFrom.isFinishing());
            Intent other = send(h, "**9999**");
            assertEquals(Intent.ACTION_DIAL, other.getAction());
            // The code is passed into the tel: URI exactly as dialled, asterisks included.
            assertEquals("tel:**9999**", other.getDataString());

            MessageRecord message = new MessageRecord();
            // A 16-digit peer, the DNI length the contacts screen accepts.
            message.setPeer("1234567890123452");
            message.body = "hello";
            message.msgType = "dm";
            message.msgId = "m-1";
            // The timestamp is stored in seconds, so milliseconds are divided by 1000.
            message.timestamp = System.currentTimeMillis() / 1000;
            h.service.get().messageStore.insert(message);
            assertEquals(1, unread(h));
            send(h, "**2126**");
            assertEquals(0, unread(h));
        }
    }
}
