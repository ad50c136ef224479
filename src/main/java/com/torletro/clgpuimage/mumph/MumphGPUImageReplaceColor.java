/*
 * Gives GPUImageMonochromeFilter a different fragment shader, one that fills the input's shape
 * with a flat colour. It keeps the uniform names intensity and filterColor that the parent sets.
 */
package com.torletro.clgpuimage.mumph;

import com.torletro.clgpuimage.GPUImageMonochromeFilter;

/**
 * Replaces the colour of the input with filterColor and keeps its alpha, so the shape is filled
 * with the colour. intensity mixes between the original (0) and the colour (1).
 */
public class MumphGPUImageReplaceColor extends GPUImageMonochromeFilter {

    /**
     * The colour is scaled by the texel's alpha. At intensity 1, a texel with alpha 0.5 and colour
     * (1, 0, 0) becomes (0.5, 0, 0, 0.5), and a fully transparent texel stays black.
     */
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

    /**
     * The colour is r, g, b (a fourth value is not used), kept by reference.
     */
    public MumphGPUImageReplaceColor(final float intensity, final float[] color) {
        super(MUMPH_REPLACE_COLOR_FRAGMENT_SHADER, intensity, color);
    }
}
