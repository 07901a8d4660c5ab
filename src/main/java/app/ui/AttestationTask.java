/*
 * Background job for device attestation: it reads the stored device certificate and then only logs
 * a skip message and returns, whether or not a certificate is stored. Any throwable is caught and
 * logged, so the thread ends quietly.
 */
package app.ui;

import android.util.Log;

import java.security.PublicKey;

import app.pas.PasConfig;
import app.util2.AppUtils;
import net.jalrimex.android.pttclient.PTTClientApplication;

public final class AttestationTask implements Runnable {

    public final PTTClientApplication application;

    public AttestationTask(PTTClientApplication application, okhttp3.OkHttpClient attestationClient) {
        this.application = application;
    }

    public final void run() {
        try {
            PTTClientApplication a = application;
            PublicKey pubUnused = a.publicKey;

            int pasTimeoutSec = PasConfig.timeoutSec;
            String certPem = AppUtils.getDeviceCertPem(a.getApplicationContext());
            // A non-null PEM ends the job with its own log line; a null PEM falls through to the
            // second message.
            if (certPem != null) {
                Log.d("PasAttestation", "Device cert already present, skip attestation");
                return;
            }
            Log.d("PasAttestation", "PAS base URL not set, skip attestation");
        } catch (Throwable t) {
            Log.w("PTTClientApplication", "PAS attestation thread failed", t);
        }
    }
}
