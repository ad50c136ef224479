/*
 * Bevel effect built as a filter group holding a Gaussian blur and then a specular lighting
 * filter. The static createFilters builds and configures both before the group constructor
 * receives them, since super must be called first. Each public setter forwards to one child by
 * looking it up at a fixed list index and casting it, so the index constants must match the order
 * in which createFilters adds the filters. The source bitmap is only passed through to the
 * lighting filter.
 */
package com.torletro.clgpuimage.mumph;

import android.graphics.Bitmap;

import com.torletro.clgpuimage.GPUImageFilter;
import com.torletro.clgpuimage.GPUImageFilterGroupMumph;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A Bevel effect where the edges of the source is blurred and the specular light is applied.
 */
public class MumphGPUImageBevelFilter extends GPUImageFilterGroupMumph {

    /**
     * Must equal the position of the blur filter added in createFilters; a mismatch makes the
     * casts in the setters throw ClassCastException.
     */
    private final int GAUSSIANBLUR_FILTER_INDEX = 0;
    private final int SPECULARLIGHT_FILTER_INDEX = 1;
    private Bitmap m_SourceBitmap;

    public MumphGPUImageBevelFilter() {
        // Default blur size, surface scale, azimuth, elevation, specular exponent, specular
        // constant and a grey light colour.
        super(createFilters(2.26f, 1.4f, 327.0f, 28.0f, 5.85f, 1.27f, new float[]{0.6f, 0.6f, 0.6f}));
    }
    public MumphGPUImageBevelFilter(float blurSize, float surfaceScale, float azimuth, float elevation,
                                    float specularExponent, float specularConstant, float[] lightColor) {
        super(createFilters(blurSize, surfaceScale, azimuth, elevation,
                specularExponent, specularConstant, lightColor));
    }

    private static List<GPUImageFilter> createFilters(float blurSize, float surfaceScale, float azimuth, float elevation,
                                                      float specularExponent, float specularConstant, float[] lightColor) {
        List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>(3);
        // The blur's other constructor arguments are fixed at zero and white; only its size comes
        // from the caller, and setBlurSize applies it again below.
        MumphGPUImageGaussianBlurFilter blurFilter = new MumphGPUImageGaussianBlurFilter(blurSize, 0, 0, 0, 0, new float[]{1.0f, 1.0f, 1.0f});
        MumphGPUImageSpecularLightingFilter specularLightingFilter = new MumphGPUImageSpecularLightingFilter();

        blurFilter.setBlurSize(blurSize);
        specularLightingFilter.setAzimuth(azimuth);
        specularLightingFilter.setElevation(elevation);
        specularLightingFilter.setSurfaceScale(surfaceScale);
        specularLightingFilter.setSpecularExponent(specularExponent);
        specularLightingFilter.setSpecularConstant(specularConstant);
        // The light colour array is passed as given, so the caller should not reuse it for other
        // values.
        specularLightingFilter.setLightColor(lightColor);

        // Adding order fixes the indices the setters rely on: blur at 0, lighting at 1.
        filters.add(blurFilter);
        filters.add(specularLightingFilter);

        return filters;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Pure delegation; drawing is done entirely by the group.
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    public void setBlurSize(float blurSize){
        ((MumphGPUImageGaussianBlurFilter)(getFilters().get(GAUSSIANBLUR_FILTER_INDEX))).setBlurSize(blurSize);
    }

    public void setAzimuth(float azimuth){
        ((MumphGPUImageSpecularLightingFilter)(getFilters().get(SPECULARLIGHT_FILTER_INDEX))).setAzimuth(azimuth);
    }

    public void setElevation(float elevation){
        ((MumphGPUImageSpecularLightingFilter)(getFilters().get(SPECULARLIGHT_FILTER_INDEX))).setElevation(elevation);
    }

    public void setSurfaceScale(float surfaceScale){
        ((MumphGPUImageSpecularLightingFilter)(getFilters().get(SPECULARLIGHT_FILTER_INDEX))).setSurfaceScale(surfaceScale);
    }

    public void setSpecularExponent(float specularExponent){
        ((MumphGPUImageSpecularLightingFilter)(getFilters().get(SPECULARLIGHT_FILTER_INDEX))).setSpecularExponent(specularExponent);
    }

    public void setSpecularConstant(float specularConstant){
        ((MumphGPUImageSpecularLightingFilter)(getFilters().get(SPECULARLIGHT_FILTER_INDEX))).setSpecularConstant(specularConstant);
    }

    public void setLightColor(float[] lightColor){
        ((MumphGPUImageSpecularLightingFilter)(getFilters().get(SPECULARLIGHT_FILTER_INDEX))).setLightColor(lightColor);
    }

    /**
     * The bitmap is kept here and also handed to the lighting filter, which does the work with it.
     */
    public void setBitmap(Bitmap source){
        m_SourceBitmap = source;
        ((MumphGPUImageSpecularLightingFilter)(getFilters().get(SPECULARLIGHT_FILTER_INDEX))).setBitmap(m_SourceBitmap);
    }
}
