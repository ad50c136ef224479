/*
 * Adds a second texture to the base filter's draw. setBitmap keeps the bitmap and, once the filter
 * is initialised, queues a GL task that uploads it into a texture created on first use. Each draw
 * reuses the first input's texture coordinates as a second vertex attribute and binds the second
 * texture on unit 3 as inputImageTexture2. A bitmap set before initialisation is uploaded from
 * onInitialized. Subclasses supply the fragment shader that combines the two inputs.
 */
package com.torletro.clgpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

/**
 * A filter with a second input, a bitmap uploaded as inputImageTexture2 and sampled at the same
 * texture coordinates as the first input.
 */
public class GPUImageTwoInputFilter extends GPUImageFilter {
    /**
     * Passes both coordinate attributes through unchanged and uses the position as given.
     */
    public static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    private int mGLAttribTextureCoordinate2;
    private int mGLUniformTexture2;
    /**
     * Stays NO_TEXTURE until the first queued upload runs, and returns to it on destroy.
     */
    private int mTexture2Id = NO_TEXTURE;
    /**
     * Set on every draw, and null until the first one.
     */
    private FloatBuffer mTexture2CoordinatesBuffer;
    private Bitmap mBitmap;

    public GPUImageTwoInputFilter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    public GPUImageTwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLAttribTextureCoordinate2 = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        mGLUniformTexture2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        if (mBitmap != null) {
            // Re-queues the kept bitmap now that the program exists, since setBitmap skipped the
            // upload earlier.
            setBitmap(mBitmap);
        }
    }

    /**
     * The bitmap is uploaded on the GL thread at the next draw, so it must stay unrecycled until
     * then.
     */
    public void setBitmap(final Bitmap bitmap) {
        mBitmap = bitmap;
        // The bitmap is kept even before initialisation, so onInitialized can upload it.
        if (bitmap == null || !isInitialized()) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The texture is created once and reused, and later bitmaps overwrite its
                // contents.
                if (mTexture2Id == NO_TEXTURE) {
                    int[] textures = new int[1];
                    GLES20.glGenTextures(1, textures, 0);
                    mTexture2Id = textures[0];
                }
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture2Id);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // Uploads mip level 0 from the bitmap captured when the task was queued.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTexture2Id != NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{mTexture2Id}, 0);
            mTexture2Id = NO_TEXTURE;
        }
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        // onDrawArraysPre reads this field, so it is set before the draw begins.
        mTexture2CoordinatesBuffer = textureBuffer;
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        // The attribute array is disabled after the draw so it is not left enabled for programs
        // that follow.
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate2);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate2);
        // Rewound because GL reads from the buffer's current position.
        mTexture2CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate2, 2, GLES20.GL_FLOAT, false, 0, mTexture2CoordinatesBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture2Id);
        // Unit 3 carries the second input, and unit 0 is made active again afterwards.
        GLES20.glUniform1i(mGLUniformTexture2, 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
