/*
 * Builds a dilation shader whose loop bound is the radius written into the source, then steps
 * along one axis by a texel offset derived from the output size. The two factors choose the axis,
 * and onOutputSizeChanged divides them by the width and height to set the step. Running one
 * instance with (1, 0) and another with (0, 1) in sequence takes the maximum over a square of side
 * 2 × radius + 1, because a maximum can be split by axis.
 */
package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GPUImageFilter;

/**
 * One-dimensional dilation: each pixel takes the channel-wise maximum of the 2 × radius + 1
 * pixels along one axis, so shapes grow by radius pixels and keep their colour.
 */
public class MumphGPUImageDilation1DFilter extends GPUImageFilter {

    /**
     * Split so the radius can be spliced in as a constant loop bound, as GLSL ES 1.00 needs.
     */
    public static final String DILATION_FRAGMENT_RADIUS =
            "precision mediump float;\n" +
                    "\n" +
                    "const mediump int dilationRadius = ";
    /**
     * Radius 2 reads 5 texels: the centre plus two on each side. Radius 0 skips the loop and
     * copies the input.
     */
    public static final String DILATION_FRAGMENT_SHADER =
            ";\n" +
                    "\n" +
                    "uniform highp float texelWidthOffset;\n" +
                    "uniform highp float texelHeightOffset;\n" +
                    "\n" +
                    "varying highp vec2 textureCoordinate;\n" +
                    "\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    highp vec2 stepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
                    "    lowp vec4 maxValue = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "\n" +
                    "    for (int i = 1; i <= dilationRadius; i++) {\n" +
                    "        highp vec2 dilationStep = float(i) * stepOffset;\n" +
                    "        maxValue = max(maxValue, texture2D(inputImageTexture, textureCoordinate + dilationStep));\n" +
                    "        maxValue = max(maxValue, texture2D(inputImageTexture, textureCoordinate - dilationStep));\n" +
                    "    }\n" +
                    "\n" +
                    "    gl_FragColor = maxValue;\n" +
                    "}";

    private int mTexelWidthOffsetLocation;
    private int mTexelHeightOffsetLocation;
    /**
     * The factors pick the axis: (1, 0) steps along x and (0, 1) along y.
     */
    private float mXFactor;
    private float mYFactor;

    public MumphGPUImageDilation1DFilter(int radius, float xFactor, float yFactor) {
        // The radius becomes part of the source, so each radius compiles its own program.
        super(NO_FILTER_VERTEX_SHADER, DILATION_FRAGMENT_RADIUS + radius + DILATION_FRAGMENT_SHADER);
        mXFactor = xFactor;
        mYFactor = yFactor;
    }

    @Override
    public void onInit() {
        super.onInit();
        mTexelWidthOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        mTexelHeightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // The offsets rely on the locations onInit found, so onInit must run first. For width 1080
        // and factor 1 the step is 1/1080, one texel, while factor 0 gives no step on that axis.
        setFloat(mTexelWidthOffsetLocation, mXFactor / width);
        setFloat(mTexelHeightOffsetLocation, mYFactor / height);
    }
}
