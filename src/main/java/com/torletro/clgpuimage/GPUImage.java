/*
 * Creates and tears down a whole EGL context on every call, so no earlier GL setup is needed on
 * the calling thread, but the cost is paid each time. setImage stores the bitmap for the
 * no-argument call. On the fresh context, the filter from setFilter is initialized, drawn once
 * over a full-surface quad and destroyed before the context is released.
 */
package com.torletro.clgpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Runs a filter over a bitmap off screen: an EGL14 pbuffer the size of the bitmap, the bitmap as
 * the input texture, one draw of the filter, and the pixels read back into a new bitmap. Colours
 * stay premultiplied by alpha throughout, as Android bitmaps hold them.
 */
public class GPUImage {

    /**
     * Four corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right,
     * covering the whole clip space.
     */
    static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Puts the bitmap's first row (t = 0) at the top of the surface (y = 1), so a filter's vertex
     * positions are in a y-up frame; the read-back rows are turned over again.
     */
    static final float[] TEXTURE = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * Defaults to the pass-through shaders. Both flips cancel out, so the output then equals the
     * input.
     */
    private GPUImageFilter mFilter;
    /**
     * Stays null until setImage is called; the no-argument apply dereferences it.
     */
    private Bitmap mCurrentBitmap;

    public GPUImage(final Context context) {
        mFilter = new GPUImageFilter();
    }

    public void setFilter(final GPUImageFilter filter) {
        mFilter = filter;
    }

    public void setImage(final Bitmap bitmap) {
        mCurrentBitmap = bitmap;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(mCurrentBitmap);
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size; the source is left as it is.
     */
    public Bitmap getBitmapWithFilterApplied(final Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // The display connection, config, context and surface are all made here. The finally block
        // below unbinds and destroys the context and surface and releases the thread.
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Asks for at most one config with 8-bit RGBA, ES 2 and pbuffer support, and configs[0] is
        // used as returned.
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        // The pbuffer is exactly the bitmap's size, so there is one output pixel per source pixel.
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);
        // Makes the context current on this thread, so every GLES20 call below goes to it.
        EGL14.eglMakeCurrent(display, surface, surface, context);

        // Four bytes per RGBA pixel; for example, a 400x400 bitmap needs 640000 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        try {
            int[] texture = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            // Linear sampling with clamp-to-edge stops neighbour samples at the border, such as
            // those of the 3x3 filter, from wrapping round to the opposite edge.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Uploads mip level 0 from the bitmap, and the texture takes the bitmap's size.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            // init compiles on the current context, so it must come after eglMakeCurrent. It also
            // clears queued uploads, so it must come before onOutputSizeChanged, or the size
            // uniforms would be dropped.
            mFilter.init();
            mFilter.onOutputSizeChanged(width, height);

            // Framebuffer 0 is the pbuffer surface made current above.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, width, height);
            // Cleared to transparent, so any pixel the draw leaves untouched reads back with zero
            // alpha.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mFilter.onDraw(texture[0], floatBuffer(CUBE), floatBuffer(TEXTURE));
            // Read while the context is still current; once the finally block has run, the context
            // is gone.
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

            mFilter.destroy();
            GLES20.glDeleteTextures(1, texture, 0);
        } finally {
            // Unbinding first lets the surface and context be destroyed at once instead of when
            // they stop being current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }

        // glReadPixels starts at the bottom row, which holds the bitmap's last row.
        ByteBuffer rows = ByteBuffer.allocateDirect(width * height * 4);
        byte[] row = new byte[width * 4];
        // Copies rows last to first. With a height of 3, for example, read rows 2, 1 and 0 become
        // bitmap rows 0, 1 and 2.
        for (int y = height - 1; y >= 0; y--) {
            pixels.position(y * width * 4);
            pixels.get(row);
            rows.put(row);
        }
        // Rewound so that copyPixelsFromBuffer reads from the first byte.
        rows.position(0);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer takes the bytes without conversion, so they must already be in the
        // bitmap's RGBA byte layout, as glReadPixels with GL_RGBA gives them.
        result.copyPixelsFromBuffer(rows);
        return result;
    }

    /**
     * Direct buffers in native byte order, as glVertexAttribPointer needs. The position is reset
     * to 0 so reading starts at the first value.
     */
    static FloatBuffer floatBuffer(final float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
