/*
 * Extends MumphLayer with GPU filtering. The dictionary constructor reads a filter name from the
 * "gpufilter" key, and drawUserPhoto turns that name into a list of GPU filters through
 * initFilters and applies them as one group. drawImageLayer loads and scales the layer image.
 * Then, according to the inherited gradient's user-editable color mode, it combines the image with
 * the user's back color or runs the "ctint" or "gpucolor" filter chain on it. Those two chains
 * take their color from getFilterParameter, and drawImageLayer does not use m_gpufilter.
 */
package com.torletro.mumph3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.torletro.clgpuimage.GPUImageColorBurnBlendFilter;
import com.torletro.clgpuimage.GPUImageColorInvertFilter;
import com.torletro.clgpuimage.GPUImageExposureFilter;
import com.torletro.clgpuimage.GPUImageFilter;
import com.torletro.clgpuimage.GPUImageMonochromeFilter;
import com.torletro.clgpuimage.GPUImageSaturationFilter;
import com.torletro.clgpuimage.GPUImageSepiaFilter;
import com.torletro.clgpuimage.GPUImageToneCurveFilter;
import com.torletro.clgpuimage.GPUImageVignetteFilter;
import com.torletro.clgpuimage.mumph.MumphGPUImageMonochromeFilterNew;
import com.torletro.clgpuimage.mumph.MumphGPUImageReplaceColor;
import com.torletro.mumph2.MumphGraphics;
import com.torletro.mumph2.MumphLayer;
import com.torletro.mumph2.MumphUtility;
import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MumphLayer3 extends MumphLayer {
    public MumphLayer3(Context context, String basePath, String appPackageName) {
        super(context, basePath, appPackageName);
    }

    public MumphLayer3(int color, Context context, String basePath, String appPackageName) {
        super(color, context, basePath, appPackageName);
    }

    public MumphLayer3(Map<String, Object> dict, Context context, String bundlePath, String appPackageName) {
        super(dict, context, bundlePath, appPackageName);
        // Map.get returns null when the key is absent, leaving the photo unfiltered; a non-String
        // value throws ClassCastException.
        m_gpufilter = (String)dict.get("gpufilter");
    }

    /**
     * Null means no filtering; only the dictionary constructor sets it, and the other constructors
     * leave it null.
     */
    public String m_gpufilter;

    // ---- Image Layer ---------------------------------------------------------------

    // Return the user photo with the layer's GPU filters applied.
    public Bitmap drawUserPhoto(final Bitmap srcImg) {
        // With no filters the caller gets srcImg itself back, not a copy, so it must not recycle
        // the input assuming a new bitmap.
        Bitmap userPhotoBmp = srcImg;
        List<GPUImageFilter> filters = initFilters(m_gpufilter);
        if (null != filters && 0 < filters.size()) {
            userPhotoBmp = FrameRenderer.applyFilterGroupOnImage(m_Context, srcImg, filters);
        }

        return userPhotoBmp;
    }

    /**
     * Maps a filter name to a new list of filters, in the order each branch adds them; null gives
     * null, and any unknown non-null name gives a single color-invert filter. Names are matched
     * case-sensitively with contentEquals.
     */
    private ArrayList<GPUImageFilter> initFilters(String gpuFilter) {

        ArrayList<GPUImageFilter> renderParamList = null;
        if (null == gpuFilter) {
            renderParamList = null;
        } else {
            renderParamList = new ArrayList<GPUImageFilter>();
            if (gpuFilter.contentEquals("gpusepia")) {
                GPUImageSepiaFilter sepiaFilter = new GPUImageSepiaFilter(1.0f);
                renderParamList.add(sepiaFilter);

                GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter(
                        new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f},
                        1.0f, 0.3f, 1.1f);
                renderParamList.add(vignetteFilter);
            } else if (gpuFilter.contentEquals("gpucapp")) {

                GPUImageMonochromeFilter monoFilter = new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f});
                renderParamList.add(monoFilter);

                GPUImageToneCurveFilter toneFilter = new GPUImageToneCurveFilter();
                // Each channel's curve starts above zero at input 0 (red 0.624, green 0.4392, blue
                // 0.256) and ends at 1 for input 1, lifting the dark end of each channel by a
                // different amount.
                PointF[] redControlPoints = {new PointF(0.0f, 0.624F), new PointF(1.0f, 1.0f)};
                toneFilter.setRedControlPoints(redControlPoints);
                PointF[] greenControlPoints = {new PointF(0.0f, 0.4392f), new PointF(1.0f, 1.0f)};
                toneFilter.setGreenControlPoints(greenControlPoints);
                PointF[] blueControlPoints = {new PointF(0.0f, 0.256f), new PointF(1.0f, 1.0f)};
                toneFilter.setBlueControlPoints(blueControlPoints);
                renderParamList.add(toneFilter);

            } else if (gpuFilter.contentEquals("gpuwash")) {
                GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(0.5f);
                renderParamList.add(saturationFilter);
                MumphGPUImageMonochromeFilterNew monoFilter = new MumphGPUImageMonochromeFilterNew(0.2f, new float[]{1.0f, 1.0f, 0.0f, 1.0f});
                renderParamList.add(monoFilter);
                GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter(
                        new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f},
                        1.0f, 0.3f, 1.1f);
                renderParamList.add(vignetteFilter);

                GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter(0.3f);
                renderParamList.add(exposureFilter);

            } else if (gpuFilter.contentEquals("instant")) {
                GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter(
                        new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f},
                        1.0f, 0.3f, 1.1f);
                renderParamList.add(vignetteFilter);
            } else if (gpuFilter.contentEquals("gpufilmborder")) {

                GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter(0.3f);
                renderParamList.add(exposureFilter);
                MumphGPUImageMonochromeFilterNew monoFilter = new MumphGPUImageMonochromeFilterNew(0.2f, new float[]{0.0f, 0.0f, 0.0f, 1.0f});
                renderParamList.add(monoFilter);
                GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(1.3f);
                renderParamList.add(saturationFilter);


            } else if (gpuFilter.contentEquals("gpunight")) {
                GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(0.6f);
                renderParamList.add(saturationFilter);
            } else if (gpuFilter.contentEquals("gpugray")) {
                // Saturation 0 removes all color, giving a grayscale image.
                GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(0.0f);
                renderParamList.add(saturationFilter);

            } else if (gpuFilter.contentEquals("gpucolor")) {

                float filterRed = 0;
                float filterGreen = 1;
                float filterBlue = 0;
                float filterAlpha = 1;

                // The color comes from getFilterParameter, and alpha stays 1 whatever its top byte
                // is; e.g. 0xFF3366CC unpacks to red 0x33/255 = 0.2, green 0x66/255 = 0.4, blue
                // 0xCC/255 = 0.8. With no gradient the parameter is 0, which unpacks to black.
                Integer backColor = getFilterParameter();
                if (null != backColor) {
                    filterRed = ((backColor & 0x00FF0000) >> 16) / 255.0f;
                    filterGreen = ((backColor & 0x0000FF00) >> 8) / 255.0f;
                    filterBlue = ((backColor & 0x000000FF)) / 255.0f;
                    float thecolor[] = new float[4];

                    thecolor[0] = filterRed;
                    thecolor[1] = filterGreen;
                    thecolor[2] = filterBlue;
                    thecolor[3] = filterAlpha;

                    MumphGPUImageMonochromeFilterNew monoFilter = new MumphGPUImageMonochromeFilterNew(1.0f, thecolor);
                    renderParamList.add(monoFilter);

                }
            } else if (gpuFilter.contentEquals("ctint")) {

                float filterRed = 0;
                float filterGreen = 1;
                float filterBlue = 0;
                float filterAlpha = 1;


                Integer backColor = getFilterParameter();
                if (null != backColor) {
                    filterRed = ((backColor & 0x00FF0000) >> 16) / 255.0f;
                    filterGreen = ((backColor & 0x0000FF00) >> 8) / 255.0f;
                    filterBlue = ((backColor & 0x000000FF)) / 255.0f;
                    float thecolor[] = new float[4];

                    thecolor[0] = filterRed;
                    thecolor[1] = filterGreen;
                    thecolor[2] = filterBlue;
                    thecolor[3] = filterAlpha;

                    // Same color as the "gpucolor" branch, but passed to the replace-color filter
                    // instead of the monochrome one.
                    MumphGPUImageReplaceColor colorFilter = new MumphGPUImageReplaceColor(1.0f, thecolor);
                    renderParamList.add(colorFilter);

                }
            } else {
                renderParamList.add(new GPUImageColorInvertFilter());
            }
        }
        return renderParamList;
    }

    /**
     * Returns 0 when there is no gradient, and the user's back color when the gradient has a
     * user-editable color. Otherwise it returns the gradient's first color with its alpha byte
     * forced to 0xFF, e.g. 0x336699 becomes 0xFF336699. An empty color list makes get(0) throw.
     */
    private int getFilterParameter() {
        int param = 0x00000000;
        if (m_gradient != null) {
            if (m_gradient.m_userEditableColor != null) {
                param = m_userData.m_backColor;
            } else {
                param = 0xFF000000;
                int grValue = m_gradient.m_colorList.get(0).intValue();
                param |= grValue;
            }
        }
        return param;
    }

    /**
     * Loads the layer image through getDrawableRes, scales it to the requested size and applies
     * the effect for the gradient's user-editable color mode; with no gradient, no mode or an
     * unlisted mode, the scaled image is returned as is.
     */
    @Override
    public Bitmap drawImageLayer(int imageWidth, int imageHeight) {
        Bitmap srcImage;
        Bitmap returnImage = null;

        srcImage = MumphUtility.getDrawableRes(m_Context, m_imageName, m_basePath, m_appPackageName);
        returnImage = MumphGraphics.scaleBitmap(srcImage, imageWidth, imageHeight, 0);
        // The source is recycled right after scaling, so scaleBitmap must return a new bitmap; a
        // failed decode leaves srcImage null and the method throws.
        srcImage.recycle();
        srcImage = null;


        // Both checks are needed, since calling equals on a null mode would throw.
        if (m_gradient != null && m_gradient.m_userEditableColor != null ) {
            // Fills a canvas the size of the scaled image with the user's back color and clips it
            // with the scaled image through clipAlphaOnImage. It then blends the scaled image with
            // that result at alpha 255, and recycles the clipped bitmap once blended.
            if (m_gradient.m_userEditableColor.equals("back")) {
                // Create the canvas to draw on.
                FrameRenderer canvRender = new FrameRenderer(m_Context, returnImage.getWidth(), returnImage.getHeight());
                Bitmap clipAlphaBmp = null;
                // Paint canvas with background color.
                canvRender.clear(m_userData.m_backColor);
                clipAlphaBmp = FrameRenderer.clipAlphaOnImage(canvRender.getBitmap(), returnImage);
                srcImage = MumphGraphics.alphaBlending(returnImage, clipAlphaBmp, 255);
                clipAlphaBmp.recycle();
                clipAlphaBmp = null;
                returnImage = srcImage;
            } else if (m_gradient.m_userEditableColor.equals("backmult")) {
                // Create the canvas to draw on.
                FrameRenderer canvRender = new FrameRenderer(m_Context, returnImage.getWidth(), returnImage.getHeight());
                // Paint canvas with background color.
                canvRender.clear(m_userData.m_backColor);
                // Get bitmap to feed scaler and blender.
                Bitmap pPaintBmp = canvRender.getBitmap();
                // Color-burn blends the color canvas with the scaled image; both inputs are
                // recycled afterwards, so the filter call must return a new bitmap.
                GPUImageColorBurnBlendFilter postSizeFilter = new GPUImageColorBurnBlendFilter();
                srcImage = FrameRenderer.applyFilterOnImage(m_Context, pPaintBmp, returnImage, postSizeFilter);
                pPaintBmp.recycle();
                pPaintBmp = null;
                returnImage.recycle();
                returnImage = srcImage;
            } else if (m_gradient.m_userEditableColor.equals("overlayfill")) {
                List<GPUImageFilter> renderParamList = null;
                // Reuses initFilters with "ctint", so the color from getFilterParameter goes to
                // the replace-color filter; the scaled image is recycled after filtering.
                String gpuFilter = "ctint";
                renderParamList = initFilters(gpuFilter);
                if (null != renderParamList && 0 < renderParamList.size()) {
                    srcImage = FrameRenderer.applyFilterGroupOnImage(m_Context, returnImage, renderParamList);
                }
                returnImage.recycle();
                returnImage = srcImage;

            } else if (m_gradient.m_userEditableColor.equals("overlaycolor")) {

                List<GPUImageFilter> renderParamList = null;
                // Same as above with "gpucolor", tinting the image through the monochrome filter
                // in that color.
                String gpuFilter = "gpucolor";
                renderParamList = initFilters(gpuFilter);
                if (null != renderParamList && 0 < renderParamList.size()) {
                    srcImage = FrameRenderer.applyFilterGroupOnImage(m_Context, returnImage, renderParamList);
                }
                returnImage.recycle();
                returnImage = srcImage;

            }

        }

        return returnImage;
    }
}
