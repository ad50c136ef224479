/*
 * Renders a two-colour vertical gradient in place of the input image, keeping only a thresholded
 * copy of the input's alpha as a mask. The constructor stores an intensity and two RGB colours.
 * onInit looks up the uniform locations in the linked program, and onInitialized then uploads the
 * stored values, so the locations exist before the first upload. Each setter updates its field and
 * passes the value straight to the base class's upload helper.
 */
package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GPUImageFilter;

public class MumphGPUImageMonochromeFilter extends GPUImageFilter {


    /**
     * For each fragment, a1 = clamp(y*4, 0, 1) weights filterColor and 1-a1 weights filterColor2.
     * At y = 0 the output is pure filterColor2, at y = 0.125 it is an even mix, and from y = 0.25
     * upward it is pure filterColor. The input texture contributes only its alpha, which becomes
     * 1.0 above 0.95 and 0.0 otherwise, so semi-transparent edges turn into hard cut-outs.
     */
    public static final String MUMPH_GRADIENT_MONOCHROME_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            " \n" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float intensity;\n" +
            "uniform vec3 filterColor;\n" +
            "uniform vec3 filterColor2;\n" +
            " \n" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    //desat, then apply overlay blend\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp float luminance = dot(textureColor.rgb, luminanceWeighting);\n" +
            " \n" +
            "    lowp vec4 desat = vec4(vec3(luminance), 1.0);\n" +
            " \n" +
            "    lowp float a1 = clamp((textureCoordinate.y)*4.0, 0.0, 1.0);\n" +
            "    lowp float a2 = 1.0-a1;\n" +
            " \n" +
            "    //overlay\n" +
            "    lowp vec4 outputColor = vec4(\n" +
            "                                 filterColor.r*a1 + filterColor2.r*a2,\n" +
            "                                 filterColor.g*a1 + filterColor2.g*a2,\n" +
            "                                 filterColor.b*a1 + filterColor2.b*a2,\n" +
            "                                 1.0\n" +
            "                                 );\n" +
            " \n" +
            "    //which is better, or are they equal?\n" +
            "    // gl_FragColor = vec4( outputColor.rgb, textureColor.a);\n" +
            "    if (textureColor.a>0.95)\n" +
            "        gl_FragColor = vec4( outputColor.rgb, 1.0);\n" +
            "    else\n" +
            "        gl_FragColor = vec4( outputColor.rgb, 0.0);\n" +
            "}";

    private float mIntensity;
    private float[] mColor;
    private float[] mColor2;
    private int mIntensityLocation;
    private int mFilterColorLocation;
    private int mFilterColor2Location;

    /**
     * In the default pair, the second colour is the first scaled by 0.8 (0.6*0.8 = 0.48, 0.45*0.8
     * = 0.36, 0.3*0.8 = 0.24), so the gradient darkens toward y = 0.
     */
    public MumphGPUImageMonochromeFilter() {
        this(1.0f, new float[]{0.6f, 0.45f, 0.3f}, new float[]{0.48f, 0.36f, 0.24f});
    }

    public MumphGPUImageMonochromeFilter(final float intensity, final float[] color, final float[] color2) {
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
                "}", MumphGPUImageMonochromeFilter.MUMPH_GRADIENT_MONOCHROME_FRAGMENT_SHADER);
        mIntensity = intensity;
        mColor = color;
        mColor2 = color2;
    }

    @Override
    public void onInit() {
        // super.onInit must run first, because getProgram has to return the built program before
        // its uniform locations can be queried.
        super.onInit();
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mFilterColorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
        mFilterColor2Location = GLES20.glGetUniformLocation(getProgram(), "filterColor2");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Uploads the values held in the fields, so whatever the constructor or earlier setters
        // stored takes effect once the program is ready.
        setFloat(mIntensityLocation, mIntensity);

        setFloatVec3(mFilterColorLocation, mColor);
        setFloatVec3(mFilterColor2Location, mColor2);
    }

    /**
     * Each setter keeps its field in step with what it sends, so a later onInitialized re-uploads
     * the latest value rather than the constructor's.
     */
    public void setIntensity(float intensity) {
        mIntensity = intensity;
        setFloat(mIntensityLocation, mIntensity);
    }

    public void setColor(float[] color) {
        mColor = color;
        setFloatVec3(mFilterColorLocation, mColor);
    }

    public void setColor2(float[] color) {
        mColor2 = color;
        setFloatVec3(mFilterColor2Location, mColor2);
    }
}
