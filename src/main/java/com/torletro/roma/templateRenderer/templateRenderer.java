/*
 * Renders a template into a bitmap of a requested size. Templates that carry template attributes
 * are handed to MumphTemplate3; all others are composited here. For the composited path,
 * setupTemplate must run first: it turns the image attributes into an ordered list of ICLayer
 * objects. renderBasicTemplate then draws that list bottom to top onto one FrameRenderer, loading
 * overlay images from local storage or drawable resources, running GPU filters over them and
 * laying out the user's text. The user photo comes from a caller-set bitmap, then a file path,
 * then a blank-photo resource, and is centre-cropped to the output size. After a composited
 * render, the text and photo corner points found while drawing are stored back on the template.
 */
package com.torletro.roma.templateRenderer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.torletro.clgpuimage.GPUImage;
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
import com.torletro.mumph3.MumphTemplate3;
import com.torletro.roma.entity.Template;
import com.torletro.roma.templateManager.Constants;
import com.torletro.roma.utils.LogService;
import com.torletro.roma.utils.Util;
import com.telmelor.android.FrameRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-render inputs (text, colours, photo sources, output size) that the caller sets before
 * renderTemplate. State survives between renders, so a stored photo or earlier boundary points
 * carry over into the next call.
 */
public class templateRenderer {

    /**
     * Public so callers can read the template after a render, once renderTemplate has stored
     * boundary areas or the MumphTemplate3 on it.
     */
    public Template template;

    private Context context;

    /**
     * Drawable resource id of the placeholder photo; 0 means none, and then a missing user photo
     * leaves the photo layer undrawn.
     */
    private Integer blankPhotoResId = 0;
    
    /**
     * Eight floats as four x,y corners: top-left, top-right, bottom-right, bottom-left. Set only
     * when a user photo layer draws; otherwise it keeps an earlier render's value or stays null.
     */
    private float[] photoBoundaryPoints;
    /**
     * Same corner layout for the text box; set only when userText is non-empty.
     */
    private float[] textBoundaryPoints;

    private String userText;
    /**
     * Replaces the layer's own font colour when non-null and non-zero; 0 counts as unset.
     */
    private Integer fontColor;
    /**
     * Fills the frame before any layer draws when non-null and non-zero. Supplies the tint for the
     * gpucolor and ctint filters, and is passed to MumphTemplate3 when its background or overlay
     * colour is changeable.
     */
    private Integer bgColor;
    private String userPhotoPath;
    /**
     * Holds at most one bitmap, because setUserPhotoByBitmap clears the list before adding. These
     * bitmaps are not recycled after drawing.
     */
    private ArrayList<Bitmap> m_userPhotos = new ArrayList<Bitmap>();
    /**
     * Output width at index 0 and height at index 1; loaded photos and overlays are cropped and
     * scaled against it.
     */
    private int[] size;
    /**
     * When true, first-overlay and background bitmaps are left unrecycled after drawing; the
     * second overlay is recycled either way.
     */
    private boolean cacheBitmap = false;

    /**
     * Filled by setupTemplate and drawn in list order, so index 0 is the bottom layer; null until
     * setupTemplate has run.
     */
    private List<ICLayer> layers;
    
    private static final boolean DEBUG_SHOW_BOUNDARY = false;
    
    /**
     * Used by drawText when a layer's font size is below 1.
     */
    private static float DEFAULT_FONT_SIZE = 24;
    
    /**
     * Stores inputs only and builds no layers, so setupTemplate must be called before rendering a
     * template that has no template attributes.
     */
    public templateRenderer(Context appContext, int[] size, Template template, String userText, Integer fontColor, Integer bgColor, boolean cacheBitmap) {
        this.userText = userText;
        this.size = size;
        this.fontColor = fontColor;
        this.bgColor = bgColor;
        this.cacheBitmap = cacheBitmap;
        this.context = appContext;
        this.template = template;
        this.userPhotoPath = null;
        this.m_userPhotos.clear();
    }

    /**
     * Chooses the renderer by whether template attributes exist and returns null when template is
     * null. Only the composited path writes the text highlight and user photo areas, using
     * whatever the boundary arrays hold after the render.
     */
    public final Bitmap renderTemplate() {
        Bitmap renderedImage = null;
        if (this.template != null) {
            if(this.template.getTemplateAttributes() != null) {
                renderedImage = renderMumph3Template();
            } else {
                
                renderedImage = renderBasicTemplate();
                template.setTextHighlightArea(textBoundaryPoints);
                template.setUserPhotoBoundaryArea(photoBoundaryPoints);
            }
        }
        return renderedImage;
    }

    /**
     * Prepares m_userPhotos only when the template reports a user photo, then renders through a
     * freshly built MumphTemplate3.
     */
    private Bitmap renderMumph3Template() {
        Bitmap renderedImage = null;      
         if (this.template != null) {           
            
             if(this.template.containUserPhoto()){
                 
                 Bitmap userPhotoBmp;
                 // A stored photo wins and skips loading. Otherwise the path is tried; a path that
                 // fails to load falls back to the blank resource, and if that cannot be set
                 // either, rendering stops and returns null.
                 if (this.m_userPhotos.size() == 0 && userPhotoPath != null) {
                     userPhotoBmp = Util.loadUserPhoto(userPhotoPath);
                     if (userPhotoBmp != null) {
                         setUserPhotoByBitmap(userPhotoBmp);
                     } else {
                         if(this.blankPhotoResId != 0) {
                             userPhotoBmp = getBitmapFromResource(this.blankPhotoResId, size[0], size[1]);
                             userPhotoBmp = cropAndScaleBitmap(userPhotoBmp, size[0], size[1]);
                             if (setUserPhotoByBitmap(userPhotoBmp) == false)
                                 return renderedImage;
                         }
                     }
                 } else if (this.m_userPhotos.size() == 0 && userPhotoPath == null && this.blankPhotoResId != 0){
                     // With no path and nothing stored, the blank photo is used, cropped to the
                     // output size; if it cannot be decoded, setUserPhotoByBitmap returns false
                     // and null is returned.
                     userPhotoBmp = getBitmapFromResource(this.blankPhotoResId, size[0], size[1]);
                     userPhotoBmp = cropAndScaleBitmap(userPhotoBmp, size[0], size[1]);
                     if (setUserPhotoByBitmap(userPhotoBmp) == false)
                         return renderedImage;
                 }
             }
            
            // Built on every render from the template's name, attributes and image path, and
            // stored on the template at the end for callers to inspect.
            MumphTemplate3  mumphTemplate = new MumphTemplate3(this.template.getName(),this.template.getTemplateAttributes(),this.template.getImagePath(), this.context.getPackageName(),this.context);

            // Colours are applied only where MumphTemplate3 reports them changeable; otherwise its
            // own colours stay.
            if(mumphTemplate.isTxtColorChangeable())
                mumphTemplate.m_textColor = this.fontColor; 

            if(mumphTemplate.isBkgColorChangeable() || mumphTemplate.isOverlayColorChangeable())
                mumphTemplate.m_backColor = this.bgColor;
            
            // Passes the whole photo list, which is empty when the template has no user photo or
            // no source was available.
            renderedImage = mumphTemplate.renderTemplateAtSize(size[0], size[1], this.userText, this.m_userPhotos);
            this.template.setMumphTemplate(mumphTemplate);
            
        }
        return renderedImage;
    }

    /**
     * Relies on layers from setupTemplate and returns null when the template has no image
     * attributes. Each layer's bitmap is drawn onto one FrameRenderer of the output size and then
     * recycled unless it must be kept.
     */
    private Bitmap renderBasicTemplate() {

        Bitmap renderedImage = null;

        if(this.template.getImgAttributes() != null )
        {
            LogService.log("templateRenderer", this.template.getName() + " has " + this.layers.size() + " layers");
            // Every layer draws into this one renderer, so later layers cover earlier ones.
            FrameRenderer frameRenderer = new FrameRenderer(this.context, this.size[0], this.size[1]);

            //set background color
            if(bgColor != null && bgColor != 0) {
                // Skipped for null or 0, so in that case the frame is not cleared to a colour.
                frameRenderer.clear(bgColor);
            }

            for(int i = 0; i < this.layers.size(); ++i) {
                ICLayer currIcLayer = this.layers.get(i);
                LogService.log("TemplateWorker", "DRAW ---> LAYER :: " + currIcLayer.toStringDetailed());
                Bitmap tempBitmap = null;
                switch(currIcLayer.layerType) {
                    case ICLayer.IC_LAYER_TEXT: // text
                        // Null or empty text draws nothing and leaves textBoundaryPoints as it
                        // was.
                        if(userText != null && !userText.isEmpty()) {
                            // set initial Points corresponding to text area
                            textBoundaryPoints = new float[] { currIcLayer.textBox.left, currIcLayer.textBox.top, currIcLayer.textBox.right,
                                    currIcLayer.textBox.top, currIcLayer.textBox.right, currIcLayer.textBox.bottom, currIcLayer.textBox.left,
                                    currIcLayer.textBox.bottom };
                            // Versions above 1 draw through FrameRenderer's text layout with the
                            // layer transform; version 1 renders the text to its own bitmap first.
                            if (template.getVersion() > 1) {
                                LogService.log("TemplateWorker", "applying ---> IC_LAYER_TEXT (v2):: rect["+currIcLayer.textBox+"] userText[" + userText + "]");
                                drawText(frameRenderer, userText, currIcLayer);
                                // mapBoundCoordinates receives the corner array, the renderer's
                                // base size, the output size and the layer transform;
                                // renderTemplate later hands this same array to the template.
                                FrameRenderer.mapBoundCoordinates(textBoundaryPoints, FrameRenderer.getBaseWidth(), FrameRenderer.getBaseHeight(),
                                        size[0], size[1], currIcLayer.transform);
                            } else {
                                LogService.log("TemplateWorker", "applying ---> IC_LAYER_TEXT (v1):: rect["+currIcLayer.textBox+"] userText[" + userText + "]");
                                tempBitmap = drawTextV1(userText, currIcLayer);
                                if(tempBitmap != null) {
                                    // Draws directly on the renderer's bitmap through a separate
                                    // Canvas, placing the already transformed v1 bitmap at the
                                    // untransformed box's top-left.
                                    Canvas outputCanvas = new Canvas(frameRenderer.getBitmap());
                                    Paint paint = new Paint();
                                    paint.setAntiAlias(true);
                                    paint.setDither(false);
                                    outputCanvas.drawBitmap(tempBitmap, currIcLayer.textBox.left,currIcLayer.textBox.top,paint);
                                    RecyleUtil.recyleBitmap(tempBitmap);
                                }
                                //set text Box
                                if (currIcLayer.transform != null) {
                                    // The boundary keeps the box's top-left and takes width and
                                    // height from the transformed box. Example: box
                                    // (10,20)-(110,70) under a 2x scale maps to (20,40)-(220,140),
                                    // giving newW 200 and newH 100. The right-hand x values
                                    // (indices 2 and 4) become 210 and the bottom y values (5 and
                                    // 7) become 120.
                                    RectF newRectF = new RectF();
                                    currIcLayer.transform.mapRect(newRectF, currIcLayer.textBox);
                                    float newW = newRectF.right - newRectF.left;
                                    float newH = newRectF.bottom - newRectF.top;
                                    textBoundaryPoints[2] = currIcLayer.textBox.left + newW;
                                    textBoundaryPoints[4] = currIcLayer.textBox.left + newW;
                                    textBoundaryPoints[5] = currIcLayer.textBox.top + newH;
                                    textBoundaryPoints[7] = currIcLayer.textBox.top + newH;
                                }
                            }
                        }
                        break;
                    case ICLayer.IC_LAYER_USERPHOTO: // user photo
                        LogService.log("TemplateWorker", "applying ---> IC_LAYER_USERPHOTO");
                        tempBitmap = drawUserPhoto(currIcLayer);
                        if (tempBitmap != null) {
                            // The layer transform is applied here by FrameRenderer; drawUserPhoto
                            // returns the photo untransformed at output size.
                            frameRenderer.drawBitmap(tempBitmap, currIcLayer.transform);
                            // The caller's own photo, drawn as given, stays the caller's.
                            if (!this.m_userPhotos.contains(tempBitmap)) {
                                RecyleUtil.recyleBitmap(tempBitmap);
                            }
                            //set photo Bound
                            photoBoundaryPoints = new float[] { 0, 0, FrameRenderer.getBaseWidth(), 0, FrameRenderer.getBaseWidth(), FrameRenderer.getBaseHeight(),
                                    0, FrameRenderer.getBaseHeight() };
                            // The photo bound starts as the full base frame rectangle and goes
                            // through the same mapping call as the v2 text box.
                            FrameRenderer.mapBoundCoordinates(photoBoundaryPoints, FrameRenderer.getBaseWidth(), FrameRenderer.getBaseHeight(), size[0], size[1], currIcLayer.transform);
                        }
                        break;
                    case ICLayer.IC_LAYER_PHOTO: // overlay photo
                    case ICLayer.IC_LAYER_BG_PHOTO: // background
                        tempBitmap = drawFirstOvelay(currIcLayer);
                        if (tempBitmap != null) {
                            // Any non-null blend style selects multiply; setupTemplate copies the
                            // overlay photo mode into blendStyle without checking its value.
                            boolean multiplyMode = (currIcLayer.blendStyle != null);
                            if (multiplyMode) {
                                frameRenderer.drawBitmap(tempBitmap, FrameRenderer.BLEND_MODE.MULTIPLY);
                            } else {
                                frameRenderer.drawBitmap(tempBitmap);
                            }
                        }

                        if(!cacheBitmap) {
                            RecyleUtil.recyleBitmap(tempBitmap);
                        }
                        break;

                    case ICLayer.IC_LAYER2_PHOTO: // second overlay photo
                        // Drawn with the same multiply rule as the first overlay, but recycled
                        // regardless of cacheBitmap.
                        tempBitmap = drawSecondOverlay(currIcLayer);
                        if (tempBitmap != null) {
                            LogService.log("TemplateWorker", "applying ---> IC_LAYER2_PHOTO");
                            boolean multiplyMode = currIcLayer.blendStyle != null;

                            if(multiplyMode) {
                                LogService.log("TemplateWorker", "applying ---> IC_LAYER_PHOTO : MULTIPLY");
                                frameRenderer.drawBitmap(tempBitmap, FrameRenderer.BLEND_MODE.MULTIPLY);
                            } else {
                                LogService.log("TemplateWorker", "applying ---> IC_LAYER_PHOTO");
                                frameRenderer.drawBitmap(tempBitmap);
                            }
                        }

                        RecyleUtil.recyleBitmap(tempBitmap);
                        break;

                    default:
                        break;
                }
            }
            // Returns the renderer's own bitmap, which is therefore not recycled here.
            renderedImage = frameRenderer.getBitmap();
        }

        return renderedImage;
    }

    /**
     * Replaces the template and rebuilds layers from its image attributes; without image
     * attributes, layers keeps its previous value. Each ICLayer reads what it needs from the
     * attributes and resources, and version 1 text layers also receive the output width.
     */
    public void setupTemplate(Template template) {
        this.template = template;

        if(this.template.getImgAttributes() != null) {
            Resources r = this.context.getResources();
            this.layers = new ArrayList<ICLayer>();
            ICLayer textLayer = null;
            ICLayer userPhotoLayer = null;
            ICLayer backgroundLayer = null;
            ICLayer overlay1PhotoLayer = null;
            ICLayer overlay2PhotoLayer = null;

            //check text rect
            if(this.template.getImgAttributes().getAndroidFontRect() != null) {
                if (this.template.getVersion() > 1) {
                    textLayer = new ICLayer(ICLayer.IC_LAYER_TEXT, this.template.getImgAttributes(), r);
                } else {
                    textLayer = new ICLayer(size[0], ICLayer.IC_LAYER_TEXT, this.template.getImgAttributes(), r);
                }
            }

            //check userphoto rect
            if(this.template.getImgAttributes().getUserPhotoMatrix() != null) {
                userPhotoLayer = new ICLayer(ICLayer.IC_LAYER_USERPHOTO, this.template.getImgAttributes(), r);
            }

            //check background photo
            if(this.template.getImgAttributes().getBackgroundPhoto() != null && this.template.getImgAttributes().getBackgroundPhoto().length() > 0) {
                backgroundLayer = new ICLayer(ICLayer.IC_LAYER_BG_PHOTO, this.template.getImgAttributes(), r);
            }

            //check Overlay Photo
            if(this.template.getImgAttributes().getOverlayPhoto() != null && this.template.getImgAttributes().getOverlayPhoto().length() > 0) {
                overlay1PhotoLayer = new ICLayer(ICLayer.IC_LAYER_PHOTO, this.template.getImgAttributes(), r);
            } else if(this.template.getImgAttributes().getUserPhotoMatrix() == null) {
                overlay1PhotoLayer = new ICLayer(ICLayer.IC_LAYER_PHOTO, this.template.getImgAttributes(), r);
            } else {
                overlay1PhotoLayer = new ICLayer(ICLayer.IC_LAYER_PHOTO, this.template.getImgAttributes(), r);
            }

            //check Overlay Photo2
            if(this.template.getImgAttributes().getOverlayPhoto2() != null) {
                overlay2PhotoLayer = new ICLayer(ICLayer.IC_LAYER2_PHOTO, this.template.getImgAttributes(), r);
            }

            // Stacking order, bottom first. With a background: background, user photo, overlay,
            // text. Without one: user photo, text, overlay. textLayerIndex records where the text
            // landed.
            int textLayerIndex = 0;
            if(backgroundLayer != null) {
                layers.add(backgroundLayer);

                if(userPhotoLayer != null) {
                    layers.add(userPhotoLayer);
                }

                if(overlay1PhotoLayer != null) {
                    layers.add(overlay1PhotoLayer);
                }

                if(textLayer != null) {
                    layers.add(textLayer);
                    textLayerIndex = layers.size() - 1;
                }
            } else {
                if(userPhotoLayer != null) {
                    layers.add(userPhotoLayer);
                }

                if(textLayer != null) {
                    layers.add(textLayer);
                    textLayerIndex = layers.size() - 1;
                }

                if(overlay1PhotoLayer != null) {
                    layers.add(overlay1PhotoLayer);
                }
            }

            // get text layer info
            Integer textLayerNewLocationInList = this.template.getImgAttributes().getTextLayer();
            // Example: [background, user photo, overlay, text] with getTextLayer 1 removes index 3
            // and inserts at 1, giving [background, text, user photo, overlay]. A requested index
            // at or past the end is clamped to size minus one; after the removal, that index
            // appends the text last.
            if(textLayerNewLocationInList != null && textLayer != null) {
                if(textLayerNewLocationInList >= layers.size()) {
                    textLayerNewLocationInList = layers.size() - 1;
                }

                ICLayer textLayer1 = layers.remove(textLayerIndex);
                layers.add(textLayerNewLocationInList, textLayer1);
            }

            //  check Overlay photo 2 needs to be on top of all
            if(overlay2PhotoLayer != null) {
                // Added after the text move, so the text layer can never be placed above the
                // second overlay.
                layers.add(overlay2PhotoLayer);
            }


            // Update multiply flag
            String mode = this.template.getImgAttributes().getOverlayPhotoMode();
            // The mode goes to the topmost overlay only: the second if present, otherwise the
            // first.
            if(mode != null) {
                if(overlay2PhotoLayer != null) {
                    overlay2PhotoLayer.blendStyle = mode;
                } else if(overlay1PhotoLayer != null) {
                    overlay1PhotoLayer.blendStyle = mode;
                }
            }
        }
    }

    /**
     * Draws version 2+ text. Font size, typeface, case and colour fall back to defaults or layer
     * values, then FrameRenderer lays the text out in the text box and draws it with the layer
     * transform.
     */
    private void drawText(FrameRenderer frameRenderer, String userText, ICLayer textLayer) {
        String workingText = userText;
        float workingFontSize = textLayer.fontSize;
        if(textLayer.fontSize < 1) {
            workingFontSize = DEFAULT_FONT_SIZE;
        }

        Typeface workingFont = Typeface.DEFAULT;
        if(textLayer.font != null) {
            workingFont = textLayer.font;
        }

        // A capitalize value of 1 upper-cases the text using the default locale.
        if(textLayer.capitalize == 1) {
            workingText = userText.toUpperCase();
        }

        int workingFontColor;
        // A fontColor of 0 is treated as unset, so the layer's colour is used.
        if(fontColor != null && fontColor != 0) {
            workingFontColor = fontColor;
        } else {
            workingFontColor = textLayer.fontColor;
        }

        boolean hasSharow = (textLayer.shadowType == 1);
        FrameRenderer.TextLayout textLayout = FrameRenderer.createTextLayout(320, 320, textLayer.textBox, workingText, workingFont, workingFontColor, hasSharow, workingFontSize, 0.4f * workingFontSize);
        // Type 2 changes the layer's transform so the box's top-left stays fixed: the point is
        // mapped, then the difference is post-translated back. Example: top-left (10,20) under a
        // 2x scale maps to (20,40), so a (-10,-20) translation is appended. Once adjusted, the
        // origin maps to itself, so later renders add no further shift. The changed transform
        // persists and also feeds the caller's boundary mapping.
        if(2 == textLayer.textDrawingType) {
            // keep the original origin
            float[] originPoint = new float[] {textLayer.textBox.left, textLayer.textBox.top};
            textLayer.transform.mapPoints(originPoint);
            textLayer.transform.postTranslate(textLayer.textBox.left - originPoint[0], textLayer.textBox.top - originPoint[1]);
        }
        frameRenderer.drawTextLayout(textLayout, textLayer.transform);
    }

    /**
     * Renders version 1 text into a bitmap the size of the text box, shrinking the font until it
     * fits, then applies the layer transform to that bitmap. Returns null when createBitmap
     * rejects the transform with IllegalArgumentException.
     */
    private Bitmap drawTextV1(String userText, ICLayer textLayer) {
        String workingText = userText;


        // text
        TextPaint paint = new TextPaint();
        // A font size of 0 is replaced by the paint's default size and written back into the
        // layer, so later renders reuse it.
        if(textLayer.fontSize == 0) {
            textLayer.fontSize = paint.getTextSize();
        }

        if(textLayer.font != null) {
            paint.setTypeface(textLayer.font);
        }

        if(textLayer.capitalize == 1) {
            workingText = userText.toUpperCase();
        }

        if(fontColor != null && fontColor != 0) {
            paint.setColor(fontColor);
        } else {
            paint.setColor(textLayer.fontColor);
        }

        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);

        if(textLayer.shadowType == 1) {
            paint.setShadowLayer(1, 2, 2, Color.BLACK);
        }

        // Width and height are truncated to ints; a box under one pixel in either dimension gives
        // a size createBitmap rejects.
        int h = (int) (textLayer.textBox.bottom - textLayer.textBox.top);
        int w = (int) (textLayer.textBox.right - textLayer.textBox.left);
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);
        // Starts at the layer's font size, steps down by 2.2, and stops near half the starting
        // size.
        drawTextOnCanvas(canvas, 0, 0, w, h, workingText, paint, textLayer.fontSize, 2.2f, textLayer.fontSize/2);

        if(textLayer.transform != null) {
            try {
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                        image.getHeight(), textLayer.transform, true);
            } catch(IllegalArgumentException e) {
                RecyleUtil.recyleBitmap(image);
                image = null;
            }
        }

        return image;
    }

    /**
     * Each pass applies a size, then lowers it and tests the lowered value, so the last size tried
     * stays above the minimum by up to one step. Example: start 30, step 2.2, minimum 15 tries 30,
     * 27.8, 25.6, 23.4, 21.2, 19.0 and 16.8, then stops because 14.6 is not above 15; it draws at
     * 16.8 even if still too tall. Lines wrap to xWidth, centred, and drawing starts at the canvas
     * origin.
     */
    private static void drawTextOnCanvas(Canvas canvas, int xStart, int yStart, int xWidth, int yHeigth, String textToDisplay, TextPaint paintToUse, float startTextSizeInPixels, float stepSizeForTextSizeSteps, float minTextSizeInPixels) {
        float spacingMult = 1.0f, spacingAdd = 0.0f;
        StaticLayout layout;
        do {
            paintToUse.setTextSize(startTextSizeInPixels);
            startTextSizeInPixels -= stepSizeForTextSizeSteps;
            layout = new StaticLayout(textToDisplay, paintToUse, xWidth, Layout.Alignment.ALIGN_CENTER, spacingMult, spacingAdd, true);
        } while(layout.getHeight() > yHeigth && startTextSizeInPixels > minTextSizeInPixels);

        canvas.save();
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Takes the single stored photo, else one loaded from userPhotoPath, else the blank resource.
     * A photo of another size is cropped and scaled into a new bitmap, while a matching stored
     * photo comes back as the same object; this is why the caller checks m_userPhotos before
     * recycling. The layer's filter style is then applied if it yields any filters.
     */
    private Bitmap drawUserPhoto(ICLayer icLayer) {
        long start = System.currentTimeMillis();
        Bitmap userPhotoBmp = null;
        // m_userPhotos holds zero or one bitmap, so size 1 means a stored photo; the path is
        // reloaded from disk on every render that reaches it.
        if (this.m_userPhotos.size() == 1) {
            userPhotoBmp = this.m_userPhotos.get(0);
        } else if (userPhotoPath != null ) {
            userPhotoBmp = Util.loadUserPhoto(userPhotoPath);
        }

        if (userPhotoBmp == null) {
            if(blankPhotoResId != 0) {
                userPhotoBmp = getBitmapFromResource(blankPhotoResId , size[0], size[1]);
                userPhotoBmp = cropAndScaleBitmap(userPhotoBmp, size[0], size[1]);
            }
        } else if (userPhotoBmp.getWidth() != size[0] || userPhotoBmp.getHeight() != size[1]) {
            userPhotoBmp = cropAndScaleBitmap(userPhotoBmp, size[0], size[1]);
        }

        List<GPUImageFilter> filters = initFilters(icLayer.gpuFilterStyle);
        if (userPhotoBmp != null && filters != null && !filters.isEmpty()) {
            userPhotoBmp = applyFilter(this.context, userPhotoBmp, filters);
        }
        
        LogService.log("drawUserPhoto" , "drawUserPhoto time : " + (System.currentTimeMillis() - start));

        return userPhotoBmp;
    }

    /**
     * Maps a style name to a filter chain applied in list order. Null gives null, a recognised
     * name gives its fixed chain, and any other non-null name gives a colour inversion. gpucolor
     * and ctint give an empty list when bgColor is null, which callers treat as no filtering.
     */
    private ArrayList<GPUImageFilter> initFilters(String filter) {
        ArrayList<GPUImageFilter> filters = null;

        if(filter == null) {
            filters = null;
        } else {
            filters = new ArrayList<GPUImageFilter>();

            if(filter.contentEquals("gpusepia")) {
                filters.add(new GPUImageSepiaFilter(1.0f));
                filters.add(new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[] { 0.0f, 0.0f, 0.0f }, 1.0f, 0.3f, 1.1f));
            } else if(filter.contentEquals("gpucapp")) {
                filters.add(new GPUImageMonochromeFilter(1.0f, new float[] { 0.6f, 0.45f, 0.3f, 1.0f }));
                GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
                toneCurveFilter.setRedControlPoints(new PointF[] { new PointF(0.0f, 0.624f), new PointF(1.0f, 1.0f) });
                toneCurveFilter.setGreenControlPoints(new PointF[] { new PointF(0.0f, 0.4392f), new PointF(1.0f, 1.0f) });
                toneCurveFilter.setBlueControlPoints(new PointF[] { new PointF(0.0f, 0.256f), new PointF(1.0f, 1.0f) });
                filters.add(toneCurveFilter);
            } else if(filter.contentEquals("gpuwash")) {
                //wash out
                filters.add(new GPUImageSaturationFilter(0.5f));
                filters.add(new MumphGPUImageMonochromeFilterNew(0.2f, new float[] { 1.0f, 1.0f, 0.0f, 1.0f }));
                filters.add(new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[] { 0.0f, 0.0f, 0.0f }, 1.0f, 0.3f, 1.1f));
                filters.add(new GPUImageExposureFilter(0.3f));
            } else if(filter.contentEquals("instant")) {
                filters.add(new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[] { 0.0f, 0.0f, 0.0f }, 1.0f, 0.3f, 1.1f));
            } else if(filter.contentEquals("gpufilmborder")) {
                filters.add(new GPUImageExposureFilter(0.3f));
                filters.add(new MumphGPUImageMonochromeFilterNew(0.2f, new float[] { 0.0f, 0.0f, 0.0f, 1.0f }));
                filters.add(new GPUImageSaturationFilter(1.3f));
            } else if(filter.contentEquals("gpunight")) {
                filters.add(new GPUImageSaturationFilter(0.6f));
            } else if(filter.contentEquals("gpugray")) {
                filters.add(new GPUImageSaturationFilter(0.0f));
            } else if(filter.contentEquals("gpucolor")) {
                // monochrome tint with the background color
                float[] bgRGB = new float[] { 0, 1, 0, 1f };
                // The tint comes from bgColor's red, green and blue bytes, each divided by 255,
                // with alpha ignored. Example: 0xFF3366CC gives 0x33 = 51 → 0.2, 0x66 = 102 → 0.4,
                // 0xCC = 204 → 0.8.
                if(bgColor != null) {
                    bgRGB[0] = ((bgColor & 0xff0000) >> 16) / 255f;
                    bgRGB[1] = ((bgColor & 0xff00) >> 8) / 255f;
                    bgRGB[2] = (bgColor & 0xff) / 255f;
                    filters.add(new MumphGPUImageMonochromeFilterNew(1.0f, bgRGB));
                }
            } else if(filter.contentEquals("ctint")) {
                // replace color with the background color
                float[] bgRGB = new float[] { 0, 1, 0, 1f };
                // Same byte extraction as gpucolor, feeding MumphGPUImageReplaceColor instead.
                if(bgColor != null) {
                    bgRGB[0] = ((bgColor & 0xff0000) >> 16) / 255f;
                    bgRGB[1] = ((bgColor & 0xff00) >> 8) / 255f;
                    bgRGB[2] = (bgColor & 0xff) / 255f;
                    filters.add(new MumphGPUImageReplaceColor(1.0f, bgRGB));
                }
            } else {
                filters.add(new GPUImageColorInvertFilter());
            }
        }
        return filters;
    }

    /**
     * Runs the filters in sequence through one GPUImage, each taking the previous output. When the
     * Constants check reports true, the bitmap is returned unfiltered.
     */
    private Bitmap applyFilter(Context context, Bitmap bmp, List<GPUImageFilter> filters) {
        if (!Constants.needsGalaxyYHack()) {
            GPUImage gpu = new GPUImage(context);
            for(int i = 0; i < filters.size(); ++i ) {
                gpu.setFilter(filters.get(i));
                bmp = gpu.getBitmapWithFilterApplied(bmp);
            }
            return bmp;
        } else {
            return bmp;
        }
    }

    /**
     * Loads the overlay or background image only when the template has a user photo matrix;
     * otherwise it returns null and the layer draws nothing. With an image full path, the file
     * comes from local storage (image path plus the layer's file name, or the full path). Without
     * one, it comes from a drawable named after the file name or template name with "_overlay"
     * appended. The result is cropped to the output size and filtered.
     */
    private Bitmap drawFirstOvelay(ICLayer icLayer) {

        long start = System.currentTimeMillis();

        Bitmap backgroundBmp = null;

        if(this.template.getImgAttributes().getUserPhotoMatrix() != null) {
            if(this.template.getImageFullPath() != null) {
                if(icLayer.fname != null) {
                    backgroundBmp = Util.getImageFromLocalStorage(this.template.getImagePath() + icLayer.fname);
                } else {
                    backgroundBmp = Util.getImageFromLocalStorage(this.template.getImageFullPath());
                }
            } else {
                Resources resources = this.context.getResources();
                if(icLayer.fname != null) {
                    String fileName = Util.makeValidResourceName(icLayer.fname);
                    // Keeps the part before the first dot, dropping an extension, then appends
                    // "_overlay". getIdentifier returns 0 when no such drawable exists, which
                    // leaves the bitmap null.
                    String resName = fileName.split("\\.")[0] + "_overlay";

                    int resID = resources.getIdentifier(resName, "drawable", this.context.getPackageName());
                    if(resID != 0) {
                        backgroundBmp = getBitmapFromResource(resID, size[0], size[1]);
                    }
                } else {
                    int resID = resources.getIdentifier(Util.makeValidResourceName(this.template.getImgAttributes().getName()) + "_overlay", "drawable", this.context.getPackageName());
                    if(resID != 0) {
                        backgroundBmp = getBitmapFromResource(resID, size[0], size[1]);
                    }
                }
            }
        }

        if(backgroundBmp != null) {
            backgroundBmp = cropAndScaleBitmap(backgroundBmp, size[0], size[1]);

            List<GPUImageFilter> filters = initFilters(icLayer.gpuFilterStyle);
            if (filters != null && !filters.isEmpty()) {
                backgroundBmp = applyFilter(this.context, backgroundBmp, filters);
            }
        }

        LogService.log("drawFirstOvelay" , "drawFirstOvelay time : " + (System.currentTimeMillis() - start));
        return backgroundBmp;
    }

    /**
     * Same loading, cropping and filtering as the first overlay, without the user photo matrix
     * condition; on the resource path, the drawable name always comes from the layer's file name.
     */
    private Bitmap drawSecondOverlay(ICLayer icLayer) {

        long start = System.currentTimeMillis();
        Resources resources = this.context.getResources();
        Bitmap overlay2Bmp = null;

        if(this.template.getImageFullPath() != null) {
            if(icLayer.fname != null) {
                overlay2Bmp = Util.getImageFromLocalStorage(this.template.getImagePath() + icLayer.fname);
            } else {
                overlay2Bmp = Util.getImageFromLocalStorage(this.template.getImageFullPath());
            }
        } else {
            String fileName = Util.makeValidResourceName(icLayer.fname);
            String resName = fileName.split("\\.")[0] + "_overlay";

            int resID = resources.getIdentifier(resName, "drawable", this.context.getPackageName());
            if (resID != 0) {
                overlay2Bmp = getBitmapFromResource(resID, size[0], size[1]);

            }
        }

        // Filters come from the layer's own style, exactly as for the user photo.
        if(overlay2Bmp != null) {
            overlay2Bmp = cropAndScaleBitmap(overlay2Bmp, size[0], size[1]);

            List<GPUImageFilter> filters = initFilters(icLayer.gpuFilterStyle);
            if(filters != null && !filters.isEmpty()) {
                overlay2Bmp = applyFilter(this.context, overlay2Bmp, filters);
            }
        }
        LogService.log("drawSecondOverlay" , "drawSecondOverlay time : " + (System.currentTimeMillis() - start));
        return overlay2Bmp;
    }

    /**
     * Decodes the raw resource stream with BitmapFactory. An IOException here can only come from
     * closing the stream; it is swallowed and leaves bitmap as already decoded.
     */
    private Bitmap getBitmapFromResource(int ResId, int width, int height) {
        Bitmap bitmap = null;
        InputStream inputStream;

        try {
            inputStream = this.context.getResources().openRawResource(ResId);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = width;
            options.outHeight = height;
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        } catch (IOException ioe) {
            // nothing to do
        }

        return bitmap;
    }
    
    /**
     * Cuts the largest centred square and scales it into a new bitmap; null, or a bitmap already
     * at the target size, is returned as is. The result is square: both sides match the target
     * height for landscape sources and the target width otherwise. Example: 400x300 to 200x200
     * crops from x 50 a 300-pixel square and scales by 200/300, giving 200x200.
     */
    private Bitmap cropAndScaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width == targetWidth && height == targetHeight) {
                // nothing need to do
            } else {
                // first, crop bitmap to a centered square
                int crop_size = width;
                int x = 0;
                int y = 0;
                float scale = 1.0f;
                
                // A square source takes the else branch, with y 0 and the scale taken from the
                // width.
                if (width > height) {
                    x = (width - height) / 2;
                    crop_size = height;
                    scale = (float)(targetHeight) / (float)height;
                    
                } else {
                    y = (height - width) / 2;
                    crop_size = width;
                    scale = (float)(targetWidth) / (float)width;
                }

                //scale and crop
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                bitmap  = Bitmap.createBitmap(bitmap, x, y, crop_size, crop_size, matrix, true);
            }
        }
        return bitmap;
    }
    
    /**
     * Read only while no photo bitmap is stored; the composited path reloads it on each render.
     */
    public void setUserPhotoPath(String path) {
        userPhotoPath = path;
    }
    
    public void setBlankUserImageResourceId(Integer resId) {
        this.blankPhotoResId = resId;
    }
    
    /**
     * Replaces any stored photo without recycling it, and a null argument empties the list.
     * ArrayList.add always returns true, so the result is true exactly when userPhoto is non-null.
     */
    public boolean setUserPhotoByBitmap(Bitmap userPhoto) {
        boolean result = false;
        if(this.m_userPhotos.size() != 0) {
            this.m_userPhotos.clear();
        }
        
        if (userPhoto != null && this.m_userPhotos.add(userPhoto)) {
            result = true;
        } else {
            this.m_userPhotos.clear();
            result = false;
        }
        return result;
    }
}
