/*
 * Renders into one offscreen ARGB bitmap whose size is fixed at construction, using a 320x320 base
 * coordinate space that is letterboxed onto it. Bitmaps can be composed onto that surface with a
 * fit mode, a blend mode, an affine matrix or a four-corner projection done through a GPUImage
 * vertex filter. Text is first fitted into a region as glyph outlines held in a TextLayout, then
 * drawn in a separate step, flat, through a matrix or through the same projection. Static helpers
 * build masks, gradients and shadows, and convert rectangles and matrices from a y-up frame of
 * base height into the y-down base frame. The instance methods share mBitmap, which the filter
 * methods replace while recycling the old one.
 */
package com.telmelor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.GPUImageFilter;
import com.torletro.clgpuimage.GPUImageFilterGroupMumph;
import com.torletro.clgpuimage.GPUImageTwoInputFilter;
import com.torletro.clgpuimage.mumph.GPUImageVertexTransformFilter;

import java.util.List;
import java.util.Vector;

public class FrameRenderer {
	
	private static final String DEBUG_TAG = "FrameRenderer";
	private static final boolean ENABLE_DEBUG_BACKGROUND = false;
	private static final boolean ENABLE_DEBUG_LOG = false;
	private static final boolean ENABLE_DEBUG_TEXTLAYOUT = false;

    // Debug logging is disabled
    protected static void debugLog(String formatString, Object... parameters) {
    }

    /**
     * DEFAULT leaves the paint's normal source-over compositing; MULTIPLY installs a PorterDuff
     * MULTIPLY xfermode so source and destination colors multiply.
     */
    public enum BLEND_MODE
	{
    	DEFAULT,
    	MULTIPLY
	};	
	
	/**
	 * FILL stretches each axis on its own, LETTER_BOX scales uniformly so the whole source fits
	 * and is centered, and PAN_AND_SCAN scales uniformly so the target is fully covered and the
	 * overflow is cropped.
	 */
	public enum FIT_MODE
	{
    	FILL,
    	LETTER_BOX,
    	PAN_AND_SCAN
	};	
	
    /**
     * Number of decrements between maxLineHeight and minLineHeight in the first createTextLayout,
     * e.g. 60 and 20 give a step of 5.
     */
    private static float NUM_OF_STEP = 8;          
	
	/**
	 * Base coordinate space shared by text layouts, the rectangle and matrix converters and the
	 * drawBase* methods; it is letterboxed onto the output size when drawn.
	 */
	private static final float mBaseWidth = 320;
    private static final float mBaseHeight = 320;

    private static final float PHOTO_WORKING_FACTOR = 320f;
	
    private Context mContext = null;
    /**
     * Output surface; applyFilter and applyFilterGroup swap in a new bitmap and recycle this one,
     * so a reference obtained from getBitmap before those calls can no longer be drawn.
     */
    private Bitmap mBitmap = null;
    /**
     * The width and height passed at construction; drawBitmap(Matrix) and the drawBase* methods
     * map base space onto these, and they are not updated when mBitmap is replaced.
     */
    private int mWidth;
    private int mHeight;

    public FrameRenderer(Context context, int width, int height)
    {
        mContext = context;
        mWidth = width;
        mHeight = height;

        // A newly created ARGB_8888 bitmap starts fully transparent, so undrawn areas stay clear
        // until clear is called.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
    
    public static float getBaseWidth() {
    	return mBaseWidth;
    }
    
    public static float getBaseHeight() {
    	return mBaseHeight;
    }

    public Bitmap getBitmap()
    {
        // Returns the renderer's own bitmap object, so later draw calls keep changing what the
        // caller holds.
        return mBitmap;
    }

    public void clear(int bkgndColor)
    {
        if (mBitmap != null) {
            Canvas outputCanvas = new Canvas(mBitmap);
            // drawColor composites with source-over, so a translucent color blends over existing
            // pixels instead of replacing them.
            outputCanvas.drawColor(bkgndColor);
        }
    }

    public void drawBitmap(Bitmap srcImage)
    {
    	// The shorter overloads forward with defaults of full opacity, DEFAULT blending and
    	// LETTER_BOX fitting.
    	drawBitmapOnBitmap(mBitmap, srcImage, 1.0f, BLEND_MODE.DEFAULT, FIT_MODE.LETTER_BOX);
    }
    
    public void drawBitmap(Bitmap srcImage, float alpha)
    {
    	drawBitmapOnBitmap(mBitmap, srcImage, alpha, BLEND_MODE.DEFAULT, FIT_MODE.LETTER_BOX);
    }
    
    public void drawBitmap(Bitmap srcImage, BLEND_MODE blendMode)
    {
    	drawBitmapOnBitmap(mBitmap, srcImage, 1.0f, blendMode, FIT_MODE.LETTER_BOX);
    }
    
    public void drawBitmap(Bitmap srcImage, FIT_MODE fitMode)
    {
    	drawBitmapOnBitmap(mBitmap, srcImage, 1.0f, BLEND_MODE.DEFAULT, fitMode);
    }
    
    public void drawBitmap(Bitmap srcImage, float alpha, BLEND_MODE blendMode, FIT_MODE fitMode)
    {
    	drawBitmapOnBitmap(mBitmap, srcImage, alpha, blendMode, fitMode);
    }
    
    /**
     * Builds a fit matrix from the source size to the target size and draws once through it; a
     * null target or source returns without drawing.
     */
    private static void drawBitmapOnBitmap(Bitmap targetBitmap, Bitmap srcImage, float alpha, BLEND_MODE blendMode, FIT_MODE fitMode)
    {
    	if (targetBitmap == null || srcImage == null)
    		return;
    	
        int width = srcImage.getWidth();
        int height = srcImage.getHeight();

    	Canvas outputCanvas = new Canvas(targetBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
        		| Paint.FILTER_BITMAP_FLAG
        		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        // Maps 0..1 opacity to the 0..255 paint alpha by truncation, e.g. 0.5 gives 127.
        paint.setAlpha((int)(alpha * 255));
        
        if (BLEND_MODE.MULTIPLY == blendMode) {
        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        }

        Matrix transform;
        // Any value other than LETTER_BOX or PAN_AND_SCAN, including null, falls through to FILL.
        if (FIT_MODE.LETTER_BOX == fitMode) {
        	transform = scaleToFitWithLetterBoxMode(width, height, targetBitmap.getWidth(), targetBitmap.getHeight());
        } else if (FIT_MODE.PAN_AND_SCAN == fitMode) {
        	transform = scaleToFitWithPanScanMode(width, height, targetBitmap.getWidth(), targetBitmap.getHeight());
        } else {
        	transform = scaleToFitWithFillMode(width, height, targetBitmap.getWidth(), targetBitmap.getHeight());
        }

        outputCanvas.drawBitmap(srcImage, transform, paint);
    }

    public void drawBitmap(Bitmap srcImage, Matrix affineTransformMatrix)
    {
        // Places the source in base space, applies the caller's affine matrix there, then maps
        // base space onto the output size.
        if (mBitmap != null && srcImage != null) {
            float width = srcImage.getWidth();
            float height = srcImage.getHeight();

            Canvas outputCanvas = new Canvas(mBitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG
                    | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

            // Concat matrix so that image is drawn at original (0,0) and scaled to 320x320
            Matrix transformMatrix = new Matrix(affineTransformMatrix);
            // Covers the 320x320 base square, e.g. a 640x480 source gets scale 320/480 = 0.667 and
            // offsetX (320 - 426.7) / 2 = -53.3, cropping the sides.
            Matrix tempTransform = scaleToFitWithPanScanMode(width, height, mBaseWidth, mBaseHeight);
            // preConcat puts this step before the affine matrix, so source pixels first become
            // base coordinates and only then move by the caller's transform.
            transformMatrix.preConcat(tempTransform);

            // Concat original mBitmap back to Android
            tempTransform = scaleToFitWithLetterBoxMode(mBaseWidth, mBaseHeight, mWidth, mHeight);
            // postConcat puts this step last; for a 640x480 output the base square scales by 1.5
            // to 480x480 and shifts 80 pixels right.
            transformMatrix.postConcat(tempTransform);

            outputCanvas.drawBitmap(srcImage, transformMatrix, paint);
        }
    }
    
    /**
     * The projected bitmap is recycled right after drawing and is not kept. A null source draws
     * nothing.
     */
    public void drawBitmap(Bitmap srcImage, PointF pointA, PointF pointB, PointF pointC, PointF pointD)
    {
    	// projectBitmapOn3D returns null for a null source, and drawBitmap then returns early
    	// because of its own null check.
    	Bitmap resultBitmap = projectBitmapOn3D(mContext, srcImage, pointA, pointB, pointC, pointD);
        
        // Draw to mBitmap
        drawBitmap(resultBitmap, 1.0f);
        
        // The projected bitmap is a temporary owned here, so it is released once its pixels are
        // composited.
        if (resultBitmap != null)
            resultBitmap.recycle();
    }
    
    /**
     * Each call builds a new GPUImage with a vertex transform filter and returns a new bitmap that
     * the caller must recycle; a null source skips the GPU work and returns null.
     */
    private static Bitmap projectBitmapOn3D(Context context, Bitmap srcImage, PointF pointA, PointF pointB, PointF pointC, PointF pointD)
    {
    	Bitmap resultBitmap = null;
    	
        if (srcImage != null) {

            // Init
            GPUImage gpu = new GPUImage(context);
            GPUImageVertexTransformFilter gpuVertexTransformFilter = new GPUImageVertexTransformFilter();
            gpu.setFilter(gpuVertexTransformFilter);

            // Calculate matrix values
            Matrix transformMatrix = getProjectionMatrix(pointA, pointB, pointC, pointD);
            float [] matrixArray = new float[9];
            // Matrix.getValues writes the nine entries in row-major order, which is the layout
            // handed to the filter.
            transformMatrix.getValues(matrixArray);
            gpuVertexTransformFilter.setMappingMatrix(matrixArray);

            // Get result
        	resultBitmap = gpu.getBitmapWithFilterApplied(srcImage);
        }
        
        return resultBitmap;
    }

    /**
     * Builds a perspective mapping from the corners (1,1), (1,-1), (-1,-1), (-1,1) to A, B, C, D
     * in that order; each y is negated so y-down points land in the corner square's y-up frame,
     * e.g. A=(1,-1), B=(1,1), C=(-1,1), D=(-1,-1) gives the identity.
     */
    private static Matrix getProjectionMatrix(PointF pointA, PointF pointB, PointF pointC, PointF pointD)
    {
        float [] srcPoints = new float[] { 1, 1, 1, -1, -1, -1, -1, 1};
        float [] dstPoints = new float[] { pointA.x, -pointA.y, pointB.x, -pointB.y, pointC.x, -pointC.y, pointD.x, -pointD.y};

        Matrix transformMatrix = new Matrix();
        transformMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);

        return transformMatrix;
    }
    
    /**
     * Fits text into a region centered in base space by stepping the line height down from
     * maxLineHeight and adding lines while the widest line is too wide; returns null when
     * stringText is null.
     */
    public static TextLayout createTextLayout(int baseWidth, int baseHeight, String stringText, Typeface font, int fontColor, boolean enableShadow,
    	float linePercentage, float edgePadding, int maxNumberOfLines,
		float maxLineHeight, float minLineHeight, float spaceBetweenLines, float oneLineOffset)
    {
    	TextLayout outputTextLayout = null;
    	
        if (stringText != null) {
            // Set parameters
        	float boundWidth = baseWidth * (1 - edgePadding);
        	float boundHeight = baseHeight * linePercentage;
        	float paddedHeight = baseHeight * (1 - edgePadding);
        	
        	// Clamp bound height to padded height
        	if (paddedHeight < boundHeight) {
        		boundHeight = paddedHeight;
        	}

            // e.g. maximum 60 and minimum 20 over 8 steps reduce the line height by 5 on each
            // pass.
            float lineHeightStep = (maxLineHeight - minLineHeight) / NUM_OF_STEP;

            // With a zero or negative step, lineHeight would never drop below the minimum and the
            // shrinking loop below could not end, so a step of 1 is used.
            if(lineHeightStep <= 0){
                lineHeightStep = 1;
            }
            // Init Text Paint,with default values
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG
            		| Paint.FILTER_BITMAP_FLAG
            		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setTypeface(font);
            paint.setColor(fontColor);
            if (enableShadow) {
                paint.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);
            }

            // Split string into get words
            Vector<String> wordArray = splitStringIntoWords(stringText);

            // Start with maximum line height
            float lineHeight = maxLineHeight;
            // lineHeight carries over from one pass to the next, so adding a line never makes it
            // grow back toward maxLineHeight.
            int numLinesToTry = 1;
            float estimatedTotalHeight;

            // Each pass tries numLinesToTry lines; it repeats only when the widest line is too
            // wide and another line is allowed, and otherwise builds the layout and breaks.
            while (true) {
                // e.g. 2 lines of 60 with spacing 4 give 124, which is above a bound of 96, and
                // steps of 5 bring it to 114, 104 and then 94, where shrinking stops.
                estimatedTotalHeight= numLinesToTry * lineHeight + (numLinesToTry-1)*spaceBetweenLines;
                // Stepping down height if above boundHeight
                while (estimatedTotalHeight > boundHeight)
                {
                    lineHeight -= lineHeightStep;
                    if (lineHeight < minLineHeight)
                    {
                        // At the floor the height is recomputed and accepted even if it still
                        // exceeds boundHeight.
                        lineHeight = minLineHeight;
                        estimatedTotalHeight= numLinesToTry * lineHeight + (numLinesToTry-1) * spaceBetweenLines;
                        break;
                    }
                    estimatedTotalHeight= numLinesToTry * lineHeight + (numLinesToTry-1)*spaceBetweenLines;
                }

                // Force paint text at computed size
                paint.setTextSize(lineHeight);
                Rect textBound = new Rect();
                paint.getTextBounds("Py", 0, 2, textBound);
                // Ink bounds of "Py" cover ascender and descender; scaling by lineHeight over
                // their height makes that ink height roughly lineHeight, e.g. a 40.5 pixel height
                // at size 45 gives a scale of 1.111 and a size of 50.
                float scaleFactor = lineHeight / textBound.height();
                float fontSize = lineHeight * scaleFactor;

                paint.setTextSize(fontSize);

                // Get strings for each line
                Vector<String> lineStrings = new Vector<>();
                // Returns the width of the widest line at the current size and fills lineStrings
                // with numLinesToTry entries, blank ones included.
                float lineWidthMax = splitStringForLines(wordArray, numLinesToTry, paint, lineStrings);

                if (lineWidthMax > boundWidth){
                    // Adding a line needs more words than lines and room under maxNumberOfLines;
                    // otherwise the too-wide lines go on to the horizontal squeeze below.
                    if (wordArray.size() > numLinesToTry && numLinesToTry < maxNumberOfLines) {
                        // Add one line if the is still words left and the total lines could contains more word.
                        numLinesToTry++;
                        continue;
                    }
                    // otherwise, the text is still too wide, stop the process
                }


                // Build text layout
                outputTextLayout = new TextLayout(baseWidth, baseHeight, fontColor, enableShadow);

                // Apply text region
                RectF boundingRect = new RectF((baseWidth-boundWidth)*0.5f, (baseHeight-boundHeight)*0.5f,
                	(baseWidth+boundWidth)*0.5f, (baseHeight+boundHeight)*0.5f);
                outputTextLayout.setTextRegion(boundingRect);

                // Get text vertical information
                Rect textBound2 = new Rect();
                paint.getTextBounds("Py", 0, 2, textBound2);
                // top of the "Py" bounds is the offset from baseline to ink top and is negative;
                // lineHeight now becomes the measured ink height and is the step between lines.
                float lineAscent = textBound2.top;
                lineHeight = textBound2.height();

                // Init bounding box for boundWidth, boundHeight and starting point
                float positionX = (baseWidth - boundWidth) * 0.5f;
                // Centers the block, less half a spacing, e.g. (320 - 94 - 4) * 0.5 = 111; a
                // single line then moves down by half of oneLineOffset.
                float positionY = (baseHeight - estimatedTotalHeight - spaceBetweenLines) * 0.5f;
                if (1 == lineStrings.size()) {
                    positionY = positionY + 0.5f*oneLineOffset;
                }

                for (int i = 0; i < lineStrings.size(); i++) {
                    // Get text line width, left and top information
                    String currString = lineStrings.get(i);
                    paint.getTextBounds(currString, 0, currString.length(), textBound2);
                    float textWidth = textBound2.right - textBound2.left;
                    float startX = positionX;
                    // Subtracting the negative ascent puts the baseline so the ink top of the line
                    // sits at positionY.
                    float startY = positionY - lineAscent;

                    // Squeeze text it it is beyond boundWidth
                    float scaleX = 1;
                    final int MAX_LOOP_COUNT = 3;
                    // Shrinks glyph widths by boundWidth over textWidth, e.g. 320 into 288 gives
                    // 0.9, and re-measures up to three times because the new bounds need not
                    // shrink exactly in proportion.
                    for (int loopCount = 0; textWidth > boundWidth && loopCount < MAX_LOOP_COUNT; loopCount++) {
                        scaleX = scaleX * (boundWidth / textWidth);
                        paint.setTextScaleX(scaleX);
                        paint.getTextBounds(currString, 0, currString.length(), textBound2);
                        textWidth = textBound2.right - textBound2.left;
                    }
                    startX += (boundWidth - textWidth) / 2;
                    // Centers the line in the bound width and then removes the left bearing, so
                    // the ink rather than the pen origin is centered.
                    startX -= textBound2.left;

                    // Get path of current string
                    Path textPath = new Path();
                    // The outline is already in base coordinates, so the layout keeps only
                    // geometry and reapplies color and shadow when drawn.
                    paint.getTextPath(currString, 0, currString.length(), startX, startY, textPath);
                    outputTextLayout.addTextPath(textPath);

                    // Get drawing rect
                    outputTextLayout.addTextBounds(new RectF(textBound2.left + startX, textBound2.top + startY, textBound2.right + startX, textBound2.bottom + startY));
                    // The paint is reused for the next line, so its horizontal scale is reset
                    // here.
                    paint.setTextScaleX(1);

                    // Update position y
                    positionY += lineHeight + spaceBetweenLines;
                }
                break;
            }
        } // if (stringText != null)

        return outputTextLayout;
    }

    /**
     * Fits text inside the given boundRect: the font size starts at maxFontSize and falls by 10%
     * per pass, lines are added when it drops below minFontSize, and spacing is fixed at 1;
     * boundRect must be non-null whenever stringText is.
     */
    public static TextLayout createTextLayout(int baseWidth, int baseHeight, RectF boundRect, String stringText, Typeface font, int fontColor, boolean enableShadow, float maxFontSize, float minFontSize)
    {
    	TextLayout outputTextLayout = null;
    	
        if (stringText != null) {
        	// Set parameters
        	float boundWidth = boundRect.width();
        	float boundHeight = boundRect.height();
        	float spaceBetweenLines = 1;
            	
			// Init Text Paint,with default values
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG
            		| Paint.FILTER_BITMAP_FLAG
            		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setTypeface(font);
            paint.setColor(fontColor);
            if (enableShadow) {
            	paint.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);
            }
            
			// Split string into get words
            Vector<String> wordArray = splitStringIntoWords(stringText);
            	
			// Start with maximum font size
            float fontSize = maxFontSize;
            float lineHeight;
            int numLinesToTry = 1;
            float estimatedTotalHeight;
			float estimatedTotalWidth = 0;
			Vector<String> lineStrings = null;

			// Compute maximum numbers of lines
        	paint.setTextSize(minFontSize);
        	Rect textBounds = new Rect();
        	paint.getTextBounds("Py", 0, 2, textBounds);
        	float minLineHeight = textBounds.height();
			// Most lines that fit at the minimum size, e.g. a height of 100 with a 20 pixel "Py"
			// height gives 5.
			int maxNumberOfLines = (int)Math.floor(boundHeight / minLineHeight);
			while (true) {
				// Paint text at current size
				paint.setTextSize(fontSize);
            	paint.getTextBounds("Py", 0, 2, textBounds);
            	lineHeight = textBounds.height();

				// Estimate total text width and height
            	estimatedTotalHeight = numLinesToTry * lineHeight + (numLinesToTry - 1) * spaceBetweenLines;
            	// Lines are re-split only on passes whose height fits. The lines laid out below
            	// therefore come from the last pass that fitted, or from the final size if none did.
            	if (estimatedTotalHeight <= boundHeight) {
        			lineStrings = new Vector<String>();

                	// Get width of the longest string
        			estimatedTotalWidth = splitStringForLines(wordArray, numLinesToTry, paint, lineStrings);
            	}
            	
				// Stop if we can fit in bound rect
            	if (estimatedTotalHeight <= boundHeight && estimatedTotalWidth <= boundWidth) {
        			break;
            	}
            
				// Reduce font size
            	fontSize *= 0.9;

				// If reduced font size is too small, increase number of lines to expand list
                if (fontSize < minFontSize && wordArray.size() > numLinesToTry && numLinesToTry < maxNumberOfLines) {
                    numLinesToTry++;
                	
                	// Recompute font size
        			float estimatedLineHeight = (boundHeight - (numLinesToTry - 1) * spaceBetweenLines) / numLinesToTry;
        			// Sizes the font so each line fills its share of height, assuming ink height
        			// scales with size, e.g. (100 - 1) / 2 = 49.5 and a minimum of 18 at height 20
        			// give 44.55.
        			float estimatedFontSize = minFontSize * estimatedLineHeight / minLineHeight;
        			fontSize = estimatedFontSize;
        			if (fontSize < minFontSize) {    
        				// If even an even share of height needs less than the minimum size, the
        				// extra line is dropped again and the clamp below ends the search.
        				numLinesToTry--;
        			}
                }

				// Clamp to minimum font size
        		if (fontSize < minFontSize) {
        			// At the clamp the text is laid out at the minimum size whether or not it
        			// fits; width overflow is then handled only by the squeeze.
        			fontSize = minFontSize;
        			break;
        		}
			}
			
			// Paint text at final size
			paint.setTextSize(fontSize);
			if (lineStrings == null) {
				lineStrings = new Vector<String>();
				splitStringForLines(wordArray, numLinesToTry, paint, lineStrings);
			}
        	paint.getTextBounds("Py", 0, 2, textBounds);
        	// Ink height at the final size, used to recompute the block height for centering.
        	lineHeight = textBounds.height();
        	
			// Compute final total height
        	estimatedTotalHeight = numLinesToTry * lineHeight + (numLinesToTry - 1) * spaceBetweenLines;                    
                    	
			// Build text layout
            outputTextLayout = new TextLayout(baseWidth, baseHeight, fontColor, enableShadow);
	    		
			// Apply text region
            outputTextLayout.setTextRegion(boundRect);
            	
			// Get text vertical information
        	Rect textBound = new Rect();
        	paint.getTextBounds("Py", 0, 2, textBound);
        	float lineAscent = textBound.top;
        	lineHeight = textBound.height();
        	
			// Init bounding box for boundWidth, boundHeight and starting point
            float positionX = boundRect.left;
            // Centers the block vertically in boundRect, e.g. top 100, bottom 200 and height 62
            // give (300 - 62) / 2 = 119.
            float positionY = (boundRect.top + boundRect.bottom - estimatedTotalHeight) / 2.0f;
                
            for (int i=0; i < lineStrings.size(); i++) {
            	// Get text line width, left and top information
            	String currString = lineStrings.get(i);
            	paint.getTextBounds(currString, 0, currString.length(), textBound);
            	float textWidth = textBound.right - textBound.left;
            	float startX = positionX;
            	float startY = positionY - lineAscent;
            	        
				// Squeeze text it it is beyond boundWidth
				float scaleX = 1;
				final int MAX_LOOP_COUNT = 3;
				for (int loopCount = 0; textWidth > boundWidth && loopCount < MAX_LOOP_COUNT; loopCount++) {
					scaleX = scaleX * (boundWidth / textWidth);
					paint.setTextScaleX(scaleX);
					paint.getTextBounds(currString, 0, currString.length(), textBound);
					textWidth = textBound.right - textBound.left;
				}
				// Centers within boundRect starting at its left edge; there is no one-line offset
				// in this overload.
				startX += (boundWidth - textWidth) / 2;
				startX -= textBound.left;
				
				// Get path of current string
            	Path textPath = new Path();
            	paint.getTextPath(currString, 0, currString.length(), startX, startY, textPath);
            	outputTextLayout.addTextPath(textPath);
            	
				// Get drawing rect
            	outputTextLayout.addTextBounds(new RectF(textBound.left + startX, textBound.top + startY, textBound.right + startX, textBound.bottom + startY));
            	paint.setTextScaleX(1);
            	
            	// Update position y
            	positionY += lineHeight + spaceBetweenLines;
            }
        } // if (stringText != null)
        
        return outputTextLayout;
    }

    /**
     * Splits only on the space character; runs of spaces yield empty pieces that are dropped, and
     * tabs or newlines inside a piece stay part of the word, e.g. "a  b" gives ["a", "b"].
     */
    private static Vector<String> splitStringIntoWords(String stringText)
    {
    	TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
        Vector<String> wordArray = new Vector<>();

        splitter.setString(stringText);
        for (String word : splitter) {
        	String trimmedWord = word.trim();
        	if (trimmedWord.length() > 0) {
                wordArray.add(trimmedWord);
        	}
        }
        
        return wordArray;
    }

    /**
     * Assigns words to lines by where each word's midpoint falls along the total width, so lines
     * get roughly equal shares; lineCount must be at least 1, and a null array or output list
     * returns 0 without adding lines.
     */
    private static float splitStringForLines(Vector<String> wordArray, int lineCount, Paint textPaint, Vector<String> lineStrings)
    {
    	if (wordArray == null || lineStrings == null) {
    		return 0;
    	}

    	// Each line owns this fraction of the total width, and curPercentage is the cumulative
    	// share allowed up to the current line.
    	float percentagePerLine = 1.0f / lineCount;
    	Vector<Float> wordWidths = new Vector<Float>();
    	float totalWidth = 0;
        float spaceWidth = textPaint.measureText(" ");
        
        // Compute total width
    	for (String word : wordArray) {
            float wordLength = textPaint.measureText(word);
            wordWidths.add(wordLength);
            totalWidth += wordLength + spaceWidth;
    	}
    	// The total counts one space between words, so the space added after the last word is
    	// taken off.
    	totalWidth -= spaceWidth;
    	
    	float widthCounter = 0;
        int curLine = 0;
        float curPercentage = percentagePerLine;
        String currString = new String();
        float currStringWidth = 0;
        float maxWidth = 0;
        int wordCount = wordArray.size();

        // For each word, check if it is beyond the percentage
        // It it is beyond the percentage, move to next line and update percentage
        for (int i=0; i<wordCount; i++) {
        	String currWord = wordArray.get(i);
        	float currWordWidth = wordWidths.get(i);
            // e.g. widths 40, 60, 40 with spaces of 10 give a total of 160; with 2 lines the
            // second word's midpoint is 80, which is 0.5 and not under 0.5, so it starts line two.
            float midWordWidth = widthCounter + (currWordWidth/2);

            widthCounter += currWordWidth;
            if ((midWordWidth/totalWidth) < curPercentage) {
            	// Current word is not beyond percentage,Add current word to current line,There is a space between each word
            	if (currString.length() > 0) {
            		currString += " ";
            		currStringWidth += spaceWidth;
            	}
            	currString += currWord;
            	currStringWidth += currWordWidth;
            } else {
            	// Current word is beyond percentage,Move to next line
            	curLine++;        				
            	curPercentage += percentagePerLine;
                // The finished line is stored before the current word opens the next one, and its
                // width is checked for the maximum.
                lineStrings.add(currString);

                // Find longest string
                if (currStringWidth > maxWidth) {
                    maxWidth = currStringWidth;
                }                
                currString = currWord;
                currStringWidth = currWordWidth;
            }
            // The counter moves past the space after every word, so later midpoints include the
            // gaps.
            widthCounter += spaceWidth;
        }
        
        // The last open line is flushed here, e.g. "w1 w2" with width 60 + 10 + 40 = 110, which
        // becomes the returned maximum.
        if (currString.length() > 0) {
			curLine++;        				
            lineStrings.add(currString);

            // Find longest string
            if (currStringWidth > maxWidth) {
                maxWidth = currStringWidth;
            }
        }
        
        // Fill blank strings
        while (curLine < lineCount) {
			curLine++;        				
            lineStrings.add("");
        }

        return maxWidth;
    }

    public void drawTextLayout(TextLayout textLayout)
    {
    	drawTextLayoutOnBitmap(mBitmap, textLayout);
    }
    
    /**
     * Creates a transparent bitmap of the given size with the layout drawn in its font color; the
     * caller owns the result.
     */
    public static Bitmap drawTextLayoutAsAlphaBitmap(int width, int height, TextLayout textLayout)
    {
        Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawTextLayoutOnBitmap(textBitmap, textLayout);
        return textBitmap;
    }

    /**
     * Pairs consecutive values into points, e.g. 8 values give 4 points; a trailing odd value is
     * ignored.
     */
    public static PointF[] getPointsFromCoordinates(float[] boundCoordinates) {
        int pointCount = boundCoordinates.length / 2;
        PointF[] boundPoints = new PointF[pointCount];
        for (int i=0; i<pointCount; i++) {
            boundPoints[i] = new PointF(boundCoordinates[i*2], boundCoordinates[i*2+1]);
        }
        return boundPoints;
    }

    /**
     * Draws the layout with its own color and shadow setting, letterboxing the layout size onto
     * the target, e.g. a 320 square on 640x480 scales by 1.5 and shifts 80 right; a null target or
     * layout returns without drawing.
     */
    private static void drawTextLayoutOnBitmap(Bitmap targetBitmap, TextLayout textLayout)
    {
        if (targetBitmap == null || textLayout == null) {
            return;
        }
        
        // Init Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
        		| Paint.FILTER_BITMAP_FLAG
        		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(textLayout.getFontColor());
        paint.setStyle(Paint.Style.FILL);
        if (textLayout.isShadowEnabled()) {
        	paint.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);
        }
        
        // Get canvas
        Canvas outputCanvas = new Canvas(targetBitmap);
        
        float layoutWidth = textLayout.getWidth();
        float layoutHeight = textLayout.getHeight();
        float outputWidth = targetBitmap.getWidth();
        float outputHeight = targetBitmap.getHeight();
        
        // Map textLayout base to bitmap
        Matrix transformMatrix = scaleToFitWithLetterBoxMode(layoutWidth, layoutHeight, outputWidth, outputHeight);
        
        // Set matrix for physical text
        outputCanvas.save();
        // setMatrix replaces the canvas matrix rather than combining with it; save and restore
        // bracket that change.
        outputCanvas.setMatrix(transformMatrix);
        
        // Draw text layout
        textLayout.draw(outputCanvas, paint);
        
        // Restore matrix
        outputCanvas.restore();
    }

    public void drawTextLayout(TextLayout textLayout, Matrix affineTransformMatrix)
    {
    	drawTextLayoutOnBitmap(mBitmap, textLayout, affineTransformMatrix);
    }

    public static Bitmap drawTextLayoutAsAlphaBitmap(int width, int height, TextLayout textLayout, Matrix affineTransformMatrix)
    {
        Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawTextLayoutOnBitmap(textBitmap, textLayout, affineTransformMatrix);
        return textBitmap;
    }
    
    /**
     * Applies in place the chain used to draw a layout through an affine matrix, source size
     * letterboxed to base, then the matrix, then base letterboxed to target, so layout bounds can
     * be located on the target; the array holds x,y pairs.
     */
    public static void mapBoundCoordinates(
            float[] boundCoordinates,
            float sourceWidth,
            float sourceHeight,
            float targetWidth,
            float targetHeight,
            Matrix affineTransformMatrix)
{
	Matrix transformMatrix = new Matrix(affineTransformMatrix);

	// Concat matrix so that image is drawn at original (0,0) and scaled to the base size
	Matrix tempTransform = scaleToFitWithLetterBoxMode(sourceWidth, sourceHeight, mBaseWidth, mBaseHeight);
	transformMatrix.preConcat(tempTransform);
	
	// Concat original mBitmap back to Android
	tempTransform = scaleToFitWithLetterBoxMode(mBaseWidth, mBaseHeight, targetWidth, targetHeight);
	transformMatrix.postConcat(tempTransform);

	transformMatrix.mapPoints(boundCoordinates);
}


    /**
     * Same chain as mapBoundCoordinates above, so drawn text and mapped bounds stay aligned.
     */
    private static void drawTextLayoutOnBitmap(Bitmap targetBitmap, TextLayout textLayout, Matrix affineTransformMatrix)
    {
        if (targetBitmap == null || textLayout == null) {
            return;
        }
        
        // Init Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
        		| Paint.FILTER_BITMAP_FLAG
        		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(textLayout.getFontColor());
        paint.setStyle(Paint.Style.FILL);
        if (textLayout.isShadowEnabled()) {
        	paint.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);
        }
        
        // Get canvas
        Canvas outputCanvas = new Canvas(targetBitmap);
        
        // Concat matrix so that image is drawn at original (0,0) and scaled to the base size
        Matrix transformMatrix = new Matrix(affineTransformMatrix);
        Matrix tempTransform = scaleToFitWithLetterBoxMode(textLayout.getWidth(), textLayout.getHeight(), mBaseWidth, mBaseHeight);
        transformMatrix.preConcat(tempTransform);
        
        // Concat original mBitmap back to Android
        tempTransform = scaleToFitWithLetterBoxMode(mBaseWidth, mBaseHeight, targetBitmap.getWidth(), targetBitmap.getHeight());
        transformMatrix.postConcat(tempTransform);
        
        // Set matrix for physical text
        outputCanvas.save();
        outputCanvas.setMatrix(transformMatrix);
        
        // Draw text layout
        textLayout.draw(outputCanvas, paint);

        // Restore matrix
        outputCanvas.restore();
    }
    
    public void drawTextLayout(TextLayout textLayout, PointF pointA, PointF pointB, PointF pointC, PointF pointD)
    {
    	// The projection runs through the GPU, which is why the Context is passed along.
    	drawTextLayoutOnBitmap(mContext, mBitmap, textLayout, pointA, pointB, pointC, pointD);
    }
    
    /**
     * Returns a new bitmap of the given size holding only the projected text, owned by the caller.
     */
    public static Bitmap drawTextLayoutAsAlphaBitmap(Context context, int width, int height, TextLayout textLayout, PointF pointA, PointF pointB, PointF pointC, PointF pointD)
    {
        Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawTextLayoutOnBitmap(context, textBitmap, textLayout, pointA, pointB, pointC, pointD);
        return textBitmap;
    }

    // Map text bounding coordinates
    public static void mapBoundCoordinates(float[] boundCoordinates, float sourceWidth, float sourceHeight, float targetWidth, float targetHeight,
                                    PointF pointA, PointF pointB, PointF pointC, PointF pointD)
    {
	    // Map source coordinates to point buffer
        Matrix projectionMatrix = getProjectionMatrix(pointA, pointB, pointC, pointD);
        // Source corners right-top, right-bottom, left-bottom and left-top in y-down pixels pair
        // with the corner square, so the source top edge maps to y = +1.
        float [] sourceMapPoints = new float[] {sourceWidth, 0, sourceWidth, sourceHeight, 0, sourceHeight, 0, 0};
        float [] openGLMapPoints = new float[] {1, 1, 1, -1, -1, -1, -1, 1};

        Matrix tempTransform1 = new Matrix();
        tempTransform1.setPolyToPoly(sourceMapPoints, 0, openGLMapPoints, 0, 4);

        // Source pixels become corner-square coordinates first, then go through the four-point
        // projection.
        projectionMatrix.preConcat(tempTransform1);

	    // Map mapped point buffer back to target
        float [] targetMapPoints = new float[] {targetWidth, 0, targetWidth, targetHeight, 0, targetHeight, 0, 0};
        Matrix tempTransform2 = new Matrix();
        tempTransform2.setPolyToPoly(openGLMapPoints, 0, targetMapPoints, 0, 4);
        // The projected corner square is mapped back onto target pixels as the final step.
        projectionMatrix.postConcat(tempTransform2);

        // mapPoints rewrites the array in place as x,y pairs.
        projectionMatrix.mapPoints(boundCoordinates);
    }

    /**
     * Draws the layout flat onto a transparent bitmap of the target size, projects that bitmap on
     * the GPU, and composites the result letterboxed onto the target; both intermediates are
     * recycled here.
     */
    private static void drawTextLayoutOnBitmap(Context context, Bitmap targetBitmap, TextLayout textLayout, PointF pointA, PointF pointB, PointF pointC, PointF pointD) {
        if (targetBitmap == null || textLayout == null) {
            return;
        }

	    // Map text layout to bitmap with Android API
        Bitmap textBitmap = Bitmap.createBitmap(targetBitmap.getWidth(), targetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        drawTextLayoutOnBitmap(textBitmap, textLayout);

	    // Project bitmap onto 3D point
        Bitmap mappedBitmap = projectBitmapOn3D(context, textBitmap, pointA, pointB, pointC, pointD);
        textBitmap.recycle();

        // Draw mapped bitmap to target bitmap
        drawBitmapOnBitmap(targetBitmap, mappedBitmap, 1.0f, BLEND_MODE.DEFAULT, FIT_MODE.LETTER_BOX);

        // Release
        mappedBitmap.recycle();
    }
    
    /**
     * Runs one filter on sourceBitmap through a new GPUImage and returns the bitmap it produces.
     */
    public static Bitmap applyFilterOnImage(Context context, Bitmap sourceBitmap, GPUImageFilter gpuFilter)
    {
        GPUImage gpu = new GPUImage(context);
        gpu.setFilter(gpuFilter);
        return gpu.getBitmapWithFilterApplied(sourceBitmap);
    }

    /**
     * The bottom layer becomes GPUImage's image and the top layer the filter's second input before
     * the filter is set and run.
     */
    public static Bitmap applyFilterOnImage(Context context, Bitmap bottomLayer, Bitmap topLayer, GPUImageTwoInputFilter gpuFilter)
    {
        GPUImage gpu = new GPUImage(context);
        gpu.setImage(bottomLayer);
        gpuFilter.setBitmap(topLayer);
        gpu.setFilter(gpuFilter);

        return gpu.getBitmapWithFilterApplied();
    }
    
    /**
     * Replaces mBitmap with the filtered result, so earlier references from getBitmap point to a
     * recycled bitmap.
     */
    public void applyFilter(GPUImageFilter gpuFilter)
    {
        GPUImage gpu = new GPUImage(mContext);
        gpu.setFilter(gpuFilter);
        Bitmap resultBitmap = gpu.getBitmapWithFilterApplied(mBitmap);
        // Recycling comes after the result is obtained, because the filter reads its input from
        // mBitmap.
        mBitmap.recycle();
        mBitmap = resultBitmap;
    }
    
    public static Bitmap applyFilterGroupOnImage(Context context, Bitmap sourceBitmap, List<GPUImageFilter> filters)
    {
        GPUImage gpu = new GPUImage(context);
        // The list is wrapped in one group filter, so every filter runs in a single GPUImage pass
        // chain.
        GPUImageFilterGroupMumph gpuFilters = new GPUImageFilterGroupMumph(filters);
        gpu.setFilter(gpuFilters);
        return gpu.getBitmapWithFilterApplied(sourceBitmap);
    }
    
    public void applyFilterGroup(List<GPUImageFilter> filters)
    {
        GPUImage gpu = new GPUImage(mContext);
        GPUImageFilterGroupMumph gpuFilters = new GPUImageFilterGroupMumph(filters);
        gpu.setFilter(gpuFilters);
        Bitmap resultBitmap = gpu.getBitmapWithFilterApplied(mBitmap);
        mBitmap.recycle();
        mBitmap = resultBitmap;
    }
    
    /**
     * DST_IN keeps source pixels where the mask is strong and clears them where it is weak.
     */
    public static Bitmap applyMaskOnImage(Bitmap sourceBitmap, Bitmap maskBitmap, boolean isGreyLevelMask)
    {
    	return handleMaskOnImage(sourceBitmap, maskBitmap, isGreyLevelMask, new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }
    
    /**
     * DST_OUT removes source pixels where the mask is strong and keeps them where it is weak.
     */
    public static Bitmap clipMaskOnImage(Bitmap sourceBitmap, Bitmap maskBitmap, boolean isGreyLevelMask)
    {
    	return handleMaskOnImage(sourceBitmap, maskBitmap, isGreyLevelMask, new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }
    
    /**
     * Builds an alpha-only bitmap the size of the mask, with the mask strength in the alpha byte.
     */
    private static Bitmap convertMaskToAlpha(Bitmap maskBitmap, boolean isGreyLevelMask)
    {
        int maskWidth = maskBitmap.getWidth();
        int maskHeight = maskBitmap.getHeight();

        Bitmap alphaBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
        int [] alphaPixels = new int[maskWidth * maskHeight];
        maskBitmap.getPixels(alphaPixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);

        int count = maskWidth * maskHeight;
        if (isGreyLevelMask) {
        	for (int i=0; i<count; i++) {
        		// Shifting an ARGB pixel left by 8 moves red into alpha, green into red and blue
        		// into green and drops the old alpha, so for a grey value v alpha becomes v, e.g.
        		// 0xFF808080 gives 0x80808000.
        		alphaPixels[i] = alphaPixels[i] << 8;
        	}
        } else {
        	for (int i=0; i<count; i++) {
            	int pixelValue = alphaPixels[i];
            	// Weighted red, green and blue, ignoring alpha, give a level from 0 to 255 that
            	// becomes alpha with zero color; the weights sum to 1, so white gives about 255.
            	int grayLevel = (int)(((pixelValue&0xff0000)>>16)*0.2125f + ((pixelValue&0xff00)>>8)*0.7154f + (pixelValue&0xff)*0.0721f);
        		alphaPixels[i] = grayLevel << 24;
        	}
        }
        alphaBitmap.setPixels(alphaPixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);

        return alphaBitmap;
    }
    
    /**
     * Returns null when either input is null; otherwise the temporary alpha bitmap is released
     * once the result exists.
     */
    private static Bitmap handleMaskOnImage(Bitmap sourceBitmap, Bitmap maskBitmap, boolean isGreyLevelMask, PorterDuffXfermode porterDuffXfermode)
    {
    	Bitmap targetBitmap = null;
    	
        if (sourceBitmap != null && maskBitmap != null) {
        	// Convert mask bitmap to alpha bitmap
        	Bitmap alphaBitmap = convertMaskToAlpha(maskBitmap, isGreyLevelMask);
        	targetBitmap = handleAlphaOnImage(sourceBitmap, alphaBitmap, porterDuffXfermode);
        	alphaBitmap.recycle();
    	}
    	
    	return targetBitmap;
    }
    
    public static Bitmap applyAlphaOnImage(Bitmap sourceBitmap, Bitmap alphaBitmap)
    {
    	return handleAlphaOnImage(sourceBitmap, alphaBitmap, new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }
    
    public static Bitmap clipAlphaOnImage(Bitmap sourceBitmap, Bitmap alphaBitmap)
    {
    	return handleAlphaOnImage(sourceBitmap, alphaBitmap, new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }
    
    /**
     * Returns a new bitmap the size of the source, or null when either input is null; the alpha
     * bitmap is stretched to the source size.
     */
    private static Bitmap handleAlphaOnImage(Bitmap sourceBitmap, Bitmap alphaBitmap, PorterDuffXfermode porterDuffXfermode)
    {
    	Bitmap targetBitmap = null;
        if (sourceBitmap != null && alphaBitmap != null) {
    		int width = sourceBitmap.getWidth();
    		int height = sourceBitmap.getHeight();
    		targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    		Canvas outputCanvas = new Canvas(targetBitmap);
        	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
            		| Paint.FILTER_BITMAP_FLAG
            		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        	paint.setXfermode(porterDuffXfermode);

        	// Draw source image
    		outputCanvas.drawBitmap(sourceBitmap, 0, 0, null);
    		
        	// Draw alpha bitmap with xfermode
        	RectF targetRect = new RectF(0, 0, width, height);
    		// With DST_IN the result alpha is destination alpha times source alpha; with DST_OUT
    		// it is destination alpha times one minus source alpha.
    		outputCanvas.drawBitmap(alphaBitmap, null, targetRect, paint);
    	}
    	
    	return targetBitmap;
    }
    
    /**
     * Endpoints are fractions of the size, e.g. (0,0) to (1,0) on a 200x100 bitmap runs across the
     * full width; the gradient clamps beyond them.
     */
    public static Bitmap createLinearGradient(int width, int height, float x0, float y0, float x1, float y1, int[] colors, float[] positions)
    {
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas outputCanvas = new Canvas(targetBitmap);

	    // It is crash if color array size < 2
        if (colors.length >= 2){
            // Build Linear gradient
            LinearGradient linearGradient = new LinearGradient(
                width * x0, height * y0,
                width * x1, height * y1,
                colors, positions,
                Shader.TileMode.CLAMP);

            // Init Paint
            Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG
                | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            gradientPaint.setShader(linearGradient);
            gradientPaint.setStyle(Paint.Style.FILL);

            // Start drawing
            outputCanvas.drawRect(0, 0, width, height, gradientPaint);
        }else{
            // With a single color the whole bitmap takes that color.
            outputCanvas.drawColor(colors[0]);
        }

        return targetBitmap;
    }
    
    /**
     * The center is a fraction of each side and the radius a fraction of the shorter side, e.g.
     * 200x100 with 0.5 gives 50 pixels.
     */
    public static Bitmap createRadialGradient(int width, int height, float centerX, float centerY, float radius, int[] colors, float[] positions)
    {
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas outputCanvas = new Canvas(targetBitmap);
        
	    // It is crash if color array size < 2
        if (colors.length >= 2) {
        	// Build radial gradient
        	int shorterSide;
        	if (width < height) shorterSide = width;
        	else shorterSide=height;
        	RadialGradient radialGradient = new RadialGradient(
        		width * centerX, height * centerY,
        		shorterSide * radius,
        		colors, positions,
        		Shader.TileMode.CLAMP);

	        // Init Paint
	        Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG
	        		| Paint.FILTER_BITMAP_FLAG
	        		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	        gradientPaint.setShader(radialGradient);
	        gradientPaint.setStyle(Paint.Style.FILL);

	        // Start drawing
	        outputCanvas.drawRect(0, 0, width, height, gradientPaint);
        } else {
            outputCanvas.drawColor(colors[0]);
        }
        
        return targetBitmap;
    }
    
    /**
     * Draws a blurred, tinted copy of the source alpha, shifted by the offsets, and then either
     * the source over it or a cut-out of the source shape; null source returns null.
     */
    public static Bitmap drawShadowAsAlphaBitmap(Bitmap sourceBitmap, int shadowColor, int offsetX, int offsetY, float blurRadius, float shadowAlpha, boolean includeSource)
    {
    	Bitmap targetBitmap = null;
    	if (sourceBitmap != null) {
    		targetBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    		Canvas outputCanvas = new Canvas(targetBitmap);
    		Paint ptBlur = new Paint(Paint.ANTI_ALIAS_FLAG
    				| Paint.FILTER_BITMAP_FLAG
    				| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    		ptBlur.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
    		int[] offsetXY = new int[2];
    		// extractAlpha with a blur paint returns a bitmap grown by the blur spread and writes
    		// its placement relative to the source into offsetXY.
    		Bitmap bmAlpha = sourceBitmap.extractAlpha(ptBlur, offsetXY);
    		Paint ptAlphaColor = new Paint(Paint.ANTI_ALIAS_FLAG
    				| Paint.FILTER_BITMAP_FLAG
    				| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    		ptAlphaColor.setColor(shadowColor);
    		// Set after the color, this alpha replaces the color's own alpha, e.g. 0.5 gives 127.
    		ptAlphaColor.setAlpha((int)(255 * shadowAlpha));
    		Matrix transform = new Matrix();
    		// The extracted offset keeps the blur aligned with the source, and the caller's offset
    		// then moves the shadow.
    		transform.setTranslate(offsetXY[0] + offsetX, offsetXY[1] + offsetY);
    		outputCanvas.drawBitmap(bmAlpha, transform, ptAlphaColor);
    		bmAlpha.recycle();
    		
    		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
    				| Paint.FILTER_BITMAP_FLAG
    				| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    		if (includeSource == false) {
    			// DST_OUT erases the shadow where the source is opaque, leaving only the shadow
    			// outside the shape.
    			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    		}

    		outputCanvas.drawBitmap(sourceBitmap, new Matrix(), paint);
    	}
    	
    	return targetBitmap;
    }
    
    /**
     * Treats (left, top) as the smaller corner, so the rectangle extends toward larger x and y.
     */
    public static RectF createIOSRectType1(float left, float top, float width, float height)
    {
    	return new RectF(left, top, left + width, top + height);
    }
    
    /**
     * Treats top as the larger y, so the rectangle extends down from it toward smaller y.
     */
    public static RectF createIOSRectType2(float left, float top, float width, float height)
    {
    	return new RectF(left, top - height, left + width, top);
    }
    
    public static RectF mapIOSRectToAndroidType1(float left, float top, float width, float height)
    {
    	RectF iOSRect = createIOSRectType1(left, top, width, height);
    	return mapIOSRectToAndroid(iOSRect);
    }
    
    public static RectF mapIOSRectToAndroidType2(float left, float top, float width, float height)
    {
    	RectF iOSRect = createIOSRectType2(left, top, width, height);
    	return mapIOSRectToAndroid(iOSRect);
    }
    
    /**
     * Flips the rectangle within the base height, e.g. Type1 (10, 20, 30, 40) is (10, 20, 40, 60)
     * and maps to (10, 260, 40, 300).
     */
    public static RectF mapIOSRectToAndroid(RectF iOSRect)
    {
    	// Do native map
    	return new RectF(iOSRect.left, mBaseHeight - iOSRect.bottom, iOSRect.right, mBaseHeight - iOSRect.top);
    }
    
    public static Matrix createIOSTransformMatrix(float a, float b, float c, float d, float tX, float tY)
    {
        Matrix transformMatrix = new Matrix();
        // Row-major 3x3 values, so x' = a*x + c*y + tX and y' = b*x + d*y + tY.
        transformMatrix.setValues(new float[] {a, c, tX, b, d, tY, 0, 0, 1});
        
        return transformMatrix;
    }
    
    public static Matrix mapIOSTransformMatrixToAndroidType1(Matrix iOSMatrix)
    {
    	Matrix transformMatrix = new Matrix(iOSMatrix);
    	convertIOSTransformMatrixToAndroidType1(transformMatrix);
    	
    	return transformMatrix;
    }
    
    public static Matrix mapIOSTransformMatrixToAndroidType1(float a, float b, float c, float d, float tX, float tY)
    {
        Matrix transformMatrix = createIOSTransformMatrix(a, b, c, d, tX, tY);
    	convertIOSTransformMatrixToAndroidType1(transformMatrix);
    	
    	return transformMatrix;
    }
    
    /**
     * Applies the vertical flip after the given transform, so its output in y-up terms lands in
     * base y-down space, e.g. y 20 becomes 300.
     */
    private static void convertIOSTransformMatrixToAndroidType1(Matrix transformMatrix)
    {
        // Do native map by upside down
        Matrix upsideDownTransform = new Matrix();
        upsideDownTransform.setValues(new float[] {1, 0, 0, 0, -1, mBaseHeight, 0, 0, 1});
        transformMatrix.postConcat(upsideDownTransform);
    }
    
    public static Matrix mapIOSTransformMatrixToAndroidType2(Matrix iOSMatrix)
    {
    	Matrix transformMatrix = new Matrix(iOSMatrix);
    	convertIOSTransformMatrixToAndroidType2(transformMatrix);
    	
    	return transformMatrix;
    }
    
    public static Matrix mapIOSTransformMatrixToAndroidType2(float a, float b, float c, float d, float tX, float tY)
    {
        Matrix transformMatrix = createIOSTransformMatrix(a, b, c, d, tX, tY);
    	convertIOSTransformMatrixToAndroidType2(transformMatrix);

        return transformMatrix;
    }
    
    /**
     * Conjugates the transform by the flip, which is its own inverse, so a y translation of +10 in
     * y-up terms becomes -10 in base space.
     */
    private static void convertIOSTransformMatrixToAndroidType2(Matrix transformMatrix)
    {
        Matrix upsideDownTransform = new Matrix();
        upsideDownTransform.setValues(new float[] { 1, 0, 0, 0, -1, mBaseHeight, 0, 0, 1});

        // Flip upside down both before and after the iOS transform
        transformMatrix.preConcat(upsideDownTransform);
        transformMatrix.postConcat(upsideDownTransform);
        
    }

    /**
     * Scales each axis on its own so the source exactly fills the target, distorting the aspect if
     * it differs.
     */
    private static Matrix scaleToFitWithFillMode(float srcWidth, float srcHeight, float dstWidth, float dstHeight)
    {
        Matrix transform = new Matrix();
        
    	RectF srcRect = new RectF(0, 0, srcWidth, srcHeight);
        RectF dstRect = new RectF(0, 0, dstWidth, dstHeight);
        transform.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);

    	return transform;
    }
    
    /**
     * CENTER scales uniformly by the smaller ratio and centers, e.g. 640x480 into 320x320 scales
     * by 0.5 to 320x240 and shifts down 40.
     */
    private static Matrix scaleToFitWithLetterBoxMode(float srcWidth, float srcHeight, float dstWidth, float dstHeight)
    {
        Matrix transform = new Matrix();
        
    	RectF srcRect = new RectF(0, 0, srcWidth, srcHeight);
        RectF dstRect = new RectF(0, 0, dstWidth, dstHeight);
        transform.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
        
    	return transform;
    }
    
    /**
     * Uses the larger ratio so the target is covered and centers the overflow on the cropped axis.
     */
    private static Matrix scaleToFitWithPanScanMode(float srcWidth, float srcHeight, float dstWidth, float dstHeight)
    {
        Matrix transform = new Matrix();
        
    	float scaleX = dstWidth / srcWidth;
    	float scaleY = dstHeight / srcHeight;
    	float scale;
    	float offsetX, offsetY;
    	if (scaleX > scaleY) {
    		scale = scaleX;
    		offsetX = 0;
    		offsetY = (dstHeight - srcHeight * scale) / 2;
    	} else {
    		scale = scaleY;
    		offsetX = (dstWidth - srcWidth * scale) / 2;
    		offsetY = 0;
    	}

    	transform.setValues(new float[] {scale, 0, offsetX, 0, scale, offsetY, 0, 0, 1});

		return transform;
    }

	/**
	 * Builds a base-space transform from points in the -1..1 corner square, with D as the origin
	 * corner; scale, rotation and translation are applied in that order.
	 */
	public static Matrix createAffineTransformMatrixFromPoints(PointF pointA, PointF pointB, PointF pointC, PointF pointD) 
	{
        Matrix transformMatrix = new Matrix();
        
        // Compute scale
		float distanceX = getDistance(pointD, pointA);
		float distanceY = getDistance(pointD, pointC);
        // The square is 2 wide, so a distance of 2 from D gives a scale of 1.
        transformMatrix.setScale(distanceX / 2, distanceY / 2);
        
		// Compute rotation in degrees
		float degree = (float)Math.atan2(pointA.y - pointD.y, pointA.x - pointD.x) * 180f / (float)Math.PI;
		transformMatrix.postRotate(degree);
		
        // Compute translation
        float translateX = (pointD.x - -1f) * mBaseWidth * 0.5f;
        // Maps D from -1..1 onto 0..base, e.g. D = (-1, -1) gives (0, 0) and D = (0, 0) gives
        // (160, 160); with A = (1, -1) and C = (-1, 1) the result is the identity.
        float translateY = (pointD.y - -1f) * mBaseHeight * 0.5f;
        transformMatrix.postTranslate(translateX, translateY);
        
        return transformMatrix;
	}
	
	private static float getDistance(PointF point1, PointF point2)
	{
		return PointF.length(point1.x - point2.x, point1.y - point2.y);
	}
	
	/**
	 * Fills a rectangle given in base coordinates, letterboxed onto the output.
	 */
	public void drawBaseRect(RectF rect, int color)
	{
        Canvas outputCanvas = new Canvas(mBitmap);
        Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG
        		| Paint.FILTER_BITMAP_FLAG
        		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        rectPaint.setColor(color);
        
        Matrix transform = scaleToFitWithLetterBoxMode(mBaseWidth, mBaseHeight, mWidth, mHeight);
        outputCanvas.save();
        outputCanvas.setMatrix(transform);
        outputCanvas.drawRect(rect, rectPaint);
        outputCanvas.restore();
	}
	
	/**
	 * Strokes a closed polygon in base coordinates, including a closing segment from the last
	 * point back to the first; a single point draws a zero-length segment.
	 */
	public void drawBaseLines(PointF[] points, int color)
	{
        Canvas outputCanvas = new Canvas(mBitmap);
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG
        		| Paint.FILTER_BITMAP_FLAG
        		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(5);
     
        Matrix transform = scaleToFitWithLetterBoxMode(mBaseWidth, mBaseHeight, mWidth, mHeight);
        outputCanvas.save();
        outputCanvas.setMatrix(transform);
        int i;
        for (i = 0; i < points.length - 1; i++) {
        	outputCanvas.drawLine(points[i].x, points[i].y, points[i+1].x, points[i+1].y, linePaint);
        }
    	outputCanvas.drawLine(points[i].x, points[i].y, points[0].x, points[0].y, linePaint);
        outputCanvas.restore();
	}

	/**
	 * Takes x,y pairs, e.g. 8 values give segments 0-1, 1-2 and 2-3 between points and then the
	 * closing one from point 3 back to point 0.
	 */
	public void drawBaseLines(float[] points, int color) 
	{
        Canvas outputCanvas = new Canvas(mBitmap);
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG
        		| Paint.FILTER_BITMAP_FLAG
        		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(5);
        
        Matrix transform = scaleToFitWithLetterBoxMode(mBaseWidth, mBaseHeight, mWidth, mHeight);
        outputCanvas.save();
        outputCanvas.setMatrix(transform);
        int i;
        for (i = 0; i < points.length - 2; i += 2) {
            outputCanvas.drawLine(points[i], points[i+1], points[i+2], points[i+3], linePaint);
        }
    	outputCanvas.drawLine(points[i], points[i+1], points[0], points[1], linePaint);
        outputCanvas.restore();
	}
	
	/**
	 * Unlike drawBaseLines, these coordinates are output pixels with no base-space mapping.
	 */
	public void drawLines(PointF[] points, int color)
	{
        Canvas outputCanvas = new Canvas(mBitmap);
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG
        		| Paint.FILTER_BITMAP_FLAG
        		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(5);
        
        int i;
        for (i = 0; i < points.length - 1; i++) {
        	outputCanvas.drawLine(points[i].x, points[i].y, points[i+1].x, points[i+1].y, linePaint);
        }
    	outputCanvas.drawLine(points[i].x, points[i].y, points[0].x, points[0].y, linePaint);
	}

	public void drawLines(float[] points, int color) 
	{
        Canvas outputCanvas = new Canvas(mBitmap);
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG
        		| Paint.FILTER_BITMAP_FLAG
        		| Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(5);
        
        int i;
        for (i = 0; i < points.length - 2; i += 2) {
            outputCanvas.drawLine(points[i], points[i+1], points[i+2], points[i+3], linePaint);
        }
    	outputCanvas.drawLine(points[i], points[i+1], points[0], points[1], linePaint);
	}

	/**
	 * Holds glyph outlines in its own width by height space plus the color and shadow to draw them
	 * with; the draw helpers letterbox that space onto their target.
	 */
	public static class TextLayout {        	
        private Vector<Path> mTextPaths = new Vector<>();
        private int mWidth;
        private int mHeight;
        private int mFontColor;
        private boolean mEnableShadow;        		
        /**
         * The region the text was fitted into, copied in by setTextRegion.
         */
        private RectF mTextRegion;
        /**
         * Union of all line bounds, built up by addTextBounds.
         */
        private RectF mTextBounds;
        
        public TextLayout(int width, int height, int fontColor, boolean enableShadow) {
        	mWidth = width;
        	mHeight = height;
        	mFontColor = fontColor;
        	mEnableShadow = enableShadow;
        	mTextRegion = new RectF();
        	// Starts as an empty rectangle; RectF.union adopts the first rectangle with area and
        	// skips rectangles with none, such as blank lines.
        	mTextBounds = new RectF();
        }
        
        public void addTextPath(Path textPath) {
        	mTextPaths.add(textPath);
        }
        
        public int getWidth() {
        	return mWidth;
        }
        
        public int getHeight() {
        	return mHeight;
        }
        
        public int getFontColor() {
        	return mFontColor;
        }
        
        public boolean isShadowEnabled() {
        	return mEnableShadow;
        }
        
        /**
         * Uses the caller's paint for every path, so color and shadow come from whoever prepares
         * that paint.
         */
        public void draw(Canvas outputCanvas, Paint outputPaint) {
        	for (int i=0; i<mTextPaths.size(); i++) {
        		outputCanvas.drawPath(mTextPaths.get(i), outputPaint);
        	}
        }

        public void setTextRegion(RectF boundingRect) {
        	// RectF.set copies the values, so later changes to the argument do not affect the
        	// layout.
        	mTextRegion.set(boundingRect);
        }
        
        public RectF getTextRegion() {
        	// Returns the internal rectangle, so changing it changes the layout's region.
        	return mTextRegion;
        }
        
        public void addTextBounds(RectF boundingRect) {
        	mTextBounds.union(boundingRect);
        }
        
        public RectF getTextBounds() {
        	return mTextBounds;
        }

        /**
         * Corners in the order top-left, top-right, bottom-right, bottom-left, as 8 floats ready
         * for mapBoundCoordinates.
         */
        public float[] getTextBoundCoordinates() {
            float[] textBoundCoordinates = new float[8];

            RectF textBounds = getTextBounds();
            textBoundCoordinates[0] = textBounds.left;
            textBoundCoordinates[1] = textBounds.top;
            textBoundCoordinates[2] = textBounds.right;
            textBoundCoordinates[3] = textBounds.top;
            textBoundCoordinates[4] = textBounds.right;
            textBoundCoordinates[5] = textBounds.bottom;
            textBoundCoordinates[6] = textBounds.left;
            textBoundCoordinates[7] = textBounds.bottom;

            return textBoundCoordinates;
        }

        public PointF[] getTextBoundPoints() {
            float[] textBoundCoordinates = getTextBoundCoordinates();
            return FrameRenderer.getPointsFromCoordinates(textBoundCoordinates);
        }

        public float[] getTextRegionCoordinates() {
            float[] textRegionCoordinates = new float[8];

            RectF textRegion = getTextRegion();
            textRegionCoordinates[0] = textRegion.left;
            textRegionCoordinates[1] = textRegion.top;
            textRegionCoordinates[2] = textRegion.right;
            textRegionCoordinates[3] = textRegion.top;
            textRegionCoordinates[4] = textRegion.right;
            textRegionCoordinates[5] = textRegion.bottom;
            textRegionCoordinates[6] = textRegion.left;
            textRegionCoordinates[7] = textRegion.bottom;

            return textRegionCoordinates;
        }

        public PointF[] getTextRegionPoints() {
            float[] textRegionCoordinates = getTextRegionCoordinates();
            return FrameRenderer.getPointsFromCoordinates(textRegionCoordinates);
        }
    }    
}
