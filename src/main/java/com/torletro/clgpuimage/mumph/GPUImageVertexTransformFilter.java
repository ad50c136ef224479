/*
 * Draws the input texture through a vertex shader that multiplies every vertex position by a 4x4
 * transform uniform, leaving texture coordinates unchanged. The matrix starts as identity, so
 * drawing before setMappingMatrix renders the texture untransformed. onInit looks up the uniform
 * location after the parent builds the program, and onDrawArraysPre uploads the stored matrix on
 * every draw. Setting a mapping matrix also switches on a transparent clear colour for later
 * draws.
 */
package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torletro.clgpuimage.GPUImageFilter;

public class GPUImageVertexTransformFilter extends GPUImageFilter {

    public final static String VERTEX_TRANSFORM_FILTER_VERTEX_SHADER = "" +
            "uniform mat4 transformMatrix;\n" +
            " \n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = transformMatrix * position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /**
     * Location of "transformMatrix"; a custom vertex shader given to the two-argument constructor
     * must declare that uniform, otherwise the location is -1 and GL ignores the upload.
     */
    protected int mGLUniformMatrix;
    /**
     * Column-major storage as glUniformMatrix4fv expects when its transpose flag is false.
     */
    private float[] mMatrix = new float[16];
    /**
     * Only ever set to true, so once a mapping matrix has been applied the transparent clear
     * colour stays in effect for this filter's lifetime.
     */
    private boolean mIsProprietaryTransform = false;

    public GPUImageVertexTransformFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        Matrix.setIdentityM(mMatrix, 0);
    }

    public GPUImageVertexTransformFilter() {
        this(VERTEX_TRANSFORM_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}");
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLUniformMatrix = GLES20.glGetUniformLocation(mGLProgId, "transformMatrix");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if ( mIsProprietaryTransform ) {
            GLES20.glClearColor(0, 0, 0, 0);
        }
        GLES20.glUniformMatrix4fv(mGLUniformMatrix, 1, false, mMatrix, 0);
    }

    // Accepts a 4x4 or 3x3 matrix and stores it transposed as a 4x4 matrix.
    public void setMappingMatrix(float[] m) {
        // The transpose turns a caller array laid out row by row into GL column order. Lengths
        // other than 16 or 9 leave both the matrix and the flag untouched.
        if ( 16 == m.length ) {
            mIsProprietaryTransform = true;
            mMatrix[0] = m[0];
            mMatrix[1] = m[4];
            mMatrix[2] = m[8];
            mMatrix[3] = m[12];

            mMatrix[4] = m[1];
            mMatrix[5] = m[5];
            mMatrix[6] = m[9];
            mMatrix[7] = m[13];

            mMatrix[8] = m[2];
            mMatrix[9] = m[6];
            mMatrix[10] = m[10];
            mMatrix[11] = m[14];

            mMatrix[12] = m[3];
            mMatrix[13] = m[7];
            mMatrix[14] = m[11];
            mMatrix[15] = m[15];

        } else if ( 9 == m.length ) {
            // A 3x3 matrix is embedded as a projective 2D transform on x, y and w: z keeps an
            // identity row and column, the 3x3's third column (m[2], m[5]) lands in the x/y
            // translation slots and m[8] becomes the w scale.
            mIsProprietaryTransform = true;
            mMatrix[0] = m[0];
            mMatrix[1] = m[3];
            mMatrix[2] = 0;
            mMatrix[3] = m[6];

            mMatrix[4] = m[1];
            mMatrix[5] = m[4];
            mMatrix[6] = 0;
            mMatrix[7] = m[7];

            mMatrix[8] = 0;
            mMatrix[9] = 0;
            mMatrix[10] = 1;
            mMatrix[11] = 0;

            mMatrix[12] = m[2];
            mMatrix[13] = m[5];
            mMatrix[14] = 0;
            mMatrix[15] = m[8];
        }
    }

}
