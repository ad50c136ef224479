/*
 * Groups two one-dimensional dilation passes with the same radius, which is clamped to the range
 * 1..4 before either pass is built.
 */
package com.torletro.clgpuimage.mumph;

import com.torletro.clgpuimage.GPUImageFilter;
import com.torletro.clgpuimage.GPUImageFilterGroupMumph;

import java.util.ArrayList;
import java.util.List;

/**
 * Dilation done as two one-dimensional passes, with the radius clamped to 1..4.
 */
public class MumphGPUImageDilationFilter extends GPUImageFilterGroupMumph {

    public MumphGPUImageDilationFilter() {
        super(createFilters(1));
    }

    public MumphGPUImageDilationFilter(int dilationRadius) {
        super(createFilters(dilationRadius));
    }

    private static List<GPUImageFilter> createFilters(int dilationRadius) {
        List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>(2);
        // Clamping example: a radius of 0 or below becomes 1 and a radius of 7 becomes 4.
        if (dilationRadius < 1) { dilationRadius = 1; }
        if (dilationRadius > 4) { dilationRadius = 4; }

        // The last two arguments are swapped between passes, (0,1) and then (1,0).
        filters.add(new MumphGPUImageDilation1DFilter(dilationRadius, 0.0f, 1.0f));
        filters.add(new MumphGPUImageDilation1DFilter(dilationRadius, 1.0f, 0.0f));

        return filters;
    }
}
