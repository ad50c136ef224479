/*
 * Pairs the pass-through vertex shader with a fragment shader that subtracts each premultiplied
 * channel from alpha. For example, red 0.3 at alpha 0.5 becomes 0.2, and opaque white becomes
 * black.
 */
package com.torletro.clgpuimage;

/**
 * Inverts the colour and keeps the alpha. Colours are premultiplied, so the inverse of c is a - c.
 */
public class GPUImageColorInvertFilter extends GPUImageFilter {
    public static final String COLOR_INVERT_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(vec3(textureColor.a) - textureColor.rgb, textureColor.a);\n" +
            "}";

    public GPUImageColorInvertFilter() {
        super(NO_FILTER_VERTEX_SHADER, COLOR_INVERT_FRAGMENT_SHADER);
    }
}
