/*
 * Loads the native "gpuimage-library" when the class loads and exposes its two static conversions
 * from YUV bytes into int pixel arrays.
 */
package com.torletro.clgpuimage;

public class GPUImageNativeLibrary {
    static {
        System.loadLibrary("gpuimage-library");
    }

    public native static void YUVtoRBGA(byte[] yuv, int width, int height, int[]out);
    public native static void YUVtoARBG(byte[] yuv, int width, int height, int[]out);


}
