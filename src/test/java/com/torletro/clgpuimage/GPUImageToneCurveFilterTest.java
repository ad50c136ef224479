/*
 * Tests GPUImageToneCurveFilter.sampleCurve, which turns control points into 256 samples for x
 * from 0 to 1. Sample i sits at x = i / 255. The curve must pass through each point, whatever
 * order the points are given in. Every value is kept within 0 to 1.
 */
package com.torletro.clgpuimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPUImageToneCurveFilterTest {

    @Test
    public void curvesRunThroughTheirPointsWithinZeroToOne() {
        // The "gpucapp" red curve: a straight line from 0.624 to 1.
        float[] red = GPUImageToneCurveFilter.sampleCurve(new PointF[]{new PointF(0.0f, 0.624f), new PointF(1.0f, 1.0f)});
        assertEquals(0.624f, red[0], 1e-4f);
        // Sample 51 is x = 51 / 255 = 0.2, so the straight line gives 0.624 plus 0.2 of the 0.376
        // rise.
        assertEquals(0.624f + 0.376f * 0.2f, red[51], 1e-4f);
        assertEquals(1.0f, red[255], 1e-4f);

        // Points out of order; the middle one sits on sample 102 (x = 0.4).
        float[] bent = GPUImageToneCurveFilter.sampleCurve(new PointF[]{
                new PointF(1.0f, 1.0f), new PointF(0.4f, 0.7f), new PointF(0.0f, 0.0f)});
        // The end points and the middle point all hold their y values within 1e-4, so the points
        // are sorted before the curve is fitted.
        assertEquals(0.0f, bent[0], 1e-4f);
        assertEquals(0.7f, bent[102], 1e-4f);
        assertEquals(1.0f, bent[255], 1e-4f);

        // A steep start overshoots 1 between the points and is clamped.
        float[] steep = GPUImageToneCurveFilter.sampleCurve(new PointF[]{
                new PointF(0.0f, 0.0f), new PointF(0.2f, 1.0f), new PointF(1.0f, 1.0f)});
        // Every one of the 256 values is checked, not only those near the points.
        for (float value : steep) {
            assertTrue(value >= 0.0f && value <= 1.0f);
        }
    }
}
