package net.jalrimex.ptt.core.android.service.opus;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * OpusDecoder — Java wrapper around the libopus decoder via the opus_jni
 * native library (8 kHz, mono).
 */
public class OpusDecoder {

    /** Native decoder handle; 0 once released. */
    public long nativeHandle;

    /**
     * Throws UnsatisfiedLinkError here if opus_jni failed to load in the static block.
     */
    public static OpusDecoder create() {
        OpusDecoder decoder = new OpusDecoder();
        // 8 kHz, mono.
        decoder.nativeHandle = nativeCreate(8000, 1);
        return decoder;
    }

    /**
     * Decodes one OPUS frame into a 16-bit signed PCM byte array.
     *
     * @param data Raw OPUS-encoded frame bytes.
     * @return Decoded PCM bytes (little-endian, mono), or {@code null} on empty input or error.
     */
    public final byte[] decode(byte[] data) {
        if (data == null || data.length == 0) return null;
        // One 20 ms frame at 8 kHz is 8000 × 0.02 = 160 samples. maxSamples is capped at that
        // size.
        short[] pcm = new short[160]; // 20ms @ 8kHz frame size
        // Holds the packet's byte length, passed as dataLen, not a sample count.
        int samples = data.length;
        int decodeResult;
        // A released decoder returns null without calling native code with a freed handle.
        if (nativeHandle == 0L) {
            decodeResult = -1;
        } else {
            decodeResult = nativeDecode(nativeHandle, data, 0, samples, pcm, 0, 160, false);
        }
        // Zero samples and negative native results both become null.
        if (decodeResult <= 0) return null;
        // Convert short[] samples to little-endian byte[]
        byte[] out = new byte[decodeResult * 2];
        java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().put(pcm, 0, decodeResult);
        return out;
    }

    public final void release() {
        if (nativeHandle != 0L) {
            // Zeroing after release makes a second release() a no-op and blocks later decode
            // calls.
            nativeRelease(nativeHandle);
            nativeHandle = 0L;
        }
    }

    private static native long nativeCreate(int sampleRate, int channels);
    private static native int  nativeDecode(long handle, byte[] data, int dataOffset, int dataLen, short[] pcm, int pcmOffset, int maxSamples, boolean fec);
    private static native void nativeRelease(long handle);

    static {
        try {
            System.loadLibrary("opus_jni");
        } catch (UnsatisfiedLinkError e) {
            // Log so the missing .so is visible in logcat, but still let the class load.
            Log.e("OpusDecoder", "Failed to load opus_jni", e);
        }
    }
}
