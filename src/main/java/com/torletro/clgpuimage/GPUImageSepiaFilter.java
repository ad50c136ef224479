/*
 * Applies a fixed sepia colour matrix in the shader and blends the result with the original by an
 * intensity. The intensity is set at construction and written to the shader once the program is
 * ready.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

/**
 * Sepia toning: the colour is run through a sepia colour matrix and mixed with the original by
 * intensity (0 leaves the image, 1 is full sepia).
 */
public class GPUImageSepiaFilter extends GPUImageFilter {
    /**
     * GLSL fills a mat3 by columns, so output red is 0.393·R + 0.769·G + 0.189·B. Mid grey 0.5
     * becomes (0.68, 0.60, 0.47). For white, red and green exceed 1 and are capped at alpha, which
     * keeps the premultiplied colour valid.
     */
    public static final String SEPIA_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float intensity;\n" +
            "\n" +
            "const mediump mat3 sepiaMatrix = mat3(\n" +
            "    0.393, 0.349, 0.272,\n" +
            "    0.769, 0.686, 0.534,\n" +
            "    0.189, 0.168, 0.131);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    mediump vec3 sepiaColor = min(sepiaMatrix * textureColor.rgb, vec3(textureColor.a));\n" +
            "    gl_FragColor = vec4(mix(textureColor.rgb, sepiaColor, intensity), textureColor.a);\n" +
            "}";

    private float mIntensity;
    private int mIntensityLocation;

    public GPUImageSepiaFilter(final float intensity) {
        super(NO_FILTER_VERTEX_SHADER, SEPIA_FRAGMENT_SHADER);
        mIntensity = intensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(mIntensityLocation, mIntensity);
    }
}
