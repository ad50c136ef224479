/*
 * Runs one axis of a fixed 9-tap Gaussian blur over the source alpha as a single GPUImage pass.
 * The constructor only stores the axis factors, blur size and offsets. onInit looks up the uniform
 * locations in the program, and onInitialized then pushes the stored values. The one-texel step is
 * the axis factor divided by the output width or height, so it is recomputed whenever the output
 * size changes. The setters store a value and send it at once, and the stored copy is what
 * onInitialized sends again.
 */
package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GPUImageFilter;

/**
 * First pass of MumphGPUImageGaussianBlurFilter: the same 9-tap, one-axis blur of the source alpha
 * as MumphGPUImageGaussianBlurInnerOuter1DFilter, spread by blurSize and shifted by the offsets.
 * The blurred alpha goes to the output alpha, and the unshifted source alpha to the output colour,
 * where the inner/outer pass tests its red for the inside of the shape.
 */
public class MumphGPUImageGaussianBlur1DFilter extends GPUImageFilter {

    /**
     * Tap i is offset by (i − 4) steps, so the nine taps span −4 to +4 steps around the pixel.
     * Every tap is also moved by xOffset, yOffset and extraYOffset (the last on y only). The
     * weights 0.05, 0.09, 0.12, 0.15, 0.18, … add up to exactly 1.0. The shape value is read at
     * the unshifted textureCoordinate. Example: a 100-wide output with xFactor 1 and blurSize 2
     * gives a step of 0.02 in u, so the taps reach ±0.08.
     */
    public static final String GAUSSIAN_BLUR_1D_FRAGMENT_SHADER = ""
            + "precision mediump float;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "const int GAUSSIAN_SAMPLES = 9;\n" +
            "\n" +
            "uniform highp float texelWidthOffset;\n" +
            "uniform highp float texelHeightOffset;\n" +
            "uniform highp float blurSize;\n" +
            "uniform highp float xOffset;\n" +
            "uniform highp float yOffset;\n" +
            "uniform highp float extraYOffset;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "void main() {\n" +
            "    lowp float sum = 0.0;\n" +
            "\n" +
            "    highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];\n" +
            "    highp vec2 sampleTextureCoordinate = textureCoordinate;\n" +
            "    sampleTextureCoordinate.y += extraYOffset;\n" +
            "\n" +
            "    highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset) * blurSize;\n" +
            "\n" +
            "    for (int i = 0; i < GAUSSIAN_SAMPLES; i++) {\n" +
            "        int multiplier = (i - ((GAUSSIAN_SAMPLES - 1) / 2));\n" +
            "        highp vec2 blurStep = float(multiplier) * singleStepOffset;\n" +
            "        blurCoordinates[i] = sampleTextureCoordinate + blurStep + vec2(xOffset, yOffset);\n" +
            "    }\n" +
            "\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[0]).a * 0.05;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[1]).a * 0.09;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[2]).a * 0.12;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[3]).a * 0.15;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[4]).a * 0.18;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[5]).a * 0.15;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[6]).a * 0.12;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[7]).a * 0.09;\n" +
            "    sum += texture2D(inputImageTexture, blurCoordinates[8]).a * 0.05;\n" +
            "\n" +
            "    lowp float shape = texture2D(inputImageTexture, textureCoordinate).a;\n" +
            "    gl_FragColor = vec4(vec3(shape), sum);\n" +
            "}";

    /**
     * Multipliers of one texel per axis: 0 switches that axis off, and 1 makes it step one texel
     * times blurSize.
     */
    private float mXFactor;
    private float mYFactor;
    private float mBlurSize;
    private int mTexelWidthOffsetLocation;
    private int mTexelHeightOffsetLocation;
    private int mBlurSizeLocation;

    /**
     * Offsets are in texture coordinates, not texels, and the shader adds them to every blur tap
     * but not to the shape sample.
     */
    private float mXOffset;
    private int mXOffsetLocation;
    private float mYOffset;
    private int mYOffsetLocation;
    private float mExtraYOffset;
    private int mExtraYOffsetLocation;

    /**
     * xFactor 0 and yFactor 1 give a vertical pass; the step is one texel times blurSize.
     */
    public MumphGPUImageGaussianBlur1DFilter(float xFactor, float yFactor, float blurSize, float xOffset, float yOffset, float extraYOffset) {
        // The uniform locations are not known yet, so the values wait here until onInitialized
        // sends them.
        super(NO_FILTER_VERTEX_SHADER, GAUSSIAN_BLUR_1D_FRAGMENT_SHADER);
        mXFactor = xFactor;
        mYFactor = yFactor;
        mBlurSize = blurSize;
        mXOffset = xOffset;
        mYOffset = yOffset;
        mExtraYOffset = extraYOffset;
    }

    @Override
    public void onInit() {
        super.onInit();
        // These are looked up after super.onInit so that getProgram names the program this filter
        // draws with.
        mTexelWidthOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        mTexelHeightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        mBlurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "blurSize");
        mXOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "xOffset");
        mYOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "yOffset");
        mExtraYOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "extraYOffset");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The step is skipped while the width is still 0, because dividing by a zero size gives an
        // infinite or NaN step. onOutputSizeChanged sets the step once a size arrives.
        if (getOutputWidth() != 0) {
            updateTexelOffsetValues();
        }
        setFloat(mBlurSizeLocation, mBlurSize);
        setFloat(mXOffsetLocation, mXOffset);
        setFloat(mYOffsetLocation, mYOffset);
        setFloat(mExtraYOffsetLocation, mExtraYOffset);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Example: an output 400 high with yFactor 1 gives a height step of 0.0025.
        updateTexelOffsetValues();
    }

    public void setBlurSize(float blurSize) {
        // The stored copy lets onInitialized send the current value again when the filter is set
        // up anew.
        mBlurSize = blurSize;
        setFloat(mBlurSizeLocation, mBlurSize);
    }

    public void setXOffset(float xOffset) {
        mXOffset = xOffset;
        setFloat(mXOffsetLocation, mXOffset);
    }

    public void setYOffset(float yOffset) {
        mYOffset = yOffset;
        setFloat(mYOffsetLocation, mYOffset);
    }

    public void setExtraYOffset(float extraYOffset) {
        mExtraYOffset = extraYOffset;
        setFloat(mExtraYOffsetLocation, mExtraYOffset);
    }

    private void updateTexelOffsetValues() {
        // With factors 0 and 1 on a 200 × 400 output, this sends (0, 0.0025), which the shader
        // then scales by blurSize.
        setFloat(mTexelWidthOffsetLocation, mXFactor / getOutputWidth());
        setFloat(mTexelHeightOffsetLocation, mYFactor / getOutputHeight());
    }
}
