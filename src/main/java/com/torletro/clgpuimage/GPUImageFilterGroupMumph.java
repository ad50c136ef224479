/*
 * Chains a list of filters into one: on a size change it allocates one RGBA texture-backed
 * framebuffer per filter except the last, and on draw each filter renders the previous output into
 * the next framebuffer. The first filter reads the group's input texture, and every later one
 * reads the texture its predecessor wrote. The last filter draws into whatever framebuffer was
 * bound when the group's draw began, using the caller's texture coordinates. Drawing more than one
 * filter needs those framebuffers, so onOutputSizeChanged has to run after init and before the
 * first draw.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Runs its filters one after another: each draws into a framebuffer whose texture feeds the next,
 * and the last one draws to the framebuffer that was bound when the group was drawn.
 */
public class GPUImageFilterGroupMumph extends GPUImageFilter {

    /**
     * Intermediate passes map texture row t = 0 to the bottom of the framebuffer, so every
     * framebuffer texture keeps the input's orientation (t = 0 is the top of the image).
     */
    private static final float[] UPRIGHT_TEXTURE = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * The list is used live and getFilters hands it out, so its size must still be one more than
     * the framebuffer count set at the last size change.
     */
    private final List<GPUImageFilter> mFilters;
    private final FloatBuffer mUprightTextureBuffer;
    private int[] mFrameBuffers;
    /**
     * Parallel to mFrameBuffers: index i is the colour attachment of framebuffer i. Both arrays
     * are null when fewer than two filters were sized.
     */
    private int[] mFrameBufferTextures;

    public GPUImageFilterGroupMumph(List<GPUImageFilter> filters) {
        mFilters = filters;
        mUprightTextureBuffer = GPUImage.floatBuffer(UPRIGHT_TEXTURE);
    }

    @Override
    public void onInit() {
        super.onInit();
        for (GPUImageFilter filter : mFilters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        // Framebuffers are freed first, then the children, and the group's own program last.
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Old framebuffers are freed before new ones are made, so a resize does not leave the
        // previous set behind.
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }

        // Three filters need two framebuffers. Filter 0 writes FB0, filter 1 reads FB0's texture
        // and writes FB1, and filter 2 reads FB1 and writes the caller's target. One filter, or
        // none, needs no framebuffer.
        int count = mFilters.size() - 1;
        if (count <= 0) {
            return;
        }
        mFrameBuffers = new int[count];
        mFrameBufferTextures = new int[count];
        GLES20.glGenFramebuffers(count, mFrameBuffers, 0);
        GLES20.glGenTextures(count, mFrameBufferTextures, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i]);
            // A null pixel pointer only allocates width × height RGBA storage for the pass to
            // render into.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i], 0);
        }
        // Unbinding leaves no texture or framebuffer from this setup bound for later GL calls.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void destroyFramebuffers() {
        if (mFrameBufferTextures != null) {
            GLES20.glDeleteTextures(mFrameBufferTextures.length, mFrameBufferTextures, 0);
            mFrameBufferTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(mFrameBuffers.length, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }
        if (mFilters.isEmpty()) {
            // An empty group passes its input through.
            super.onDraw(textureId, cubeBuffer, textureBuffer);
            return;
        }

        int[] target = new int[1];
        // The binding current on entry is saved so the last pass lands where the caller expected,
        // not in an intermediate framebuffer.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, target, 0);

        int previousTexture = textureId;
        int last = mFilters.size() - 1;
        for (int i = 0; i < last; i++) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            // A transparent clear keeps the previous frame's pixels out of areas the filter does
            // not cover.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Intermediate passes use the upright coordinates, so the caller's coordinates, and
            // any flip they carry, apply once, in the final pass only.
            mFilters.get(i).onDraw(previousTexture, cubeBuffer, mUprightTextureBuffer);
            previousTexture = mFrameBufferTextures[i];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0]);
        mFilters.get(last).onDraw(previousTexture, cubeBuffer, textureBuffer);
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }
}
