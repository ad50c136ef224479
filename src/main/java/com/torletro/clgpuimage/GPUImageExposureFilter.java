/*
 * Takes the exposure once, at construction, and queues it for upload in onInitialized, after
 * onInit has looked up its location. There is no setter, so a different value needs a new filter.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

/**
 * Exposure in stops: the colour is multiplied by 2^exposure, so 1.0 doubles it and 0 leaves it.
 */
public class GPUImageExposureFilter extends GPUImageFilter {
    /**
     * The result is capped at alpha so it stays a valid premultiplied colour. For example, 0.3 at
     * exposure 1.0 gives 0.6, while 0.7 would give 1.4 and is capped at 1.0 when alpha is 1.
     */
    public static final String EXPOSURE_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float exposure;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(min(textureColor.rgb * pow(2.0, exposure), vec3(textureColor.a)), textureColor.a);\n" +
            "}";

    private float mExposure;
    private int mExposureLocation;

    public GPUImageExposureFilter(final float exposure) {
        super(NO_FILTER_VERTEX_SHADER, EXPOSURE_FRAGMENT_SHADER);
        mExposure = exposure;
    }

    @Override
    public void onInit() {
        super.onInit();
        mExposureLocation = GLES20.glGetUniformLocation(getProgram(), "exposure");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(mExposureLocation, mExposure);
    }
}
