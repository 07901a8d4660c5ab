/*
 * Runnable for three startup jobs chosen by kind. Kind 0 warms up the SSL context and trust cache,
 * and kind 1 clears both and builds them again. Each of these counts down the given latch whether
 * it succeeds or fails, so a waiting caller is always released. The second constructor sets kind
 * 2, which plays and vibrates a transmit confirmation for the alert screen and then closes it.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import app.compat.CompatUtils;
import app.model.ProfileSettings;
import receivers.ServiceStarter;
import app.tls.PlatformTrust;
import app.tls.TrustCache;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.SendAlertActivity;

public final class StartupTask implements Runnable {

    public final int kind;

    public final PTTClientApplication application;

    public final Object payload;

    /**
     * Kinds 0 and 1 use this constructor, which keeps the latch in payload.
     */
    public StartupTask(PTTClientApplication application, CountDownLatch latch, int kind) {
        this.kind = kind;
        this.application = application;
        this.payload = latch;
    }

    public StartupTask(SendAlertActivity activity, PTTClientApplication application) {
        this.kind = 2;
        this.payload = activity;
        this.application = application;
    }

    public final void run() {
        switch (kind) {
            case 0: {
                CountDownLatch latch = (CountDownLatch) payload;
                try {
                    Context ctx = application.getApplicationContext();
                    PlatformTrust.initSslContext(ctx);
                    TrustCache.load(ctx);
                    Log.i("PTTClientApplication", "Trust store warmup finished");
                } catch (Throwable t) {
                    // countDown sits in finally, so the latch is released even if logging throws.
                    try {
                        Log.e("PTTClientApplication", "Trust store warmup failed", t);
                    } finally {
                        latch.countDown();
                    }
                    return;
                }
                latch.countDown();
                return;
            }
            case 1: {
                // reset the cached trust state, then rebuild it
                synchronized (PlatformTrust.class) {
                    PlatformTrust.sslContext = null;
                    PlatformTrust.trustManager = null;
                }
                // The cache is reset before the rebuild, so load starts from an empty state.
                TrustCache.reset();
                CountDownLatch latch = (CountDownLatch) payload;
                try {
                    Context ctx = application.getApplicationContext();
                    PlatformTrust.initSslContext(ctx);
                    TrustCache.load(ctx);
                    Log.i("PTTClientApplication", "Trust store rebuild after reset finished");
                } catch (Throwable t) {
                    try {
                        Log.e("PTTClientApplication", "Trust store rebuild after reset failed", t);
                    } finally {
                        latch.countDown();
                    }
                    return;
                }
                latch.countDown();
                return;
            }
            default: {
                SendAlertActivity alertActivity = (SendAlertActivity) payload;
                PTTClientApplication pttApp = (PTTClientApplication) alertActivity.getApplication();
                ProfileSettings profile = pttApp.getProfileStore();
                // prefetchIfPresent is called for this setting only when its value is above zero.
                if (profile.getInt("TONE_ALERT_TX_CONFIRM") > 0) {
                    CompatUtils.prefetchIfPresent(
                            alertActivity.keys,
                            profile,
                            "TONE_ALERT_TX_CONFIRM",
                            97,
                            150
                    );
                }
                HashMap allPrefs = (HashMap) profile.getAll();
                // The same setting is also stored as an int pair whose second element switches
                // vibration on; a missing entry counts as 0.
                int[] pair = (int[]) allPrefs.get("TONE_ALERT_TX_CONFIRM");
                int flag = pair != null ? pair[1] : 0;
                if (flag != 0 && application.isVibrationAllowed()) {
                    // API 26 and later use the shared vibration pattern; older devices get a
                    // single 150 ms vibration.
                    if (Build.VERSION.SDK_INT >= 26) {
                        alertActivity.vibe.vibrate(ServiceStarter.vibratePattern());
                    } else {
                        alertActivity.vibe.vibrate(150L);
                    }
                }
                // The activity closes whether or not anything played.
                alertActivity.finish();
            }
        }
    }
}
