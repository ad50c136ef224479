package com.torletro.mumph3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.torletro.mumph2.MumphGraphics;
import com.torletro.mumph2.MumphLayer;
import com.torletro.mumph2.MumphScenario;
import com.torletro.mumph2.MumphTemplateUserData;
import com.torletro.mumph2.MumphUtility;
import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.Map;

/**
 * A layer built from one template dictionary. It holds MumphLayer3 sub-layers and renders them
 * according to m_layerType. Perspective mode 0 projects onto the four points A to D, and mode 1
 * uses an affine matrix built from the same points. Any other mode leaves the drawing unprojected.
 */
public class MumphVLayer {

	private static final boolean ENABLE_DEBUG_TEXTBOUNDS = false;
	private static final boolean ENABLE_DEBUG_PHOTOBOUNDS = false;
	
	// properties
	public String m_layerType;			// houses layer type string.
	public String m_appPackageName;		// houses the package name of the application solely for dynamic instantiation of resources.
	// tree hierarchy
	public ArrayList<MumphLayer3> m_layers;
	// geometry props
	public int m_perspectiveMode = -1;	// 0 - freestyle, 1 - keep parallelogram (scale/skew/rotate affine), -1 N/A.
	public PointF m_pointA, m_pointB, m_pointC, m_pointD;
	// scenario
	public MumphScenario m_scenario;
	// user data
	public MumphTemplateUserData m_userData;
	
	public String m_overlayMode;		// Used to define how photo should be handled for overlay type.
	
	// internal private
	private Context m_Context;
	private Bitmap m_userImage;
	public String m_basePath;
	
	
	
	public MumphVLayer(Context inContext, String inBasePath, String inAppPackageName) {
		m_Context = inContext;
		m_basePath = inBasePath;
		m_appPackageName = inAppPackageName;
	}
	
	/**
	 * perspectivemode must be an integer string, otherwise Integer.parseInt throws. Points B to D
	 * are parsed only when pointA exists, and any of them may then be null.
	 */
	@SuppressWarnings("unchecked")
	public MumphVLayer(Map<String, Object> dict, Context inContext, String inBasePath, String inAppPackageName) {
		m_Context = inContext;
		m_basePath = inBasePath;
		m_appPackageName = inAppPackageName;

		m_layerType = (String) dict.get("layertype");

		ArrayList<Object> arr;
		arr = (ArrayList<Object>)dict.get("layers");
		// m_layers is created even when the dictionary has no "layers" entry.
		if (m_layers == null)
			m_layers = new ArrayList<MumphLayer3>();
		if (arr != null) {
			for (int i=0; i<arr.size(); i++) {
				Map<String, Object> d;
				d = (Map<String, Object>)arr.get(i);
				MumphLayer3 l = new MumphLayer3(d, m_Context, m_basePath, m_appPackageName);
				m_layers.add(l);			
			}
		}

		// perspective mode
		String perspectivemode = (String)dict.get("perspectivemode");
		if (perspectivemode != null)
			m_perspectiveMode = Integer.parseInt(perspectivemode);
		
		// geometry
		String pA = (String)dict.get("pointA");
		String pB = (String)dict.get("pointB");
		String pC = (String)dict.get("pointC");
		String pD = (String)dict.get("pointD");
		if (pA != null) { 
			m_pointA = parsePoint(pA);
			m_pointB = parsePoint(pB);
			m_pointC = parsePoint(pC);
			m_pointD = parsePoint(pD);
		}
		
		// get scenario
		Map<String, Object> scen = (Map<String, Object>) dict.get("scenario");
		if (scen != null)
			m_scenario = new MumphScenario(scen, m_Context, m_basePath, m_appPackageName);
		
		m_overlayMode = (String)dict.get("overlayphotomode");
	}
	
	public void setUserBitmap(Bitmap usrImage) {
		m_userImage = usrImage;
	}
	
	/**
	 * The point must be written as "x y" with a single space, so "12.5 40" gives (12.5, 40), and
	 * null gives null. Because split uses -1, trailing empty tokens are kept, so "12.5 " fails in
	 * parseFloat. A string with no space fails on the missing second token.
	 */
	private PointF parsePoint(String point) {
		PointF pt = null;
		if (point != null) {
			String strPoint[] = point.split(" ", -1);
			pt = new PointF(Float.parseFloat(strPoint[0]), Float.parseFloat(strPoint[1]));
		}
		return pt;
	}
	
	public Bitmap renderVLayerAtSize(int width, int height, String text) {
		
		// The user data is pushed to every sub-layer on each render, so a later assignment to
		// m_userData takes effect at the next render.
		for (int i=0; i<m_layers.size(); i++) {
			MumphLayer3 l = m_layers.get(i);
			l.m_userData = m_userData;
		}
		
		Bitmap output = null;
		
		// Layer types match without regard to case. "overlaylayer" renders the same way as a
		// background layer. An unknown type returns null.
		if (m_layerType.equalsIgnoreCase("textlayer"))
			output = renderTextLayer(width, height, text);
		else if (m_layerType.equalsIgnoreCase("bklayer"))
			output = renderBkgLayer(width, height);
		else if (m_layerType.equalsIgnoreCase("userphotolayer"))
			output = renderUserPhotoLayer(width, height);
		else if (m_layerType.equalsIgnoreCase("overlaylayer"))
			output = renderBkgLayer(width, height);
		
		return output;
	}
	
	/**
	 * Only the first sub-layer is drawn. An empty list gives null.
	 */
	private Bitmap renderBkgLayer(int width, int height) {
		Bitmap output;
		
		if (m_layers.size() == 0)
			output = null;
		else {
			MumphLayer3 l = m_layers.get(0); 
			output = l.drawImageLayer(width, height);
		}
		
		return output;
	}

	public PointF[] getTextBoundPoints(int dstWidth, int dstHeight, String text) {
		PointF[]	pointArray = null;
		
		float []	boundCoords = m_scenario.getTextBoundCoordinates(text);
		
		// Coordinates are passed with a 240 by 240 source size. A mode other than 0 or 1 leaves
		// them unmapped.
		if (MumphDefinitions.kMumphPerspectiveNormal == m_perspectiveMode)
			FrameRenderer.mapBoundCoordinates(boundCoords, MumphScenario.m_textLayoutBaseWidth, MumphScenario.m_textLayoutBaseHeight, dstWidth, dstHeight, m_pointA, m_pointB, m_pointC, m_pointD);
		else if (MumphDefinitions.kMumphPerspectiveAffine == m_perspectiveMode) {
			Matrix affine = FrameRenderer.createAffineTransformMatrixFromPoints(m_pointA, m_pointB, m_pointC, m_pointD);
			FrameRenderer.mapBoundCoordinates(boundCoords, MumphScenario.m_textLayoutBaseWidth, MumphScenario.m_textLayoutBaseHeight, dstWidth, dstHeight, affine);
		}
	
		pointArray = FrameRenderer.getPointsFromCoordinates(boundCoords);
		
		return pointArray;
	}
	
	public PointF[] getTextRegionPoints(int dstWidth, int dstHeight) {
		PointF[]	pointArray = null;
		
		float []	boundCoords = m_scenario.getTextRegionCoordinates();
		
		if (MumphDefinitions.kMumphPerspectiveNormal == m_perspectiveMode)
			FrameRenderer.mapBoundCoordinates(boundCoords, MumphScenario.m_textLayoutBaseWidth, MumphScenario.m_textLayoutBaseHeight, dstWidth, dstHeight, m_pointA, m_pointB, m_pointC, m_pointD);
		else if (MumphDefinitions.kMumphPerspectiveAffine == m_perspectiveMode) {
			Matrix affine = FrameRenderer.createAffineTransformMatrixFromPoints(m_pointA, m_pointB, m_pointC, m_pointD);
			FrameRenderer.mapBoundCoordinates(boundCoords, MumphScenario.m_textLayoutBaseWidth, MumphScenario.m_textLayoutBaseHeight, dstWidth, dstHeight, affine);
		}
	
		pointArray = FrameRenderer.getPointsFromCoordinates(boundCoords);
		
		return pointArray;
	}

	public PointF[] getPhotoRegionPoints(int dstWidth, int dstHeight) {
		PointF[]	pointArray = null;
		
		// This returns null when there are no sub-layers or no user bitmap.
		if (0 == m_layers.size() || null == m_userImage)
			return pointArray;
		
		float		bitmapWidth =  m_userImage.getWidth();
		float		bitmapHeight =  m_userImage.getHeight();
		float []	boundCoords = new float [] {0, 0, bitmapWidth, 0, bitmapWidth, bitmapHeight, 0, bitmapHeight};
		
		if (MumphDefinitions.kMumphPerspectiveNormal == m_perspectiveMode)
			FrameRenderer.mapBoundCoordinates(boundCoords, bitmapWidth, bitmapHeight, dstWidth, dstHeight, m_pointA, m_pointB, m_pointC, m_pointD);
		else if (MumphDefinitions.kMumphPerspectiveAffine == m_perspectiveMode) {
			Matrix affine = FrameRenderer.createAffineTransformMatrixFromPoints(m_pointA, m_pointB, m_pointC, m_pointD);
			FrameRenderer.mapBoundCoordinates(boundCoords, bitmapWidth, bitmapHeight, dstWidth, dstHeight, affine);
		}
	
		pointArray = FrameRenderer.getPointsFromCoordinates(boundCoords);
		
		return pointArray;
	}

	private Bitmap renderUserPhotoLayer(int width, int height) {
		Bitmap output;
		
		if (0 == m_layers.size() || null == m_userImage)
			output = null;
		else {
			MumphLayer3 l = m_layers.get(0);
			
			// The photo is scaled to the output size before the sub-layer draws it. With no
			// projection mode, the sub-layer's result is returned directly.
			Bitmap scaledUserPhoto = MumphGraphics.scaleBitmap(m_userImage, width, height, 0);
			
			output = l.drawUserPhoto(scaledUserPhoto);
			
			FrameRenderer render = new FrameRenderer(m_Context, width, height);
			if (MumphDefinitions.kMumphPerspectiveNormal == m_perspectiveMode) {
				render.drawBitmap(output, m_pointA, m_pointB, m_pointC, m_pointD);
				output = render.getBitmap();
			}
			else if (MumphDefinitions.kMumphPerspectiveAffine == m_perspectiveMode) {
				Matrix affine = FrameRenderer.createAffineTransformMatrixFromPoints(m_pointA, m_pointB, m_pointC, m_pointD);
				render.drawBitmap(output, affine);
				output = render.getBitmap();
			}
		}
		
		return output;
	}




	/**
	 * The order matters here. The mask pass runs over mask sub-layers and is drawn first, and the
	 * non-mask composite is drawn after it. Both passes are sized by aaFactor, so a 300x200
	 * request asks for 600x400.
	 */
	private Bitmap renderTextLayer(int width, int height, String text) {
		
		Bitmap threeDRenderedMask = null;

		// Default aliasing factor for 2x anti-aliasing
		float aaFactor = 2;
		
		// Output renderer that combines the projected mask and the projected text.
		FrameRenderer render = new FrameRenderer(m_Context, width, height);
		
		// First, check if the mask exists.
		String maskImagePath = getMaskImage();
		if (null != maskImagePath) {
			// When "compositeAnd3DUseMaskLayers" is invoked with param=true, everything under the mask is rendered. i.e. "outer" shadow is rendered...
			Bitmap rasterizedWithOuterEffect = compositeAnd3DUseMaskLayers(true, width * aaFactor, height * aaFactor, text); // Rasterize & apply effect on entire text.
			
			// Load the mask bitmap from its resource path...
			Bitmap maskResource = MumphUtility.getDrawableRes(m_Context, maskImagePath, m_basePath, m_appPackageName);
			
			// Flip the mask bitmap vertically...
			Bitmap unprojectedMask = MumphGraphics.flip(maskResource, MumphGraphics.Direction.VERTICAL);
			maskResource.recycle();
			
			// Perform aspect ratio match on mask vs. rastered text...
			float maskAspectRatio = (float) unprojectedMask.getHeight() / unprojectedMask.getWidth();
			float rasterAspectRatio = (float) rasterizedWithOuterEffect.getHeight() / rasterizedWithOuterEffect.getWidth();
			// The aspect ratios are compared as exact floats, so even a rounding difference
			// triggers the crop. For a 400x600 mask, startIndex is 300 - 200 = 100, and rows 100
			// to 499 are kept. A mask wider than it is tall gives a negative startIndex, and
			// Bitmap.createBitmap rejects that.
			if (maskAspectRatio != rasterAspectRatio) {
				// Crop a vertically centred square out of the mask.
				int startIndex = unprojectedMask.getHeight() / 2 -  unprojectedMask.getWidth() / 2;
				unprojectedMask = Bitmap.createBitmap(unprojectedMask, 0, startIndex, unprojectedMask.getWidth(), unprojectedMask.getWidth());
			}

			// Use the unprojected mask image to mask over the rasterized text, in projected form.
			threeDRenderedMask = FrameRenderer.applyAlphaOnImage(unprojectedMask, rasterizedWithOuterEffect);
			
			// Cleanup
			if (null != rasterizedWithOuterEffect) {
				rasterizedWithOuterEffect.recycle();
				rasterizedWithOuterEffect = null;
			}
			if (null != unprojectedMask) {
				unprojectedMask.recycle();
				unprojectedMask = null;
			}
		}
		
		// Now multi-level des-mask layers compositing. 
		// Rasterize & apply effect on entire text.
		Bitmap threeDRendered = compositeAnd3DUseMaskLayers(false, width * aaFactor, height * aaFactor, text);
		
		// If there's a mask, put the projected mask over the projected de-masked composited layers.
		if (null != threeDRenderedMask) {
			float alpha = 1; // Defaults to 1; the actual alpha comes from the mask sub-layer.
			// This uses the same rule as getMaskImage, so the alpha comes from the same sub-layer
			// that supplied the mask image.
			for (int i = 0; i < m_layers.size(); i++) { // Acquire the alpha value from the mask sub-layer.
				MumphLayer curLayer = m_layers.get(i);
				if (curLayer.m_isMaskImage && null != curLayer.m_imageName && curLayer.m_imageName.length() > 0) {
					alpha = curLayer.m_alpha;
					break;
				}
			}
			// Draw projected mask...
			render.drawBitmap(threeDRenderedMask, alpha);
		}

		// Put the multi-level des-mask layers composited text under the mask.
		render.drawBitmap(threeDRendered);
		
		// Cleanup
		if (null != threeDRenderedMask) {
			threeDRenderedMask.recycle();
			threeDRenderedMask = null;
		}
		if (null != threeDRendered) {
			threeDRendered.recycle();
			threeDRendered = null;
		}
		
		return render.getBitmap();
	}
	
	/**
	 * forMask selects either the mask sub-layers or the others, and 2D overlay sub-layers are
	 * skipped in both passes. Mask sub-layers blend at full opacity. Others use m_alpha scaled to
	 * 0-255 and truncated, so 0.5 becomes 127. The result is null when no sub-layer matched.
	 */
	private Bitmap compositeAnd3DUseMaskLayers(boolean forMask, float width, float height, String text) {

		int rasterWidth = 512, rasterHeight = 512;

		// Rasterize the text first.
		Bitmap rasterizedText = m_scenario.rasterize(rasterWidth, rasterHeight, text, false);
		
		// Process each sub-layer.
		Bitmap composite = null;
		for (int i = 0; i < m_layers.size(); i++) {
			
			MumphLayer curLayer = m_layers.get(i);
			
			// Is 2D overlay sub-layer? 
			boolean is2DOverlay = curLayer.is2DOverlayLayer();

			if (!is2DOverlay && curLayer.m_isMaskImage == forMask) {
				// Apply filter on text-bitmap and obtain the result.
				Bitmap output = curLayer.doFilter(rasterizedText);
				if (!forMask) {
					composite = MumphGraphics.alphaBlending(composite, output, (int) (curLayer.m_alpha * 255));
				}
				else {
					composite = MumphGraphics.alphaBlending(composite, output, 255);
				}
				// Reduce the reference of processed text bitmap.
				output.recycle();
				output = null;
			}
		}
		
		// Garbage cleanup...
		if (null != rasterizedText) {
			rasterizedText.recycle();
			rasterizedText = null;
		}
		
		// Perspective projection of text composite...
		Bitmap threeDRendered;
		if (null == composite)
			threeDRendered = null;
		else {
			FrameRenderer render = new FrameRenderer(m_Context, composite.getWidth(), composite.getHeight());
			if (MumphDefinitions.kMumphPerspectiveNormal == m_perspectiveMode) {
				render.drawBitmap(composite, m_pointA, m_pointB, m_pointC, m_pointD);
				composite.recycle();
				
				threeDRendered = render.getBitmap();
			}
			else if (MumphDefinitions.kMumphPerspectiveAffine == m_perspectiveMode) {
				Matrix affine = FrameRenderer.createAffineTransformMatrixFromPoints(m_pointA, m_pointB, m_pointC, m_pointD);
				render.drawBitmap(composite, affine);
				composite.recycle();
			
				threeDRendered = render.getBitmap();
			}
			else
				// Don't have to draw.
				threeDRendered = composite;
		}
		
		return threeDRendered;
	}
	
	/**
	 * This returns the image name of the first mask sub-layer that has a non-empty name. A null
	 * result means renderTextLayer skips the mask pass.
	 */
	private String getMaskImage() {
		String maskImagePath = null;
		for (int i = 0; i < m_layers.size(); i++) {
			MumphLayer3 curLayer = m_layers.get(i);
			if (curLayer.m_isMaskImage && null != curLayer.m_imageName && curLayer.m_imageName.length() > 0) {
				maskImagePath = curLayer.m_imageName;
				break;
			}
		}
		return maskImagePath;
	}
}
