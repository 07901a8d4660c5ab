/*
 * Runs one of two jobs selected by kind. Kind 0 loads or creates the device's keys for a
 * MainActivity and then posts ActivityStartupTask; any other value opens a Toolbar's overflow
 * menu. The RSA pair comes from the keystore on API 23+ with a file-based software fallback, and
 * sets channelId, both keys and a first groupId. The post-quantum keys then fill the signing and
 * KEM fields and may replace groupId. Both key steps log failures and continue, so startup is
 * posted even when keys are missing.
 */
package app.ui;

import android.os.Build;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import app.compat.CompatUtils;
import app.dni.DniUtils;
import dilithium.DilithiumPrivateKeyParams;
import java.io.File;
import java.security.KeyPair;
import java.security.PublicKey;
import keyinfo.PqDeviceKeys;
import kyber.KyberPrivateKeyParams;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import app.util2.AppUtils;

public final class BackgroundTask2 implements Runnable {
    public final int kind;
    /**
     * Its type depends on kind: a MainActivity for 0 and a Toolbar for anything else; a mismatch
     * throws ClassCastException at the cast.
     */
    public final Object target;

    public BackgroundTask2(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                final MainActivity activity = (MainActivity) target;
                final PTTClientApplication app = (PTTClientApplication) activity.getApplication();
                final File privateDir = activity.getApplicationContext().getFilesDir();
                try {
                    KeyPair keyPair;
                    // Keystore keys are tried only on API 23+. Any exception there drops to
                    // software RSA keys kept in the app's files directory, the same path used
                    // below 23.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            keyPair = CompatUtils.getOrCreateMasterKeyPair(activity.getApplicationContext());
                        } catch (Exception ksEx) {
                            Log.w("MainActivity", "AndroidKeyStore PTT key unavailable; falling back to software-backed key", ksEx);
                            keyPair = CompatUtils.loadOrCreateSoftwareRsaKeys(privateDir);
                        }
                    } else {
                        keyPair = CompatUtils.loadOrCreateSoftwareRsaKeys(privateDir);
                    }
                    app.channelId = AppUtils.deriveDeviceUuid(keyPair.getPublic());
                    app.privateKey = keyPair.getPrivate();
                    final PublicKey publicKey = keyPair.getPublic();
                    app.publicKey = publicKey;
                    if (publicKey != null) {
                        final String _dni = DniUtils.fromPublicKey(publicKey);
                        // groupId changes only when a non-null id is derived; otherwise any
                        // earlier value stays.
                        if (_dni != null) app.groupId = _dni;
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", "initializeKeys RSA failed (keystore and software paths)", e);
                    e.printStackTrace();
                }
                try {
                    final PqDeviceKeys kemKeys = CompatUtils.loadOrCreatePqKeys(privateDir);
                    app.keyHelper = (DilithiumPrivateKeyParams) kemKeys.signingPrivateKey;
                    app.dsaPublicKey = (byte[]) kemKeys.signingPublicKey;
                    final String _dni = DniUtils.fromKeyBytes(app.dsaPublicKey);
                    if (_dni != null) app.groupId = _dni;
                    app.keyPairStore = (KyberPrivateKeyParams) kemKeys.kemPrivateKey;
                    app.kemPublicKey = (byte[]) kemKeys.kemPublicKey;
                } catch (Exception e) {
                    Log.e("MainActivity", "initializeKeys PQ failed", e);
                    e.printStackTrace();
                }
                ((PTTClientApplication) activity.getApplication()).awaitNetworkReady();
                // The service state is sampled here after key setup and passed on, and the startup
                // task uses it to decide whether to connect and start the service.
                final boolean isServiceRunning = MainActivity.isSocketServiceForeground(activity.getApplicationContext());
                activity.mainHandler.post(new ActivityStartupTask(activity, isServiceRunning));
                return;
            default:
                ((Toolbar) this.target).showOverflowMenu();
                return;
        }
    }
}
