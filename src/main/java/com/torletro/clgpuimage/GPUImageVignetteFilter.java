/*
 * Applies a radial vignette. All parameters are fixed at construction and written to the shader's
 * uniforms once the program is ready. The fragment shader measures each pixel's distance from the
 * centre, runs it through smoothstep between start and end, scales it by intensity, and mixes the
 * pixel toward the colour by that amount.
 */
package com.torletro.clgpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

/**
 * Darkens the image toward the vignette colour with the distance from the centre: nothing inside
 * vignetteStart, a smooth ramp up to vignetteEnd, where the colour covers the image by
 * vignetteIntensity. Centre and distances are in texture units (0..1).
 */
public class GPUImageVignetteFilter extends GPUImageFilter {
    /**
     * At (0.5, 1.0) with the callers' values, d = 0.5 gives t = 0.25, and smoothstep 3t² − 2t³ =
     * 0.16, so the pixel moves 16% toward the colour. The colour is multiplied by alpha so the
     * result stays premultiplied.
     */
    public static final String VIGNETTING_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp vec2 vignetteCenter;\n" +
            "uniform lowp vec3 vignetteColor;\n" +
            "uniform highp float vignetteIntensity;\n" +
            "uniform highp float vignetteStart;\n" +
            "uniform highp float vignetteEnd;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp float d = distance(textureCoordinate, vec2(vignetteCenter.x, vignetteCenter.y));\n" +
            "    lowp float percent = smoothstep(vignetteStart, vignetteEnd, d) * vignetteIntensity;\n" +
            "    gl_FragColor = vec4(mix(textureColor.rgb, vignetteColor * textureColor.a, percent), textureColor.a);\n" +
            "}";

    /**
     * Read only in onInitialized, which is the only place this class sends these values to the
     * shader.
     */
    private PointF mVignetteCenter;
    private float[] mVignetteColor;
    private float mVignetteIntensity;
    private float mVignetteStart;
    private float mVignetteEnd;
    private int mVignetteCenterLocation;
    private int mVignetteColorLocation;
    private int mVignetteIntensityLocation;
    private int mVignetteStartLocation;
    private int mVignetteEndLocation;

    /**
     * The callers' (0.5, 0.5), black, 1.0, 0.3, 1.1 leave a disc of radius 0.3 untouched and
     * darken the corners (distance 0.71) by about half.
     */
    public GPUImageVignetteFilter(final PointF vignetteCenter, final float[] vignetteColor,
                                  final float vignetteIntensity, final float vignetteStart, final float vignetteEnd) {
        super(NO_FILTER_VERTEX_SHADER, VIGNETTING_FRAGMENT_SHADER);
        mVignetteCenter = vignetteCenter;
        mVignetteColor = vignetteColor;
        mVignetteIntensity = vignetteIntensity;
        mVignetteStart = vignetteStart;
        mVignetteEnd = vignetteEnd;
    }

    @Override
    public void onInit() {
        super.onInit();
        mVignetteCenterLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteCenter");
        mVignetteColorLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteColor");
        mVignetteIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteIntensity");
        mVignetteStartLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteStart");
        mVignetteEndLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteEnd");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The centre is packed into a two-element array for the vec2 uniform.
        setFloatVec2(mVignetteCenterLocation, new float[]{mVignetteCenter.x, mVignetteCenter.y});
        setFloatVec3(mVignetteColorLocation, mVignetteColor);
        setFloat(mVignetteIntensityLocation, mVignetteIntensity);
        setFloat(mVignetteStartLocation, mVignetteStart);
        // When end exceeds the farthest distance (0.71 from a centred point), smoothstep never
        // reaches 1, so the full colour is never applied.
        setFloat(mVignetteEndLocation, mVignetteEnd);
    }
}
