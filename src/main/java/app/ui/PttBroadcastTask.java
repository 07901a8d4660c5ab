package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sends the PTT down or up broadcast to a target package, then finishes the pending broadcast result.
 */
public final class PttBroadcastTask implements Runnable {

    /**
     * PTT direction: 0 = down, otherwise up.
     */
    public final int direction;

    /**
     * Package that receives the broadcast.
     */
    public final String targetPackage;

    /**
     * Context used to send the broadcast.
     */
    public final Context context;

    /**
     * Pending result of the receiving broadcast; finished even if sending fails.
     */
    public final BroadcastReceiver.PendingResult pendingResult;

    public PttBroadcastTask(int direction, String targetPackage, Context context,
                            BroadcastReceiver.PendingResult pendingResult) {
        this.direction = direction;
        this.targetPackage = targetPackage;
        this.context = context;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        BroadcastReceiver.PendingResult result = pendingResult;
        // The finally block always finishes the pending result, even if building or sending the
        // intent throws, so the receiving broadcast is never left unfinished.
        try {
            // Only direction 0 sends DOWN; any other value, negatives included, sends UP.
            Intent intent = new Intent(direction == 0
                    ? "net.jalrimex.android.pttclient.BT_PTT_DOWN"
                    : "net.jalrimex.android.pttclient.BT_PTT_UP");
            // Delivery is limited to targetPackage; with a null package the intent reaches any
            // matching receiver.
            intent.setPackage(targetPackage);
            context.sendBroadcast(intent);
        } finally {
            result.finish();
        }
    }
}
