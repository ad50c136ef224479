/*
 * Static bitmap helpers for scaling into a new bitmap of a given size, drawing one bitmap over
 * another at an alpha, and mirroring. Each builds a Matrix and draws through it. scaleBitmap and
 * flip return new bitmaps and leave the input untouched, while alphaBlending draws into its target
 * and returns it.
 */
package com.torletro.mumph2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class MumphGraphics {
	
	public static enum Direction {
		VERTICAL, HORIZONTAL
	}
	
	public static Bitmap scaleBitmap(Bitmap input, int dstWidth, int dstHeight, int cropMode) {
	
		int srcWidth = input.getWidth();
		int srcHeight = input.getHeight();
	    Bitmap.Config config = input.getConfig();
	    // getConfig can return null for some formats, so ARGB_8888 is the fallback.
	    if(config == null) {
	        config = Bitmap.Config.ARGB_8888;
	    }
	    
	    Bitmap output = Bitmap.createBitmap(dstWidth, dstHeight, config);
	    Canvas outputCanvas = new Canvas(output);
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setDither(false);
	    
	    Matrix transform = new Matrix();	    
	    
	    // Any cropMode other than 0 or 1 keeps the identity matrix, drawing the input unscaled at
	    // the top-left.
	    if(cropMode == 0) {
	    	// Use Aspect Fill (leave no blank borders)
	    	float scaleX = (float)dstWidth / srcWidth;
	    	float scaleY = (float)dstHeight / srcHeight;
	    	
	    	float scale;
	    	float transX, transY;
	    	// Takes the larger scale so the image covers the whole output and centers the
	    	// overflow, e.g. 100x50 into 200x200: scaleX 2, scaleY 4, so scale 4 and transX = (200
	    	// - 400) / 2 = -100.
	    	if(scaleX > scaleY) {
	    		scale = scaleX;
	    		transX = 0;
	    		transY = ((float)dstHeight - (float)srcHeight * scale) / 2.0f;
	    	}
	    	else {
	    		scale = scaleY;
	    		transY = 0;
	    		transX = ((float)dstWidth - (float)srcWidth * scale) / 2.0f;	    		
	    	}
	    	
	    	float[] scaleValues = {
	    		    scale, 0, transX,
	    		    0, scale, transY,
	    		    0, 0, 1};
	    	
	    	transform.setValues(scaleValues);
	    }
	    else if(cropMode == 1) {
	    	// Use Aspect Fit (leave blank borders)
			RectF srcRect = new RectF(0, 0, srcWidth, srcHeight);
			RectF dstRect = new RectF(0, 0, dstWidth,  dstHeight);

			transform.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
	    }
	    
	    outputCanvas.drawBitmap(input, transform, paint);
	    
		return output;
	}
	
	public static Bitmap alphaBlending(Bitmap target, Bitmap overlay, int alphaOfOverlay) {
		
		if(target == null) {
			// Create empty Bitmap as the source layer
		    Bitmap.Config config = overlay.getConfig();
		    if(config == null) {
		        config = Bitmap.Config.ARGB_8888;
		    }
		    target =
		    		Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), config);		    
		}
		
	    // A Canvas needs a mutable bitmap, so a passed-in target must be mutable; it is drawn into
	    // in place.
	    Canvas outputCanvas = new Canvas(target);
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setDither(false);
	    // Ranges 0 to 255 and applies to the whole overlay, which is drawn at the origin without
	    // scaling.
	    paint.setAlpha(alphaOfOverlay);
	    
	    Matrix transform = new Matrix();
	    
	    outputCanvas.drawBitmap(overlay, transform, paint);
	    
		return target;
	}
	
	public static Bitmap flip(Bitmap src, Direction type) {
		
		Matrix matrix = new Matrix();
		
		if(type == Direction.VERTICAL) {
			matrix.preScale(1.0f, -1.0f);
		}
		else if(type == Direction.HORIZONTAL){
			matrix.preScale(-1.0f, 1.0f);
		}
		else {
			// Reached only when type is null; src comes back unchanged.
			return src;
		}
		// Builds a new bitmap through the mirror matrix; the original src is not recycled.
		src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		
		return src;
	}
}
