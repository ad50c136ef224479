/*
 * Tests gaussianTable, which packs blur weights into 2 × taps bytes: the centre weight first, then
 * each other weight stored twice in adjacent bytes. For every tap count tried, the weights must
 * add up to exactly 255.
 */
package com.torletro.clgpuimage.mumph;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MumphGPUImageGaussianBlurImproved1DFilterTest {

    @Test
    public void tableWeightsAddUpToOneAcrossAllTaps() {
        for (int taps : new int[]{1, 2, 5, 41}) {
            byte[] table = MumphGPUImageGaussianBlurImproved1DFilter.gaussianTable(taps);
            assertEquals(2 * taps, table.length);
            // Bytes are read unsigned; the centre counts once and every other weight counts twice.
            int sum = table[0] & 0xff;
            for (int i = 1; i < taps; i++) {
                // The shader reads tap i at u = i / taps, the border of texels 2i - 1 and 2i.
                assertEquals(table[2 * i - 1], table[2 * i]);
                sum += 2 * (table[2 * i] & 0xff);
            }
            // An opaque area blurs to alpha 1, so the inner shadow (1 - sum) is empty inside it.
            assertEquals(255, sum);
        }
    }
}
