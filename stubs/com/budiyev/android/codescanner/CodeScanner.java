// Stand-in for com.budiyev.android:code-scanner (JitPack only, not served here): the scanner
// with the library's public calls. There is no camera here, so frames are handed in through
// decodeFrame(Bitmap) and decoded with ZXing core, as the library does with camera frames.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public final class CodeScanner {
    private final Context context;
    private final CodeScannerView view;
    private DecodeCallback decodeCallback;
    private boolean previewActive;
    private boolean released;

    public CodeScanner(Context context, CodeScannerView view) {
        this.context = context;
        this.view = view;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        released = false;
        previewActive = true;
    }

    public void stopPreview() {
        previewActive = false;
    }

    public boolean isPreviewActive() {
        return previewActive;
    }

    public void releaseResources() {
        stopPreview();
        released = true;
    }

    /**
     * Decodes one frame while the preview runs. Like the library, a decoded code stops the
     * preview before the callback gets the result. Returns false when no code was found.
     */
    public boolean decodeFrame(Bitmap frame) {
        if (!previewActive || released) {
            return false;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return false;
        }
        previewActive = false;
        DecodeCallback callback = decodeCallback;
        if (callback != null) {
            callback.onDecoded(result);
        }
        return true;
    }
}
