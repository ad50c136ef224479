/*
 * Dilates the alpha of the input along one axis and fills the result with a single colour. The
 * constructor turns the float dilation size into a tap count and splices it into the fragment
 * shader source as a constant, so the size is fixed once the filter is built. onInit looks up the
 * uniform locations, onInitialized uploads the offsets and colour, and both onInitialized and
 * onOutputSizeChanged convert the axis factors into per-texel steps from the output size. The
 * setters change offsets or colour after construction.
 */
package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GPUImageFilter;

/**
 * One-dimensional dilation of the alpha of a mask image, or an image with alpha layer.
 * Also, it takes in the color used to fill the dilated area.
 */
public class MumphGPUImageColorDilation1DFilter extends GPUImageFilter {

    /**
     * Start of the fragment source; the integer tap count is appended directly after it, then
     * COLOR_DILATION_FRAGMENT_SHADER completes the statement, because the shader's loop bound must
     * be a compile-time constant.
     */
    public static final String COLOR_DILATION_FRAGMENT_SIZE =
            "precision mediump float;\n" +
                    "\n" +
                    "const mediump int dilationSize = ";
    /**
     * For each i up to dilationSize the shader reads alpha at i steps on both sides of the centre,
     * keeps the maximum and stops early once it reaches 1.0. The output colour is filterColor
     * scaled by that alpha, with the same alpha kept.
     */
    public static final String COLOR_DILATION_FRAGMENT_SHADER =
            ";\n" +
                    "\n" +
                    "uniform vec3 filterColor;\n" +
                    "uniform highp float texelWidthOffset;\n" +
                    "uniform highp float texelHeightOffset;\n" +
                    "\n" +
                    "varying vec2 centerTextureCoordinate;\n" +
                    "\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    vec2 stepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
                    "\n" +
                    "    lowp float maxIntensity = texture2D(inputImageTexture, centerTextureCoordinate).a;\n" +
                    "\n" +
                    "    for (int i = 1; i <= dilationSize; i++) {\n" +
                    "        vec2 dilationStep = float(i) * stepOffset;\n" +
                    "        vec2 dilationCoordinate = centerTextureCoordinate + dilationStep;\n" +
                    "        lowp float intensity = texture2D(inputImageTexture, dilationCoordinate).a;\n" +
                    "        maxIntensity = max(maxIntensity, intensity);\n" +
                    "        dilationCoordinate = centerTextureCoordinate - dilationStep;\n" +
                    "        intensity = texture2D(inputImageTexture, dilationCoordinate).a;\n" +
                    "        maxIntensity = max(maxIntensity, intensity);\n" +
                    "\n" +
                    "        if ( maxIntensity >= 1.0 ) {\n" +
                    "            break;\n" +
                    "        }\n" +
                    "    }\n" +
                    "\n" +
                    "    gl_FragColor.rgb = filterColor * maxIntensity;\n" +
                    "    gl_FragColor.a = maxIntensity;\n" +
                    "}";
    /**
     * Shifts the centre sampling coordinate by xOffset and yOffset in texture-coordinate units, so
     * the dilated shape can be displaced.
     */
    public static final String COLOR_DILATION_VERTEX_SHADER =
            "attribute vec4 position;\n" +
                    "attribute vec2 inputTextureCoordinate;\n" +
                    "\n" +
                    "uniform highp float xOffset;\n" +
                    "uniform highp float yOffset;\n" +
                    "\n" +
                    "varying vec2 centerTextureCoordinate;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "\n" +
                    "    centerTextureCoordinate = inputTextureCoordinate + vec2(xOffset, yOffset);\n" +
                    "}";

    private int mTexelWidthOffsetLocation;
    private int mTexelHeightOffsetLocation;
    private int mXOffsetLocation;
    private int mYOffsetLocation;
    /**
     * Tap count per side rather than a uniform location; it only affects the shader built in the
     * constructor.
     */
    private int mDilationSize;
    private int mFilterColorLocation;

    private float[] mFilterColor;
    /**
     * Multipliers for the per-texel step: (1,0) samples horizontally and (0,1) vertically, because
     * a zero factor makes that axis's step zero.
     */
    private float mXFactor;
    private float mYFactor;
    private float mXOffset;
    private float mYOffset;


    public MumphGPUImageColorDilation1DFilter() {
        this(1.0f, 0.0f, 0.0f, new float[]{0.48f, 0.36f, 0.24f}, 1.0f, 0.0f);
    }

    public MumphGPUImageColorDilation1DFilter(float dilationSize, float xOffset, float yOffset, float[] filterColor, float xFactor, float yFactor) {
        super();
        configDilationSize(dilationSize);

        mXFactor = xFactor;
        mYFactor = yFactor;
        mXOffset = xOffset;
        mYOffset = yOffset;
        mFilterColor = filterColor;

        // Integer concatenation writes the count as a GLSL int literal, for example "const mediump
        // int dilationSize = 5;".
        String fragmentShader = COLOR_DILATION_FRAGMENT_SIZE + mDilationSize + COLOR_DILATION_FRAGMENT_SHADER;
        setShaders(COLOR_DILATION_VERTEX_SHADER, fragmentShader);
    }

    /**
     * Derives the tap count as ceil(4 * size) + 1: size 1.0 gives 5, 0.3 gives ceil(1.2) + 1 = 3,
     * 0.0 gives 1, and any negative size also gives 1.
     */
    protected void configDilationSize(float dilationSize) {
        if (dilationSize < 0.0f) {
            mDilationSize = 1;
        } else {
            mDilationSize = (int) Math.ceil(4.0f * dilationSize) + 1;
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        mTexelWidthOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        mTexelHeightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        mXOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "xOffset");
        mYOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "yOffset");
        mFilterColorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Skips the step computation while no output width is known, which would otherwise divide
        // by zero; only the width is checked.
        if (getOutputWidth() != 0) {
            updateTexelOffsetValues();
        }
        setFloat(mXOffsetLocation, mXOffset);
        setFloat(mYOffsetLocation, mYOffset);
        setFloatVec3(mFilterColorLocation, mFilterColor);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        updateTexelOffsetValues();
    }

    private void updateTexelOffsetValues() {
        // Step per tap in texture coordinates, for example xFactor 1 over a width of 1080 gives
        // 1/1080, exactly one texel.
        float texelWidthOffset = mXFactor / getOutputWidth();
        float texelHeightOffset = mYFactor / getOutputHeight();
        setFloat(mTexelWidthOffsetLocation, texelWidthOffset);
        setFloat(mTexelHeightOffsetLocation, texelHeightOffset);
    }

    public void setXOffset(float xOffset) {
        // Both the field and the uniform are updated, so the value also survives re-initialisation
        // through onInitialized.
        mXOffset = xOffset;
        setFloat(mXOffsetLocation, mXOffset);
    }

    public void setYOffset(float yOffset) {
        mYOffset = yOffset;
        setFloat(mYOffsetLocation, mYOffset);
    }

    public void setColor(float[] color) {
        // The array is stored by reference, so later changes by the caller affect the next upload.
        mFilterColor = color;
        setFloatVec3(mFilterColorLocation, mFilterColor);
    }
}
