/*
 * Holds shader source, compiles it into a program during init, and draws a textured triangle-strip
 * quad in onDraw. Subclasses extend onInit to look up extra locations and onInitialized to queue
 * their starting values. Setters only queue a Runnable, which runs right after glUseProgram in the
 * next onDraw, so the values always reach this filter's program. The order the code needs is init,
 * then onOutputSizeChanged and the setters, then onDraw, then destroy.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * One OpenGL ES 2.0 pass over an input texture. The shaders are kept as text and compiled in
 * onInit, on the GL thread; uniform uploads are queued and run at the next draw.
 */
public class GPUImageFilter {
    /**
     * Passes the position and texture coordinate through unchanged, so the caller's vertex order
     * alone decides the orientation.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    /**
     * Outputs the sampled texel unchanged.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * When passed as textureId, onDraw skips binding a texture and setting the sampler uniform.
     */
    public static final int NO_TEXTURE = -1;
    private static final String TAG = "GPUImageFilter";

    /**
     * Locked on itself for every add, clear and drain, so queuing from another thread is
     * serialised with the draw's drain.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private String mVertexShader;
    private String mFragmentShader;
    /**
     * Holds 0 if compiling or linking failed.
     */
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    private int mOutputWidth;
    private int mOutputHeight;
    /**
     * Set between onInit and onInitialized, so a subclass's onInitialized sees it as true; destroy
     * sets it back to false.
     */
    private boolean mIsInitialized;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    /**
     * Only stores the text. Nothing touches GL until init, so filters can be built on any thread.
     */
    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        setShaders(vertexShader, fragmentShader);
    }

    /**
     * Replaces the shader text; it is compiled at the next init.
     */
    public void setShaders(final String vertexShader, final String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * Builds the program on the current GL context. Uploads queued before it are dropped: every
     * filter pushes its stored values again in onInitialized.
     */
    public final void init() {
        synchronized (mRunOnDraw) {
            // Queued Runnables hold uniform locations from any earlier program, which may not
            // match the program about to be built.
            mRunOnDraw.clear();
        }
        onInit();
        mIsInitialized = true;
        onInitialized();
    }

    /**
     * Attribute and uniform locations belong to this program and are looked up again on every
     * init.
     */
    public void onInit() {
        mGLProgId = loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
    }

    public void onInitialized() {
    }

    public final void destroy() {
        mIsInitialized = false;
        // onDestroy runs after the program is deleted, so the program id is no longer valid there.
        GLES20.glDeleteProgram(mGLProgId);
        onDestroy();
    }

    public void onDestroy() {
    }

    /**
     * Only stores the size for the getters. Subclasses override it to derive size-based uniforms,
     * calling super first.
     */
    public void onOutputSizeChanged(final int width, final int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Draws the input texture through the program on a quad. The buffers hold x, y pairs for the
     * four corners of a triangle strip.
     */
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        // The program is made current before the queued uploads run, because glUniform calls write
        // to the current program.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        // Before init, queued tasks still run, but nothing is drawn.
        if (!mIsInitialized) {
            return;
        }

        // Positions are reset to 0 because GL reads from each buffer's current position.
        cubeBuffer.position(0);
        // Two floats per vertex, with a stride of 0 meaning tightly packed.
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        // Binds texture unit 0 and sets the sampler uniform to 0 to match.
        if (textureId != NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        // A hook that lets subclasses bind extra textures or set state right before the draw.
        onDrawArraysPre();
        // Four vertices as a strip make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The attribute arrays and texture binding are undone, so the next pass does not inherit
        // them.
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    protected void onDrawArraysPre() {
    }

    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            // Drained in first-in, first-out order, so the last value queued for a location wins.
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public int getProgram() {
        return mGLProgId;
    }

    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * Uploads the first three values; callers also pass RGBA arrays.
     */
    protected void setFloatVec3(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // FloatBuffer.wrap shares the array, so a change to it before the draw changes
                // what is uploaded. A count of 1 reads three floats.
                GLES20.glUniform3fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    protected void setFloatVec2(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // A count of 1 reads only arrayValue[0] and arrayValue[1].
                GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    protected void setUniformMatrix3f(final int location, final float[] matrix) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // With transpose set to false, the nine values fill the matrix column by column,
                // so matrix[0] in GLSL holds the first three values; the 3x3 convolution shader
                // indexes its kernel rows on that basis.
                GLES20.glUniformMatrix3fv(location, 1, false, matrix, 0);
            }
        });
    }

    /**
     * Appends to the queue; nothing runs until the next onDraw.
     */
    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    private static int loadShader(final String source, final int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // On failure, the compiler message is logged, the shader is deleted, and 0 is returned,
        // which loadProgram treats as failure.
        if (compiled[0] == 0) {
            Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Compiles and links both shaders; returns 0 and logs the reason when either step fails.
     */
    public static int loadProgram(final String vertexSource, final String fragmentSource) {
        int vertexShader = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Attached shaders can be deleted at once; GL only frees them when they are no longer
        // attached to a program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (linked[0] == 0) {
            Log.e(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
