/*
 * Round-trips 25 frames of a 440 Hz tone through OpusEncoder with DTX enabled and then through
 * OpusDecoder, requiring 320 bytes back per frame. It sums absolute decoded sample values over
 * frames 5 to 24 to confirm the tone survives. It then checks that a double release is tolerated
 * and that encode and decode return null once released.
 */
package net.jalrimex.ptt.core.android.service.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpusCodecTest {
    @Test
    public void toneFramesComeBackAsToneFrames() {
        OpusEncoder encoder = OpusEncoder.create();
        OpusDecoder decoder = OpusDecoder.create();
        encoder.enableDtx();
        long energy = 0;
        for (int frame = 0; frame < 25; frame++) {
            short[] pcm = new short[160];
            for (int i = 0; i < 160; i++) {
                // Phase uses the running sample index, frame*160+i, over an 8000 Hz rate, so the
                // sine stays continuous across frames at amplitude 8000.
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 160 + i) / 8000.0));
            }
            byte[] packet = encoder.encode(pcm);
            assertNotNull(packet);
            byte[] out = decoder.decode(packet);
            assertEquals(320, out.length);
            // Only the last 20 frames count, matching the 20*160 divisor below.
            if (frame >= 5) {
                short[] decoded = new short[160];
                // The decoder output is read as 16-bit little-endian samples: 320 bytes give 160
                // shorts.
                ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(decoded);
                for (short s : decoded) energy += Math.abs(s);
            }
        }
        // A clean sine of amplitude 8000 has a mean absolute value near 5093 (8000·2/π), so the
        // threshold of 1000 allows for codec loss.
        assertTrue("decoded frames carry the tone", energy / (20 * 160) > 1000);
        encoder.release();
        // A second release must not throw.
        encoder.release();
        assertNull(encoder.encode(new short[160]));
        decoder.release();
        assertNull(decoder.decode(new byte[] {1}));
    }
}
