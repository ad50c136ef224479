/*
 * Tests FrameRenderer, which draws bitmaps, text layouts and filters onto an output bitmap of a
 * set size, and its static helpers for masks, alpha, gradients, shadows, text layout and point
 * mapping. Graphics run natively, so the asserted pixel values come from real drawing. Most checks
 * read a single pixel whose expected colour follows from the geometry. Matrices and text bounds
 * use a 320-unit base, which the renderer maps to the output size.
 */
package com.telmelor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.torletro.clgpuimage.GPUImageColorBurnBlendFilter;
import com.torletro.clgpuimage.GPUImageFilter;
import com.torletro.clgpuimage.GPUImageSepiaFilter;
import com.torletro.roma.templateRenderer.TemplateRendererTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameRendererTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Makes an ARGB_8888 bitmap filled with one colour; colour 0 gives a fully transparent bitmap.
     */
    private static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** 200x100 in four vertical stripes: red, green, blue, yellow. */
    private static Bitmap stripes() {
        Bitmap b = solid(200, 100, Color.RED);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++) b.setPixel(x, y, colors[x / 50]);
        return b;
    }

    /**
     * Draws the 200x100 stripes into a new 100x100 frame with the given fit mode and returns the
     * frame's bitmap.
     */
    private Bitmap draw(FrameRenderer.FIT_MODE mode) {
        FrameRenderer fr = new FrameRenderer(ctx, 100, 100);
        fr.drawBitmap(stripes(), mode);
        return fr.getBitmap();
    }

    @Test
    public void drawsBitmapsInEachFitAndBlendMode() {
        // Letter box keeps the 2:1 aspect, so the image becomes 100x50 between rows 25 and 75: row
        // 10 lies in the transparent band above it, and (5, 50) lies in the red stripe.
        assertEquals(0, draw(FrameRenderer.FIT_MODE.LETTER_BOX).getPixel(50, 10));
        assertEquals(Color.RED, draw(FrameRenderer.FIT_MODE.LETTER_BOX).getPixel(5, 50));
        // Fill stretches the image to 100x100, so all four stripes remain, each 25 pixels wide: x
        // 5 is red and x 95 is yellow.
        assertEquals(Color.RED, draw(FrameRenderer.FIT_MODE.FILL).getPixel(5, 10));
        assertEquals(Color.YELLOW, draw(FrameRenderer.FIT_MODE.FILL).getPixel(95, 10));
        // Pan and scan keeps the full height at scale 1 and crops to the middle columns 50 to 149,
        // so output x 5 is source column 55 (green) and x 95 is source column 145 (blue).
        assertEquals(Color.GREEN, draw(FrameRenderer.FIT_MODE.PAN_AND_SCAN).getPixel(5, 10));
        assertEquals(Color.BLUE, draw(FrameRenderer.FIT_MODE.PAN_AND_SCAN).getPixel(95, 90));

        FrameRenderer fr = new FrameRenderer(ctx, 10, 10);
        fr.clear(0xFF808080);
        fr.drawBitmap(solid(4, 4, Color.RED), FrameRenderer.BLEND_MODE.MULTIPLY);
        // Multiply scales each channel: grey 0x80 times red gives red 0x80 with green and blue at
        // 0, which is 0xFF800000, and the 4x4 source reaches the centre pixel (5, 5).
        assertEquals(0xFF800000, fr.getBitmap().getPixel(5, 5));
        fr.clear(Color.WHITE);
        fr.drawBitmap(solid(4, 4, Color.BLACK), 0.5f);
        // An opacity of 0.5 puts black over white at about half strength, so the red channel is
        // near 0x80, within 1.
        assertEquals(0x80, Color.red(fr.getBitmap().getPixel(5, 5)), 1);

        // a matrix works in the 320 base: half scale covers the top-left quarter
        fr = new FrameRenderer(ctx, 100, 100);
        Matrix half = new Matrix();
        half.setScale(0.5f, 0.5f);
        fr.drawBitmap(solid(10, 10, Color.RED), half);
        // In output pixels the quarter spans 0 to 50 on each axis, so (25, 25) is red and (75, 75)
        // is still transparent.
        assertEquals(Color.RED, fr.getBitmap().getPixel(25, 25));
        assertEquals(0, fr.getBitmap().getPixel(75, 75));
        // The four corner points sit at ±1 on both axes, so the image spreads over the whole frame
        // and also covers (75, 75).
        fr.drawBitmap(solid(10, 10, Color.BLUE), FrameRenderer.createAffineTransformMatrixFromPoints(
                new PointF(1, -1), new PointF(1, 1), new PointF(-1, 1), new PointF(-1, -1)));
        assertEquals(Color.BLUE, fr.getBitmap().getPixel(75, 75));
        // turned half round, the image's top-right corner goes to A, at the bottom left
        float[] corner = {320, 0};
        FrameRenderer.createAffineTransformMatrixFromPoints(new PointF(-1, 1), new PointF(-1, -1), new PointF(1, -1), new PointF(1, 1)).mapPoints(corner);
        assertArrayEquals(new float[] {0, 320}, corner, 0.01f);
    }

    @Test
    public void masksGradientsAndShadows() {
        Bitmap mask = solid(10, 10, Color.WHITE);
        // The mask is white on its left half and black on its right half.
        for (int y = 0; y < 10; y++) for (int x = 5; x < 10; x++) mask.setPixel(x, y, Color.BLACK);
        Bitmap red = solid(10, 10, Color.RED);
        // For both values of the grey flag, apply keeps the image where the mask is white and
        // clears it where the mask is black; clip does the reverse.
        for (boolean grey : new boolean[] {true, false}) {
            Bitmap kept = FrameRenderer.applyMaskOnImage(red, mask, grey);
            assertEquals(Color.RED, kept.getPixel(1, 1));
            assertEquals(0, Color.alpha(kept.getPixel(8, 1)));
            Bitmap cut = FrameRenderer.clipMaskOnImage(red, mask, grey);
            assertEquals(0, Color.alpha(cut.getPixel(1, 1)));
            assertEquals(Color.RED, cut.getPixel(8, 1));
        }
        Bitmap half = solid(10, 10, 0);
        // The alpha source is opaque black on its left half and transparent on its right half.
        for (int y = 0; y < 10; y++) for (int x = 0; x < 5; x++) half.setPixel(x, y, Color.BLACK);
        // applyAlphaOnImage keeps the image where the source is opaque and gives 0 where it is
        // not; clipAlphaOnImage keeps the other side.
        assertEquals(Color.RED, FrameRenderer.applyAlphaOnImage(red, half).getPixel(1, 1));
        assertEquals(0, FrameRenderer.applyAlphaOnImage(red, half).getPixel(8, 1));
        assertEquals(Color.RED, FrameRenderer.clipAlphaOnImage(red, half).getPixel(8, 1));
        // A null image gives null instead of throwing.
        assertNull(FrameRenderer.applyAlphaOnImage(null, half));

        // With 0, 0 to 1, 0 the gradient runs left to right across the width, red near x 2 and
        // blue near x 97, and the null last argument is accepted.
        Bitmap linear = FrameRenderer.createLinearGradient(100, 10, 0, 0, 1, 0, new int[] {Color.RED, Color.BLUE}, null);
        assertTrue(Color.red(linear.getPixel(2, 5)) > 240 && Color.blue(linear.getPixel(97, 5)) > 240);
        // The three 0.5 values put the white centre in the middle, so (50, 50) is near white and
        // the corner (1, 1), past the radius, is near black.
        Bitmap radial = FrameRenderer.createRadialGradient(100, 100, 0.5f, 0.5f, 0.5f, new int[] {Color.WHITE, Color.BLACK}, null);
        assertTrue(Color.red(radial.getPixel(50, 50)) > 240 && Color.red(radial.getPixel(1, 1)) < 10);
        // A colour array with one entry gives a solid fill of that colour.
        assertEquals(Color.GREEN, FrameRenderer.createLinearGradient(4, 4, 0, 0, 1, 1, new int[] {Color.GREEN}, null).getPixel(2, 2));

        Bitmap dot = solid(40, 40, 0);
        // A 10x10 red square at 10 to 19 on a transparent 40x40 canvas.
        for (int y = 10; y < 20; y++) for (int x = 10; x < 20; x++) dot.setPixel(x, y, Color.RED);
        // The two 10s move the blue shadow to 20 to 29, so (25, 25) is blue; with false the square
        // itself is not drawn, and (15, 15) stays transparent.
        Bitmap shadow = FrameRenderer.drawShadowAsAlphaBitmap(dot, Color.BLUE, 10, 10, 1, 1f, false);
        assertEquals(Color.BLUE, shadow.getPixel(25, 25));
        assertEquals(0, shadow.getPixel(15, 15));
        // Passing true also draws the square over its shadow, so (12, 12) stays red.
        assertEquals(Color.RED, FrameRenderer.drawShadowAsAlphaBitmap(dot, Color.BLUE, 10, 10, 1, 1f, true).getPixel(12, 12));
    }

    @Test
    public void textLayoutsAndTheirBounds() {
        // A null text gives no layout.
        assertNull(FrameRenderer.createTextLayout(320, 320, null, Typeface.DEFAULT, Color.RED, false, 0.5f, 0.1f, 2, 60, 20, 4, 0));
        FrameRenderer.TextLayout layout = FrameRenderer.createTextLayout(320, 320, "Hello wide world", Typeface.DEFAULT, Color.RED, true, 0.5f, 0.1f, 2, 60, 20, 4, 0);
        float[] bounds = layout.getTextBoundCoordinates();
        assertEquals(8, bounds.length);
        RectF region = layout.getTextRegion();
        // The bounds are four x, y corners, eight floats, lying in the text region; the third
        // corner is pulled in by 1 because RectF.contains leaves out the right and bottom edges.
        assertTrue(region.contains(bounds[0], bounds[1]) && region.contains(bounds[4] - 1, bounds[5] - 1));

        FrameRenderer fr = new FrameRenderer(ctx, 160, 160);
        // The layout was made for 320x320 but draws into a 160x160 frame; more than 100 red pixels
        // show that the text reaches it.
        fr.drawTextLayout(layout);
        assertTrue(TemplateRendererTest.count(fr.getBitmap(), Color.RED) > 100);
        // The alpha-bitmap variant with an identity matrix draws the same text in its own colour.
        Bitmap alpha = FrameRenderer.drawTextLayoutAsAlphaBitmap(160, 160, layout, new Matrix());
        assertTrue(TemplateRendererTest.count(alpha, Color.RED) > 100);

        FrameRenderer.TextLayout boxed = FrameRenderer.createTextLayout(320, 320, new RectF(20, 20, 300, 80), "Hi there", Typeface.DEFAULT, Color.BLUE, false, 40, 10);
        float[] box = boxed.getTextBoundCoordinates();
        // The boxed form keeps the text inside the rectangle: the first x and the bottom y stay
        // within a pixel of the box.
        assertTrue(box[0] >= 19 && box[5] <= 81);
        // a box lower than the text at its smallest size still lays the text out
        box = FrameRenderer.createTextLayout(320, 320, new RectF(20, 20, 300, 25), "Hi there", Typeface.DEFAULT, Color.BLUE, false, 40, 10).getTextBoundCoordinates();
        // The text still spans more than 20 units across, though the box is only 5 high.
        assertTrue(box[2] - box[0] > 20);

        // bound coordinates follow the output size and the matrix
        float[] points = {0, 0, 320, 0, 320, 320, 0, 320};
        Matrix half = new Matrix();
        half.setScale(0.5f, 0.5f);
        // Going from the 320 base to 640 doubles the points and the half matrix halves them, so
        // they come back unchanged.
        FrameRenderer.mapBoundCoordinates(points, 320, 320, 640, 640, half);
        assertArrayEquals(new float[] {0, 0, 320, 0, 320, 320, 0, 320}, points, 0.01f);
        // The third point is (320, 320), so the flat array is read in pairs as x, y.
        assertEquals(new PointF(320, 320), FrameRenderer.getPointsFromCoordinates(points)[2]);
    }

    @Test
    public void filtersGiveABitmapOfTheInputSize() {
        Bitmap src = solid(30, 20, Color.RED);
        // Every filter path (single, grouped, blended with a second image, and in place on a
        // renderer) must return a bitmap of the input's 30x20 size.
        Bitmap out = FrameRenderer.applyFilterOnImage(ctx, src, new GPUImageSepiaFilter(1f));
        assertEquals(Arrays.asList(30, 20), Arrays.asList(out.getWidth(), out.getHeight()));
        List<GPUImageFilter> filters = Arrays.<GPUImageFilter>asList(new GPUImageSepiaFilter(1f), new GPUImageSepiaFilter(0.5f));
        out = FrameRenderer.applyFilterGroupOnImage(ctx, src, filters);
        assertEquals(Arrays.asList(30, 20), Arrays.asList(out.getWidth(), out.getHeight()));
        out = FrameRenderer.applyFilterOnImage(ctx, src, solid(30, 20, Color.BLUE), new GPUImageColorBurnBlendFilter());
        assertEquals(Arrays.asList(30, 20), Arrays.asList(out.getWidth(), out.getHeight()));
        FrameRenderer fr = new FrameRenderer(ctx, 30, 20);
        fr.applyFilter(new GPUImageSepiaFilter(1f));
        fr.applyFilterGroup(filters);
        assertEquals(Arrays.asList(30, 20), Arrays.asList(fr.getBitmap().getWidth(), fr.getBitmap().getHeight()));
    }
}
