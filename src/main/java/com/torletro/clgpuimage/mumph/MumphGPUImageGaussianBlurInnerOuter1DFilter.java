/*
 * Renders a fixed nine-tap one-dimensional Gaussian blur of the input's alpha channel as a tinted,
 * premultiplied overlay. It uses the same three inner/outer modes as the improved variant, but
 * without its weight table or strength curve. Tap spacing comes from xFactor and yFactor divided
 * by the output size, then scaled in the shader by blurSize. onInit looks up uniform locations,
 * onInitialized writes the stored values, onOutputSizeChanged recomputes the per-texel offsets,
 * and each setter stores its value and writes its uniform.
 */
package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GPUImageFilter;

public class MumphGPUImageGaussianBlurInnerOuter1DFilter extends GPUImageFilter {
    /**
     * The nine weights are symmetric and add to exactly 1.0 (0.05+0.09+0.12+0.15 twice, plus
     * 0.18), so a fully opaque neighbourhood gives a sum of 1. Tap i sits (i - 4) steps from the
     * shifted coordinate, covering -4 to +4. Mode 0 uses the sum as alpha everywhere. Mode 1 draws
     * only where the input's red exceeds 0.95, with alpha 1 - sum. Mode 2 draws only where red is
     * below 0.95, with alpha clamp(2 * sum), so a sum of 0.3 gives 0.6. rgb is filterColor times
     * alpha, and skipped pixels are transparent.
     */
    public static final String GAUSSIAN_BLUR_INNER_OUTER_1D_FRAGMENT_SHADER = ""
            + "precision mediump float;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float innerOuter;\n" +
            "uniform highp vec3 filterColor;\n" +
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
            "    // Calculate the positions for the blur\n" +
            "    int multiplier = 0;\n" +
            "    highp vec2 blurStep;\n" +
            "    highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset) * blurSize;\n" +
            "\n" +
            "    for (int i = 0; i < GAUSSIAN_SAMPLES; i++) {\n" +
            "        multiplier = (i - ((GAUSSIAN_SAMPLES - 1) / 2));\n" +
            "        // Blur in x (horizontal)\n" +
            "        blurStep = float(multiplier) * singleStepOffset;\n" +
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
            "    if (innerOuter==0.0)\n" +
            "    {\n" +
            "        lowp float a = sum;\n" +
            "        gl_FragColor.rgb = filterColor * a;\n" +
            "        gl_FragColor.a = a;\n" +
            "    }\n" +
            "\n" +
            "    /*\n" +
            "    if (innerOuter==1.0)\n" +
            "    {\n" +
            "        if (texture2D(inputImageTexture,textureCoordinate).r < 0.95)\n" +
            "        {\n" +
            "            lowp float a = sum;\n" +
            "            gl_FragColor.rgb = filterColor * a;\n" +
            "            gl_FragColor.a = a;\n" +
            "        }\n" +
            "        else\n" +
            "            gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
            "    }\n" +
            "    */ \n" +
            "\n" +
            "    if (innerOuter==1.0)\n" +
            "    {\n" +
            "        if (texture2D(inputImageTexture,textureCoordinate).r > 0.95)\n" +
            "        {\n" +
            "            lowp float a = 1.0-sum;\n" +
            "            gl_FragColor.rgb = filterColor * a;\n" +
            "            gl_FragColor.a = a;\n" +
            "        }\n" +
            "        else\n" +
            "            gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
            "    }\n" +
            "\n" +
            "    if (innerOuter==2.0)\n" +
            "    {\n" +
            "        if (texture2D(inputImageTexture,textureCoordinate).r < 0.95)\n" +
            "        {\n" +
            "            lowp float a = clamp(2.0*sum, 0.0, 1.0);\n" +
            "            gl_FragColor.rgb = filterColor * a;\n" +
            "            gl_FragColor.a = a;\n" +
            "        }\n" +
            "        else\n" +
            "            gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
            "    }\n" +
            "\n" +
            "    // gl_FragColor = sum;\n" +
            "    //   gl_FragColor = vec4(sum.rgb, 0.5);\n" +
            "}";

    /**
     * xFactor and yFactor are read only when the texel offsets are recomputed, and no setter
     * changes them, so they stay fixed after construction.
     */
    private float mXFactor;
    private float mYFactor;
    private float mBlurSize;
    private int mTexelWidthOffsetLocation;
    private int mTexelHeightOffsetLocation;
    private int mBlurSizeLocation;

    /**
     * extraYOffset is added to y before the taps are laid out, and xOffset and yOffset after; both
     * end up added to every tap's coordinate, in texture units.
     */
    private float mXOffset;
    private int mXOffsetLocation;
    private float mYOffset;
    private int mYOffsetLocation;
    private float mExtraYOffset;
    private int mExtraYOffsetLocation;

    private float mInnerOuter;
    private int mInnerOuterLocation;
    private float[] mFilterColor;
    private int mFilterColorLocation;

    /**
     * xFactor 1 and yFactor 0 give a horizontal blur spaced one texel per step at blurSize 1, and
     * innerOuter 0 tints every pixel.
     */
    public MumphGPUImageGaussianBlurInnerOuter1DFilter() {
        this(1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, new float [] { 0.48f, 0.36f, 0.24f });
    }

    /**
     * filterColor is kept by reference, and innerOuter must be exactly 0, 1 or 2 to select a
     * shader branch.
     */
    public MumphGPUImageGaussianBlurInnerOuter1DFilter(float xFactor, float yFactor, float blurSize, float xOffset, float yOffset, float extraYOffset, float innerOuter, float[] filterColor) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", GAUSSIAN_BLUR_INNER_OUTER_1D_FRAGMENT_SHADER);
        mXFactor = xFactor;
        mYFactor = yFactor;
        mBlurSize = blurSize;
        mXOffset = xOffset;
        mYOffset = yOffset;
        mExtraYOffset = extraYOffset;
        mInnerOuter = innerOuter;
        mFilterColor = filterColor;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Handles are read from getProgram() after super.onInit(); onInitialized, the setters and
        // updateTexelOffsetValues all write through them.
        mTexelWidthOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        mTexelHeightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        mBlurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "blurSize");
        mXOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "xOffset");
        mYOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "yOffset");
        mExtraYOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "extraYOffset");
        mInnerOuterLocation = GLES20.glGetUniformLocation(getProgram(), "innerOuter");
        mFilterColorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Skips the texel offsets while no output width is known, since they divide by it;
        // onOutputSizeChanged supplies them once a size arrives.
        if (getOutputWidth() != 0) {
            updateTexelOffsetValues();
        }
        setFloat(mBlurSizeLocation, mBlurSize);
        setFloat(mXOffsetLocation, mXOffset);
        setFloat(mYOffsetLocation, mYOffset);
        setFloat(mExtraYOffsetLocation, mExtraYOffset);
        setFloat(mInnerOuterLocation, mInnerOuter);
        setFloatVec3(mFilterColorLocation, mFilterColor);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);

        // Recomputed on every resize because the offsets are fractions of the output size in
        // texture coordinates.
        updateTexelOffsetValues();
    }

    /**
     * blurSize multiplies the texel step inside the shader, so changing it needs no offset
     * recomputation; blurSize 2 doubles the spacing of all nine taps.
     */
    public void setBlurSize(float blurSize) {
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

    public void setInnerOuter(float innerOuter) {
        mInnerOuter = innerOuter;
        setFloat(mInnerOuterLocation, mInnerOuter);
    }

    public void setColor(float[] color) {
        mFilterColor = color;
        setFloatVec3(mFilterColorLocation, mFilterColor);
    }

    /**
     * Converts the factors into texture-coordinate steps per tap. For example, xFactor 1 on a
     * 720-pixel output gives 1/720 ≈ 0.00139, so at blurSize 1 the outermost taps sit about 0.0056
     * from the centre. yFactor 0 keeps heightOffset at 0, making the blur purely horizontal.
     */
    private void updateTexelOffsetValues() {
        final float widthOffset = mXFactor / getOutputWidth();
        final float heightOffset = mYFactor / getOutputHeight();
        setFloat(mTexelWidthOffsetLocation, widthOffset);
        setFloat(mTexelHeightOffsetLocation, heightOffset);
    }
}
