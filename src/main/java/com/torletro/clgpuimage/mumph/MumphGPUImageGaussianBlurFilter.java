/*
 * Builds a filter group of two passes: a MumphGPUImageGaussianBlur1DFilter followed by a
 * MumphGPUImageGaussianBlurInnerOuter1DFilter that also takes an inner/outer value and a color.
 * Both passes get the same blur size and offsets. The group setters forward each change to
 * whichever pass uses it, finding the passes by list position.
 */
package com.torletro.clgpuimage.mumph;

import com.torletro.clgpuimage.GPUImageFilter;
import com.torletro.clgpuimage.GPUImageFilterGroupMumph;

import java.util.ArrayList;
import java.util.List;

public class MumphGPUImageGaussianBlurFilter extends GPUImageFilterGroupMumph {
    public MumphGPUImageGaussianBlurFilter() {
        // Defaults: blur size 1, no offsets, inner/outer 0 and color {0.48, 0.36, 0.24}.
        super(createFilters(1, 0, 0, 0, 0.0f, new float[] { 0.48f, 0.36f, 0.24f }));
    }
    public MumphGPUImageGaussianBlurFilter(final float blurSize, final float xOffset, final float yOffset, final float outerYOffset, final float innerOuter, final float[] color) {
        super(createFilters(blurSize, xOffset, yOffset, outerYOffset, innerOuter, color));
    }
    private static List<GPUImageFilter> createFilters(final float blurSize, final float xOffset, final float yOffset, final float outerYOffset, final float innerOuter, final float[] color) {
        // Order matters: the setters below fetch the passes as index 0 and 1 and cast them, so
        // reordering or inserting filters here would make those casts fail.
        final List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>(2);

        // The first two arguments are 0, 1 here and 1, 0 for the second pass; every other shared
        // argument matches.
        final MumphGPUImageGaussianBlur1DFilter blurFilter = new MumphGPUImageGaussianBlur1DFilter(0, 1, blurSize, xOffset, yOffset, outerYOffset);
        filters.add(blurFilter);

        final MumphGPUImageGaussianBlurInnerOuter1DFilter halfBlurFilter = new MumphGPUImageGaussianBlurInnerOuter1DFilter(1, 0, blurSize, xOffset, yOffset, outerYOffset, innerOuter, color);
        filters.add(halfBlurFilter);

        return filters;
    }
    /**
     * Shared settings go to both passes so they stay in step; innerOuter and color belong only to
     * the second pass.
     */
    public void setBlurSize(final float blurSize) {
        ((MumphGPUImageGaussianBlur1DFilter) getFilters().get(0)).setBlurSize(blurSize);
        ((MumphGPUImageGaussianBlurInnerOuter1DFilter) getFilters().get(1)).setBlurSize(blurSize);
    }
    public void setXOffset(final float xOffset) {
        ((MumphGPUImageGaussianBlur1DFilter) getFilters().get(0)).setXOffset(xOffset);
        ((MumphGPUImageGaussianBlurInnerOuter1DFilter) getFilters().get(1)).setXOffset(xOffset);
    }
    public void setYOffset(final float yOffset) {
        ((MumphGPUImageGaussianBlur1DFilter) getFilters().get(0)).setYOffset(yOffset);
        ((MumphGPUImageGaussianBlurInnerOuter1DFilter) getFilters().get(1)).setYOffset(yOffset);
    }
    /**
     * The argument is forwarded as each pass's extra Y offset, the same value the constructor
     * takes as outerYOffset.
     */
    public void setExtraYOffset(final float outerOffset) {
        ((MumphGPUImageGaussianBlur1DFilter) getFilters().get(0)).setExtraYOffset(outerOffset);
        ((MumphGPUImageGaussianBlurInnerOuter1DFilter) getFilters().get(1)).setExtraYOffset(outerOffset);
    }
    public void setInnerOuter(final float innerOuter) {
        ((MumphGPUImageGaussianBlurInnerOuter1DFilter) getFilters().get(1)).setInnerOuter(innerOuter);
    }
    public void setColor(final float[] color) {
        ((MumphGPUImageGaussianBlurInnerOuter1DFilter) getFilters().get(1)).setColor(color);
    }
}
