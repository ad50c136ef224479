/*
 * Renders a one-dimensional Gaussian blur of the input's alpha channel as a tinted, premultiplied
 * overlay, adding a strength curve, an inner/outer mode and a colour to the improved 1D blur
 * filter it extends. The blur length is fixed at construction by splicing the inherited mBlurSize
 * into the fragment shader source between two string constants. The other three settings are GL
 * uniforms. onInit looks up their locations, onInitialized writes the stored values, and each
 * setter stores its value and passes it to setFloat or setFloatVec3.
 */
package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;

public class MumphGPUImageGaussianBlurImprovedInnerOuter1DFilter extends MumphGPUImageGaussianBlurImproved1DFilter {
    /**
     * Head of the fragment shader, ending in the middle of the blurSize constant declaration. main
     * branches on innerOuter. Mode 0 uses the blurred sum as alpha everywhere. Mode 1 draws only
     * where the input's red exceeds 0.95, with alpha 1 - sum. Mode 2 draws only where red is below
     * 0.95, with alpha clamp(2 * sum, 0, 1), so a sum of 0.3 gives 0.6 and 0.7 clamps to 1.0. In
     * every drawn case rgb is filterColor times alpha, and skipped pixels are fully transparent.
     */
    public static final String GAUSSIAN_BLUR_INNER_OUTER_1D_FRAGMENT_SHADER = ""
            + "precision mediump float;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D gaussianTableTexture;\n" +
            "\n" +
            "uniform highp float texelWidthOffset;\n" +
            "uniform highp float texelHeightOffset;\n" +
            "uniform highp float xOffset;\n" +
            "uniform highp float yOffset;\n" +
            "uniform highp float extraYOffset;\n" +
            "uniform highp float strengthEnhance;\n" +
            "\n" +
            "uniform highp float innerOuter;\n" +
            "uniform highp vec3 filterColor;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "float sumOfGaussianSampling();\n" +
            "\n" +
            "void main() {\n" +
            "    if (innerOuter==0.0)\n" +
            "    {\n" +
            "        float sum = sumOfGaussianSampling ();\n" +
            "        float a = sum;\n" +
            "        gl_FragColor.rgb = filterColor * a;\n" +
            "        gl_FragColor.a = a;\n" +
            "    }\n" +
            "\n" +
            "    /*\n" +
            "    if (innerOuter==1.0)\n" +
            "    {\n" +
            "        if (texture2D(inputImageTexture,textureCoordinate).r < 0.95)\n" +
            "        {\n" +
            "            float sum = sumOfGaussianSampling ();\n" +
            "            float a = sum;\n" +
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
            "            float sum = sumOfGaussianSampling ();\n" +
            "            float a = 1.0-sum;\n" +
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
            "            float sum = sumOfGaussianSampling ();\n" +
            "            float a = clamp(2.0*sum, 0.0, 1.0);\n" +
            "            gl_FragColor.rgb = filterColor * a;\n" +
            "            gl_FragColor.a = a;\n" +
            "        }\n" +
            "        else\n" +
            "            gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
            "    }\n" +
            "\n" +
            "    // gl_FragColor = sum;\n" +
            "    //   gl_FragColor = vec4(sum.rgb, 0.5);\n" +
            "}\n" +
            "\n" +
            "const mediump float blurSize = "
            ;

    /**
     * Tail of the fragment shader, which opens with the fractional part and semicolon of the
     * blurSize literal, so a size rendered as 9 yields "const mediump float blurSize = 9.0;".
     * sumOfGaussianSampling reads only alpha. It takes a centre tap weighted by the table texel at
     * x 0, then for i from 1 to int(blurSize) - 1 a pair of taps at plus and minus i steps, each
     * weighted by the table at i / blurSize; blurSize 3 gives 5 taps. The sum is raised to 1 /
     * strengthEnhance, so strengthEnhance 2 turns 0.25 into 0.5.
     */
    public static final String GAUSSIAN_BLUR_INNER_OUTER_1D_GAUSSIAN_SAMPLING =
            ".0;\n" +
                    "\n" +
                    "float sumOfGaussianSampling() {\n" +
                    "    highp vec2 sampleTextureCoordinate = textureCoordinate;\n" +
                    "    sampleTextureCoordinate.y += extraYOffset;\n" +
                    "    // Calculate the positions for the blur\n" +
                    "    highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
                    "    float sum = 0.0;\n" +
                    "\n" +
                    "    float gaussianWeight = texture2D(gaussianTableTexture, vec2(0.0, 0.0)).a;\n" +
                    "    highp vec2 blurCoordinate = sampleTextureCoordinate + vec2(xOffset, yOffset);\n" +
                    "    sum += texture2D(inputImageTexture, blurCoordinate).a * gaussianWeight;\n" +
                    "\n" +
                    "    for (int i = 1; i < int(blurSize); i++) {\n" +
                    "        gaussianWeight = texture2D(gaussianTableTexture, vec2(float(i)/blurSize, 0.0)).a;\n" +
                    "        highp vec2 blurStep = float(i) * singleStepOffset;\n" +
                    "        blurCoordinate = sampleTextureCoordinate + blurStep + vec2(xOffset, yOffset);\n" +
                    "        sum += texture2D(inputImageTexture, blurCoordinate).a * gaussianWeight;\n" +
                    "        blurCoordinate = sampleTextureCoordinate - blurStep + vec2(xOffset, yOffset);\n" +
                    "        sum += texture2D(inputImageTexture, blurCoordinate).a * gaussianWeight;\n" +
                    "    }\n" +
                    "\n" +
                    "    // enhance the final result\n" +
                    "    sum = pow ( sum, 1.0/strengthEnhance );\n" +
                    "\n" +
                    "    return sum;\n" +
                    "}\n";


    /**
     * These values are kept so onInitialized can write them once the uniform locations exist, and
     * each Location field holds the handle fetched in onInit.
     */
    private float mStrengthEnhance;
    private int mStrengthEnhanceLocation;
    private float mInnerOuter;
    private int mInnerOuterLocation;
    private float[] mFilterColor;
    private int mFilterColorLocation;

    /**
     * With blur size 1 the shader loop runs zero times, so only the centre tap counts.
     * strengthEnhance 1 leaves the sum unchanged, and innerOuter 0 tints every pixel.
     */
    public MumphGPUImageGaussianBlurImprovedInnerOuter1DFilter() {
        this(1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, new float [] { 0.48f, 0.36f, 0.24f });
    }


    /**
     * innerOuter is compared for exact equality in the shader, so only 0, 1 or 2 select an output
     * branch; filterColor is stored by reference, not copied.
     */
    public MumphGPUImageGaussianBlurImprovedInnerOuter1DFilter(float xFactor, float yFactor, float blurSize, float xOffset, float yOffset, float extraYOffset, float strengthEnhance, float innerOuter, float[] filterColor) {
        super(xFactor, yFactor, blurSize, xOffset, yOffset, extraYOffset, false);
        mStrengthEnhance = strengthEnhance;
        mInnerOuter = innerOuter;
        mFilterColor = filterColor;

        // The blur size is baked into the shader source as a constant
        String GAUSSIAN_BLUR_INNER_OUTER_1D_FRAGMENT_SHADER_COMBINE= new StringBuilder()
                .append (GAUSSIAN_BLUR_INNER_OUTER_1D_FRAGMENT_SHADER)
                .append (mBlurSize)
                .append (GAUSSIAN_BLUR_INNER_OUTER_1D_GAUSSIAN_SAMPLING)
                .toString();

        // The vertex shader passes positions through unchanged and forwards the texture coordinate
        // that the fragment stages offset and sample.
        setShaders("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", GAUSSIAN_BLUR_INNER_OUTER_1D_FRAGMENT_SHADER_COMBINE);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Locations are read from getProgram() after super.onInit(); onInitialized and the setters
        // write through these handles.
        mStrengthEnhanceLocation = GLES20.glGetUniformLocation(getProgram(), "strengthEnhance");
        mInnerOuterLocation = GLES20.glGetUniformLocation(getProgram(), "innerOuter");
        mFilterColorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Writes the values captured at construction or by setter calls made before
        // initialization.
        setFloat(mStrengthEnhanceLocation, mStrengthEnhance);
        setFloat(mInnerOuterLocation, mInnerOuter);
        setFloatVec3(mFilterColorLocation, mFilterColor);
    }

    public void setStrengthEnhance(float strengthEnhance) {
        mStrengthEnhance = strengthEnhance;
        setFloat(mStrengthEnhanceLocation, mStrengthEnhance);
    }

    public void setInnerOuter(float innerOuter) {
        mInnerOuter = innerOuter;
        setFloat(mInnerOuterLocation, mInnerOuter);
    }

    /**
     * The array is stored without copying and read as three floats for the vec3 uniform, so later
     * changes by the caller reach this field.
     */
    public void setColor(float[] color) {
        mFilterColor = color;
        setFloatVec3(mFilterColorLocation, mFilterColor);
    }

}
