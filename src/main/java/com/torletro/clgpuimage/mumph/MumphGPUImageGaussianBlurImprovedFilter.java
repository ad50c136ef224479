/*
 * Chains the two improved one-axis passes into a GPUImageFilterGroupMumph. A vertical pass
 * (factors 0, 1) blurs the source alpha and keeps the shape in the colour channels. A horizontal
 * inner/outer pass (factors 1, 0) follows with the same blur amount and offsets, and it also takes
 * blurEnhance, innerOuter and the colour.
 */
package com.torletro.clgpuimage.mumph;

import com.torletro.clgpuimage.GPUImageFilter;
import com.torletro.clgpuimage.GPUImageFilterGroupMumph;

import java.util.ArrayList;
import java.util.List;

/**
 * The two-pass blur of MumphGPUImageGaussianBlurFilter built from the improved passes, whose tap
 * count grows with the blur: a vertical pass, then the horizontal inner/outer pass that tints the
 * result and lifts it by blurEnhance.
 */
public class MumphGPUImageGaussianBlurImprovedFilter extends GPUImageFilterGroupMumph {

    /**
     * The list is built in a static helper because Java allows no statements before the super
     * call.
     */
    public MumphGPUImageGaussianBlurImprovedFilter(final float blurAmount, final float xOffset, final float yOffset, final float yOffsetAdjust,
                                                   final float blurEnhance, final float innerOuter, final float[] color) {
        super(createFilters(blurAmount, xOffset, yOffset, yOffsetAdjust, blurEnhance, innerOuter, color));
    }

    private static List<GPUImageFilter> createFilters(final float blurAmount, final float xOffset, final float yOffset, final float yOffsetAdjust,
                                                      final float blurEnhance, final float innerOuter, final float[] color) {
        final List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>(2);
        // Passing true makes this pass compile its own shader from its tap count.
        filters.add(new MumphGPUImageGaussianBlurImproved1DFilter(0, 1, blurAmount, xOffset, yOffset, yOffsetAdjust, true));
        filters.add(new MumphGPUImageGaussianBlurImprovedInnerOuter1DFilter(1, 0, blurAmount, xOffset, yOffset, yOffsetAdjust, blurEnhance, innerOuter, color));
        return filters;
    }
}
