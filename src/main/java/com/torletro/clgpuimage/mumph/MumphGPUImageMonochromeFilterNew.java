package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GPUImageFilter;

/**
 * Tints the input with one colour: its grey is overlay-blended with filterColor and mixed with the
 * original by intensity. The input's shape is kept through its alpha, soft edges included.
 */
public class MumphGPUImageMonochromeFilterNew extends GPUImageFilter {

    /**
     * Works on the unpremultiplied colour and premultiplies the result by the input alpha again.
     */
    public static final String MUMPH_MONOCHROME_NEW_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            " \n" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float intensity;\n" +
            "uniform vec3 filterColor;\n" +
            " \n" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec3 color = textureColor.rgb / max(textureColor.a, 0.0001);\n" +
            "    lowp float luminance = dot(color, luminanceWeighting);\n" +
            " \n" +
            "    lowp vec3 multiplied = 2.0 * luminance * filterColor;\n" +
            "    lowp vec3 screened = 1.0 - 2.0 * (1.0 - luminance) * (1.0 - filterColor);\n" +
            "    lowp vec3 overlay = luminance < 0.5 ? multiplied : screened;\n" +
            " \n" +
            "    gl_FragColor = vec4(mix(color, overlay, intensity) * textureColor.a, textureColor.a);\n" +
            "}";

    private float mIntensity;
    private float[] mColor;
    private int mIntensityLocation;
    private int mFilterColorLocation;

    /**
     * The colour is r, g, b (a fourth value is not used), kept by reference.
     */
    public MumphGPUImageMonochromeFilterNew(final float intensity, final float[] color) {
        super(NO_FILTER_VERTEX_SHADER, MUMPH_MONOCHROME_NEW_FRAGMENT_SHADER);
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
