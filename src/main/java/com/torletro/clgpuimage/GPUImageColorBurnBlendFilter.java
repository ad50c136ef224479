/*
 * Holds only a fragment shader, passed to GPUImageTwoInputFilter's constructor. The shader
 * un-premultiplies both inputs, burns and clamps the result to 0 to 1, then premultiplies by the
 * combined alpha. For example, an opaque base of 0.6 under a blend of 0.5 gives 1 - 0.4 / 0.5 =
 * 0.2.
 */
package com.torletro.clgpuimage;

/**
 * Colour burn of the second input into the first: 1 - (1 - base) / blend, which darkens the base
 * where the blend colour is dark and leaves it where the blend is white. The result covers only
 * where both inputs do (alpha base.a × blend.a), so a layer image burnt into a flat colour keeps
 * its shape.
 */
public class GPUImageColorBurnBlendFilter extends GPUImageTwoInputFilter {
    /**
     * Dividing by 0.0001 instead of 0 stops fully transparent pixels from producing infinities;
     * those pixels end with alpha 0 anyway.
     */
    public static final String COLOR_BURN_BLEND_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    mediump vec4 blend = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    mediump vec3 baseColor = base.rgb / max(base.a, 0.0001);\n" +
            "    mediump vec3 blendColor = blend.rgb / max(blend.a, 0.0001);\n" +
            "\n" +
            "    mediump vec3 burn = clamp(1.0 - (1.0 - baseColor) / max(blendColor, 0.0001), 0.0, 1.0);\n" +
            "    mediump float alpha = base.a * blend.a;\n" +
            "    gl_FragColor = vec4(burn * alpha, alpha);\n" +
            "}";

    public GPUImageColorBurnBlendFilter() {
        super(COLOR_BURN_BLEND_FRAGMENT_SHADER);
    }
}
