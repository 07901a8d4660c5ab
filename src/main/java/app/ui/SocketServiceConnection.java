/*
 * Links MainActivity to SocketService: on connect it takes the service from the SocketBinder and
 * stores it on the activity, and on disconnect it clears that reference and the bound flag.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.ptt.core.android.service.SocketService;
import servicecore.SocketBinder;

public final class SocketServiceConnection implements ServiceConnection {
    public final MainActivity activity;

    public SocketServiceConnection(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast works only when the service hands back its SocketBinder object directly, as in
        // a local bind; the bound flag is not touched here.
        SocketService socketService = ((SocketBinder) iBinder).service;
        this.activity.socketService = socketService;
        Log.d("MainActivity", "SocketService bound (AudioTask/VOX sendVoiceOrUdp path enabled)");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        MainActivity mainActivity = this.activity;
        // Both fields are cleared, so the activity sees the service as gone until it connects
        // again.
        mainActivity.socketService = null;
        mainActivity.bound = false;
        Log.d("MainActivity", "SocketService disconnected");
    }
}
