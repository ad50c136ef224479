/*
 * Tints the image by a colour through a luminance-driven overlay in the shader. The strength and
 * colour are given at construction and written to the shader's uniforms once the program is ready.
 * Worked through: luminance 0.25 with a channel of 0.6 gives 2·0.25·0.6 = 0.3, and luminance 0.75
 * gives 1 − 2·0.25·0.4 = 0.8. Intensity 0.5 then lands halfway between the original channel and
 * that value.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

/**
 * Turns the image into shades of one colour: its grey is overlay-blended with the filter colour,
 * and the result is mixed with the original by intensity.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {
    /**
     * Overlay: dark greys multiply the colour (2·l·c), light greys screen it (1 - 2·(1-l)·(1-c)).
     * The blend works on the unpremultiplied colour and the alpha is kept.
     */
    public static final String MONOCHROME_FRAGMENT_SHADER = "" +
            "precision lowp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float intensity;\n" +
            "uniform vec3 filterColor;\n" +
            "\n" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 color = textureColor.rgb / max(textureColor.a, 0.0001);\n" +
            "    float luminance = dot(color, luminanceWeighting);\n" +
            "\n" +
            "    vec3 multiplied = 2.0 * luminance * filterColor;\n" +
            "    vec3 screened = 1.0 - 2.0 * (1.0 - luminance) * (1.0 - filterColor);\n" +
            "    vec3 overlay = luminance < 0.5 ? multiplied : screened;\n" +
            "\n" +
            "    gl_FragColor = vec4(mix(color, overlay, intensity) * textureColor.a, textureColor.a);\n" +
            "}";

    /**
     * Intensity 0 keeps the original colour and 1 gives the pure overlay. Values outside 0..1
     * extrapolate through mix.
     */
    private float mIntensity;
    private float[] mColor;
    private int mIntensityLocation;
    private int mFilterColorLocation;

    /**
     * The colour is r, g, b (and an alpha that is not used), each 0..1.
     */
    public GPUImageMonochromeFilter(final float intensity, final float[] color) {
        this(MONOCHROME_FRAGMENT_SHADER, intensity, color);
    }

    /**
     * Another fragment shader with the same "intensity" and "filterColor" uniforms.
     */
    protected GPUImageMonochromeFilter(final String fragmentShader, final float intensity, final float[] color) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
        mIntensity = intensity;
        mColor = color;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Locations are looked up right after the program is built, so onInitialized can write to
        // them.
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mFilterColorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(mIntensityLocation, mIntensity);
        // filterColor is a vec3 in the shader, so the colour's alpha entry plays no part in the
        // blend.
        setFloatVec3(mFilterColorLocation, mColor);
    }
}
