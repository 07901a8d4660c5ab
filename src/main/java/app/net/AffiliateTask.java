/*
 * Runnable that does one of three affiliation jobs for a talkgroup id, chosen by mode. Mode 0
 * waits one second, then announces the affiliation on the realtime channel with the local group id
 * and a Base64 public key, and then re-affiliates all scan talkgroups. The other modes start a
 * background task through CompatUtils and differ only in the last argument, 200 or 120.
 */
package app.net;

import android.util.Base64;
import android.util.Log;

import java.security.interfaces.RSAPublicKey;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;

import app.compat.CompatUtils;
import app.session.ControllerSession;

public final class AffiliateTask implements Runnable {
    public final int mode;
    public final SocketService service;
    public final int affiliateId;


    public AffiliateTask(SocketService service, int affiliateId, int mode) {
        this.mode = mode;
        this.service = service;
        this.affiliateId = affiliateId;
    }

    @Override
    public final void run() {
        int tgid = this.affiliateId;
        SocketService svc = this.service;
        switch (this.mode) {

            case 0: {

                try {
                    // This blocks the thread that runs the task. An interrupt skips the emit, the
                    // log and the scan re-affiliation entirely.
                    Thread.sleep(1000L);
                    PTTClientApplication secs = (PTTClientApplication) svc.getApplication();
                    String addr = secs.getGroupId();
                    if (addr == null) {
                        addr = "";
                    }
                    byte[] dkey = secs.dsaPublicKey;
                    // The DSA key bytes are used when present; otherwise the RSA key's encoded
                    // form is used. Flag 2 is Base64.NO_WRAP, so the string has no line breaks.
                    String strkey = dkey != null
                            ? Base64.encodeToString(dkey, 2)
                            : Base64.encodeToString(((RSAPublicKey) secs.publicKey).getEncoded(), 2);
                    ControllerSession s = svc.mRealtimeChannel;
                    // With no channel the emit is skipped, but the log and affiliateScanAll still
                    // run.
                    if (s != null) {
                        s.emit("affiliate", new Object[]{tgid, addr, addr, strkey});
                    }
                    Log.d("IO_EMIT_AFFILIATE", String.valueOf(tgid));
                    svc.affiliateScanAll();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return;
            }

            case 1: {

                try {
                    // This throws NullPointerException when audioConfig is null, and the catch
                    // swallows it, so the background task starts only when audioConfig is set.
                    svc.audioConfig.getClass();
                    CompatUtils.startBackgroundTask(3, tgid, 24, 200);
                } catch (Exception ignored) {
                }
                return;
            }

            default: {

                try {
                    svc.audioConfig.getClass();
                    CompatUtils.startBackgroundTask(3, tgid, 24, 120);
                } catch (Exception ignored) {
                }

            }

        }
    }
}
