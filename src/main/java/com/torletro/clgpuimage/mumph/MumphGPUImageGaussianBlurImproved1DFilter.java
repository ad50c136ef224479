/*
 * Builds and runs a one-axis Gaussian blur pass whose tap count is fixed when the filter is
 * constructed. The constructor turns the blur size into a tap count and writes it into the
 * fragment shader source as a constant. onInit then finds the uniforms and uploads a one-row alpha
 * texture of tap weights built by gaussianTable. onDrawArraysPre binds that texture on unit 2 for
 * every draw, and onDestroy deletes it. onOutputSizeChanged keeps the one-texel step in line with
 * the output size. A subclass that passes ownShaders false must call setShaders itself before the
 * program is built.
 */
package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GPUImageFilter;

import java.nio.ByteBuffer;

/**
 * One-axis Gaussian blur of the source alpha with one-texel steps and as many taps as the blur
 * needs: mBlurSize taps on each side including the centre, compiled into the shader. The tap
 * weights come from gaussianTableTexture, whose alpha at u = i / mBlurSize holds the weight of
 * tap i. As a first pass it writes the blurred alpha to the output alpha and the unshifted source
 * alpha to the output colour, like MumphGPUImageGaussianBlur1DFilter.
 */
public class MumphGPUImageGaussianBlurImproved1DFilter extends GPUImageFilter {

    /**
     * The text ends right after "blurSize = " so that the constructor can append the integer tap
     * count. The next constant starts with ".0;" to make it a float literal, so 5 becomes
     * "blurSize = 5.0;".
     */
    public static final String GAUSSIAN_BLUR_IMPROVED_1D_FRAGMENT_SHADER = ""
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
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "const mediump float blurSize = ";

    /**
     * The centre tap is summed once, and taps 1 to blurSize − 1 are summed on both sides at
     * whole-texel steps. Each tap is weighted by the table's alpha at u = i / blurSize. With 5
     * taps this takes 9 samples over ±4 texels. The byte weights add up to 255, so the alpha
     * weights add up to 1.0.
     */
    public static final String GAUSSIAN_BLUR_IMPROVED_1D_SAMPLING = ".0;\n" +
            "\n" +
            "void main() {\n" +
            "    highp vec2 sampleTextureCoordinate = textureCoordinate;\n" +
            "    sampleTextureCoordinate.y += extraYOffset;\n" +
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
            "    float shape = texture2D(inputImageTexture, textureCoordinate).a;\n" +
            "    gl_FragColor = vec4(vec3(shape), sum);\n" +
            "}\n";

    /**
     * Taps on each side, the centre included: ceil(4 × blurSize) + 1, so blur size 1 gives 5
     * (9 taps spanning ±4 texels, as the fixed 9-tap blur at size 1) and 2.5 gives 11.
     */
    protected int mBlurSize;
    /**
     * Axis factors are divided by the output size with no blur scaling, because here the spread
     * comes from the tap count, not from the step.
     */
    private float mXFactor;
    private float mYFactor;
    private float mXOffset;
    private float mYOffset;
    private float mExtraYOffset;
    private int mTexelWidthOffsetLocation;
    private int mTexelHeightOffsetLocation;
    private int mXOffsetLocation;
    private int mYOffsetLocation;
    private int mExtraYOffsetLocation;
    private int mGaussianTableLocation;
    /**
     * Holds NO_TEXTURE until onInit creates the weight texture, and again once onDestroy has
     * deleted it.
     */
    private int mGaussianTableTextureId = NO_TEXTURE;

    /**
     * ownShaders is false for a subclass that sets its own shaders around mBlurSize.
     */
    public MumphGPUImageGaussianBlurImproved1DFilter(float xFactor, float yFactor, float blurSize, float xOffset, float yOffset, float extraYOffset, boolean ownShaders) {
        // This uses the constructor without shaders, since the shader text depends on mBlurSize
        // and can only be set once the count is known. A negative size gives 1 tap, so the loop
        // never runs and only the centre is sampled.
        super();
        mBlurSize = blurSize < 0.0f ? 1 : (int) Math.ceil(4.0f * blurSize) + 1;
        mXFactor = xFactor;
        mYFactor = yFactor;
        mXOffset = xOffset;
        mYOffset = yOffset;
        mExtraYOffset = extraYOffset;
        if (ownShaders) {
            // Each distinct tap count produces a different source string, and so a separate
            // compiled program.
            setShaders(NO_FILTER_VERTEX_SHADER, GAUSSIAN_BLUR_IMPROVED_1D_FRAGMENT_SHADER + mBlurSize + GAUSSIAN_BLUR_IMPROVED_1D_SAMPLING);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        mTexelWidthOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        mTexelHeightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        mXOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "xOffset");
        mYOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "yOffset");
        mExtraYOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "extraYOffset");
        mGaussianTableLocation = GLES20.glGetUniformLocation(getProgram(), "gaussianTableTexture");

        // The weight table goes up as a GL_ALPHA texture that is 2 × taps wide and 1 high.
        byte[] weights = gaussianTable(mBlurSize);
        ByteBuffer table = ByteBuffer.allocateDirect(weights.length);
        table.put(weights).position(0);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mGaussianTableTextureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGaussianTableTextureId);
        // Nearest filtering makes each lookup read one texel's weight instead of blending two.
        // Clamping keeps the lookup at u = 0 on texel 0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Alignment 1 matches the tightly packed byte buffer, whose length 2 × taps need not be a
        // multiple of 4.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, weights.length, 1, 0,
                GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, table);
        // Unbinding here means later texture calls on this unit leave the table alone.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // This is skipped while the width is still 0, to avoid a division by a zero size.
        // onOutputSizeChanged sets the step later.
        if (getOutputWidth() != 0) {
            updateTexelOffsetValues();
        }
        setFloat(mXOffsetLocation, mXOffset);
        setFloat(mYOffsetLocation, mYOffset);
        setFloat(mExtraYOffsetLocation, mExtraYOffset);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        updateTexelOffsetValues();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only another onInit creates the table again.
        GLES20.glDeleteTextures(1, new int[]{mGaussianTableTextureId}, 0);
        mGaussianTableTextureId = NO_TEXTURE;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // The table is bound on unit 2 and the sampler is pointed at it for every draw. Unit 0 is
        // then made active again so that later texture calls do not land on the table.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGaussianTableTextureId);
        GLES20.glUniform1i(mGaussianTableLocation, 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private void updateTexelOffsetValues() {
        // The step is one texel along the chosen axis: a 300-wide output with xFactor 1 gives
        // 1/300.
        setFloat(mTexelWidthOffsetLocation, mXFactor / getOutputWidth());
        setFloat(mTexelHeightOffsetLocation, mYFactor / getOutputHeight());
    }

    /**
     * The weights of taps 0..taps-1 (sigma taps / 2), in bytes that add up to 255 over all
     * 2 × taps - 1 taps. The table is 2 × taps wide and texel k holds tap ceil(k / 2), so the
     * lookup at u = i / taps, a texel border, finds tap i on either side of it.
     */
    static byte[] gaussianTable(int taps) {
        // Sigma is half the tap count, so the last tap falls just under 2 sigma. For 5 taps sigma
        // is 2.5, and tap 4 weighs exp(−1.28) ≈ 0.28 before normalising.
        double sigma = taps / 2.0;
        double[] weights = new double[taps];
        double total = 0.0;
        for (int i = 0; i < taps; i++) {
            weights[i] = Math.exp(-(i * i) / (2.0 * sigma * sigma));
            // Off-centre taps are sampled on both sides, so they count twice in the normalising
            // total. For 5 taps the total is about 5.83.
            total += i == 0 ? weights[i] : 2.0 * weights[i];
        }
        int[] bytes = new int[taps];
        int sum = 0;
        for (int i = 0; i < taps; i++) {
            // With 5 taps the scaled weights are about 43.76, 40.39, 31.77, 21.30 and 12.17.
            // Flooring gives 43, 40, 31, 21, 12, which sum to 43 + 2 × 104 = 251.
            weights[i] = weights[i] / total * 255.0;
            bytes[i] = (int) Math.floor(weights[i]);
            sum += i == 0 ? bytes[i] : 2 * bytes[i];
        }
        // Hands the rounding remainder back, the centre first when it is odd, then in pairs to
        // the taps that lost the most.
        int remainder = 255 - sum;
        // Only the centre counts once in the sum, so it is the only tap that can take an odd unit;
        // every other tap adds 2.
        if (remainder % 2 == 1) {
            bytes[0]++;
            remainder--;
        }
        while (remainder > 0) {
            // This picks the off-centre tap with the largest floor loss, starting from tap 1. With
            // 5 taps the remainder of 4 goes to tap 2 (loss 0.77) and then tap 1 (loss 0.39). The
            // result is 43, 41, 32, 21, 12, which sum to 255.
            int best = 1;
            for (int i = 2; i < taps; i++) {
                if (weights[i] - bytes[i] > weights[best] - bytes[best]) {
                    best = i;
                }
            }
            bytes[best]++;
            remainder -= 2;
        }

        // For 5 taps the 10 texels hold taps 0, 1, 1, 2, 2, 3, 3, 4, 4 and a final 0. No lookup
        // lands nearest to that last texel.
        byte[] table = new byte[2 * taps];
        for (int k = 0; k < table.length; k++) {
            int tap = (k + 1) / 2;
            // The cast keeps the low 8 bits, so 128 to 255 become negative Java bytes but upload
            // as the same unsigned values.
            table[k] = (byte) (tap < taps ? bytes[tap] : 0);
        }
        return table;
    }
}
