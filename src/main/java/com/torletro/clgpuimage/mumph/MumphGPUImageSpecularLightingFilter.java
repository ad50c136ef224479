/*
 * Shades an image as a height map lit by a directional light, then adds the result to a second
 * input image whose alpha sets the output's opacity. The first input's red channel serves as
 * height, and the shader derives a surface normal from each pixel's 3×3 neighbourhood before
 * combining diffuse and specular terms. onInit fetches every uniform location after the base
 * program is built, and onInitialized uploads the cached fields. Each setter updates its field and
 * uploads it. The texel step sizes follow the output size through setLineSize until setTexelWidth
 * or setTexelHeight fixes them by hand.
 */
package com.torletro.clgpuimage.mumph;

import android.opengl.GLES20;

import com.torletro.clgpuimage.GPUImageTwoInputFilter;

public class MumphGPUImageSpecularLightingFilter extends GPUImageTwoInputFilter {


    /**
     * The neighbour coordinates step one texel (texelWidth, texelHeight) in each direction. Nx is
     * the left column's red sum minus the right column's, and Ny is the bottom row minus the top
     * row, both times surfaceScale. With Nz = 1 the normal is normalised, so a flat region gives N
     * = (0, 0, 1). shade = N·L is the diffuse term, R = 2(N·L)N − L reflects L about N, and with
     * the viewer along +z, R·V reduces to Rz. Example: left column 1.0, right column 0.0 and
     * surfaceScale 1 give Nx = 3, so N ≈ (0.95, 0, 0.32).
     */
    public static final String SPECULAR_LIGHTING_FRAGMENT_SHADER =
            "precision mediump float;\n" +
                    " \n" +
                    "uniform highp float texelWidth; \n" +
                    "uniform highp float texelHeight; \n" +
                    "uniform mediump float azimuth;\n" +
                    "uniform mediump float elevation;\n" +
                    "uniform mediump float surfaceScale;\n" +
                    "uniform mediump float specularExponent;\n" +
                    "uniform mediump float specularConstant;\n" +
                    "uniform mediump vec3 lightColor;\n" +
                    " \n" +
                    "varying highp vec2 textureCoordinate;\n" +
                    "highp vec2 leftTextureCoordinate;\n" +
                    "highp vec2 rightTextureCoordinate;\n" +
                    "\n" +
                    "highp vec2 topTextureCoordinate;\n" +
                    "highp vec2 topLeftTextureCoordinate;\n" +
                    "highp vec2 topRightTextureCoordinate;\n" +
                    "\n" +
                    "highp vec2 bottomTextureCoordinate;\n" +
                    "highp vec2 bottomLeftTextureCoordinate;\n" +
                    "highp vec2 bottomRightTextureCoordinate;\n" +
                    "\n" +
                    "varying highp vec2 textureCoordinate2;\n" +
                    "\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform sampler2D inputImageTexture2;\n" +
                    "const mediump float PIXELSCALE = 255.9;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     highp vec2 widthStep = vec2(texelWidth, 0.0);\n" +
                    "     highp vec2 heightStep = vec2(0.0, texelHeight);\n" +
                    "     highp vec2 widthHeightStep = vec2(texelWidth, texelHeight);\n" +
                    "     highp vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);\n" +
                    "\n" +
                    "     leftTextureCoordinate = textureCoordinate.xy - widthStep;\n" +
                    "     rightTextureCoordinate = textureCoordinate.xy + widthStep;\n" +
                    "\n" +
                    "     topTextureCoordinate = textureCoordinate.xy - heightStep;\n" +
                    "     topLeftTextureCoordinate = textureCoordinate.xy - widthHeightStep;\n" +
                    "     topRightTextureCoordinate = textureCoordinate.xy + widthNegativeHeightStep;\n" +
                    "\n" +
                    "     bottomTextureCoordinate = textureCoordinate.xy + heightStep;\n" +
                    "     bottomLeftTextureCoordinate = textureCoordinate.xy - widthNegativeHeightStep;\n" +
                    "     bottomRightTextureCoordinate = textureCoordinate.xy + widthHeightStep;\n" +
                    "\n" +
                    "     mediump float Lx = cos(azimuth) * cos(elevation);// * PIXELSCALE;\n" +
                    "     mediump float Ly = cos(elevation) * sin(azimuth);// * PIXELSCALE;\n" +
                    "     mediump float Lz = sin(elevation);// * PIXELSCALE;\n" +
                    " \n" +
                    "     mediump float Nz = 1.0;//255.0;\n" +
                    "     mediump float Nz2 = Nz*Nz;\n" +
                    "     mediump float NzLz = Nz*Lz;\n" +
                    " \n" +
                    "     mediump vec4 centerColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "     mediump vec4 leftColor = texture2D(inputImageTexture, leftTextureCoordinate);\n" +
                    "     mediump vec4 rightColor = texture2D(inputImageTexture, rightTextureCoordinate);\n" +
                    "     mediump vec4 topColor = texture2D(inputImageTexture, topTextureCoordinate);\n" +
                    "     mediump vec4 topLeftColor = texture2D(inputImageTexture, topLeftTextureCoordinate);\n" +
                    "     mediump vec4 topRightColor = texture2D(inputImageTexture, topRightTextureCoordinate);\n" +
                    "     mediump vec4 bottomColor = texture2D(inputImageTexture, bottomTextureCoordinate);\n" +
                    "     mediump vec4 bottomLeftColor = texture2D(inputImageTexture, bottomLeftTextureCoordinate);\n" +
                    "     mediump vec4 bottomRightColor = texture2D(inputImageTexture, bottomRightTextureCoordinate);\n" +
                    " \n" +
                    "     mediump float Nx = (topLeftColor.x + leftColor.x + bottomLeftColor.x                 - topRightColor.x - rightColor.x - bottomRightColor.x) * surfaceScale;// * 255.0;\n" +
                    "     mediump float Ny = (bottomLeftColor.x + bottomColor.x + bottomRightColor.x                 - topLeftColor.x - topColor.x - topRightColor.x) * surfaceScale;// * 255.0\n" +
                    "     mediump float NLength = sqrt(Nx*Nx + Ny*Ny + Nz*Nz);\n" +
                    " \n" +
                    "     Nx /= NLength;\n" +
                    "     Ny /= NLength;\n" +
                    "     Nz /= NLength;\n" +
                    " \n" +
                    "     mediump float shade = Nx*Lx + Ny*Ly + Nz*Lz;\n" +
                    " \n" +
                    "     mediump float Rx = (2.0 * shade)*Nx - Lx;\n" +
                    "     mediump float Ry = (2.0 * shade)*Ny - Ly;\n" +
                    "     mediump float Rz = (2.0 * shade)*Nz - Lz;\n" +
                    " \n" +
                    "     mediump float RdotV = Rz;\n" +
                    "     mediump float specularStrength = 0.0;\n" +
                    " \n" +
                    "     if (specularConstant > 0.0)\n" +
                    "     {\n" +
                    "         if (RdotV < 0.0)\n" +
                    "             specularStrength = 0.0;\n" +
                    "         else\n" +
                    "             specularStrength = pow(RdotV / sqrt(Rx*Rx + Ry*Ry + Rz*Rz), specularExponent);\n" +
                    " \n" +
                    "         specularStrength *= specularConstant;\n" +
                    "     }\n" +
                    " \n" +
                    "     mediump float finalColorx = clamp(( lightColor.x * ( specularStrength + shade )), 0.0, 1.0);\n" +
                    "     mediump float finalColory = clamp(( lightColor.y * ( specularStrength + shade )), 0.0, 1.0);\n" +
                    "     mediump float finalColorz = clamp(( lightColor.z * ( specularStrength + shade )), 0.0, 1.0);\n" +
                    " \n" +
                    "     mediump  vec4 texture2Color = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                    " \n" +
                    "     finalColorx = clamp(( finalColorx * centerColor.w + texture2Color.x ), 0.0, 1.0);\n" +
                    "     finalColory = clamp(( finalColory * centerColor.w + texture2Color.y ), 0.0, 1.0);\n" +
                    "     finalColorz = clamp(( finalColorz * centerColor.w + texture2Color.z ), 0.0, 1.0);\n" +
                    "     gl_FragColor.x = finalColorx * texture2Color.w;\n" +
                    "     gl_FragColor.y = finalColory * texture2Color.w;\n" +
                    "     gl_FragColor.z = finalColorz * texture2Color.w;\n" +
                    "     gl_FragColor.w = texture2Color.w;\n" +
                    "}";

    /**
     * Passes the position and both texture coordinates through unchanged; textureCoordinate2 is
     * copied component by component and is used to sample the second input.
     */
    public static final String SPECULAR_LIGHTING_VERTEX_SHADER =
            "precision mediump float;\n" +
                    " \n" +
                    "attribute highp vec4 position;\n" +
                    "attribute highp vec4 inputTextureCoordinate;\n" +
                    "attribute highp vec4 inputTextureCoordinate2;\n" +
                    "\n" +
                    "\n" +
                    "varying highp vec2 textureCoordinate;\n" +
                    "\n" +
                    "\n" +
                    "\n" +
                    "varying highp vec2 textureCoordinate2;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "\n" +
                    "\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "\n" +
                    "\n" +
                    "\n" +
                    "    textureCoordinate2.x = inputTextureCoordinate2.x;\n" +
                    "    textureCoordinate2.y = inputTextureCoordinate2.y;\n" +
                    "}";

    /**
     * Becomes true once either texel size is set by hand, after which output size changes stop
     * recomputing the steps; nothing in this class sets it back to false.
     */
    private boolean m_hasOverriddenImageSizeFactor = false;

    /**
     * The distance in pixels between the centre and its neighbours, kept so onOutputSizeChanged
     * can turn it into texel sizes for each new output size.
     */
    private float m_lineSize = 1.0f;

    /**
     * Texel sizes are in texture coordinates (0 to 1), not pixels; the initial 1.0 spans the whole
     * texture until setLineSize or onOutputSizeChanged replaces it.
     */
    private float m_texelWidth = 1.0f;
    private int m_texelWidthLocation;

    private float m_texelHeight = 1.0f;
    private int m_texelHeightLocation;

    /**
     * Angles are held in radians for the shader's cos and sin, and the setters convert from
     * degrees. With both at 0, L = (1, 0, 0), so shade equals Nx and flat areas get no diffuse
     * light.
     */
    private float m_azimuth;
    private int m_azimuthLocation;

    private float m_elevation;
    private int m_elevationLocation;

    private float m_surfaceScale;
    private int m_surfaceScaleLocation;

    private float m_specularExponent;
    private int m_specularExpoLocation;

    /**
     * Left at 0, this keeps the shader's specular term switched off; m_lightColor stays null until
     * setLightColor is called.
     */
    private float m_specularConstant;
    private int m_specularConstLocation;

    private float[] m_lightColor;
    private int m_lightColorLocation;

    public MumphGPUImageSpecularLightingFilter() {
        super(SPECULAR_LIGHTING_VERTEX_SHADER, SPECULAR_LIGHTING_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();

        m_texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        m_texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
        m_azimuthLocation = GLES20.glGetUniformLocation(getProgram(), "azimuth");
        m_elevationLocation = GLES20.glGetUniformLocation(getProgram(), "elevation");
        m_surfaceScaleLocation = GLES20.glGetUniformLocation(getProgram(), "surfaceScale");
        m_specularExpoLocation = GLES20.glGetUniformLocation(getProgram(), "specularExponent");
        m_specularConstLocation = GLES20.glGetUniformLocation(getProgram(), "specularConstant");
        m_lightColorLocation = GLES20.glGetUniformLocation(getProgram(), "lightColor");
    }

    @Override
    public void onInitialized() {
        // Uploads every cached field once the program is ready. The texel sizes may still be the
        // 1.0 defaults if neither an output size nor setLineSize has arrived yet.
        super.onInitialized();
        setFloat(m_texelWidthLocation, m_texelWidth);
        setFloat(m_texelHeightLocation, m_texelHeight);
        setFloat(m_azimuthLocation, m_azimuth);
        setFloat(m_elevationLocation, m_elevation);
        setFloat(m_surfaceScaleLocation, m_surfaceScale);
        setFloat(m_specularExpoLocation, m_specularExponent);
        setFloat(m_specularConstLocation, m_specularConstant);
        setFloatVec3(m_lightColorLocation, m_lightColor);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // The base class handles the size change first. Then, unless the texel sizes were set by
        // hand, the step is recomputed from the stored line size: line size 1 at 720×1280 gives
        // texelWidth ≈ 0.00139 and texelHeight ≈ 0.00078.
        super.onOutputSizeChanged(width, height);
        if (!m_hasOverriddenImageSizeFactor) {
            setLineSize(m_lineSize);
        }
    }

    /**
     * Converts a pixel step into texture-coordinate steps by dividing by the current output width
     * and height, so size 2 at width 500 gives texelWidth 0.004. Unlike the explicit texel
     * setters, it leaves the override flag unchanged.
     */
    public void setLineSize(final float size) {
        m_lineSize = size;
        m_texelWidth = size / getOutputWidth();
        m_texelHeight = size / getOutputHeight();
        updateTexelValues();
    }

    public void setTexelWidth(final float texelWidth) {
        // Marks the texel sizes as overridden, so a later output resize will not replace this
        // value with one derived from the line size.
        m_hasOverriddenImageSizeFactor = true;
        m_texelWidth = texelWidth;
        setFloat(m_texelWidthLocation, m_texelWidth);
    }

    public void setTexelHeight(final float texelHeight) {
        m_hasOverriddenImageSizeFactor = true;
        m_texelHeight = texelHeight;
        setFloat(m_texelHeightLocation, m_texelHeight);
    }

    /**
     * Takes degrees, so 90 becomes π/2 ≈ 1.5708. The shader builds L = (cos a·cos e, sin a·cos e,
     * sin e), which has unit length for any pair of angles.
     */
    public void setAzimuth(final float azimuth) {
        m_azimuth = (float) Math.toRadians(azimuth);
        setFloat(m_azimuthLocation, m_azimuth);
    }

    /**
     * At 90 degrees, L = (0, 0, 1). A flat area then gets shade 1 and R = (0, 0, 1), so the
     * specular strength is the full specular constant.
     */
    public void setElevation(final float elevation) {
        m_elevation = (float) Math.toRadians(elevation);
        setFloat(m_elevationLocation, m_elevation);
    }

    /**
     * Scales the red-channel differences that form Nx and Ny, so larger values steepen edges and
     * sharpen the shading. A value of 0 makes every fragment shade as flat.
     */
    public void setSurfaceScale(final float surfaceScale) {
        m_surfaceScale = surfaceScale;
        setFloat(m_surfaceScaleLocation, m_surfaceScale);
    }

    /**
     * Used as the power applied to the cosine Rz / |R| between R and the view axis. Higher
     * exponents narrow the highlight: a cosine of 0.9 gives about 0.59 at exponent 5.
     */
    public void setSpecularExponent(final float specularExponent) {
        m_specularExponent = specularExponent;
        setFloat(m_specularExpoLocation, m_specularExponent);
    }

    /**
     * The shader adds a specular term only when this constant is above 0 and Rz is not negative,
     * and scales it by this constant. A value of 0 or below therefore turns highlights off.
     */
    public void setSpecularConstant(final float specularConstant) {
        m_specularConstant = specularConstant;
        setFloat(m_specularConstLocation, m_specularConstant);
    }

    /**
     * Each channel of this colour is multiplied by (specular + shade) and clamped to [0, 1]. That
     * lit value is scaled by the first input's alpha, added to the second input's RGB and clamped
     * again, then multiplied by the second input's alpha, which also becomes the output alpha.
     */
    public void setLightColor(final float[] lightColor) {
        m_lightColor = lightColor;
        setFloatVec3(m_lightColorLocation, m_lightColor);
    }

    /**
     * setLineSize always changes both texel sizes, so this pushes both together.
     */
    private void updateTexelValues() {
        setFloat(m_texelWidthLocation, m_texelWidth);
        setFloat(m_texelHeightLocation, m_texelHeight);
    }
}
