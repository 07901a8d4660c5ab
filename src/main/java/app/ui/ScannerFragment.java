/*
 * Hosts a camera code scanner inside a fragment. The view is inflated first, and a CodeScanner is
 * built only once camera permission is held, either at once in onCreateView or later when the
 * permission result arrives. The preview starts on resume, or on grant if the fragment is already
 * resumed, and the camera is released on pause. Decoded results go to CompatHolder in mode 5 with
 * the activity, and a denied permission shows a message and closes the hosting activity.
 */
package app.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;

import app.compat2.CompatHolder;

import net.jalrimex.android.pttclient.R;

public class ScannerFragment extends Fragment {
    public CodeScannerView scannerView;
    /**
     * Stays null until both the view exists and camera permission is held.
     */
    public CodeScanner scanner;

    /**
     * Repeated calls do nothing once a scanner exists, and nothing happens when there is no view
     * or the fragment is detached.
     */
    public final void initScanner() {
        if (this.scanner == null && this.scannerView != null) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            scanner = new CodeScanner(activity, this.scannerView);
            this.scanner.setDecodeCallback(new CompatHolder(5, activity));
            // Taps on the scanner view go to ClickDispatcher2 in mode 6 with this fragment.
            this.scannerView.setOnClickListener(new ClickDispatcher2(6, this));
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The view is not attached to the container here, because the fragment manager adds it.
        View inflate = layoutInflater.inflate(2131492943, viewGroup, false);
        CodeScannerView codeScannerView = (CodeScannerView) inflate.findViewById(R.id.scanner_view);
        this.scannerView = codeScannerView;

        if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.CAMERA") == 0) {
            initScanner();
        } else {
            // The answer comes back to onRequestPermissionsResult with request code 7101.
            requestPermissions(new String[]{"android.permission.CAMERA"}, 7101);
        }
        return inflate;
    }

    @Override
    public final void onDestroyView() {
        // Both references are cleared, so the next view gets a new scanner instead of one bound to
        // the destroyed view.
        this.scannerView = null;
        this.scanner = null;
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        CodeScanner cameraController = this.scanner;
        if (cameraController != null) {
            // stop the running preview before releasing the camera
            cameraController.releaseResources();
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == 7101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initScanner();
                CodeScanner cameraController = this.scanner;
                // only start the preview once the fragment has reached the resumed state
                if (cameraController != null && isResumed()) {
                    cameraController.startPreview();
                }
            } else {
                // An empty result array, as when the request is interrupted, is treated the same
                // as a denial.
                Toast.makeText(requireContext(), 2131886257, Toast.LENGTH_LONG).show();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An existing scanner restarts the preview that onPause released.
        if (this.scanner != null) {
            this.scanner.startPreview();
        } else if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED && this.scannerView != null) {
            initScanner();
            if (this.scanner != null) {
                this.scanner.startPreview();
            }
        }
    }
}
