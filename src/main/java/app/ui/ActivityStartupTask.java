/*
 * Runs the activity's startup once it is posted through the main handler with the
 * foreground-service state sampled beforehand. It stops early if the activity is finishing.
 * Otherwise it records whether the app is a system app, sizes the audio buffer and requests any
 * missing runtime permissions. It then registers every broadcast receiver the activity holds,
 * using ServiceStarter helpers on API 33 and above and plain registerReceiver below. It attaches a
 * ControllerSession to the application's socket, connecting one if needed, starts or defers the
 * socket service, fades out the loading overlay before running a DispatchRunnable, and binds the
 * service when it is already in the foreground.
 */
package app.ui;

import androidx.core.app.ActivityCompat;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import io.socket.client.Socket;

import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.R;
import receivers.ServiceStarter;
import app.session.ControllerSession;

public final class ActivityStartupTask implements Runnable {
    /**
     * The activity whose fields this task fills and whose receivers it registers; every step reads
     * or writes state on it.
     */
    public final MainActivity activity;
    public final boolean serviceRunningInForeground;

    public ActivityStartupTask(final MainActivity activity, final boolean serviceRunningInForeground) {
        this.activity = activity;
        this.serviceRunningInForeground = serviceRunningInForeground;
    }

    @Override
    public final void run() {
        final MainActivity mainActivity = activity;
        // The task runs some time after it is posted, so the activity may already be closing;
        // returning here skips all registration and connection work for it.
        if (mainActivity.isFinishing()) return;

        ((PTTClientApplication) mainActivity.getApplication()).getHttpClient();
        final PackageManager pm = mainActivity.getPackageManager();
        try {
            // Tests the system flag on the package looked up by this hard-coded name; if that name
            // cannot be resolved, the lookup throws and the rethrow below aborts startup.
            mainActivity.isSystemApp = (pm.getPackageInfo("net.jalrimex.android.pttclient", 0).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        Log.i("isSystemApp", "" + mainActivity.isSystemApp);
        ((PTTClientApplication) mainActivity.getApplication()).isAlertEnabled = mainActivity.isSystemApp;
        MainActivity.tonePlayer = new EventReceiver(mainActivity, 2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] perms = mainActivity.permissions;
            if (perms != null) {
                for (final String p : perms) {
                    // A single permission that has not been granted is enough to request the whole
                    // array at once; the break keeps it to one request even when several are
                    // missing.
                    if (ContextCompat.checkSelfPermission(mainActivity, p) != 0) {
                        ActivityCompat.requestPermissions(mainActivity, perms, mainActivity.permissionRequestCode);
                        break;
                    }
                }
            }
        }
        String updateUrl = mainActivity.getString(R.string.app_release_update_url);
        updateUrl = mainActivity.preferences.getString("appReleaseUpdateChannel", updateUrl);
        // Saved on the activity so later audio code can reuse the size computed from its sample
        // rate and format.
        mainActivity.minBufferSize = AudioTrack.getMinBufferSize(mainActivity.sampleRate, 4, mainActivity.audioFormat);
        // Builds a track from the same rate, channel and format values and the computed size, then
        // releases it immediately, so no track outlives this line.
        new AudioTrack(3, mainActivity.sampleRate, 4, mainActivity.audioFormat, mainActivity.minBufferSize, 1).release();
        mainActivity.preferences.getString("websocketAPIKey", "");
        final String voxThreshold = mainActivity.preferences.getString("VOXThreshold", "500");
        Integer.parseInt(voxThreshold);
        // One filter carries both the PTT down and PTT up actions named by the device profile, so
        // a single receiver sees both edges of a key press.
        final IntentFilter pttDownFilter = new IntentFilter();
        pttDownFilter.addAction(mainActivity.deviceProfile.pttDownAction);
        pttDownFilter.addAction(mainActivity.deviceProfile.pttUpAction);
        // Priority only affects delivery order for ordered broadcasts; 1000 places this receiver
        // ahead of lower-priority ones for those actions.
        pttDownFilter.setPriority(1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ServiceStarter.registerPttKeyReceiver(mainActivity, mainActivity.pttKeyReceiver, pttDownFilter);
        else
            mainActivity.registerReceiver(mainActivity.pttKeyReceiver, pttDownFilter);
        // The SOS key receiver listens only for the key-up action, not key-down.
        final IntentFilter sosFilter = new IntentFilter("SON_SOS_KEY_UP");
        sosFilter.setPriority(1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ServiceStarter.registerSosKeyReceiver(mainActivity, mainActivity.sosKeyReceiver, sosFilter);
        else
            mainActivity.registerReceiver(mainActivity.sosKeyReceiver, sosFilter);
        final IntentFilter uiFilter1 = new IntentFilter("net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG");
        final IntentFilter uiFilter2 = new IntentFilter("net.jalrimex.android.pttclient.intent.action.UPDATE_VOX_CONFIG");
        final IntentFilter uiFilter3 = new IntentFilter("net.jalrimex.android.pttclient.intent.action.START_VOX_TRANSMIT");
        final IntentFilter uiFilter4 = new IntentFilter("net.jalrimex.android.pttclient.intent.action.WAKE_SCREEN");
        final IntentFilter uiFilter5 = new IntentFilter("net.jalrimex.android.pttclient.intent.action.STOP_SERVICE");
        // This is the only filter among the twelve with two actions, so the stop-service and
        // stop-activity intents reach the same registration.
        uiFilter5.addAction("net.jalrimex.android.pttclient.intent.action.STOP_ACTIVITY");
        final IntentFilter uiFilter6 = new IntentFilter("net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT");
        final IntentFilter uiFilter7 = new IntentFilter("net.jalrimex.android.pttclient.SOCKET_DISCONNECTED");
        final IntentFilter uiFilter8 = new IntentFilter("net.jalrimex.android.pttclient.SOCKET_CONNECTING");
        final IntentFilter uiFilter9 = new IntentFilter("net.jalrimex.android.pttclient.SOCKET_CONNECTED");
        final IntentFilter uiFilter10 = new IntentFilter("net.jalrimex.android.pttclient.STOP_CURRENT_TRANSMIT");
        final IntentFilter uiFilter11 = new IntentFilter("net.jalrimex.android.pttclient.BT_PTT_DOWN");
        final IntentFilter uiFilter12 = new IntentFilter("net.jalrimex.android.pttclient.BT_PTT_UP");
        // The same appEventReceiver is registered once per filter, so it gets every one of these
        // thirteen actions. On API 33+ the first six go through registerAppActionReceiver and the
        // last six through registerSocketStateReceiver, including the two Bluetooth PTT actions
        // and STOP_CURRENT_TRANSMIT. Below API 33 all twelve go through plain registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ServiceStarter.registerAppActionReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter1);
            ServiceStarter.registerAppActionReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter2);
            ServiceStarter.registerAppActionReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter3);
            ServiceStarter.registerAppActionReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter4);
            ServiceStarter.registerAppActionReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter5);
            ServiceStarter.registerAppActionReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter6);
            ServiceStarter.registerSocketStateReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter7);
            ServiceStarter.registerSocketStateReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter8);
            ServiceStarter.registerSocketStateReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter9);
            ServiceStarter.registerSocketStateReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter10);
            ServiceStarter.registerSocketStateReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter11);
            ServiceStarter.registerSocketStateReceiver(mainActivity, mainActivity.appEventReceiver, uiFilter12);
        } else {
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter1);
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter2);
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter3);
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter4);
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter5);
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter6);
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter7);
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter8);
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter9);
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter10);
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter11);
            mainActivity.registerReceiver(mainActivity.appEventReceiver, uiFilter12);
        }
        final IntentFilter mediaFilter = new IntentFilter("android.intent.action.CALL.down");
        mediaFilter.setPriority(1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ServiceStarter.registerCallKeyReceiver(mainActivity, mainActivity.callKeyReceiver, mediaFilter);
        else
            mainActivity.registerReceiver(mainActivity.callKeyReceiver, mediaFilter);
        final IntentFilter ringerFilter = new IntentFilter("android.media.RINGER_MODE_CHANGED");
        ringerFilter.setPriority(1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ServiceStarter.registerRingerModeReceiver(mainActivity, mainActivity.ringerModeReceiver, ringerFilter);
        else
            mainActivity.registerReceiver(mainActivity.ringerModeReceiver, ringerFilter);
        final IntentFilter downloadFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        // Download completion uses a higher priority than the other receivers, 10000 against 1000.
        downloadFilter.setPriority(10000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ServiceStarter.registerDownloadReceiver(mainActivity, mainActivity.downloadReceiver, downloadFilter);
        else
            mainActivity.registerReceiver(mainActivity.downloadReceiver, downloadFilter);
        // TIME_TICK arrives once a minute and can only be received by a receiver registered at
        // runtime, as here.
        final IntentFilter timeTickFilter = new IntentFilter("android.intent.action.TIME_TICK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ServiceStarter.registerTimeTickReceiver(mainActivity, MainActivity.tonePlayer, timeTickFilter);
        else
            mainActivity.registerReceiver(MainActivity.tonePlayer, timeTickFilter);
        // BATTERY_CHANGED is a sticky broadcast, so the receiver is also handed the last battery
        // state right after registering, not only later changes.
        final IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ServiceStarter.registerBatteryReceiver(mainActivity, mainActivity.batteryReceiver, batteryFilter);
        else
            mainActivity.registerReceiver(mainActivity.batteryReceiver, batteryFilter);
        final IntentFilter fragmentFilter = new IntentFilter("fragmentupdater");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ServiceStarter.registerFragmentUpdateReceiver(mainActivity, mainActivity.fragmentUpdateReceiver, fragmentFilter);
        else
            mainActivity.registerReceiver(mainActivity.fragmentUpdateReceiver, fragmentFilter);
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo resolveInfo = mainActivity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Falls back to an empty string when no default home activity resolves, so the equals
        // check below cannot throw on a missing result.
        final String currentHomePackage = resolveInfo == null || resolveInfo.activityInfo == null
                ? ""
                : resolveInfo.activityInfo.packageName;
        // Matching only logs when this app is the default launcher; nothing else changes here.
        if (currentHomePackage.equals(mainActivity.getApplicationContext().getPackageName())) {
            Log.d("setLauncherMode: ", "1");
        }
        final PTTClientApplication app2 = ((PTTClientApplication) mainActivity.getApplication());
        // Reuses a socket the application already holds; with none, controllerSession is null
        // until the branch below may connect.
        final Socket establishedSocket = app2.socket;
        mainActivity.controllerSession = establishedSocket != null
                ? new ControllerSession(establishedSocket)
                : null;

        Log.d("ActivityLifecycleEvent", "1)isServiceRunningInForeground=" + serviceRunningInForeground);
        // When the service is already in the foreground, nothing is connected or started here;
        // only the session built from an existing socket is kept.
        if (!serviceRunningInForeground) {
            if (establishedSocket == null) {
                String pttserverLabel = "";
                if (mainActivity.serverUrl != null) {
                    final int doubleSlashIndex = mainActivity.serverUrl.indexOf("//");
                    pttserverLabel = doubleSlashIndex >= 0
                            ? mainActivity.serverUrl.substring(doubleSlashIndex + 2)
                            : mainActivity.serverUrl;
                }
                Log.d("pttserverLabel", "pttserverLabel:" + pttserverLabel);
                final Socket freshSocket = app2.connectSocket(mainActivity.serverUrl);
                // connectSocket may return null, and in that case the session stays null rather
                // than wrapping a missing socket.
                mainActivity.controllerSession = freshSocket != null ? new ControllerSession(freshSocket) : null;
            }
            Log.d("ActivityLifecycleEvent", "2mSocket=" + (mainActivity.controllerSession != null && mainActivity.controllerSession.socket.connected()));
            // The service is started only while the activity is in the foreground; otherwise
            // startPending is set instead of starting it now.
            if (mainActivity.inForeground) mainActivity.startSocketService();
            else mainActivity.startPending = true;
        }

        final View loadingOverlay = ((FrameLayout) mainActivity.binding.loadingOverlay);
        final DispatchRunnable onComplete = new DispatchRunnable(0, mainActivity);
        if (loadingOverlay.getVisibility() == View.VISIBLE) {
            // Cancelling any running fade and forcing alpha to 1 makes each fade start from fully
            // opaque, even if an earlier animation left it part-way.
            loadingOverlay.animate().cancel();
            loadingOverlay.setAlpha(1f);
            // Fades over 200 ms, then hands the overlay and onComplete to SocketTask as the end
            // action. When the overlay is not visible, onComplete runs at once, so the
            // DispatchRunnable is reached on both paths.
            loadingOverlay.animate().alpha(0f).setDuration(200)
                    .withEndAction(new SocketTask(loadingOverlay, onComplete, 0))
                    .start();
        } else {
            onComplete.run();
        }

        // Checked after any startSocketService call above, so the service is bound only when it is
        // found in the foreground at this point.
        if (MainActivity.isSocketServiceForeground(mainActivity.getApplicationContext())) {
            mainActivity.bindSocketService();
        }
    }
}
