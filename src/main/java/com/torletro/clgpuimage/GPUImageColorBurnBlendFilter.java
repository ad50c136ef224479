package com.torletro.clgpuimage;

/**
 * Colour burn of the second input over the first: 1 - (1 - base) / blend, which darkens the base
 * where the blend colour is dark and leaves it where the blend is white. The burn is laid over the
 * base by the blend's alpha; the base's alpha is kept.
 */
public class GPUImageColorBurnBlendFilter extends GPUImageTwoInputFilter {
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
            "    mediump vec3 color = mix(baseColor, burn, blend.a);\n" +
            "    gl_FragColor = vec4(color * base.a, base.a);\n" +
            "}";

    public GPUImageColorBurnBlendFilter() {
        super(COLOR_BURN_BLEND_FRAGMENT_SHADER);
    }
}
