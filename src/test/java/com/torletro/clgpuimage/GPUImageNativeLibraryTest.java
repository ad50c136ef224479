/*
 * Tests the two NV21 conversions on tiny 4x2 frames. One gives Android ARGB ints; the other gives
 * ints whose bytes in memory are R, G, B, A, as a GL_RGBA upload expects. Each output channel is
 * compared with the expected colour within a small tolerance, so small rounding differences do not
 * fail the test.
 */
package com.torletro.clgpuimage;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPUImageNativeLibraryTest {

    // 4x2 NV21 frames: 8 luma bytes, then one row of two V,U pairs.
    private static final byte[] WHITE_OVER_BLACK = frame(255, 255, 255, 255, 0, 0, 0, 0, 128, 128, 128, 128);
    private static final byte[] RED = frame(81, 81, 81, 81, 81, 81, 81, 81, 240, 90, 240, 90);

    @Test
    public void turnsNv21FramesIntoColoursAndGlBytes() {
        int[] argb = new int[8];
        GPUImageNativeLibrary.YUVtoARBG(WHITE_OVER_BLACK, 4, 2, argb);
        for (int i = 0; i < 8; i++) {
            // The first four pixels form the top row and come out white, and the last four form
            // the bottom row and come out black.
            assertColour(i < 4 ? Color.WHITE : Color.BLACK, argb[i]);
        }
        GPUImageNativeLibrary.YUVtoARBG(RED, 4, 2, argb);
        // Index 5 checks a pixel on the second row, which uses the same chroma row as the first.
        assertColour(Color.RED, argb[5]);

        // GL_RGBA: the bytes R, G, B, A in memory order.
        int[] rgba = new int[8];
        GPUImageNativeLibrary.YUVtoRBGA(WHITE_OVER_BLACK, 4, 2, rgba);
        // rgba[0] is the first top pixel and rgba[7] is the last bottom pixel.
        assertColour(Color.WHITE, glColour(rgba[0]));
        assertColour(Color.BLACK, glColour(rgba[7]));
        GPUImageNativeLibrary.YUVtoRBGA(RED, 4, 2, rgba);
        assertColour(Color.RED, glColour(rgba[2]));
    }

    /**
     * Writes the int in native byte order and reads its four bytes back as R, G, B, A, so the
     * check holds on hosts of either endianness.
     */
    private static int glColour(int pixel) {
        ByteBuffer bytes = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, pixel);
        return Color.argb(bytes.get(3) & 0xff, bytes.get(0) & 0xff, bytes.get(1) & 0xff, bytes.get(2) & 0xff);
    }

    /**
     * Alpha must match exactly, while each colour channel may be off by up to 2.
     */
    private static void assertColour(int expected, int actual) {
        assertEquals(Color.alpha(expected), Color.alpha(actual));
        assertEquals(Color.red(expected), Color.red(actual), 2);
        assertEquals(Color.green(expected), Color.green(actual), 2);
        assertEquals(Color.blue(expected), Color.blue(actual), 2);
    }

    /**
     * Narrows each int to a byte, so values above 127 become negative bytes with the same low
     * eight bits.
     */
    private static byte[] frame(int... values) {
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        return frame;
    }
}
