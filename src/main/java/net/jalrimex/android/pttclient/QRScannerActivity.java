package net.jalrimex.android.pttclient;

import app.ui.QrResultReceiver;
import app.ui.ScannerFragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts ScannerFragment. A decoded code comes back to the caller as the "qr_result" extra with
 * RESULT_OK (SocketTask kind 1).
 */
public class QRScannerActivity extends AppCompatActivity implements QrResultReceiver {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.scanner_container, new ScannerFragment())
                    .commit();
        }
    }
}
