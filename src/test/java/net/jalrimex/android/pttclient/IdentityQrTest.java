/*
 * Shows that the identity QR carries this device's DNI and that scanning it from the contacts
 * screen places a call to that DNI. The bitmap drawn by QRCodeActivity is given straight to the
 * scanner fragment's decoder, so no camera frames are needed. The scanner's result is passed back
 * to ContactsActivity by hand, as the platform would pass it.
 */
package net.jalrimex.android.pttclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.ui.ScannerFragment;

/** Job 17: the identity QR shows the own DNI; scanning a DNI from the contacts screen calls it. */
@RunWith(RobolectricTestRunner.class)
public class IdentityQrTest {

    @Test
    public void scannedIdentityQrIsCalled() throws Exception {
        try (PttHarness h = new PttHarness().withServer()) {
            h.start();
            assertTrue(h.await(() -> "READY".equals(h.text(R.id.text_radio_status)), 30000));
            String dni = h.app.getGroupId();

            Activity identity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
            assertEquals(dni, ((TextView) identity.findViewById(R.id.qr_dni)).getText().toString());
            // The QR bitmap is kept to be decoded by the scanner below.
            Bitmap qr = ((BitmapDrawable) ((ImageView) identity.findViewById(R.id.qr_image)).getDrawable()).getBitmap();

            ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
            assertTrue(shadowOf(contacts).clickMenuItem(R.id.action_qr_scan));
            ShadowActivity.IntentForResult request = shadowOf(contacts).getNextStartedActivityForResult();
            // The scan menu item starts QRScannerActivity for a result; its intent is reused to
            // build the scanner.
            assertEquals(QRScannerActivity.class.getName(), request.intent.getComponent().getClassName());

            // Camera permission is granted before the scanner is built.
            shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA);
            QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, request.intent).setup().get();
            ScannerFragment fragment = (ScannerFragment) scanner.getSupportFragmentManager()
                    .findFragmentById(R.id.scanner_container);
            assertTrue("the frame holds a code", fragment.scanner.decodeFrame(qr));
            // Decoding ends the scanner; the wait only gives it time to finish, and the result is
            // checked next.
            h.await(scanner::isFinishing, 2000);
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            assertEquals(dni, shadowOf(scanner).getResultIntent().getStringExtra("qr_result"));

            // The scanner's result intent goes back to the contacts screen under the original
            // request.
            shadowOf(contacts).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
            assertTrue("the call is set up and the screen closes", contacts.isFinishing());
            // Calling oneself: the server answers target_unavailable for that DNI.
            assertTrue(h.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(dni), 10000));
        }
    }
}
