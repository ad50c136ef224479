/*
 * Builds a layered text image from a template. The constructor installs three default layers and
 * an empty scenario, then loadFromDict replaces them with the layers, text scenario, perspective
 * mode and four corner points found in a parsed dictionary, and copies editable colors from layer
 * gradients. renderTemplateAtSize rasterizes the user text once at 512 by 512 and filters it
 * through every non-overlay layer. It blends the results in list order and warps them with the
 * corner points, in a mask pass and a main pass. It then draws the bottom overlay, the masked
 * part, the main part and the top overlay, in that order, onto one renderer.
 */
package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class MumphTemplate extends ICTemplate {
    /**
     * Values compared with m_perspectiveMode, which comes from the "perspectivemode" key.
     */
    public final int kMumphPerspectiveNormal = 0;
    public final int kMumphPerspectiveAffine = 1;

    public String m_appPackageName;
    public String m_basePath;
    private int m_theID;
    private int m_perspectiveMode;
    private ArrayList<MumphLayer> m_mumphLayers;
    private MumphScenario m_scenario;
    
    private boolean m_isBkgColorChangeable = false;
    private boolean m_isTxtColorChangeable = false;

    // perspective points
    private PointF m_pointA;
    private PointF m_pointB;
    private PointF m_pointC;
    private PointF m_pointD;
    
    public MumphTemplate(String name, Map<String, Object> info, String _basePath, String _appPackageName, Context _context) {
        super(name, info, _basePath, _context);
        m_appPackageName = _appPackageName;
        m_basePath = _basePath;

        //Initilize a random ID for internal use
        Random rangen = new Random();
        // Random placeholder ID that loadFromDict overwrites when the dictionary has an "itemid".
        m_theID = rangen.nextInt();
        m_allowsText = true;
        m_perspectiveMode = kMumphPerspectiveNormal;
        m_mumphLayers = new ArrayList<MumphLayer>(10);

        // Settings-less scenario used only when the dictionary has no "scenario" entry.
        m_scenario = new MumphScenario(m_Context, _basePath, _appPackageName);

        // add a shadow layer
        MumphLayer shadowLayer = new MumphLayer(Color.argb(1, 50, 50, 50), m_Context, _basePath, _appPackageName);
        shadowLayer.m_blurAmount = 3.0f;
        m_mumphLayers.add(shadowLayer);

        // add a contour shadow layer
        MumphLayer contourShadowLayer = new MumphLayer(Color.argb(1, 50, 50, 50), m_Context, _basePath, _appPackageName);
        contourShadowLayer.m_blurAmount = 3.0f;
        m_mumphLayers.add(contourShadowLayer);

        MumphLayer contourLayer = new MumphLayer(Color.argb(1, 188, 172, 134), m_Context, _basePath, _appPackageName);
        m_mumphLayers.add(contourLayer);
        
        // Runs after the defaults are set so that dictionary values override them.
        loadFromDict(info);
    }
    
    
    public String getMumphTemplateFileName(String _m_tname) {
        return this.m_tname;
    }

    
    /**
     * Every key is optional and every value is expected as a string. Keys that are present replace
     * state, and absent keys keep the current state. setupCustomColors runs last because it reads
     * the final layer list.
     */
    @SuppressWarnings("unchecked")
    public void loadFromDict(Map<String, Object> dict) {
        // Loads the relevant parameters of the images in the scenario from the XML dictionary

        String itemid = (String) dict.get("itemid");
        if (itemid != null) {
            m_theID = Integer.parseInt(itemid);
        }
        
        ArrayList<Object> arr = (ArrayList<Object>) dict.get("layers");

        if (arr != null)
        {
            // A fresh list, so the default layers are dropped, not added to.
            m_mumphLayers = new ArrayList<MumphLayer>(10);
            for (int k = 0; k < arr.size(); k++)
            {
                Map<String, Object> d = (Map<String, Object>) arr.get(k);
                MumphLayer l = new MumphLayer(d, m_Context, m_basePath, m_appPackageName);
                m_mumphLayers.add(l);
            }

        }
        
        Map<String , Object> scen = (Map<String , Object>) dict.get("scenario");
        if (scen != null)
            m_scenario = new MumphScenario(scen, m_Context, m_basePath, m_appPackageName);
        
        String perspectivemode = (String) dict.get("perspectivemode");
        if (perspectivemode != null) {
            m_perspectiveMode = Integer.parseInt(perspectivemode);
        }
        
        // parse perspective points
        String pA = (String) dict.get("pointA");
        String pB = (String) dict.get("pointB");
        String pC = (String) dict.get("pointC");
        String pD = (String) dict.get("pointD");

        // Only pointA decides whether points are read; a missing B, C or D becomes null through
        // parsePoint. Without pointA, the points keep their earlier values, which are null after
        // construction.
        if (pA != null) {
            m_pointA = parsePoint(pA);
            m_pointB = parsePoint(pB);
            m_pointC = parsePoint(pC);
            m_pointD = parsePoint(pD);
        }
        
        setupCustomColors();
    }


    /**
     * For each layer with a gradient, the first gradient color is forced opaque, for example
     * 0x00336699 | 0xff000000 gives 0xff336699. Its editable tag then picks the target: "text"
     * sets the text color, and "back" or "backmult" sets the background color. A later matching
     * layer overwrites an earlier one. The gradient's color list must hold at least one entry.
     */
    private void setupCustomColors() {
        for (int i = 0; i<m_mumphLayers.size(); i++) {
            MumphLayer layer = m_mumphLayers.get(i);
            if (layer.m_gradient != null) {
                int nColor = layer.m_gradient.m_colorList.get(0) | 0xff000000;
                String strColor = layer.m_gradient.m_userEditableColor;

                if (strColor != null) {
                    if (strColor.equalsIgnoreCase("text")) {
                        m_DefaultTextColor = nColor;
                        m_textColor = m_DefaultTextColor;
                        m_isTxtColorChangeable = true;
                    }
                    if (strColor.equalsIgnoreCase("back")) {
                        m_DefaultBackColor = nColor;
                        m_backColor = nColor;
                        m_isBkgColorChangeable = true;
                    }
                    if (strColor.equalsIgnoreCase("backmult")) {
                        m_DefaultBackColor = nColor;
                        m_backColor = m_DefaultBackColor;
                        m_isBkgColorChangeable = true;
                    }
                }
            }

        }
        
    }
   

    /**
     * Expects "x y" separated by one space, for example "12.5 40" gives (12.5, 40). With limit -1,
     * trailing empty parts are kept, so "12 " yields ["12", ""] and parsing the empty part throws.
     * A string without a space throws on the index.
     */
    private PointF parsePoint(String point) {
        PointF result;
        if (point != null) {
            String[] strPoint = point.split(" ", -1);
            result = new PointF(Float.parseFloat(strPoint[0]), Float.parseFloat(strPoint[1]));
        } else {
            result = null;
        }
        return result;
    }


    @Override
    public Bitmap renderTemplateAtSize(int _width, int _height, String _userText) {

        // values > 1.0 result in antialiased text pictures
        float antiAliasFactor = 2.0f;

        // One shared object, so every layer reads the same current text and background colors
        // while filtering.
        MumphTemplateUserData templateUserData = new MumphTemplateUserData();
        templateUserData.m_backColor = m_backColor;
        templateUserData.m_textColor = m_textColor;
        for (int i=0; i<m_mumphLayers.size(); i++) {
            MumphLayer layer = m_mumphLayers.get(i);
            layer.m_userData = templateUserData;
        }

        FrameRenderer render = new FrameRenderer(m_Context, _width, _height);

        // Get the mask area image
        String maskImage = getMaskImage();
        Bitmap threeDRenderedMask = null;

        // The text is rasterized at this fixed size regardless of output size. The single bitmap
        // is reused by both composite passes and recycled at the end.
        int textWidth = 512;
        int textHeight = 512;

        
        Bitmap maskedText = this.m_scenario.rasterize(textWidth, textHeight, _userText, false);

        if (maskImage != null)
        {
            // Mask pass: only mask layers are filtered, and each is blended at full opacity.
            Bitmap outerShadow = compositeAnd3DUseMaskLayers(true, _width * antiAliasFactor, _height * antiAliasFactor, maskedText);
            Bitmap maskImageRes = MumphUtility.getDrawableRes(m_Context, maskImage, m_basePath, m_appPackageName);//Not necessary to set antiAliasFactor for mask file, image is resizing when render it.
            // A flip with a mirroring matrix always creates a new bitmap, so the loaded resource
            // can be recycled right away.
            Bitmap maskBitmap = flip(maskImageRes,Direction.VERTICAL);
            maskImageRes.recycle();
            
            float maskBitmapAspectRatio = (float)(maskBitmap.getHeight()) / (float)(maskBitmap.getWidth());
            float outerShadowAspectRatio = (float)(outerShadow.getHeight()) / (float)(outerShadow.getWidth());
            
            // When aspect ratios differ, a centered square is cut from the mask. For example, a
            // 400 by 600 mask gives centerH 300 and y 300 - 200 = 100, so the square is 400 by
            // 400. The mask must be at least as tall as wide, or y goes negative and createBitmap
            // throws.
            if (maskBitmapAspectRatio != outerShadowAspectRatio)
            {
                int centerH = maskBitmap.getHeight()/2;
                Bitmap orgMaskBitmap = maskBitmap;
                maskBitmap = Bitmap.createBitmap(orgMaskBitmap, 0, centerH - maskBitmap.getWidth()/2, maskBitmap.getWidth(), maskBitmap.getWidth());
                
                // createBitmap may hand back the same object when the crop spans the whole bitmap,
                // so the original is recycled only if it differs.
                if (orgMaskBitmap != maskBitmap)
                    orgMaskBitmap.recycle();
            }

            threeDRenderedMask = FrameRenderer.applyAlphaOnImage(maskBitmap, outerShadow);

            if (outerShadow != null)
                outerShadow.recycle();
            if (maskBitmap != null)
                maskBitmap.recycle();
        }

        // Main pass: non-mask layers, each blended at its own m_alpha.
        Bitmap threeDRendered = compositeAnd3DUseMaskLayers(false, _width * antiAliasFactor, _height * antiAliasFactor, maskedText);

        MumphLayer theLayer = null;
        if (m_mumphLayers.size() > 0) {
            theLayer = m_mumphLayers.get(0);
        }
        // The first layer can be an image
        if (theLayer != null && theLayer.is2DOverlayLayer()) {
            // The first layer, when it is a 2D overlay, is drawn at output size beneath both 3D
            // parts.
            Bitmap bottomImage = theLayer.drawImageLayer(_width, _height);
            render.drawBitmap(bottomImage);
            bottomImage.recycle();
        }

        if (threeDRenderedMask != null) {
            float maskAlpha = 1.0f;

            // Opacity comes from the first mask layer with a non-empty image name, which is the
            // same test getMaskImage uses, and it defaults to 1.
            for (int i=0; i<m_mumphLayers.size(); i++) {
                MumphLayer curLayer = m_mumphLayers.get(i);
                if (curLayer.m_isMaskImage && curLayer.m_imageName != null && curLayer.m_imageName.length() > 0) {
                    maskAlpha = curLayer.m_alpha;
                    break;
                }
            }

            render.drawBitmap(threeDRenderedMask, maskAlpha);
        }

        render.drawBitmap(threeDRendered);

        // With one or two layers, the last layer is not treated as a top overlay, so a single
        // layer can't be drawn both beneath and above.
        if (m_mumphLayers.size() > 2) {
            MumphLayer topLayer = m_mumphLayers.get(m_mumphLayers.size() - 1);

            // The last(top) layer can be an image
            if (topLayer.is2DOverlayLayer()) {
                Bitmap topImage = topLayer.drawImageLayer(_width, _height);
                render.drawBitmap(topImage);
                topImage.recycle();
            }
        }

        // Every intermediate is released; only the renderer's bitmap is returned.
        if (threeDRenderedMask != null)
            threeDRenderedMask.recycle();
        if (threeDRendered != null)
            threeDRendered.recycle();
        if (maskedText != null)
            maskedText.recycle();

        return render.getBitmap();
    }
    
    public static enum Direction
    {
        VERTICAL,HORIZONTAL;
    }
    
    /**
     * Returns a mirrored copy and leaves src untouched, so the caller owns both. A null direction
     * returns src itself.
     */
    public Bitmap flip(Bitmap src, Direction type)
    {
        Matrix matrix = new Matrix(); 
        if(type == Direction.VERTICAL)
        {
            matrix.preScale(1.0f, -1.0f);  
        }
        else if(type == Direction.HORIZONTAL)
        {
            matrix.preScale(-1.0f, 1.0f);
        }
        else
        {
            return src;
        }
        src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        
        return src;
    }
    
    /**
     * Filters every non-overlay layer whose mask flag equals useMaskImage, in list order, so later
     * layers land on top. It returns null when no layer matches. Normal mode warps the result to
     * the four corner points, affine mode uses a matrix fitted to those points, and any other mode
     * leaves it unwarped. The result has the size of the first layer's output.
     */
    private Bitmap compositeAnd3DUseMaskLayers(boolean useMaskImage, float width, float height, Bitmap maskedText) {
        
        // all layer compositing, then apply perspective
        // and apply mask image blending
        Bitmap resultImage = null;

        for (int i=0; i<m_mumphLayers.size(); i++) {
            
            MumphLayer curLayer = m_mumphLayers.get(i);
            if (!curLayer.is2DOverlayLayer() && curLayer.m_isMaskImage == useMaskImage) {
                Bitmap layerResult = curLayer.doFilter(maskedText);
                if (! useMaskImage)
                    resultImage = alphaBlending(resultImage, layerResult, (int)(curLayer.m_alpha * 255.0f));
                else
                    resultImage = alphaBlending(resultImage, layerResult, 255);
                layerResult.recycle();
            }
        }

        if (resultImage == null)
            resultImage = null;
        else {
            FrameRenderer render = new FrameRenderer(m_Context, resultImage.getWidth(), resultImage.getHeight());

            if (m_perspectiveMode == kMumphPerspectiveNormal) {
                render.drawBitmap(resultImage, m_pointA, m_pointB, m_pointC, m_pointD);
                resultImage.recycle();
                resultImage = render.getBitmap();
            } else if (kMumphPerspectiveAffine == m_perspectiveMode) {
                Matrix affineTransform = FrameRenderer.createAffineTransformMatrixFromPoints(m_pointA, m_pointB, m_pointC, m_pointD);
                render.drawBitmap(resultImage, affineTransform);
                resultImage.recycle();
                resultImage = render.getBitmap();
            }
        }

        return resultImage;
    }

    // alpha blending of layers
    private Bitmap alphaBlending(Bitmap target,Bitmap overlay,int alphaOfOverlay) {
        // On the first call there is no target yet, so a transparent bitmap the size of the
        // overlay is made. It falls back to ARGB_8888 when getConfig returns null.
        if (target == null) {
            Bitmap.Config config = overlay.getConfig();
            if (config == null)
                config = Bitmap.Config.ARGB_8888;
            target = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), config);
        }
        Canvas outputCanvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        // Alpha runs from 0 to 255; a layer m_alpha of 0.5 gives (int) 127.5 = 127.
        paint.setAlpha(alphaOfOverlay);
        Matrix transform = new Matrix();    
        outputCanvas.drawBitmap(overlay, transform, paint);

        return target;
    }
    
    /**
     * Returns the first mask layer's non-empty image name, or null. A null result skips the whole
     * mask pass in renderTemplateAtSize.
     */
    private String getMaskImage() {
        String imageName = null;
        
        for (int i=0; i<m_mumphLayers.size(); i++) {
            MumphLayer curLayer = m_mumphLayers.get(i);
            if (curLayer.m_isMaskImage && curLayer.m_imageName != null && curLayer.m_imageName.length() > 0)
            {
                imageName = curLayer.m_imageName;
                return imageName;
            }
        }
        
        return imageName;
    }

    public boolean isBkgColorChangeable()
    {
        return m_isBkgColorChangeable;
    }

    public boolean isTxtColorChangeable()
    {
        return m_isTxtColorChangeable;
    }
}
