/*
 * Runs one of several deferred UI or network actions, chosen by kind. Each action is applied to
 * the target and payload objects, with arg used as a number such as a sheet state, list position,
 * request code, port or typeface style. The three constructors differ only in parameter order and
 * all fill the same four fields. The caller must pass objects whose types match the case for its
 * kind, or the casts in run fail.
 */
package app.dialog;

import app.ui.BackgroundTask3;
import app.ui.ContactsFragment2;
import app.ptt.PttDebouncer;

import app.voice.UdpVoiceSocket;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.net.InetSocketAddress;
import java.util.Map;

import net.jalrimex.android.pttclient.ContactsActivity;
import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.PTTClientApplication;

public final class MultiTaskRunnable implements Runnable {
    public final int kind;

    public final Object target;
    public final int arg;
    public final Object payload;

    public MultiTaskRunnable(Object target, int arg, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.payload = payload;
    }

    public MultiTaskRunnable(Object first, Object payload, int arg, int kind) {
        this.kind = kind;
        this.target = first;
        this.payload = payload;
        this.arg = arg;
    }

    public MultiTaskRunnable(Object payload, Object target, int arg, int kind, boolean flag) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        // Kinds 0 to 6 have their own cases; any other value falls through to the
        // permission-result branch.
        switch (kind) {
            case 0: {
                View child = (View) this.payload;
                BottomSheetBehavior sheet = (BottomSheetBehavior) this.target;
                int stateToSet = this.arg;
                // arg is passed straight through as the sheet's new state.
                sheet.setState(stateToSet);
                break;
            }
            case 1: {
                ContactsFragment2 fragment = (ContactsFragment2) ((BackgroundTask3) this.target).target;
                RecyclerView list = fragment.recyclerView;
                // The fragment's list may not exist yet, and the scroll is skipped then;
                // highlightDni on the activity is cleared in both cases.
                if (list != null) {
                    list.scrollToPosition(this.arg);
                }
                ((ContactsActivity) this.payload).highlightDni = null;
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                PTTClientApplication ctx = (PTTClientApplication) this.payload;
                // In the background no floor request is sent and floorRequestId is set to -1. In
                // the foreground, a request that sendFloorRequest refuses resets the key press
                // tracker.
                if (!activity.inForeground) {
                    ctx.floorRequestId = -1;
                } else if (!activity.sendFloorRequest(ctx, this.arg)) {
                    PttDebouncer tracker = activity.keyPressTracker;
                    if (tracker != null) tracker.reset();
                }
                break;
            }
            case 3: {
                UdpVoiceSocket socket = (UdpVoiceSocket) this.target;
                // The InetSocketAddress constructor tries to resolve the host name given as
                // payload, and throws IllegalArgumentException if arg is outside the port range 0
                // to 65535.
                socket.remoteAddress = new InetSocketAddress((String) this.payload, this.arg);
                break;
            }
            case 4: {
                androidx.activity.result.ActivityResultRegistry registration = (androidx.activity.result.ActivityResultRegistry) this.target;
                ActivityResultContract.SynchronousResult requestInfo = (ActivityResultContract.SynchronousResult) this.payload;
                // The contract already produced its result synchronously, so the registry receives
                // that value under request code arg without launching anything.
                registration.dispatchResult(this.arg, (Map) requestInfo.getValue());
                break;
            }
            case 5: {
                // Reports a failed intent sender launch: the exception travels as an extra in an
                // intent delivered with result code 0, which equals Activity.RESULT_CANCELED.
                Intent intent = new Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                                (IntentSender.SendIntentException) this.payload);
                androidx.activity.result.ActivityResultRegistry launcher = (androidx.activity.result.ActivityResultRegistry) this.target;
                launcher.dispatchResult(this.arg, 0, intent);
                break;
            }
            case 6: {
                Typeface typeface = (Typeface) this.target;
                int style = this.arg;
                TextView view = (TextView) this.payload;
                view.setTypeface(typeface, style);
                break;
            }
            default: {
                // Builds a grant result for each requested permission by asking the package
                // manager directly. It then hands the names and results to the activity's callback
                // with request code arg; an empty array still produces a callback, with empty
                // arrays.
                String[] permissions = (String[]) this.payload;
                int[] results = new int[permissions.length];

                Activity activity = (Activity) this.target;
                PackageManager packageManager = activity.getPackageManager();
                String packageName = activity.getPackageName();
                int count = permissions.length;
                for (int i = 0; i < count; i++) {
                    // checkPermission yields PackageManager.PERMISSION_GRANTED or
                    // PERMISSION_DENIED for this package.
                    results[i] = packageManager.checkPermission(permissions[i], packageName);
                }
                ((ActivityCompat.OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(this.arg, permissions, results);
                break;
            }
        }
    }
}
