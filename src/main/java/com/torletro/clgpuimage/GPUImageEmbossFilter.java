/*
 * Builds an emboss kernel for the inherited 3x3 convolution from one intensity value, sets it
 * again from onInit after the parent has initialised, and re-sends it each time the intensity
 * changes.
 */
package com.torletro.clgpuimage;

public class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter {
    private float mIntensity;

    public GPUImageEmbossFilter() {
        this(1.0f);
    }

    public GPUImageEmbossFilter(float intensity) {
        mIntensity = intensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        setIntensity(mIntensity);
    }

    public void setIntensity(final float intensity) {
        mIntensity = intensity;
        // Entries are antisymmetric around a centre of 1 and sum to 1, so flat regions keep their
        // value; intensity 0 gives the identity kernel, and intensity 1 gives -2,-1,0 / -1,1,1 /
        // 0,1,2.
        setConvolutionKernel(new float[]{
                        -2.0f * intensity, -intensity, 0.0f,
                        -intensity, 1.0f, intensity,
                        0.0f, intensity, 2.0f * intensity
                }
        );
    }

    public float getIntensity() {
        return mIntensity;
    }
}
