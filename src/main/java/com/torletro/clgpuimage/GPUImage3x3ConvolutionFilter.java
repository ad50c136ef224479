/*
 * Supplies a vertex shader that works out nine sample coordinates per vertex, one texel apart, and
 * a fragment shader that sums the neighbours' premultiplied colours times the kernel weights. The
 * kernel starts as the identity and is queued for upload in onInitialized. The texel size comes
 * from onOutputSizeChanged, which has to follow init because init drops uploads queued before it.
 * Results are clamped to the range 0 to alpha, so they stay valid premultiplied colours.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

/**
 * Weights the 3x3 neighbourhood of each pixel with a kernel given row by row, top row first. The
 * alpha of the centre pixel is kept.
 */
public class GPUImage3x3ConvolutionFilter extends GPUImageFilter {
    /**
     * Works out the eight neighbour coordinates one output pixel apart.
     */
    public static final String THREE_X_THREE_TEXTURE_SAMPLING_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "uniform highp float texelWidth;\n" +
            "uniform highp float texelHeight;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 leftTextureCoordinate;\n" +
            "varying vec2 rightTextureCoordinate;\n" +
            "varying vec2 topTextureCoordinate;\n" +
            "varying vec2 topLeftTextureCoordinate;\n" +
            "varying vec2 topRightTextureCoordinate;\n" +
            "varying vec2 bottomTextureCoordinate;\n" +
            "varying vec2 bottomLeftTextureCoordinate;\n" +
            "varying vec2 bottomRightTextureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "\n" +
            "    vec2 widthStep = vec2(texelWidth, 0.0);\n" +
            "    vec2 heightStep = vec2(0.0, texelHeight);\n" +
            "\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    leftTextureCoordinate = textureCoordinate - widthStep;\n" +
            "    rightTextureCoordinate = textureCoordinate + widthStep;\n" +
            "    topTextureCoordinate = textureCoordinate - heightStep;\n" +
            "    topLeftTextureCoordinate = topTextureCoordinate - widthStep;\n" +
            "    topRightTextureCoordinate = topTextureCoordinate + widthStep;\n" +
            "    bottomTextureCoordinate = textureCoordinate + heightStep;\n" +
            "    bottomLeftTextureCoordinate = bottomTextureCoordinate - widthStep;\n" +
            "    bottomRightTextureCoordinate = bottomTextureCoordinate + widthStep;\n" +
            "}";

    /**
     * convolutionMatrix[0] holds the first three kernel values, the top row.
     */
    public static final String THREE_X_THREE_CONVOLUTION_FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform mediump mat3 convolutionMatrix;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 leftTextureCoordinate;\n" +
            "varying vec2 rightTextureCoordinate;\n" +
            "varying vec2 topTextureCoordinate;\n" +
            "varying vec2 topLeftTextureCoordinate;\n" +
            "varying vec2 topRightTextureCoordinate;\n" +
            "varying vec2 bottomTextureCoordinate;\n" +
            "varying vec2 bottomLeftTextureCoordinate;\n" +
            "varying vec2 bottomRightTextureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    mediump vec4 centerColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    mediump vec3 result =\n" +
            "        texture2D(inputImageTexture, topLeftTextureCoordinate).rgb * convolutionMatrix[0][0] +\n" +
            "        texture2D(inputImageTexture, topTextureCoordinate).rgb * convolutionMatrix[0][1] +\n" +
            "        texture2D(inputImageTexture, topRightTextureCoordinate).rgb * convolutionMatrix[0][2] +\n" +
            "        texture2D(inputImageTexture, leftTextureCoordinate).rgb * convolutionMatrix[1][0] +\n" +
            "        centerColor.rgb * convolutionMatrix[1][1] +\n" +
            "        texture2D(inputImageTexture, rightTextureCoordinate).rgb * convolutionMatrix[1][2] +\n" +
            "        texture2D(inputImageTexture, bottomLeftTextureCoordinate).rgb * convolutionMatrix[2][0] +\n" +
            "        texture2D(inputImageTexture, bottomTextureCoordinate).rgb * convolutionMatrix[2][1] +\n" +
            "        texture2D(inputImageTexture, bottomRightTextureCoordinate).rgb * convolutionMatrix[2][2];\n" +
            "\n" +
            "    gl_FragColor = vec4(clamp(result, 0.0, centerColor.a), centerColor.a);\n" +
            "}";

    /**
     * Nine values, row by row with the top row first. The identity shown leaves the image
     * unchanged. A sharpen kernel such as 0,-1,0,-1,5,-1,0,-1,0 sums to 1, so flat areas keep
     * their colour.
     */
    private float[] mConvolutionKernel = new float[]{
            0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f
    };
    /**
     * These locations stay 0 until onInit looks them up on the current program.
     */
    private int mUniformConvolutionMatrix;
    private int mUniformTexelWidthLocation;
    private int mUniformTexelHeightLocation;

    /**
     * Uses its own vertex shader instead of the pass-through one, because the fragment shader
     * reads the eight neighbour varyings that only this vertex shader writes.
     */
    public GPUImage3x3ConvolutionFilter() {
        super(THREE_X_THREE_TEXTURE_SAMPLING_VERTEX_SHADER, THREE_X_THREE_CONVOLUTION_FRAGMENT_SHADER);
    }

    /**
     * Runs inside init after the base class has linked the program, so getProgram is valid here.
     */
    @Override
    public void onInit() {
        super.onInit();
        mUniformConvolutionMatrix = GLES20.glGetUniformLocation(getProgram(), "convolutionMatrix");
        mUniformTexelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        mUniformTexelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Queues the stored kernel again, because init cleared anything queued earlier; without
        // this, a kernel set before init would be lost.
        setConvolutionKernel(mConvolutionKernel);
    }

    /**
     * One texel is 1/width by 1/height in texture space. A width of 400, for example, gives
     * 0.0025, so the left and right samples land on the adjacent pixels.
     */
    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        setFloat(mUniformTexelWidthLocation, 1.0f / width);
        setFloat(mUniformTexelHeightLocation, 1.0f / height);
    }

    /**
     * Stores the caller's array itself rather than a copy and queues the upload for the next draw;
     * the array should hold nine values. A kernel set before init is pushed again in
     * onInitialized.
     */
    public void setConvolutionKernel(final float[] convolutionKernel) {
        mConvolutionKernel = convolutionKernel;
        setUniformMatrix3f(mUniformConvolutionMatrix, mConvolutionKernel);
    }
}
