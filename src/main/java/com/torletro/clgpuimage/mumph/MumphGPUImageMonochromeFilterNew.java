/*
 * Adds no behaviour of its own: intensity and colour go straight to GPUImageMonochromeFilter,
 * which does the tinting.
 */
package com.torletro.clgpuimage.mumph;

import com.torletro.clgpuimage.GPUImageMonochromeFilter;

/**
 * Tints the input with one colour: its grey is overlay-blended with filterColor and mixed with the
 * original by intensity. The input's shape is kept through its alpha, soft edges included.
 */
public class MumphGPUImageMonochromeFilterNew extends GPUImageMonochromeFilter {

    /**
     * The colour is r, g, b (a fourth value is not used), kept by reference.
     */
    public MumphGPUImageMonochromeFilterNew(final float intensity, final float[] color) {
        // This keeps the parent's default shader, unlike MumphGPUImageReplaceColor, which passes
        // its own.
        super(intensity, color);
    }
}
