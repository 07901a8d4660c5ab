package app.ui;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Trace;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import cert.CaCertificateInfo;
import app.compat.CompatUtils;
import dilithium.DilithiumPrivateKeyParams;
import fonts.FontRequestResult;
import identity.DniUtils;
import java.io.File;
import java.nio.MappedByteBuffer;
import java.security.KeyPair;
import java.security.PublicKey;
import kyber.KyberPrivateKeyParams;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import typeface.TypefaceHelper;
import app.util2.AppUtils;

public final class BackgroundTask2 implements Runnable {
    public final int kind;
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
                    app.pendingName = AppUtils.deriveDeviceUuid(keyPair.getPublic());
                    app.privateKey = keyPair.getPrivate();
                    final PublicKey publicKey = keyPair.getPublic();
                    app.publicKey = publicKey;
                    if (publicKey != null) {
                        final String _dni = DniUtils.fromPublicKey(publicKey);
                        if (_dni != null) app.groupId = _dni;
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", "initializeKeys RSA failed (keystore and software paths)", e);
                    e.printStackTrace();
                }
                try {
                    final CaCertificateInfo kemKeys = CompatUtils.loadOrCreatePqKeys(privateDir);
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
                final boolean isServiceRunning = MainActivity.isSocketServiceForeground(activity.getApplicationContext());
                activity.mainHandler.post(new ActivityStartupTask(activity, isServiceRunning));
                return;
            case 1:
                final androidx.emoji2.text.o_2 compat = (androidx.emoji2.text.o_2) this.target;
                synchronized (compat.f) {
                    if (compat.j == null) return;
                }
                try {
                    final FontRequestResult requestResult = compat.d();
                    int resultCode = requestResult.resultCode;
                    if (resultCode == 2) {
                        synchronized (compat.f) {
                            // only acquires and releases the lock
                        }
                    }
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }

                    CaCertificateInfo emojiCompatInitParams;
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                    try {
                        final Typeface typeface = TypefaceHelper.impl.createFromFontInfo(compat.c, new FontRequestResult[]{requestResult}, 0);
                        final MappedByteBuffer buffer = CompatUtils.mapFileFromUri(compat.c, requestResult.uri);
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        Trace.beginSection("EmojiCompat.MetadataRepo.create");
                        try {
                            emojiCompatInitParams = new CaCertificateInfo(typeface, AppUtils.readEmojiMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    synchronized (compat.f) {
                        if (compat.j != null) {
                            compat.j.setKeyMaterial(emojiCompatInitParams);
                        }
                    }
                    compat.a();
                } catch (Throwable t) {
                    synchronized (compat.f) {
                        if (compat.j != null) {
                            compat.j.reportError(t);
                        }
                    }
                    compat.a();
                }
                return;
            default:
                ((Toolbar) this.target).k();
                return;
        }
    }
}
