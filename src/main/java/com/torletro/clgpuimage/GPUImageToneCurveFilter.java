/*
 * Builds a per-channel lookup table on the CPU and applies it in the shader. Setting control
 * points samples a natural cubic spline at 256 inputs, then queues a GL task that packs the three
 * curves into a 256 × 1 RGBA texture. onDrawArraysPre binds that texture on unit 3 for every draw.
 * Before initialisation the setters only store the points, and onInitialized builds the first
 * table from whatever was set.
 */
package com.torletro.clgpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Maps each colour channel through its own curve. A curve is a natural cubic spline through its
 * control points (x = input, y = output, both 0..1); the three curves are sampled at 256 inputs
 * into one lookup texture, red, green and blue in its r, g and b.
 */
public class GPUImageToneCurveFilter extends GPUImageFilter {
    public static final String TONE_CURVE_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D toneCurveTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec3 color = textureColor.rgb / max(textureColor.a, 0.0001);\n" +
            "    // Texel i of 256 holds the curve at i/255; its centre is (i + 0.5)/256.\n" +
            "    highp vec3 lookup = color * (255.0 / 256.0) + 0.5 / 256.0;\n" +
            "    lowp float red = texture2D(toneCurveTexture, vec2(lookup.r, 0.5)).r;\n" +
            "    lowp float green = texture2D(toneCurveTexture, vec2(lookup.g, 0.5)).g;\n" +
            "    lowp float blue = texture2D(toneCurveTexture, vec2(lookup.b, 0.5)).b;\n" +
            "    gl_FragColor = vec4(vec3(red, green, blue) * textureColor.a, textureColor.a);\n" +
            "}";

    /**
     * Two points give a straight line, so the default curves map every input to itself.
     */
    private static final PointF[] IDENTITY = {new PointF(0.0f, 0.0f), new PointF(1.0f, 1.0f)};

    private PointF[] mRedControlPoints = IDENTITY;
    private PointF[] mGreenControlPoints = IDENTITY;
    private PointF[] mBlueControlPoints = IDENTITY;
    private int mToneCurveTextureId = NO_TEXTURE;
    private int mToneCurveTextureLocation;

    public GPUImageToneCurveFilter() {
        super(NO_FILTER_VERTEX_SHADER, TONE_CURVE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The texture is created and configured here, but it gets its contents only when the task
        // queued by updateToneCurveTexture runs.
        mToneCurveTextureLocation = GLES20.glGetUniformLocation(getProgram(), "toneCurveTexture");
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mToneCurveTextureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mToneCurveTextureId);
        // Linear filtering blends neighbouring table entries for inputs that fall between the 256
        // sample points.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        updateToneCurveTexture();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mToneCurveTextureId}, 0);
        mToneCurveTextureId = NO_TEXTURE;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mToneCurveTextureId);
        // Unit 3 matches the unit the upload uses. Unit 0 is made active again for the rest of the
        // draw.
        GLES20.glUniform1i(mToneCurveTextureLocation, 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    public void setRedControlPoints(final PointF[] points) {
        // The array is kept as given. Sampling clones it, so the caller's order is left alone.
        mRedControlPoints = points;
        updateToneCurveTexture();
    }

    public void setGreenControlPoints(final PointF[] points) {
        mGreenControlPoints = points;
        updateToneCurveTexture();
    }

    public void setBlueControlPoints(final PointF[] points) {
        mBlueControlPoints = points;
        updateToneCurveTexture();
    }

    private void updateToneCurveTexture() {
        if (!isInitialized()) {
            return;
        }
        // Sampling runs on the calling thread, and the task captures the finished arrays. A later
        // setter call therefore queues its own table instead of changing this one.
        final float[] red = sampleCurve(mRedControlPoints);
        final float[] green = sampleCurve(mGreenControlPoints);
        final float[] blue = sampleCurve(mBlueControlPoints);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                ByteBuffer table = ByteBuffer.allocateDirect(256 * 4);
                for (int i = 0; i < 256; i++) {
                    // Each 0..1 value is scaled to a byte, for example 0.5 → 127.5 → 128. Alpha is
                    // always 255.
                    table.put((byte) Math.round(red[i] * 255.0f));
                    table.put((byte) Math.round(green[i] * 255.0f));
                    table.put((byte) Math.round(blue[i] * 255.0f));
                    table.put((byte) 255);
                }
                // The buffer is rewound so the upload reads from its start.
                table.position(0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mToneCurveTextureId);
                // This unpack alignment stays set for later uploads in the context.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, table);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        });
    }

    /**
     * The curve at x = i/255 for i = 0..255, clamped to 0..1. Inputs left of the first point or
     * right of the last take that point's output; no points give the identity.
     */
    static float[] sampleCurve(final PointF[] controlPoints) {
        // Control points need distinct x values, since interval widths are divisors below. A
        // single point gives a flat curve at its output, because both end branches return that
        // point.
        PointF[] points = controlPoints.length == 0 ? IDENTITY : controlPoints.clone();
        Arrays.sort(points, new Comparator<PointF>() {
            @Override
            public int compare(PointF a, PointF b) {
                return Float.compare(a.x, b.x);
            }
        });
        int n = points.length;
        double[] secondDerivatives = secondDerivatives(points);

        float[] curve = new float[256];
        // Samples rise in x, so the interval index k only moves forward and the whole pass scans
        // the points once.
        int k = 0;
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            double y;
            if (x <= points[0].x) {
                y = points[0].y;
            } else if (x >= points[n - 1].x) {
                y = points[n - 1].y;
            } else {
                // This branch has x below the last point, so the search stops before running past
                // it.
                while (x > points[k + 1].x) {
                    k++;
                }
                double x0 = points[k].x;
                double x1 = points[k + 1].x;
                double h = x1 - x0;
                double a = (x1 - x) / h;
                double b = (x - x0) / h;
                // Linear interpolation plus the cubic correction from the second derivatives. With
                // points (0,0), (0.5,0.75) and (1,1), the middle second derivative is −3. At x =
                // 0.25, a = b = 0.5, so y = 0.375 + 0.375·3·0.25/6 = 0.42, above the straight
                // line's 0.375.
                y = a * points[k].y + b * points[k + 1].y
                        + ((a * a * a - a) * secondDerivatives[k] + (b * b * b - b) * secondDerivatives[k + 1]) * h * h / 6.0;
            }
            // The spline can overshoot between points, so values are clamped before they become
            // bytes.
            curve[i] = (float) Math.min(1.0, Math.max(0.0, y));
        }
        return curve;
    }

    /**
     * Second derivatives of the natural spline (zero at both ends), from its tridiagonal system.
     */
    private static double[] secondDerivatives(final PointF[] points) {
        int n = points.length;
        double[] m = new double[n];
        // Fewer than three points have no inner rows. All zeros turn the spline into plain linear
        // interpolation.
        if (n < 3) {
            return m;
        }
        double[] diagonal = new double[n];
        double[] rightSide = new double[n];
        double[] upper = new double[n];
        // Row i reads h0·m[i−1] + 2(h0+h1)·m[i] + h1·m[i+1] = rhs. Since m[0] is zero, row 1 needs
        // no elimination.
        for (int i = 1; i < n - 1; i++) {
            double h0 = points[i].x - points[i - 1].x;
            double h1 = points[i + 1].x - points[i].x;
            diagonal[i] = 2.0 * (h0 + h1);
            upper[i] = h1;
            rightSide[i] = 6.0 * ((points[i + 1].y - points[i].y) / h1 - (points[i].y - points[i - 1].y) / h0);
            if (i > 1) {
                // Eliminates the sub-diagonal entry h0 with the previous row.
                double factor = h0 / diagonal[i - 1];
                diagonal[i] -= factor * upper[i - 1];
                rightSide[i] -= factor * rightSide[i - 1];
            }
        }
        // Back substitution. m[n−1] stays zero, the natural end condition, so the first step uses
        // only the right side and the diagonal.
        for (int i = n - 2; i >= 1; i--) {
            m[i] = (rightSide[i] - upper[i] * m[i + 1]) / diagonal[i];
        }
        return m;
    }
}
