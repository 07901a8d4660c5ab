/*
 * Creates threads named ptt-trust-init at priority 4, one below Thread.NORM_PRIORITY.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

public final class TrustInitThreadFactory implements ThreadFactory {

    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r, "ptt-trust-init");
        t.setPriority(4);
        return t;
    }
}
