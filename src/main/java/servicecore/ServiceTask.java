package servicecore;

import android.database.Cursor;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;

import app.compat2.PttDatabase;
import android.os.VibrationEffect;
import servicecore.PlaybackChunk;
import app.ui.DispatchRunnable;

/**
 * The mode selects the job: playback loop, unread alert or DM reminders, forced stop, tone, or
 * re-arming the reminder timers.
 */
public final class ServiceTask implements Runnable {
    public final int mode;
    public final SocketService service;

    public ServiceTask(SocketService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                while (service.mPlaybackRunning) {
                    try {
                        // The 200 ms timeout makes the loop recheck playbackRunning at least that
                        // often, even when the queue is empty.
                        PlaybackChunk chunk = (PlaybackChunk) service.mPlaybackQueue.poll(200L, TimeUnit.MILLISECONDS);
                        if (chunk == null) {
                            // idle: pause and flush any track that is still playing
                            if (service.playbackTrackA != null && service.playbackTrackA.getPlayState() == 3) {
                                // 3 is PLAYSTATE_PLAYING. The pause must come first because
                                // AudioTrack.flush only discards data on a paused or stopped
                                // track.
                                service.playbackTrackA.pause();
                                service.playbackTrackA.flush();
                            }
                            if (service.playbackTrackB != null && service.playbackTrackB.getPlayState() == 3) {
                                service.playbackTrackB.pause();
                                service.playbackTrackB.flush();
                            }
                            continue;
                        }
                        // Track 1 selects B. Any other value selects A.
                        AudioTrack track = (chunk.track == 1) ? service.playbackTrackB : service.playbackTrackA;
                        // Chunks for a missing track, and empty chunks, are dropped.
                        if (track != null && chunk.samples.length > 0) {
                            if (track.getPlayState() != 3) {
                                // Restarts a track that was paused while idle.
                                track.play();
                            }
                            track.write(chunk.samples, 0, chunk.samples.length);
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and ends the loop. Other errors are only
                        // logged, and playback continues.
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Exception e2) {
                        Log.e("SocketService", "Playback error: " + e2.toString());
                    }
                }
                return;
            }
            case 1: {
                SocketService svc = service;
                if (svc.keyStore != null) {
                    PttDatabase store = svc.keyStore;
                    // Only the number of unread alerts for the current system is used.
                    Cursor cursor = store.getReadableDatabase().rawQuery(
                            "SELECT id FROM textmessages WHERE msgtype = 'alert' AND readindicator = 0 AND system_id = ?",
                            new String[]{store.getSystemId()});
                    int unreadAlerts;
                    try {
                        unreadAlerts = cursor.getCount();
                    } finally {
                        cursor.close();
                    }
                    if (unreadAlerts > 0) {
                        svc.playAlertTones(true);
                        int retries = svc.alertRetries;
                        long repeatMs;
                        // Backoff: retries 0–2 wait 1 min, 3–14 wait 5 min, 15 and up wait 15 min.
                        if (retries < 3) {
                            repeatMs = 60000L;
                        } else if (retries < 15) {
                            repeatMs = 300000L;
                        } else {
                            repeatMs = 900000L;
                        }
                        svc.alertRetries = retries + 1;
                        // Reschedules itself only while unread alerts remain. When none are left
                        // the chain ends, but alertRetries is not reset; mode 8 resets it.
                        svc.uiHandler.postDelayed(this, repeatMs);
                    }
                }
                return;
            }
            case 2: {
                SocketService svc = service;
                if (svc.keyStore != null) {
                    PttDatabase store = svc.keyStore;
                    // Same count as for alerts, but for non-alert messages, and it is never
                    // rescheduled.
                    Cursor cursor = store.getReadableDatabase().rawQuery(
                            "SELECT id FROM textmessages WHERE msgtype != 'alert' AND readindicator = 0 AND system_id = ?",
                            new String[]{store.getSystemId()});
                    int unreadDms;
                    try {
                        unreadDms = cursor.getCount();
                    } finally {
                        cursor.close();
                    }
                    if (unreadDms > 0) {
                        svc.playDmTones(true);
                    }
                }
                return;
            }
            case 3: {
                SocketService svc = service;
                // Stops the service no matter how many acks are still pending.
                Log.w("SocketService", "service stop: ack timeout, forcing stop with " + svc.mPendingAcks.get() + " pending acks");
                svc.stopService();
                return;
            }
            case 4: {
                // Hands this task to the executor, wrapped in DispatchRunnable 12.
                DispatchRunnable t = new DispatchRunnable(12, this);
                service.runOnExecutor(t);
                return;
            }
            case 5: {
                SocketService svc = service;
                // The tone plays for 2000 ms. Vibration is added only when the ringer is not silent: API 26+ takes
                // the helper's duration, older releases use 500 ms.
                svc.toneGenerator.startTone(93, 2000);
                if (Build.VERSION.SDK_INT >= 26) {
                    if (((PTTClientApplication) svc.getApplication()).isVibrationAllowed()) {
                        svc.vibrator.vibrate(VibrationEffect.createOneShot(500L, VibrationEffect.DEFAULT_AMPLITUDE));
                    }
                } else if (((PTTClientApplication) svc.getApplication()).isVibrationAllowed()) {
                    svc.vibrator.vibrate(500L);
                }
                return;
            }
            case 6: {
                SocketService svc = service;
                svc.playDmTones(false);
                // Removing before posting keeps a single pending idle check, re-armed for 5 min.
                // Modes 6, 7 and the default do the same.
                svc.uiHandler.removeCallbacks(svc.idleCheckTask);
                svc.uiHandler.postDelayed(svc.idleCheckTask, 300000L);
                svc.broadcastUpdateActivity();
                return;
            }
            case 7: {
                SocketService svc = service;
                svc.playDmTones(false);
                svc.uiHandler.removeCallbacks(svc.idleCheckTask);
                svc.uiHandler.postDelayed(svc.idleCheckTask, 300000L);
                svc.broadcastUpdateActivity();
                return;
            }
            case 8: {
                SocketService svc = service;
                svc.playAlertTones(false);
                svc.uiHandler.removeCallbacks(svc.mKeepaliveTask);
                // Acknowledging alerts resets the reminder backoff and re-arms keepaliveTask after
                // 60 s.
                svc.alertRetries = 0;
                svc.uiHandler.postDelayed(svc.mKeepaliveTask, 60000L);
                svc.broadcastUpdateActivity();
                return;
            }
            default: {
                SocketService svc = service;
                svc.playDmTones(false);
                svc.uiHandler.removeCallbacks(svc.idleCheckTask);
                svc.uiHandler.postDelayed(svc.idleCheckTask, 300000L);
                svc.broadcastUpdateActivity();
                return;
            }
        }
    }
}
