package net.jalrimex.ptt.core.android.service.opus;

import android.util.Log;

/**
 * OpusEncoder — minimal wrapper around the libopus encoder via the opus_jni
 * native library (8 kHz, mono).
 */
public class OpusEncoder {

    /** Native encoder handle; 0 once released. */
    public long nativeHandle;

    /**
     * Throws UnsatisfiedLinkError here if opus_jni failed to load in the static block.
     */
    public static OpusEncoder create() {
        OpusEncoder encoder = new OpusEncoder();
        // 8 kHz, mono.
        encoder.nativeHandle = nativeCreate(8000, 1, 2048);
        return encoder;
    }

    /**
     * Encodes one frame of raw PCM shorts to an OPUS byte array.
     *
     * @param pcm 16-bit signed PCM samples for exactly one encode frame (160 samples).
     * @return Encoded OPUS bytes, or {@code null} if the encoder was released.
     */
    public final byte[] encode(short[] pcm) {
        // A released encoder returns null without a native call.
        if (nativeHandle == 0L) return null;
        // Always reads exactly 160 samples from offset 0. The array length is not checked here.
        return nativeEncode(nativeHandle, pcm, 0, 160);
    }

    public final void release() {
        if (nativeHandle != 0L) {
            nativeRelease(nativeHandle);
            // Zeroing after release makes a second release() a no-op and makes encode return null.
            nativeHandle = 0L;
        }
    }

    public final void enableDtx() {
        // No-op after release. DTX is only ever switched on here.
        if (nativeHandle != 0L) {
            nativeSetDtx(nativeHandle, true);
        }
    }

    private static native long nativeCreate(int sampleRate, int channels, int application);
    private static native byte[] nativeEncode(long handle, short[] pcm, int inputOffset, int frameSize);
    private static native void nativeRelease(long handle);
    private static native void nativeSetDtx(long handle, boolean dtx);

    static {
        try {
            System.loadLibrary("opus_jni");
        } catch (UnsatisfiedLinkError e) {
            // Log so the missing .so is visible in logcat, but still let the class load.
            Log.e("OpusEncoder", "Failed to load opus_jni", e);
        }
    }
}
