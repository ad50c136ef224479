package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GPUImageFilter;

/**
 * Replaces the colour of the input with filterColor and keeps its alpha, so the shape is filled
 * with the colour. intensity mixes between the original (0) and the colour (1).
 */
public class MumphGPUImageReplaceColor extends GPUImageFilter {

    public static final String MUMPH_REPLACE_COLOR_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            " \n" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float intensity;\n" +
            "uniform vec3 filterColor;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(mix(textureColor.rgb, filterColor * textureColor.a, intensity), textureColor.a);\n" +
            "}";

    private float mIntensity;
    private float[] mColor;
    private int mIntensityLocation;
    private int mFilterColorLocation;

    /**
     * The colour is r, g, b (a fourth value is not used), kept by reference.
     */
    public MumphGPUImageReplaceColor(final float intensity, final float[] color) {
        super(NO_FILTER_VERTEX_SHADER, MUMPH_REPLACE_COLOR_FRAGMENT_SHADER);
        mIntensity = intensity;
        mColor = color;
    }

    @Override
    public void onInit() {
        super.onInit();
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mFilterColorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(mIntensityLocation, mIntensity);
        setFloatVec3(mFilterColorLocation, mColor);
    }
}
