/*
 * Scales each pixel's distance from its own luminance by a saturation factor. The factor is fixed
 * at construction and written to the shader once the program is ready.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

/**
 * Moves each colour away from or toward its grey: 0 gives grey, 1 leaves the image, above 1
 * strengthens the colours.
 */
public class GPUImageSaturationFilter extends GPUImageFilter {
    /**
     * For rgb (0.8, 0.2, 0.2) with alpha 1, the luminance is 0.3275. Saturation 2 gives 2·c − l,
     * so red (1.27) clamps to 1 and green falls to 0.07. The clamp to 0..alpha keeps the
     * premultiplied result valid.
     */
    public static final String SATURATION_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float saturation;\n" +
            "\n" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp float luminance = dot(textureColor.rgb, luminanceWeighting);\n" +
            "    lowp vec3 saturated = mix(vec3(luminance), textureColor.rgb, saturation);\n" +
            "    gl_FragColor = vec4(clamp(saturated, 0.0, textureColor.a), textureColor.a);\n" +
            "}";

    private float mSaturation;
    private int mSaturationLocation;

    public GPUImageSaturationFilter(final float saturation) {
        super(NO_FILTER_VERTEX_SHADER, SATURATION_FRAGMENT_SHADER);
        mSaturation = saturation;
    }

    @Override
    public void onInit() {
        super.onInit();
        mSaturationLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(mSaturationLocation, mSaturation);
    }
}
