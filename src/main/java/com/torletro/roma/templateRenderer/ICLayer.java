/*
 * Builds the drawing parameters of one frame-template layer from an ImageAttrib record. Text
 * layers get font size, color, typeface, a text box and a transform mapped from iOS coordinates
 * through FrameRenderer. Photo layers get a file name and a filter style, plus a transform for the
 * user photo. The four-argument constructor first runs the three-argument one. For text layers it
 * then rescales size and box by photoWorkingSize / 400 and, when a text matrix exists, replaces
 * the transform with a vertically flipped one. The box and matrix getters return copies.
 */
package com.torletro.roma.templateRenderer;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.torletro.roma.entity.ImageAttrib;
import com.telmelor.android.FrameRenderer;

import junit.framework.Assert;

/**
 * Describes a single photo or text layer of a frame template.
 */
public class ICLayer {
	public static final int IC_LAYER_TEXT = 0;
	public static final int IC_LAYER_USERPHOTO = 1;
	public static final int IC_LAYER_PHOTO = 2;
	public static final int IC_LAYER2_PHOTO = 3;
	public static final int IC_LAYER_BG_PHOTO = 4;
	public static final int IC_LAYER_SIMPLE_PHOTO = 5;
	/**
	 * Divisor of the text scale factor: at photoWorkingSize 800 every text value doubles.
	 */
	private static final float PHOTO_WORKING_FACTOR = 400f;
	
	float fontSize;
	int layerType;	// image, text
	int filterType;
	int fontColor;
	int capitalize;
	int textStyle;
	int blendMode;
	String blendStyle = null;
	Matrix transform;
	RectF textBox;
	Typeface font;
	String fname;
	int shadowType;
	String gpuFilterStyle = null;
	
	int textDrawingType;	// 1 for legacy iOS fonts, otherwise 2
	ICLayer altLayer;
	
	/*
	 * Text values are scaled by photoWorkingSize / 400
	 */
	public ICLayer(int photoWorkingSize, int layerType, ImageAttrib imageAttrib, Resources res) {
		this(layerType, imageAttrib, res);
		if (layerType == IC_LAYER_TEXT) {
			// For example, font size 20 at photoWorkingSize 800 becomes 20 * 2 = 40, replacing the
			// unscaled size set by the other constructor.
			if (imageAttrib.getFontSize() != null) {
				//Adjust font size by scaling
				fontSize = imageAttrib.getFontSize() * (photoWorkingSize / PHOTO_WORKING_FACTOR);
			}
			if (imageAttrib.getAndroidFontRect() != null) {
				
				// The rect is [x, y, width, height], so [10, 20, 100, 50] at working size 800
				// gives left 20, top 40, right 220, bottom 140. Without it, the box mapped from
				// fontRect by the other constructor stays unscaled.
				int[] androidFontRect = imageAttrib.getAndroidFontRect();
				float x = androidFontRect[0];
				float y = androidFontRect[1];
				float right =  (androidFontRect[0] + androidFontRect[2]);
				float bottom = (androidFontRect[1] + androidFontRect[3]);
				textBox = new RectF(x * (photoWorkingSize / PHOTO_WORKING_FACTOR),
										 y * (photoWorkingSize / PHOTO_WORKING_FACTOR),
										 right * (photoWorkingSize / PHOTO_WORKING_FACTOR),
										 bottom * (photoWorkingSize / PHOTO_WORKING_FACTOR));
			}	
				
			// Replaces the transform only when a text matrix exists; otherwise the one set by
			// initWithText remains.
			initWithTextV1(imageAttrib, photoWorkingSize);
		}
		
	}
	
	public ICLayer(int layerType, ImageAttrib imageAttrib, Resources res) {
		this.layerType = layerType;
		
		// A layerType outside the six constants sets nothing but layerType.
		switch(layerType) {
			case IC_LAYER_TEXT:
				if (imageAttrib.getCapital() != null) {
					capitalize = imageAttrib.getCapital();
				}
				if (imageAttrib.getFontSize() != null) {
					fontSize = imageAttrib.getFontSize();
				}
				if (imageAttrib.getFontColor() != null) {
					// The stored color has no leading '#', so "FF0000" parses to opaque red; a
					// malformed value makes Color.parseColor throw IllegalArgumentException.
					fontColor = Color.parseColor("#" + imageAttrib.getFontColor());
				}
				//Customized by font type property
				textDrawingType = 2;
				// legacy iOS font names use drawing type 1
				String originalFont = imageAttrib.getOriginalFont();
				if (null != originalFont && 
						(originalFont.equalsIgnoreCase("Arial-BoldMT") 		|| originalFont.equalsIgnoreCase("MarkerFelt-Thin")
						|| originalFont.equalsIgnoreCase("Georgia-Bold") 	|| originalFont.equalsIgnoreCase("Georgia")
						|| originalFont.equalsIgnoreCase("Georgia-BoldItalic") || originalFont.equalsIgnoreCase("TimesNewRomanPSMT")
						|| originalFont.equalsIgnoreCase("Arial-BoldItalicMT") || originalFont.equalsIgnoreCase("AmericanTypewriter-Bold")
						|| originalFont.equalsIgnoreCase("AmericanTypewriter") ))
					textDrawingType = 1;
				
				int[] fontRect = imageAttrib.getFontRect();
				if (null != fontRect) {
					// The sign of the rect's top must match the drawing type chosen above; junit's
					// Assert throws AssertionFailedError otherwise, aborting construction.
					if (1 == textDrawingType) {
						//top is negative
						Assert.assertTrue("textDrawingType " + textDrawingType + ", the top should be a negative value", fontRect[1] < 0);

						textBox = FrameRenderer.createIOSRectType1(fontRect[0], fontRect[1], fontRect[2], fontRect[3]);
					} else {
						//top is positive
						Assert.assertTrue("textDrawingType " + textDrawingType + ", the top should be a positive value", fontRect[1] > 0);
						
						textBox = FrameRenderer.mapIOSRectToAndroidType2(fontRect[0], fontRect[1], fontRect[2], fontRect[3]);
					}
				}
		
			
				
				if (imageAttrib.getShadowType() != null) {
					shadowType = imageAttrib.getShadowType();
				}	
				if (imageAttrib.getFont() != null && !imageAttrib.getFont().isEmpty()) {
					// A missing or unreadable font asset is ignored, leaving font null.
					try {
						font = Typeface.createFromAsset(res.getAssets(), "fonts/" + imageAttrib.getFont() + ".ttf");
					} catch (Throwable t) {

					}
				}
				 
				// Must run after textDrawingType is set, since that value selects the matrix
				// mapping.
				initWithText(imageAttrib);
				break;
			case IC_LAYER_USERPHOTO:
				initWithUserPhoto(imageAttrib);
				// Only the user photo and the two overlay layers carry a filter style; the
				// background layer keeps gpuFilterStyle null.
				gpuFilterStyle = imageAttrib.getUserPhotoFilter();				
				break;
			case IC_LAYER_PHOTO:
				//do initWithOverlay
				this.fname = imageAttrib.getOverlayPhoto();
				gpuFilterStyle = imageAttrib.getFilteroverlay();				
				break;
			case IC_LAYER2_PHOTO:
				this.fname = imageAttrib.getOverlayPhoto2();
				gpuFilterStyle = imageAttrib.getFilteroverlay2();				
				break;
			case IC_LAYER_BG_PHOTO:
				this.fname = imageAttrib.getBackgroundPhoto();				
				break;
			case IC_LAYER_SIMPLE_PHOTO:
				break;
		}
	}
	
	private void initWithUserPhoto(ImageAttrib imageAttrib) {
		float a, b, c, d, tx, ty;
		a = 1f;
		b = 0f;
		c = 0f;
		d = 1f;
		tx = 0f;
		ty = 0f;
		// Six values in iOS affine order [a, b, c, d, tx, ty]; without them the identity transform
		// is used.
		float[] matr = imageAttrib.getUserPhotoMatrix();
		if (null != matr) {
			a = matr[0];
			b = matr[1];
			c = matr[2];
			d = matr[3];
			tx = matr[4];
			ty = matr[5];
		}
		transform = FrameRenderer.mapIOSTransformMatrixToAndroidType2(a, b, c, d, tx, ty);
	}
	
	private void initWithText(ImageAttrib imageAttrib) {
		float a, b, c, d, tx, ty;
		a = 1f;
		b = 0f;
		c = 0f;
		d = 1f;
		tx = 0f;
		ty = 0f;
		float[] matr = imageAttrib.getTextMatrix();
		if (null != matr) {
			a = matr[0];
			b = matr[1];
			c = matr[2];
			d = matr[3];
			tx = matr[4];
			ty = matr[5];
		}
		// Drawing type 1 discards the matrix's d and ty, forcing d to -1 and ty to 20 before
		// mapping.
		if (1 == textDrawingType) {
			d = -1f;
			ty = 20f;
			transform = FrameRenderer.mapIOSTransformMatrixToAndroidType1(a, b, c, d, tx, ty);
		} else {
			transform = FrameRenderer.mapIOSTransformMatrixToAndroidType2(a, b, c, d, tx, ty);
		}
		
	}
	
	private void initWithTextV1(ImageAttrib imageAttrib, float photoWorkingSize) {
		float[] matr = imageAttrib.getTextMatrix();
		if (null != matr) {
			transform = new Matrix();
			Matrix fliper = new Matrix();
			// Maps y to photoWorkingSize - y, e.g. y 100 at size 800 becomes 700.
			fliper.setValues(new float[]{1, 0, 0,
										 0, -1, photoWorkingSize,
										 0, 0, 1});
			// Android Matrix values are row-major, so the iOS [a, b, c, d, tx, ty] becomes rows [a
			// c tx], [b d ty], [0 0 1].
			transform.setValues(new float[]{matr[0], matr[2], matr[4],
											matr[1], matr[3], matr[5],
					   					    0, 0, 1});
			// flip vertically on both sides of the text transform
			transform.setConcat(fliper, transform);
			// The result is flip * text * flip, so at size 800 a pure translation with ty 10 maps
			// y to y - 10, moving points up rather than down.
			transform.setConcat(transform, fliper);
		}

	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ICLayer [layerType=");
		sb.append(layerType);
		sb.append(", fname=");
		sb.append(fname);
		sb.append("]");
		return sb.toString();
	}
	
	public String toStringDetailed() {
		StringBuilder sb = new StringBuilder();
		sb.append("ICLayer [fontSize=");
		sb.append(fontSize);
		sb.append(", layerType=");
		sb.append(layerType);
		sb.append(", filterType=");
		sb.append(filterType);
		sb.append(", fontColor=");
		sb.append(fontColor);
		sb.append(", capitalize=");
		sb.append(capitalize);
		sb.append(", textStyle=");
		sb.append(textStyle);
		sb.append(", blendMode=");
		sb.append(blendMode);
		sb.append(", transform=");
		sb.append(transform);
		sb.append(", textBox=");
		sb.append(textBox);
		sb.append(", font=");
		sb.append(font);
		sb.append(", fname=");
		sb.append(fname);
		sb.append(", shadowType=");
		sb.append(shadowType);
		sb.append(", filters=");
		sb.append(gpuFilterStyle);
		sb.append(", altLayer=");
		sb.append(altLayer);
		sb.append("]");
		return sb.toString();
	}
	
	public RectF getTextBox() {
		// Returns a copy, so callers may change it without altering the layer; the matrix getter
		// below does the same.
		return new RectF(textBox);
	}
	
	public Matrix getTransformMatrix(){
		return new Matrix(transform);
	}
	
	public int getTextDrawingType() {
		return textDrawingType;
	}
	
	
}
