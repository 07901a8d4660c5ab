/*
 * Turns an accepted key change into a delayed two-step hand-off. Mode 0 blocks its own thread for
 * 2.5 seconds and then posts a mode 1 copy to the main looper. Mode 1 runs the wrapped
 * TalkgroupKeyTask on the main thread and then acknowledges the server.
 */
package app.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import net.jalrimex.ptt.core.android.service.SocketService;

import app.compat2.CompatHolder;
import app.util2.AppUtils;
import io.socket.client.Ack;


/**
 * What the fields hold depends on mode. Mode 0 waits and then posts mode 1. Mode 1 runs the stored
 * key task and sends an ack.
 */
public final class KeyAcceptTask implements Runnable {
    public final int mode;
    public final Object service;
    public final Object first;
    public final Object second;

    public KeyAcceptTask(Object service, Object first, Object second, int mode) {
        this.mode = mode;
        this.service = service;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                SocketService svc = (SocketService) this.service;
                // This blocks the calling thread, so mode 0 must not run on the main thread; an
                // interrupt only shortens the wait, and the post still happens.
                try { Thread.sleep(2500L); } catch (InterruptedException ignored) {}
                new Handler(Looper.getMainLooper()).post(new KeyAcceptTask(svc, (TalkgroupKeyTask) this.first, (Ack) this.second, 1));
                break;
            }
            case 1: {
                SocketService svc = (SocketService) this.service;
                ((TalkgroupKeyTask) this.first).run();
                // The ack is sent only after the wrapped task has returned, so 200 OK follows the
                // key work.
                svc.sendJsonAck((Ack) this.second, 200, "OK");
                break;
            }
        }
    }
}
