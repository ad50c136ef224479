/*
 * Draws a dot-screen effect: the output is cut into square pixel blocks, and each block whose
 * sampled alpha is high enough gets a round dot of one flat color with a soft edge, while every
 * other fragment becomes fully transparent. The constructor only stores block size, intensity and
 * color. onInit looks up the uniform locations, onInitialized pushes the stored values, and
 * onOutputSizeChanged recomputes the size-dependent uniforms. Block size is kept in pixels and
 * converted to texture-coordinate units from the current output size each time it is sent, so
 * blocks are only right once that size is known.
 */
package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GPUImageFilter;

public class MumphGPUImageDotFilter extends GPUImageFilter {
    /**
     * Each fragment is mapped to its block, and its distance to the block center is measured in
     * block units and divided by half the intensity, so intensity 0.9 gives a dot radius of 0.45
     * block. samplingAlphaValue averages alpha at the center and at four points a third of a block
     * left, right, up and down, weighting each by 0.2. Inside the radius the color shows only when
     * that average exceeds 0.1. It is solid below ratio 0.8 and fades linearly to zero at 1:
     * distance 0.4 gives ratio 0.889 and factor (1-0.889)/0.2 ≈ 0.56 on all four channels.
     */
    public static final String MUMPH_SPOT_FRAGMENT_SHADER_SINGLE_SIZE = "" +
                "precision mediump float;\n" +
                " \n" +
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform highp float texelWidthOffset;\n" +
                "uniform highp float texelHeightOffset;\n" +
                "uniform highp float blockSizeX;\n" +
                "uniform highp float blockSizeY;\n" +
                "uniform highp float intensity;\n" +
                "uniform vec3 filterColor;\n" +
                " \n" +
                "const lowp float FOREGROUND_BOUNDARY_LOW = 0.1;\n" +
                "const lowp float ANTIALIAS_BOUNDARY = 0.8;\n" +
                " \n" +
                "lowp float samplingAlphaValue (float centerCoordinateX, float centerCoordinateY) {\n" +
                "    highp float stepX = blockSizeX/3.0;\n" +
                "    highp float stepY = blockSizeY/3.0;\n" +
                "    lowp float targetAlpha = texture2D(inputImageTexture, vec2(centerCoordinateX, centerCoordinateY)).a * 0.2;\n" +
                "    targetAlpha += texture2D(inputImageTexture, vec2(centerCoordinateX+stepX, centerCoordinateY)).a * 0.2;\n" +
                "    targetAlpha += texture2D(inputImageTexture, vec2(centerCoordinateX-stepX, centerCoordinateY)).a * 0.2;\n" +
                "    targetAlpha += texture2D(inputImageTexture, vec2(centerCoordinateX, centerCoordinateY+stepY)).a * 0.2;\n" +
                "    targetAlpha += texture2D(inputImageTexture, vec2(centerCoordinateX, centerCoordinateY-stepY)).a * 0.2;\n" +
                "    return targetAlpha;\n" +
                "}\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    highp float blockIndexX = floor(textureCoordinate.x/blockSizeX);\n" +
                "    highp float blockIndexY = floor(textureCoordinate.y/blockSizeY);\n" +
                "    highp float centerCoordinateX = (blockIndexX+0.5)*blockSizeX;\n" +
                "    highp float centerCoordinateY = (blockIndexY+0.5)*blockSizeY;\n" +
                "    highp float distanceToCenterX = (textureCoordinate.x - centerCoordinateX)/blockSizeX;\n" +
                "    highp float distanceToCenterY = (textureCoordinate.y - centerCoordinateY)/blockSizeY;\n" +
                "    highp float distanceToCenter = sqrt(distanceToCenterX*distanceToCenterX+distanceToCenterY*distanceToCenterY);\n" +
                "    highp float distanceRatio = distanceToCenter/(0.5*intensity);\n" +
                " \n" +
                "    if ( distanceRatio > 1.0 ) {\n" +
                "        gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "    }\n" +
                "    else {\n" +
                "        lowp float targetAlpha = samplingAlphaValue(centerCoordinateX, centerCoordinateY);\n" +
                " \n" +
                "        if ( targetAlpha > FOREGROUND_BOUNDARY_LOW ) {\n" +
                "            vec4 fillColor = vec4(filterColor, 1.0);\n" +
                " \n" +
                "            if (distanceRatio < ANTIALIAS_BOUNDARY) {\n" +
                "                gl_FragColor = fillColor;\n" +
                "            }\n" +
                "            else {\n" +
                "                lowp float alpha = (1.0-distanceRatio)/(1.0-ANTIALIAS_BOUNDARY);\n" +
                "                gl_FragColor = fillColor*alpha;\n" +
                "            }\n" +
                "        }\n" +
                "        else {\n" +
                "            gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "        }\n" +
                "    }\n" +
                "}";

    /**
     * Same block and dot logic as the single-size shader, plus one step. When the averaged alpha
     * lies between 0.1 and 0.6, the distance ratio is scaled by 1.4 before the solid and fade
     * tests, so weaker blocks get smaller dots. For example, a fragment at ratio 0.6 becomes 0.84
     * and lands in the fade band with factor (1-0.84)/0.2 = 0.8.
     */
    public static final String MUMPH_SPOT_FRAGMENT_SHADER_VARYING_SIZE = "" +
                "precision mediump float;\n" +
                " \n" +
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform highp float texelWidthOffset;\n" +
                "uniform highp float texelHeightOffset;\n" +
                "uniform highp float blockSizeX;\n" +
                "uniform highp float blockSizeY;\n" +
                "uniform highp float intensity;\n" +
                "uniform vec3 filterColor;\n" +
                " \n" +
                "const mediump float FOREGROUND_BOUNDARY_HIGH = 0.6;\n" +
                "const mediump float FOREGROUND_BOUNDARY_LOW = 0.1;\n" +
                "const mediump float ANTIALIAS_BOUNDARY = 0.8;\n" +
                " \n" +
                "float samplingAlphaValue (float centerCoordinateX, float centerCoordinateY) {\n" +
                "    float stepX = blockSizeX/3.0;\n" +
                "    float stepY = blockSizeY/3.0;\n" +
                "    float targetAlpha = texture2D(inputImageTexture, vec2(centerCoordinateX, centerCoordinateY)).a * 0.2;\n" +
                "    targetAlpha += texture2D(inputImageTexture, vec2(centerCoordinateX+stepX, centerCoordinateY)).a * 0.2;\n" +
                "    targetAlpha += texture2D(inputImageTexture, vec2(centerCoordinateX-stepX, centerCoordinateY)).a * 0.2;\n" +
                "    targetAlpha += texture2D(inputImageTexture, vec2(centerCoordinateX, centerCoordinateY+stepY)).a * 0.2;\n" +
                "    targetAlpha += texture2D(inputImageTexture, vec2(centerCoordinateX, centerCoordinateY-stepY)).a * 0.2;\n" +
                "    return targetAlpha;\n" +
                "}\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    highp float blockIndexX = floor(textureCoordinate.x/blockSizeX);\n" +
                "    highp float blockIndexY = floor(textureCoordinate.y/blockSizeY);\n" +
                "    highp float centerCoordinateX = (blockIndexX+0.5)*blockSizeX;\n" +
                "    highp float centerCoordinateY = (blockIndexY+0.5)*blockSizeY;\n" +
                "    highp float distanceToCenterX = (textureCoordinate.x - centerCoordinateX)/blockSizeX;\n" +
                "    highp float distanceToCenterY = (textureCoordinate.y - centerCoordinateY)/blockSizeY;\n" +
                "    highp float distanceToCenter = sqrt(distanceToCenterX*distanceToCenterX+distanceToCenterY*distanceToCenterY);\n" +
                "    highp float distanceRatio = distanceToCenter/(0.5*intensity);\n" +
                " \n" +
                "    if ( distanceRatio > 1.0 ) {\n" +
                "        gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "    }\n" +
                "    else {\n" +
                "        float targetAlpha = samplingAlphaValue(centerCoordinateX, centerCoordinateY);\n" +
                " \n" +
                "        if ( targetAlpha > FOREGROUND_BOUNDARY_LOW ) {\n" +
                "            vec4 fillColor = vec4(filterColor, 1.0);\n" +
                "            if ( targetAlpha < FOREGROUND_BOUNDARY_HIGH )\n" +
                "\t\t\t     distanceRatio *= 1.4;\n" +
                " \n" +
                "            if (distanceRatio < ANTIALIAS_BOUNDARY) {\n" +
                "                gl_FragColor = fillColor;\n" +
                "            }\n" +
                "            else {\n" +
                "                float alpha = (1.0-distanceRatio)/(1.0-ANTIALIAS_BOUNDARY);\n" +
                "                gl_FragColor = fillColor*alpha;\n" +
                "            }\n" +
                "        }\n" +
                "        else {\n" +
                "            gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "        }\n" +
                "    }\n" +
                "}";
    /**
     * Locations of the six shader uniforms, read from the program in onInit and used by every
     * later setFloat or setFloatVec3 call.
     */
    private int mTexelWidthOffsetLocation;
    private int mTexelHeightOffsetLocation;
    private int mBlockSizeXLocation;
    private int mBlockSizeYLocation;
    private int mIntensityLocation;
    private int mFilterColorLocation;
    /**
     * Dot grid pitch in output pixels, used for both axes so blocks come out square on screen.
     */
    private float mBlockSize;
    /**
     * Dot diameter as a fraction of the block: 1.0 makes the dot reach the block edges, and
     * smaller values leave a gap between dots.
     */
    private float mIntensity;
    /**
     * Red, green and blue of the dot color, as in the default {1, 0, 0}; the array reference is
     * kept as given, not copied.
     */
    private float[] mColor;

    public MumphGPUImageDotFilter() {
        // Defaults: 10-pixel blocks, dots 0.9 of a block wide, pure red.
        this(10, 0.9f, new float[] {1.0f, 0.0f, 0.0f});
    }

    public MumphGPUImageDotFilter(final float blockSize, final float intensity, final float[] color) {
        // The vertex shader only passes position and texture coordinate through; all the per-block
        // work happens in the single-size fragment shader.
        super("" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", MUMPH_SPOT_FRAGMENT_SHADER_SINGLE_SIZE);
        // Values are only stored here and reach the GPU in onInitialized.
        mBlockSize = blockSize;
        mIntensity = intensity;
        mColor = color;
    }

    @Override
    public void onInit() {
        // The parent runs first; the lookups below query getProgram(), and any name the program
        // does not expose comes back as -1.
        super.onInit();
        mTexelWidthOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        mTexelHeightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        mBlockSizeXLocation = GLES20.glGetUniformLocation(getProgram(), "blockSizeX");
        mBlockSizeYLocation = GLES20.glGetUniformLocation(getProgram(), "blockSizeY");
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mFilterColorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // Texel offsets are skipped while no output width is known yet; onOutputSizeChanged sets
        // them once the size arrives.
        if (getOutputWidth() != 0)
            updateTexelOffsetValues();
        // All stored settings are sent here so the constructor's values reach the shader.
        updateBlockSize();
        setFloat(mIntensityLocation, mIntensity);
        setFloatVec3(mFilterColorLocation, mColor);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Both helpers divide by the new width and height, so they rerun on each resize to keep
        // blocks the same size in pixels.
        super.onOutputSizeChanged(width, height);
        updateTexelOffsetValues();
        updateBlockSize();
    }

    public void setBlockSize(final float blockSize) {
        // Stored in pixels and converted right away using the current output size.
        mBlockSize = blockSize;
        updateBlockSize();
    }

    public void setIntensity(final float intensity) {
        // Sent straight to the uniform, since the shader applies it directly in the distance ratio
        // and nothing else depends on it.
        mIntensity = intensity;
        setFloat(mIntensityLocation, mIntensity);
    }

    public void setColor(final float[] color) {
        // The array is stored by reference and sent as a three-component uniform.
        mColor = color;
        setFloatVec3(mFilterColorLocation, mColor);
    }

    private void updateTexelOffsetValues() {
        // One pixel expressed in texture coordinates, e.g. 1/1080 ≈ 0.000926 for a 1080-pixel-wide
        // output.
        final float widthOffset = 1.0f / getOutputWidth();
        final float heightOffset = 1.0f / getOutputHeight();
        setFloat(mTexelWidthOffsetLocation, widthOffset);
        setFloat(mTexelHeightOffsetLocation, heightOffset);
    }

    // Block size is given in pixels; the shader works in texture coordinates.
    private void updateBlockSize() {
        // The same pixel size divided by each axis gives different texture-space sizes, e.g. 10 px
        // on 720×1280 yields 0.0139 and 0.0078, which keeps blocks square in pixels.
        final float blockSizeX = mBlockSize / getOutputWidth();
        final float blockSizeY = mBlockSize / getOutputHeight();
        setFloat(mBlockSizeXLocation, blockSizeX);
        setFloat(mBlockSizeYLocation, blockSizeY);
    }
}
