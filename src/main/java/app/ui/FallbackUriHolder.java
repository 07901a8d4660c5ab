/*
 * Carries one floor request's context and applies its answer to MainActivity and the application.
 * resolve() consumes the txStarting flag, then either starts transmitting by setting state,
 * broadcasting TX_START and running a VoiceTransmitTask, or drops the pending request and plays
 * the deny tone. Both paths end with a screen refresh.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;

import app.net.VoiceTransmitTask;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;

/**
 * Result of one floor request of MainActivity: granted starts the transmission, anything else
 * drops the pending request with the deny tone.
 */
public final class FallbackUriHolder {
    public final MainActivity activity;
    public final PTTClientApplication application;
    public final String sessionId;

    public FallbackUriHolder(MainActivity activity, PTTClientApplication application, String sessionId) {
        this.activity = activity;
        this.application = application;
        this.sessionId = sessionId;
    }

    public final void resolve(String code, boolean granted) {
        MainActivity activity = this.activity;
        PTTClientApplication application = this.application;
        Log.d("MainActivity", "floor_request " + this.sessionId + " -> " + code + " granted=" + granted);
        // A release before the answer already cleared txStarting; nothing starts then.
        boolean pending = activity.txStarting;
        // Cleared before deciding, so a second resolve for the same request finds nothing pending.
        activity.txStarting = false;
        // A grant, a still-pending request and a bound socket service must all hold; a grant that
        // arrives after a release takes the deny path.
        if (granted && pending && activity.socketService != null) {
            activity.transmitting = true;
            // The floor request id becomes the sequence override and the session id the talkspurt
            // id before PTT is marked active and the voice task starts.
            application.sequenceOverride = application.floorRequestId;
            activity.socketService.currentTalkspurtUuid = this.sessionId;
            application.setPttActive(true);
            activity.sendBroadcast(new Intent("net.jalrimex.android.pttclient.TX_START").setPackage(activity.getPackageName()));
            new VoiceTransmitTask(application, activity.socketService).execute(new Void[0]);
        } else {
            application.floorRequestId = -1;
            application.clearPending();
            activity.playToneFeedback(17, 75, "TONE_PTT_TX_DENIED");
        }
        // Runs on both paths so the screen shows either the new transmission or the denial.
        activity.updateActivityFragment2();
    }
}
