/*
 * Two-pass colour dilation made of two one-dimensional filters that share the same size, offsets
 * and colour. The first pass steps vertically with factors (0,1) and the second horizontally with
 * (1,0), so together they cover both axes. Each setter forwards the new value to both passes so
 * they stay consistent. The dilation size has no setter because each pass compiles it into its
 * shader.
 */
package com.torletro.clgpuimage.mumph;

import com.torletro.clgpuimage.GPUImageFilter;
import com.torletro.clgpuimage.GPUImageFilterGroupMumph;

import java.util.ArrayList;
import java.util.List;

/**
 * Dilation of the alpha of a mask image, or an image with alpha layer,
 * done as a vertical and a horizontal pass.
 * Also, it takes in the color used to fill the dilated area.
 */
public class MumphGPUImageColorDilationFilter extends GPUImageFilterGroupMumph {

    public MumphGPUImageColorDilationFilter() {
        super(createFilters(1.0f, 0, 0, new float[]{0.48f, 0.36f, 0.24f}));
    }

    public MumphGPUImageColorDilationFilter(float dilationSize, float xOffset, float yOffset, float[] filterColor) {
        super(createFilters(dilationSize, xOffset, yOffset, filterColor));
    }

    private static List<GPUImageFilter> createFilters(float dilationSize, float xOffset, float yOffset, float[] filterColor) {
        List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>(2);
        // Passes are distinguished only by their last two arguments, the x and y step factors.
        filters.add(new MumphGPUImageColorDilation1DFilter(dilationSize, xOffset, yOffset, filterColor, 0.0f, 1.0f));
        filters.add(new MumphGPUImageColorDilation1DFilter(dilationSize, xOffset, yOffset, filterColor, 1.0f, 0.0f));
        return filters;
    }

    /**
     * Sends the same array to both passes; both keep references to it.
     */
    public void setColor(float[] color) {
        ((MumphGPUImageColorDilation1DFilter)(getFilters().get(0))).setColor(color);
        ((MumphGPUImageColorDilation1DFilter)(getFilters().get(1))).setColor(color);

    }

    public void setXOffset(float xOffset) {
        ((MumphGPUImageColorDilation1DFilter)(getFilters().get(0))).setXOffset(xOffset);
        ((MumphGPUImageColorDilation1DFilter)(getFilters().get(1))).setXOffset(xOffset);

    }

    public void setYOffset(float yOffset) {
        ((MumphGPUImageColorDilation1DFilter)(getFilters().get(0))).setYOffset(yOffset);
        ((MumphGPUImageColorDilation1DFilter)(getFilters().get(1))).setYOffset(yOffset);

    }
}
