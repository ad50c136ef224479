/*
 * Holds the text-layout settings of one scenario, parsed from a map of string values, and uses
 * them to lay out text in a fixed 240 by 240 layout space. It can draw that text as a
 * white-on-transparent alpha bitmap, optionally run through a dot GPU filter, or report the text's
 * bound or region coordinates. Every public method rebuilds the layout from the same fields, so
 * all results agree as long as the fields are not changed between calls. The short constructor
 * leaves every layout field at its Java default, so it is only a placeholder until a map-based
 * instance replaces it.
 */
package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import com.torletro.clgpuimage.GPUImageFilter;
import com.torletro.clgpuimage.mumph.MumphGPUImageDotFilter;
import com.telmelor.android.FrameRenderer;

import java.util.Map;

/**
 * Defines text properties
 */

public class MumphScenario
{
    
    /**
     * Layout fields stay at 0 or null, so m_TextEffect is null and rasterize skips the filter, and
     * m_capsStyle is 0, so text keeps its case.
     */
    public MumphScenario(Context _context, String _basePath, String _appPackageName) {
        m_Context = _context;
        m_basePath = _basePath;
        m_appPackageName = _appPackageName;
    }

    public MumphScenario(Map<String , Object> scenario, Context _context, String _basePath, String _appPackageName) {
        // Every value in the map is a string. A missing required key passes null to the parse
        // call, which throws, so these five keys plus capsStyle must be present.
        this.m_linePercentage = Float.parseFloat((String) scenario.get("linePercentage"));
        this.m_maxNumberOfLines = Integer.parseInt((String) scenario.get("maxNumberOfLines"));
        this.m_minLineHeight = Float.parseFloat((String) scenario.get("minLineHeight"));
        this.m_maxLineHeight = Float.parseFloat((String) scenario.get("maxLineHeight"));
        this.m_spaceBetweenLines = Float.parseFloat((String) scenario.get("spaceBetweenLines"));
        // Optional keys: when absent, padding and the one-line offset stay at 0.
        if (scenario.containsKey("edgepadding"))
            this.m_paddingAmount = Float.parseFloat((String) scenario.get("edgepadding"));
        if (scenario.containsKey("onelineoffset"))
            this.m_oneLineOffset = Float.parseFloat((String) scenario.get("onelineoffset"));
        
        // Either entry may be absent; parseEffect then yields null and no filter is applied.
        String effectName = (String) scenario.get("gpufilter");
        Map<String , Object> effectDict = (Map<String , Object>)scenario.get("gpufiltersetting");
        this.m_TextEffect = parseEffect(effectName, effectDict);
        this.m_capsStyle = Integer.parseInt((String) scenario.get("capsStyle"));
        this.m_fontName = (String) scenario.get("fontName");

        if (scenario.containsKey("defaultString")) {
            this.m_defaultString = (String) scenario.get("defaultString");
        } else {
            this.m_defaultString="";
        }
        m_Context = _context;
        m_basePath = _basePath;
        m_appPackageName = _appPackageName;
    }
    
    /**
     * The layout is always computed against the 240 by 240 base size, while only the final draw
     * uses the requested canvas size. The caller owns the returned bitmap.
     */
    public Bitmap rasterize(int _canvasWidth, int _canvasHeight, String _finalText, boolean b_drawHelperGrid) {
        // convert capitalization
        if (m_capsStyle == kCapsStyleAllCaps) {
            _finalText = _finalText.toUpperCase();
        } else if (m_capsStyle == kCapsStyleAllLower) {
            _finalText = _finalText.toLowerCase();
        }
        
        FrameRenderer render = new FrameRenderer(m_Context, _canvasWidth, _canvasHeight);
        render.clear(Color.BLACK);
        
        Typeface myTypeface = MumphUtility.getTypeface(m_Context, m_fontName, m_basePath);

        FrameRenderer.TextLayout txtLayoutTemp = FrameRenderer.createTextLayout(m_textLayoutBaseWidth, m_textLayoutBaseHeight, _finalText, myTypeface, Color.WHITE, false, m_linePercentage, m_paddingAmount, m_maxNumberOfLines, m_maxLineHeight, m_minLineHeight, m_spaceBetweenLines, m_oneLineOffset);
        
        Bitmap rasterizedBitmap = FrameRenderer.drawTextLayoutAsAlphaBitmap(_canvasWidth, _canvasHeight, txtLayoutTemp);
        
        // apply GPU text effect
        Bitmap finalBitmap = rasterizedBitmap;
        if (m_TextEffect != null) {
            // The filter produces a new bitmap from the rasterized one, so the source is recycled
            // only after this call, and only when a filter ran.
            finalBitmap = FrameRenderer.applyFilterOnImage(m_Context, rasterizedBitmap, m_TextEffect);
            rasterizedBitmap.recycle();
        }
        
        return finalBitmap;
    }
    
    /**
     * Applies the same case conversion as rasterize, so the bounds match the text that is actually
     * drawn.
     */
    public float[] getTextBoundCoordinates(String _finalText)
    {
        if (m_capsStyle == kCapsStyleAllCaps) {
            _finalText = _finalText.toUpperCase();
        } else if (m_capsStyle == kCapsStyleAllLower) {
            _finalText = _finalText.toLowerCase();
        }
        Typeface myTypeface = MumphUtility.getTypeface(m_Context, m_fontName, m_basePath);
        FrameRenderer.TextLayout txtLayoutTemp = FrameRenderer.createTextLayout(m_textLayoutBaseWidth, m_textLayoutBaseHeight, _finalText, myTypeface, Color.WHITE, false, m_linePercentage, m_paddingAmount, m_maxNumberOfLines, m_maxLineHeight, m_minLineHeight, m_spaceBetweenLines, m_oneLineOffset);
        
        // get text bounding coordinates
        return txtLayoutTemp.getTextBoundCoordinates();
    }

    /**
     * Does not depend on user text: a fixed placeholder string with no case conversion is laid
     * out, so the region reflects only the scenario settings.
     */
    public float[] getTextRegionCoordinates()
    {

        Typeface myTypeface = MumphUtility.getTypeface(m_Context, m_fontName, m_basePath);

        FrameRenderer.TextLayout txtLayoutTemp = FrameRenderer.createTextLayout(m_textLayoutBaseWidth, m_textLayoutBaseHeight, "DEFAULT", myTypeface, Color.WHITE, false, m_linePercentage, m_paddingAmount, m_maxNumberOfLines, m_maxLineHeight, m_minLineHeight, m_spaceBetweenLines, m_oneLineOffset);

        // get text region coordinates
        return txtLayoutTemp.getTextRegionCoordinates();
    }
    
    /**
     * Returns null unless the name matches "GPUDot" in any letter case; a null name also gives
     * null. Each setting key is optional, and a missing or null settings map leaves the filter's
     * own defaults.
     */
    private GPUImageFilter parseEffect(String effectName, Map<String, Object> dictSetting) {
        MumphGPUImageDotFilter filterDot = null;
        if (effectName != null && effectName.equalsIgnoreCase("GPUDot")) {
            filterDot = new MumphGPUImageDotFilter();
            if (dictSetting != null) {
                if (dictSetting.containsKey("size")) {
                    filterDot.setBlockSize(Float.parseFloat((String) dictSetting.get("size")));
                }
                if (dictSetting.containsKey("intensity")) {
                    filterDot.setIntensity(Float.parseFloat((String) dictSetting.get("intensity")));
                }
                if (dictSetting.containsKey("color")) {
                    // The color is a hex RGB string. For example, "FF8000" gives R = 255/255 =
                    // 1.0, G = 128/255, about 0.502, and B = 0.
                    int nColor = Integer.parseInt((String) dictSetting.get("color"), 16);
                    float colorR = (nColor >> 16) / 255.0f;
                    float colorG = ((nColor & 0xFF00) >> 8) / 255.0f;
                    float colorB = (nColor & 0xFF) / 255.0f;
                    filterDot.setColor(new float[]{colorR, colorG, colorB});
                }
            }
        }
        return filterDot;
    }


    protected Context m_Context;
    
    protected String m_basePath;
    protected String m_appPackageName;

    /**
     * Compared with m_capsStyle from the "capsStyle" key; 0 or any unlisted value leaves the text
     * unchanged.
     */
    static int kCapsStyleNormal = 0;
    static int kCapsStyleAllCaps = 1;
    static int kCapsStyleAllLower = 2;

    /**
     * Shared base size passed to every createTextLayout call in this class, independent of the
     * canvas size.
     */
    public static final int m_textLayoutBaseWidth = 240;
    public static final int m_textLayoutBaseHeight = 240;
    
    public float m_linePercentage;
    public int m_maxNumberOfLines;
    public float m_minLineHeight;
    public float m_maxLineHeight;
    public float m_spaceBetweenLines;
    public float m_paddingAmount;
    public float m_oneLineOffset;
    public GPUImageFilter m_TextEffect;
    public int m_capsStyle;
    public String m_fontName;
    public String m_defaultString;
}
