/*
 * Runs one of many small UI and background jobs picked by an integer code, casting target to the
 * type each branch expects. Short branches act on views and fragments on the calling thread.
 * Longer ones are the realtime reconnect loop with growing backoff, the UDP voice receive loop,
 * and an auth wait that posts its result to the main looper. The auto-scroll branch reposts itself
 * on its list view each animation frame until scrolling ends. The type of target must match the
 * code, or the cast throws.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.util.ArrayList;

import auth.AuthSession;
import app.voice.crypto.PacketCodec;
import app.voice.crypto.ParsedHeader;
import config.BackoffPolicy;
import app.core.AppContextHolder;
import app.core.ReconnectLoop;
import app.core.SocketEventHandler2;
import app.compat.CompatUtils;
import app.ptt.DeviceProfile;
import retry.BackoffState;
import view.scroll.AutoScroller;
import view.scroll.ScrollState;

import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.ptt.core.android.service.SocketService;
import java.nio.channels.DatagramChannel;
import auth.AuthEmitTask;
import app.session.ControllerSession;
import org.json.JSONObject;
import app.data.ContactRecord;
import app.voice.UdpVoiceSocket;
import servicecore.ServiceTask;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(); any value without its own case falls to the default, which
     * treats target as a Toolbar.
     */
    public final int code;
    /**
     * Object the chosen branch works on; its runtime type must match what that branch casts it to.
     */
    public final Object target;

    public DispatchRunnable(int i, Object obj) {
        this.code = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 0:
                // Adds the MENU and MODE buttons over the activity content, each anchored with a
                // gravity taken from the device profile ORed with 80.
                MainActivity mainActivity = (MainActivity) this.target;
                Button button = new Button(mainActivity);
                mainActivity.drawerButton = button;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
                layoutParams.topMargin = 0;
                layoutParams.gravity = mainActivity.deviceProfile.pttAltKeyCode | 80;
                mainActivity.drawerButton.setText("MENU");
                mainActivity.addContentView(mainActivity.drawerButton, layoutParams);
                // Click listeners are attached only for unknown models; MenuClickListener index 0
                // opens the drawer popup anchored to this button.
                if (mainActivity.deviceProfile.unknownModel) {
                    mainActivity.drawerButton.setOnClickListener(new MenuClickListener(mainActivity, 0));
                }
                button = new Button(mainActivity);
                mainActivity.optionsButton = button;
                layoutParams = new FrameLayout.LayoutParams(-2, -2);
                layoutParams.topMargin = 0;
                layoutParams.gravity = mainActivity.deviceProfile.pttAltKeyCode2 | 80;
                mainActivity.optionsButton.setText("MODE");
                mainActivity.addContentView(mainActivity.optionsButton, layoutParams);
                mainActivity.updateStatusBarAppearance();
                if (mainActivity.deviceProfile.unknownModel) {
                    mainActivity.optionsButton.setOnClickListener(new MenuClickListener(mainActivity, 1));
                }
                // The window is cached on the activity; flag 16 is added only for known models,
                // while the second flag set applies to every device.
                mainActivity.mainWindow = mainActivity.getWindow();
                if (!mainActivity.deviceProfile.unknownModel) {
                    mainActivity.mainWindow.addFlags(16);
                }
                mainActivity.mainWindow.addFlags(6815744);
                DeviceProfile deviceProfile = mainActivity.deviceProfile;
                // A Contacts button is added only when the profile has PTT disabled; its listener
                // uses index 2, which starts ContactsActivity.
                if (!deviceProfile.pttEnabled) {
                    button = new Button(mainActivity);
                    layoutParams = new FrameLayout.LayoutParams(-2, -2);
                    layoutParams.topMargin = 0;
                    layoutParams.gravity = 81;
                    button.setText("Contacts");
                    mainActivity.addContentView(button, layoutParams);
                    button.setOnClickListener(new MenuClickListener(mainActivity, 2));
                    return;
                }
                return;
            case 2:
                ((TypingDebouncer) this.target).lastState = -1;
                return;
            case 3:
                ((RadioButton) this.target).requestFocus();
                return;
            case 4:
                ((TextView) this.target).setSelected(true);
                return;
            case 5:
                View view = (View) this.target;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 1);
                return;
            case 6:
                // Frame step of the auto-scroller: it does nothing unless animationRunning is set,
                // and it keeps reposting itself until it clears that flag.
                AutoScroller autoScroller = (AutoScroller) this.target;
                if (autoScroller.animationRunning) {
                    long currentAnimationTimeMillis;
                    // On the first frame after scrolling is requested, restarts the scroll clock:
                    // start and delay times become now, stopTime -1 means no stop yet, and
                    // decelerationFactor becomes 0.5.
                    if (autoScroller.scrolling) {
                        autoScroller.scrolling = false;
                        currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        ScrollState scrollState = autoScroller.scrollState;
                        scrollState.startTime = currentAnimationTimeMillis;
                        scrollState.stopTime = -1;
                        scrollState.delayTime = currentAnimationTimeMillis;
                        scrollState.decelerationFactor = 0.5f;
                    }
                    ScrollState scrollState2 = autoScroller.scrollState;
                    // Once a stop time is set, the animation ends when runDuration has passed
                    // after it; stopTime 1000 with runDuration 500 ends it at any frame after
                    // 1500.
                    if (scrollState2.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > scrollState2.stopTime + scrollState2.runDuration) {
                        autoScroller.animationRunning = false;
                        return;
                    }
                    if (autoScroller.canScrollInDirection()) {
                        View listView = autoScroller.listView;
                        // The first scrolling frame sends a cancel event at (0,0) to the list
                        // view, so the list drops the press it was tracking.
                        if (autoScroller.pressed) {
                            autoScroller.pressed = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                            listView.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        ScrollState scrollState3 = autoScroller.scrollState;
                        // delayTime 0 means the clock was never started; the branch at the top
                        // sets it on the first frame.
                        if (scrollState3.delayTime == 0) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        // Scrolls by elapsed ms times 4v(1-v) times velocityY, where v is the
                        // scroll value. The factor is 0 at v 0 and at v 1, and peaks at 1 when v
                        // is 0.5, so 16 ms at v 0.5 with velocityY 2 scrolls 32 pixels.
                        float computeScrollValue = scrollState3.computeScrollValue(currentAnimationTimeMillis);
                        long j = currentAnimationTimeMillis - scrollState3.delayTime;
                        // Moving delayTime to now makes the next frame measure only its own
                        // elapsed time.
                        scrollState3.delayTime = currentAnimationTimeMillis;
                        autoScroller.scrollableView.scrollListBy((int) (j * (computeScrollValue * 4.0f + -4.0f * computeScrollValue * computeScrollValue) * scrollState3.velocityY));
                        // Reschedules this same runnable for the next animation frame.
                        listView.postOnAnimation(this);
                        return;
                    }
                    // The view can no longer scroll in this direction, so the animation stops and
                    // no repost happens.
                    autoScroller.animationRunning = false;
                    return;
                }
                return;
            case 9: {
                // Reconnects the realtime channel with growing backoff until stopped or disabled
                ReconnectLoop reconnectLoop = (ReconnectLoop) this.target;
                // Runs until the application reports the service stopped or stopRequested is set.
                // Each pass either hands over a connected channel or makes one connect attempt and
                // then sleeps the current backoff.
                while (((PTTClientApplication) reconnectLoop.service.service.getApplication()).serviceRunning
                        && !reconnectLoop.stopRequested) {
                    try {
                        ControllerSession channel = reconnectLoop.service.service.mRealtimeChannel;
                        // A channel whose socket reports connected goes to onChannelConnected, and
                        // the loop condition is checked again without sleeping or growing the
                        // backoff.
                        if (channel != null && channel.socket.connected()) {
                            reconnectLoop.service.onChannelConnected(channel);
                            continue;
                        }
                        SocketService loopService = reconnectLoop.service.service;
                        // Before each attempt the service is set to state 2, a connecting
                        // broadcast is sent and the activity is told to refresh, even when the
                        // channel is null.
                        SocketService.setConnectionState(2, "reconnect-loop attempt", loopService);
                        SocketService.sendStateBroadcast(loopService, "net.jalrimex.android.pttclient.SOCKET_CONNECTING",
                                "reconnect-loop attempt");
                        loopService.broadcastUpdateActivity();
                        // This value only feeds the log messages; the sleep below reads the delay
                        // again.
                        long backoffAfterFailure = reconnectLoop.backoff.currentDelay.get();
                        if (channel == null) {
                            SocketService.logConnWarning("reconnect tick: realtime channel is null, cannot connect; sleeping "
                                    + backoffAfterFailure + "ms");
                        } else {
                            // The attempt counter lives on the service, so it keeps counting
                            // across passes of this loop.
                            long attempt = reconnectLoop.service.service.reconnectAttempts.incrementAndGet();
                            reconnectLoop.service.log("reconnect tick: attempt #" + attempt
                                    + " calling connect() backoffAfterFailure=" + backoffAfterFailure + "ms");
                            boolean acquiredWakeLock;
                            PowerManager.WakeLock wakeLock = reconnectLoop.wakeLock;
                            // The wake lock is taken only if not already held, timed to
                            // intervalMs; acquiredWakeLock records that this pass owns it, so only
                            // that acquisition is released.
                            if (wakeLock != null && !wakeLock.isHeld()) {
                                reconnectLoop.wakeLock.acquire(reconnectLoop.intervalMs);
                                acquiredWakeLock = true;
                            } else {
                                acquiredWakeLock = false;
                            }
                            try {
                                try {
                                    // A connect failure is only logged; the pass still sleeps and
                                    // grows the backoff like any other attempt.
                                    channel.socket.connect();
                                    reconnectLoop.service.log("reconnect tick: connect() returned without throw attempt #"
                                            + attempt);
                                } catch (Exception connectError) {
                                    Log.e("SocketService", "reconnect tick: connect() threw attempt #" + attempt, connectError);
                                }
                            } finally {
                                if (acquiredWakeLock) {
                                    PowerManager.WakeLock heldLock = reconnectLoop.wakeLock;
                                    if (heldLock != null && heldLock.isHeld()) {
                                        try {
                                            // A RuntimeException from release is ignored so it
                                            // cannot end the loop.
                                            reconnectLoop.wakeLock.release();
                                        } catch (RuntimeException ignored) {
                                        }
                                    }
                                }
                            }
                        }
                        long sleptMs = reconnectLoop.backoff.currentDelay.get();
                        Thread.sleep(sleptMs);
                        BackoffState backoffState = reconnectLoop.backoff;
                        BackoffPolicy backoffPolicy = backoffState.policy;
                        // Grows the delay by the policy multiplier, capped at maxDelayMs. With
                        // multiplier 2 and a cap of 30000, 1000 ms becomes 2000 and 20000 becomes
                        // 30000.
                        long nextBackoff = Math.min((long) (((double) sleptMs) * ((double) backoffPolicy.multiplier)),
                                backoffPolicy.maxDelayMs);
                        backoffState.currentDelay.set(nextBackoff);
                        reconnectLoop.service.log("reconnect tick: slept " + sleptMs + "ms nextBackoff="
                                + reconnectLoop.backoff.currentDelay.get() + "ms");
                    } catch (InterruptedException interrupted) {
                        // An interrupt ends the loop only when stopRequested is set. Otherwise it
                        // acts as a nudge: the delay resets to initialDelayMs and the next attempt
                        // starts right away.
                        if (reconnectLoop.stopRequested) {
                            reconnectLoop.service.log("reconnect loop exiting (stop requested)");
                            break;
                        }
                        reconnectLoop.service.log("reconnect nudge: retry with initial backoff");
                        BackoffState nudgedState = reconnectLoop.backoff;
                        nudgedState.currentDelay.set(nudgedState.policy.initialDelayMs);
                    } catch (Exception loopError) {
                        // Any other error is logged and followed by one sleep of the current
                        // delay, without growing it; an interrupt during that sleep is handled as
                        // above.
                        Log.e("SocketService", "Reconnect loop error", loopError);
                        try {
                            Thread.sleep(reconnectLoop.backoff.currentDelay.get());
                        } catch (InterruptedException interruptedDuringError) {
                            if (reconnectLoop.stopRequested) {
                                reconnectLoop.service.log("reconnect loop exiting (stop requested during error sleep)");
                                break;
                            }
                            reconnectLoop.service.log("reconnect nudge during error sleep: retry with initial backoff");
                            BackoffState errorState = reconnectLoop.backoff;
                            errorState.currentDelay.set(errorState.policy.initialDelayMs);
                        }
                    }
                }
                reconnectLoop.service.log("reconnect loop thread finished");
                return;
            }
            case 11:
                SocketService socketService = ((SocketEventHandler2) this.target).service;
                // With no realtime channel, nothing is sent.
                if (socketService.mRealtimeChannel != null) {
                    try {
                        ArrayList all = socketService.contactStore.getTalkgroups();
                        int talkgroupId = 0;
                        for (int i = 0; i < all.size(); i++) {
                            talkgroupId = ((ContactRecord) all.get(i)).id;
                            // Only ids from 0 to 59999 inclusive are joined, each with its own
                            // group_join message carrying {"id": id}; an id of 60000 or a negative
                            // id is skipped.
                            if (talkgroupId >= 0 && talkgroupId <= 59999) {
                                JSONObject jsonMessage = new JSONObject();
                                jsonMessage.put("id", talkgroupId);
                                socketService.mRealtimeChannel.emit("group_join", new Object[]{jsonMessage});
                            }
                        }
                        return;
                    } catch (Exception exception) {
                        Log.w("SocketService", "joinServerGroupsForKnownTalkgroups", exception);
                        return;
                    }
                }
                return;
            case 12:
                ServiceTask socketWorkerTask = (ServiceTask) this.target;
                SocketService socketService2 = socketWorkerTask.service;
                try {
                    // A failure in the key expiry check is only logged.
                    SocketService.checkGroupKeyExpiry(socketService2);
                } catch (Exception exception2) {
                    Log.w("SocketService", "key expiry check", exception2);
                } finally {
                    // The finally block reposts mStopTask on the main handler after 21600000 ms,
                    // which is six hours, whether or not the check threw.
                    Handler handler = socketService2.mainHandler;
                    handler.postDelayed(socketService2.mStopTask, 21600000L);
                }
                return;
            case 13:
                ((FallbackUriHolder) ((BackgroundTask) this.target).payloadC).resolve("TARGET_OFFLINE", false);
                return;
            case 14: {
                // Receives UDP voice packets, decrypting them when session keys are set
                UdpVoiceSocket udpVoiceSocket = (UdpVoiceSocket) this.target;
                // One 2048-byte direct buffer is reused for every datagram;
                // DatagramChannel.receive drops any bytes that do not fit.
                ByteBuffer allocateDirect = ByteBuffer.allocateDirect(2048);
                while (!udpVoiceSocket.closed.get()) {
                    DatagramChannel abstractInterruptibleChannel = udpVoiceSocket.channel;
                    if (abstractInterruptibleChannel == null || !abstractInterruptibleChannel.isOpen()) {
                        break;
                    }
                    try {
                        ((Buffer) allocateDirect).clear();
                        // A null return means no datagram was available, so the loop polls again.
                        if (udpVoiceSocket.channel.receive(allocateDirect) == null) {
                            continue;
                        }
                        ((Buffer) allocateDirect).flip();
                        int remaining = allocateDirect.remaining();
                        if (remaining <= 0) {
                            continue;
                        }
                        byte[] packet = new byte[remaining];
                        allocateDirect.get(packet);
                        if (PacketCodec.isValidHeader(packet)) {
                            // Decryption is tried only when both aesKey and kemKey are set. With a
                            // valid header but either key missing, the packet continues unchanged.
                            if (udpVoiceSocket.aesKey != null && udpVoiceSocket.kemKey != null) {
                                byte[] key = udpVoiceSocket.aesKey;
                                if (PacketCodec.isValidHeader(packet) && key != null && key.length == 32) {
                                    try {
                                        // Bytes 34 and 35 hold the ciphertext length, big-endian,
                                        // and the packet must be exactly 36 header bytes plus that
                                        // length. For length 100 only a 136-byte packet is
                                        // accepted; any other size is dropped.
                                        int length = (packet[34] & 255) << 8 | packet[35] & 255;
                                        if (length >= 16 && remaining == length + 36) {
                                            // Bytes 16 to 21 are the AAD and bytes 22 to 33 the
                                            // 12-byte GCM nonce; the decrypted plaintext replaces
                                            // packet for the checks below.
                                            byte[] aad = new byte[6];
                                            System.arraycopy(packet, 16, aad, 0, 6);
                                            byte[] nonce = new byte[12];
                                            System.arraycopy(packet, 22, nonce, 0, 12);
                                            byte[] ciphertext = new byte[length];
                                            System.arraycopy(packet, 36, ciphertext, 0, length);
                                            packet = CompatUtils.aesGcmDecrypt(CompatUtils.toAes256Key(key), nonce, aad, ciphertext);
                                        } else {
                                            packet = null;
                                        }
                                    } catch (Exception decryptError) {
                                        packet = null;
                                    }
                                } else {
                                    packet = null;
                                }
                                // A packet that fails any decrypt check or throws during
                                // decryption is dropped without logging.
                                if (packet == null) {
                                    continue;
                                }
                            }
                        }
                        // A probe ACK is at least 12 bytes starting 1,5,0,0, with bytes 4 to 11
                        // holding a big-endian long; it is consumed here whether or not it
                        // matches.
                        if (packet.length >= 12 && packet[0] == 1 && packet[1] == 5 && packet[2] == 0 && packet[3] == 0) {
                            String dni = udpVoiceSocket.dni;
                            // It counts only when the 16-character dni, parsed as digits, equals
                            // that long and no ACK was accepted before, so the UDP path is marked
                            // active once.
                            if (dni != null && dni.length() == 16
                                    && ByteBuffer.wrap(packet, 4, 8).order(ByteOrder.BIG_ENDIAN).getLong()
                                    == PacketCodec.parseDigits(udpVoiceSocket.dni) && !udpVoiceSocket.probeAcked) {
                                udpVoiceSocket.probeAcked = true;
                                Log.d("UdpVoiceSocket", "TYPE_PROBE_ACK matched DNI — UDP path reachable");
                                SocketEventHandler2 socketEventHandler2 = udpVoiceSocket.events;
                                if (socketEventHandler2 != null) {
                                    ((PTTClientApplication) socketEventHandler2.service.getApplication()).udpPathActive = true;
                                    Log.d("SocketService", "[UDP] path verified (probe ACK); voice will use UDP when ready");
                                    SocketService socketService3 = socketEventHandler2.service;
                                    socketService3.broadcastUpdateActivity();
                                }
                            }
                            continue;
                        }
                        ParsedHeader parseHeader = PacketCodec.parseHeader(packet);
                        // Only parsed packets of type 3 reach the voice handler, and only when
                        // events is set; all others are ignored.
                        if (parseHeader != null && parseHeader.type == 3) {
                            if (udpVoiceSocket.events != null) {
                                PowerManager.WakeLock voiceWakeLock = udpVoiceSocket.wakeLock;
                                if (voiceWakeLock != null) {
                                    // Each frame takes a 3000 ms timed wake lock, so the device
                                    // stays awake while frames keep arriving.
                                    voiceWakeLock.acquire(3000L);
                                }
                                udpVoiceSocket.events.handleUdpVoiceFrame(parseHeader);
                            }
                        }
                    } catch (Exception e) {
                        // Errors raised once closed is set are not logged.
                        if (!udpVoiceSocket.closed.get()) {
                            Log.w("UdpVoiceSocket", "receive loop", e);
                        }
                    }
                }
                // Clears running after the loop ends, whichever exit was taken.
                udpVoiceSocket.running.set(false);
                return;
            }
            case 15:
                ViewGroup viewGroup = ((androidx.fragment.app.ListFragment) this.target).getListView();
                viewGroup.focusableViewAvailable(viewGroup);
                return;
            case 19:
                androidx.fragment.app.DialogFragment dialogFragment = (androidx.fragment.app.DialogFragment) this.target;
                dialogFragment.onDismiss(dialogFragment.getDialog());
                return;
            case 20:
                ((androidx.fragment.app.FragmentManager) this.target).executePendingTransactions();
                return;
            case 26: {
                // Waits for server auth, retrying the client proof once, then reports on the main thread
                AuthSession authSession = (AuthSession) this.target;
                boolean verified;
                // When not yet ready, the wait takes up to two 5000 ms rounds, with the client
                // proof sent again between them, so this thread can block for about 10 seconds.
                if (!authSession.ready) {
                    long timeoutMs = 5000;
                    if (!authSession.awaitReady(timeoutMs)) {
                        authSession.logger.logEvent("SVRAUTH first timeout — retrying client_proof");
                        authSession.emitClientProof();
                        verified = authSession.awaitReady(timeoutMs);
                    } else {
                        verified = true;
                    }
                } else {
                    verified = true;
                }
                // The result goes to AuthEmitTask on the main looper, so its handling runs on the
                // UI thread whichever thread ran this wait.
                AuthEmitTask authResultTask = new AuthEmitTask(this, verified);
                new Handler(Looper.getMainLooper()).post(authResultTask);
                return;
            }
            default:
                ((Toolbar) this.target).showOverflowMenu();
                return;
        }
    }
}
