package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.IntentSenderRequest;
import androidx.fragment.app.A_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.j_2;

import com.budiyev.android.codescanner.CodeScannerView;

import java.util.ArrayList;

import app.compat2.CompatHolder;
import app.content.SelfPermissions;
import app.dialog.MultiTaskRunnable;
import app.scanner.CameraController;
import app.scanner.DecoderHolder;
import app.support.PermissionRequests;
import app.util2.AppUtils;

import net.jalrimex.android.pttclient.R;

public class ScannerFragment extends Fragment {
    public CodeScannerView scannerView;
    public CameraController scanner;

    /**
     * Builds the scanner at most once, and only when the scanner view exists and an activity is
     * attached.
     */
    public final void initScanner() {
        if (this.scanner == null && this.scannerView != null) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            scanner = new CameraController(activity, this.scannerView);
            CameraController cameraController = this.scanner;
            CompatHolder decodeCallback = new CompatHolder(5, activity);
            // The callback is stored under the controller's lock. An already initialized
            // controller also passes it to its decoder.
            synchronized (cameraController.lock) {
                cameraController.decodeCallback = decodeCallback;
                if (cameraController.initialized) {
                    DecoderHolder decoderHolder = cameraController.decoderHolder;
                    if (decoderHolder != null) {
                        decoderHolder.decoder.callback = decodeCallback;
                    }
                }
            }
            this.scannerView.setOnClickListener(new ClickDispatcher2(6, this));
        }
    }

    @Override
    public final View r(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(2131492943, viewGroup, false);
        CodeScannerView codeScannerView = (CodeScannerView) inflate.findViewById(R.id.scanner_view);
        this.scannerView = codeScannerView;

        if (SelfPermissions.check(K(), "android.permission.CAMERA") == 0) {
            initScanner();
        } else {
            String[] strArr = new String[]{"android.permission.CAMERA"};
            // A fragment without a host cannot request permissions, so it throws here.
            if (this.v == null) {
                throw new IllegalStateException("Fragment " + this + " not attached to Activity");
            }
            FragmentManager d = l();

            // Request the camera permission through the fragment manager's result launcher
            if (d.v != null) {
                // The request is queued and its key marked as launched before anything starts.
                A_2 launchInfo = new A_2(h);
                d.w.addLast(launchInfo);
                androidx.activity.result.c_2 launcher = d.v;
                androidx.activity.b registry = (androidx.activity.b) launcher.e;
                ArrayList launchedKeys = registry.e;
                String key = (String) launcher.c_3;
                launchedKeys.add(key);
                Integer num = (Integer) registry.c.get(key);
                // Uses the request code registered for this key, or the launcher's own value if
                // none is registered.
                int intValue = num != null ? num.intValue() : launcher.b;
                AppUtils appUtils = (AppUtils) launcher.d_3;
                FragmentActivity activity = registry.i;
                j_2 syncResult = appUtils.getSynchronousResult(activity, strArr);
                // A result the contract can give at once is posted to the main looper and nothing
                // is launched.
                if (syncResult != null) {
                    new Handler(Looper.getMainLooper()).post(new MultiTaskRunnable(registry, intValue, syncResult, 4));
                } else {
                    Intent intent = appUtils.createIntent(strArr);
                    // Extras without a class loader get the activity's, so parcelables inside them
                    // can be read.
                    if (intent.getExtras() != null && intent.getExtras().getClassLoader() == null) {
                        intent.setExtrasClassLoader(activity.getClassLoader());
                    }
                    Bundle options;
                    // The options bundle travels as an extra and is removed from the intent before
                    // launch.
                    if (intent.hasExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE")) {
                        options = intent.getBundleExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
                        intent.removeExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
                    } else {
                        options = null;
                    }
                    if ("androidx.activity.result.contract.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                        String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
                        // A missing permission list becomes an empty array.
                        if (stringArrayExtra == null) {
                            stringArrayExtra = new String[0];
                        }
                        PermissionRequests.requestPermissions(activity, stringArrayExtra, intValue);
                    } else if ("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST".equals(intent.getAction())) {
                        IntentSenderRequest request = (IntentSenderRequest) intent.getParcelableExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST");
                        try {
                            activity.startIntentSenderForResult(request.c, intValue, request.d, request.e, request.f, 0, options);
                        } catch (IntentSender.SendIntentException e) {
                            new Handler(Looper.getMainLooper()).post(new MultiTaskRunnable(registry, intValue, e, 5));
                        }
                    } else {
                        activity.startActivityForResult(intent, intValue, options);
                    }
                }
            }
        }
        return inflate;
    }

    @Override
    public final void s() {
        this.scannerView = null;
        this.scanner = null;
        this.F = true;
    }

    @Override
    public final void w() {
        CameraController cameraController = this.scanner;
        if (cameraController != null && cameraController.initialized) {
            // stop the running preview before releasing the camera
            if (cameraController.previewActive && cameraController.initialized && cameraController.previewActive) {
                cameraController.surfaceHolder.removeCallback(cameraController.surfaceCallback);
                cameraController.stopPreviewInternal(false);
            }
            cameraController.releaseResources();
        }
        this.F = true;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 7101 is handled. A denial shows a message and finishes the activity.
        if (requestCode == 7101) {
            // An empty result array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initScanner();
                CameraController cameraController = this.scanner;
                // only start the preview once the fragment has reached the resumed state
                if (cameraController != null && c >= 7) {
                    cameraController.startPreview();
                }
            } else {
                Toast.makeText(K(), 2131886257, Toast.LENGTH_LONG).show();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void z() {
        this.F = true;
        // An existing controller is restarted. Otherwise one is built first, but only when
        // permission is granted and the view exists.
        if (this.scanner != null) {
            this.scanner.startPreview();
        } else if (SelfPermissions.check(K(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED && this.scannerView != null) {
            initScanner();
            if (this.scanner != null) {
                this.scanner.startPreview();
            }
        }
    }
}
