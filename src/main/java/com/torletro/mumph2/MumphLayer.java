/*
 * Describes one drawable layer of a template and turns a source bitmap into its rendered form. The
 * dictionary constructor reads string values and flag keys into public fields. doFilter paints the
 * gradient shifted by the offset on the CPU when no shadow, bevel, blur or dilation is set;
 * otherwise it assembles GPU filters in the order dilation, blur, bevel and runs them on the
 * photo. drawImageLayer loads the named image, scales it to fill the output and can recolor it
 * with the user's back color, reading m_userData without a null check.
 */
package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.torletro.clgpuimage.GPUImageColorBurnBlendFilter;
import com.torletro.clgpuimage.GPUImageFilter;
import com.torletro.clgpuimage.mumph.MumphGPUImageBevelFilter;
import com.torletro.clgpuimage.mumph.MumphGPUImageColorDilationFilter;
import com.torletro.clgpuimage.mumph.MumphGPUImageDilationFilter;
import com.torletro.clgpuimage.mumph.MumphGPUImageGaussianBlurFilter;
import com.torletro.clgpuimage.mumph.MumphGPUImageGaussianBlurImprovedFilter;
import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.Map;

public class MumphLayer {
	
	public String m_imageName;
	/**
	 * Any value above 0 sends doFilter down the GPU path and adds a blur; above 2 it selects the
	 * improved blur filter.
	 */
	public float m_blurAmount;
	public float m_blurEnhance;
	public float m_alpha;
	public float m_dilateAmount;
	/**
	 * Y is stored negated from the dictionary; each doFilter path scales both parts differently.
	 */
	public PointF m_theOffset;
	public boolean m_isInnerShadow = false;
	public boolean m_isOuterShadow = false;
	public MumphGradient m_gradient;
	public boolean m_isBevel;
	public float m_blurSize;
	public float m_surfaceScale;
	public float m_azimuth;
	public float m_elevation;
	public float m_specularExponent;
	public float m_specularConstant;
	/**
	 * Bevel light color as RGB fractions from 0 to 1; a bevel "lightColor" hex string overwrites
	 * it.
	 */
	public float m_lightColor[] = {0.3882353f, 0.3882353f, 0.3882353f};
	public String m_appPackageName;
	public String m_basePath;
	
	/**
	 * Supplies m_textColor for user-editable gradients and m_backColor for "back" and "backmult"
	 * images.
	 */
	public MumphTemplateUserData m_userData;
	/**
	 * Excludes the layer from is2DOverlayLayer and, for the "shavedhead_bald.png" image, adjusts
	 * the blur's y offset.
	 */
	public boolean m_isMaskImage = false;
	
	public PointF m_gradStart, m_gradEnd;

	protected Context m_Context;

	/**
	 * Solid-color layer. Clearing and re-adding one color keeps it in step with the single 0.0
	 * position the gradient already holds. Alpha, offset and blur enhance take the dictionary
	 * constructor's defaults.
	 */
	public MumphLayer(int color, Context context, String templateFolder, String appPackageName) {
		super();
		m_gradient = new MumphGradient(context);
		m_gradient.m_colorList.clear();
		m_gradient.m_colorList.add(Color.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
		m_alpha = 1.0f;
		m_theOffset = new PointF(0.0f, 0.0f);
		m_blurEnhance = 1.0f;
		m_Context = context;
		m_basePath = templateFolder;
		m_appPackageName = appPackageName;
	}

	/**
	 * Leaves m_gradient, m_theOffset and m_imageName null and all blur, dilate and bevel values at
	 * zero.
	 */
	public MumphLayer(Context context, String templateFolder, String appPackageName) {
		super();
		m_alpha = 1.0f;
		m_Context = context;
		m_basePath = templateFolder;
		m_appPackageName = appPackageName;
	}

	@SuppressWarnings("unchecked")
	public MumphLayer(Map<String, Object> dict, Context context, String templateFolder, String appPackageName) {
		super();
		
		// Every value is cast to String, so a non-String value throws ClassCastException and an
		// unparseable number throws NumberFormatException.
		String str = (String) dict.get("imageName");
		if (str != null) {
			m_imageName = str;
		}
		
		str = (String) dict.get("blurAmount");
		if (str != null) {
			m_blurAmount = Float.parseFloat(str);
		} else {
			m_blurAmount = 0.0f;
		}

		str = (String) dict.get("blurEnhance");
		if (str != null) {
			m_blurEnhance = Float.parseFloat(str);
		} else {
			m_blurEnhance = 1.0f;
		}
		
		str = (String) dict.get("alpha");
		if (str != null) {
			m_alpha = Float.parseFloat(str);
		} else {
			m_alpha = 1.0f;
		}
		
		str = (String) dict.get("dilateAmount");
		if (str != null) {
			m_dilateAmount = Float.parseFloat(str);
		} else {
			m_dilateAmount = 0.0f;
		}
		
	    str = (String) dict.get("offset");
	    if(str != null) {
	    	m_theOffset = parsePoint(str);
	    }
	    else {
	    	m_theOffset = new PointF(0.0f, 0.0f);
	    }
	    // Negates y after parsing, e.g. "5 3" becomes (5, -3).
	    m_theOffset.y *= -1.0f;	    
		
		// These flags depend only on whether the key is present; its value is ignored.
		if(dict.containsKey("innershadow")) {
			m_isInnerShadow = true;
		}
		
		if(dict.containsKey("maskimage")) {
			m_isMaskImage = true;
		}
		
		if(dict.containsKey("outershadow")) {
			m_isOuterShadow = true;
		}
		
		if(dict.containsKey("gradient")) {
			m_gradient = new MumphGradient((Map<String, Object>) dict.get("gradient"), context);
		}
		
		if(dict.containsKey("bevel")) {
			m_isBevel = true;
			Map<String, Object> bevelInfo = (Map <String, Object>) dict.get("bevel");
			
			// Each bevel value uses its fallback only when the key is present with a null value;
			// an absent key leaves the field at 0.0f.
			if(bevelInfo.containsKey("blurSize")) {
				str = (String) bevelInfo.get("blurSize");
				if (str != null) {
					m_blurSize = Float.parseFloat(str);
				} else {
					m_blurSize = 2.26f;
				}
			}
			
			if(bevelInfo.containsKey("surfaceScale")) {
				str = (String) bevelInfo.get("surfaceScale");
				if (str != null) {
					m_surfaceScale = Float.parseFloat(str);
				} else {
					m_surfaceScale = 1.4f;
				}
			}
			
			if(bevelInfo.containsKey("azimuth")) {
				str = (String) bevelInfo.get("azimuth");
				if (str != null) {
					m_azimuth = Float.parseFloat(str);
				} else {
					m_azimuth = 327.0f;
				}
			}
			
			if(bevelInfo.containsKey("elevation")) {
				str = (String) bevelInfo.get("elevation");
				if (str != null) {
					m_elevation = Float.parseFloat(str);
				} else {
					m_elevation = 28.0f;
				}
			}
			
			if(bevelInfo.containsKey("specularExponent")) {
				str = (String) bevelInfo.get("specularExponent");
				if (str != null) {
					m_specularExponent = Float.parseFloat(str);
				} else {
					m_specularExponent = 5.85f;
				}
			}
			
			if(bevelInfo.containsKey("specularConstant")) {
				str = (String) bevelInfo.get("specularConstant");
				if (str != null) {
					m_specularConstant = Float.parseFloat(str);
				} else {
					m_specularConstant = 1.27f;
				}
			}
			
			if(bevelInfo.containsKey("lightColor")) {
				str = (String) bevelInfo.get("lightColor");
				if (str != null) {
					// Hex RGB is scaled to 0 to 1, e.g. "FF8000" gives 1.0, about 0.502 and 0.0;
					// the top byte is ignored.
					int colors = Integer.parseInt(str, 16);
					m_lightColor[0] = Color.red(colors) / 255.0f; 
					m_lightColor[1] = Color.green(colors) / 255.0f; 
					m_lightColor[2] = Color.blue(colors) / 255.0f; 
				}
			}
		}

		m_Context = context;
		m_basePath = templateFolder;
		m_appPackageName = appPackageName;
	}
	
	private PointF parsePoint(String point) {
		
		PointF p = null;
		if(point != null) {

			// Expects "x y" separated by a single space, e.g. "5 3"; fewer than two parts throws
			// ArrayIndexOutOfBoundsException.
			String[] strPoint = point.split(" ", -1);
			p = new PointF(Float.parseFloat(strPoint[0]), Float.parseFloat(strPoint[1]));
		}

		return p;
	}
	
	public boolean is2DOverlayLayer() {
		
		// Returns true only for a non-empty image name on a layer that is not a mask image.
		if((m_imageName == null) || (m_imageName.length() == 0) || m_isMaskImage) {
			return false;
		}

		return true;
	}
	
	public Bitmap doFilter(Bitmap photo) {

		Bitmap filterImage;

	    // The gradient is drawn on the CPU only when no effect needs a GPU filter.
	    if(m_gradient != null && m_isInnerShadow == false && m_isOuterShadow == false &&
	       m_isBevel == false && m_blurAmount == 0.0f && m_dilateAmount == 0.0f) {

	        if(m_userData != null) {
	        	if(m_gradient.m_userEditableColor != null) {
	        		// Overwrites stop 0 in this layer's gradient, so the user's color stays for
	        		// later renders of the same layer.
	        		m_gradient.m_colorList.set(0, m_userData.m_textColor);
	        	}
	        }

	        Bitmap gradientBitmap = m_gradient.drawInBitmap(photo);

		    Bitmap.Config config = gradientBitmap.getConfig();
		    if(config == null) {
		        config = Bitmap.Config.ARGB_8888;
		    }
		    
		    filterImage = Bitmap.createBitmap(gradientBitmap.getWidth(), gradientBitmap.getHeight(), config);
		    Canvas c = new Canvas(filterImage);
		    Paint paint = new Paint();
		    paint.setAntiAlias(true);
		    paint.setDither(false);
		    
		    Matrix m = new Matrix();
		    // Offset is scaled by 8000 over the photo size, e.g. x 1 on an 800-pixel-wide photo
		    // shifts 10 pixels right; a dictionary y of 3 on an 800-pixel-high photo becomes -30,
		    // moving it up.
		    float xOffset = m_theOffset.x * 8000.0f / photo.getWidth();
		    float yOffset = m_theOffset.y * 8000.0f / photo.getHeight();
		    m.setTranslate(xOffset, yOffset);
		    
		    c.drawBitmap(gradientBitmap, m, paint);

		    if(gradientBitmap != null) {
		    	// The shifted copy now holds the result, so the unshifted gradient bitmap is
		    	// freed.
		    	gradientBitmap.recycle();
		    }
	    }
	    else { // GPU filter is needed

	    	ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
	    	
	    	// Dilation is added first; with a blur also set the plain dilation filter is used,
	    	// otherwise the colored one.
	    	if(m_dilateAmount > 0.0f) {
	    		if(m_blurAmount > 0.0f) {
	    			MumphGPUImageDilationFilter dilationFilter = new MumphGPUImageDilationFilter((int)m_dilateAmount);
	    			filters.add(dilationFilter);
	    		}
	    		else {
	    			// Black unless a gradient exists; then its first color is used, as fractions
	    			// from 0 to 1.
	    			float[] dilationColor = {0.0f, 0.0f, 0.0f};
	    			if(m_gradient != null) {
				        int blurColor = m_gradient.m_colorList.get(0);  
	    		        dilationColor[0] = Color.red(blurColor) / 255.0f;  
	    		        dilationColor[1] = Color.green(blurColor) / 255.0f;  
	    		        dilationColor[2] = Color.blue(blurColor) / 255.0f;  
	    			}
	    	        
	        	    // Offsets reach the filter as 4% of the stored offset with y negated again,
	        	    // e.g. stored (5, -3) gives 0.2 and 0.12.
	        	    MumphGPUImageColorDilationFilter dilationFilter = new MumphGPUImageColorDilationFilter(m_dilateAmount, 4.0f / 100.0f * m_theOffset.x, -4.0f / 100.0f * m_theOffset.y, dilationColor);
	    			filters.add(dilationFilter);
	    		}
	    	}
	    	
	    	if(m_blurAmount > 0.0f) {
		        float innerOuter = 0.0f; // 0.0f: both, 1.0f: inner, 2.0f: outer
		    	    
		        // Outer is checked last, so a layer flagged both inner and outer is treated as
		        // outer.
		        if(m_isInnerShadow == true) {
		    	    innerOuter = 1.0f;
		        }
		    	    
		    	if(m_isOuterShadow == true) {
		    	    innerOuter = 2.0f;
		    	}
		    	    
		    	float blurColor[] = {0.0f, 0.0f, 0.0f};
		    	if(m_gradient != null) {
			        int tempBlurColor = m_gradient.m_colorList.get(0);  
	  		        blurColor[0] = Color.red(tempBlurColor) / 255.0f;  
	  		        blurColor[1] = Color.green(tempBlurColor) / 255.0f;  
	  		        blurColor[2] = Color.blue(tempBlurColor) / 255.0f;
		    	}
		    	 
		    	float yOffsetAdjust = 0.0f;
		    	if(m_isMaskImage == true && m_blurAmount > 0.0f) {
			        
		    		// Only this mask image gets the -0.01 y adjustment.
		    		if(m_imageName != null && m_imageName.equals("shavedhead_bald.png")) {
		    			yOffsetAdjust = -0.01f;
		    		}
		        }
		    	
		    	// Uses the improved filter when enhance exceeds 1 or blur exceeds 2, e.g. blur 2.0
		    	// with enhance 1.0 takes the basic filter and blur 2.5 takes the improved one.
		    	if(m_blurEnhance > 1.0f || m_blurAmount > 2.0f) {
		    		
		    		MumphGPUImageGaussianBlurImprovedFilter gaussianFilter = new MumphGPUImageGaussianBlurImprovedFilter(m_blurAmount, 4.0f / 100.0f * m_theOffset.x, -4.0f / 100.0f * m_theOffset.y, yOffsetAdjust, m_blurEnhance, innerOuter, blurColor);
		    		filters.add(gaussianFilter);
		    	}
		    	else {
	    			MumphGPUImageGaussianBlurFilter gaussianFilter = new MumphGPUImageGaussianBlurFilter(m_blurAmount, 4.0f / 100.0f * m_theOffset.x, -4.0f / 100.0f * m_theOffset.y, yOffsetAdjust, innerOuter, blurColor);
			        filters.add(gaussianFilter);
		    	}
	    	}
	    	
	        Bitmap colorPhoto = null;
	        if(m_isBevel == true) 
	        {
	        	MumphGPUImageBevelFilter bevelFilter = new MumphGPUImageBevelFilter(m_blurSize, m_surfaceScale, m_azimuth, m_elevation, m_specularExponent, m_specularConstant, m_lightColor);
	        	
	            if(m_gradient != null) {
		        	if(m_userData != null) {
		        		
		            	if(m_gradient.m_userEditableColor != null) {
		            		m_gradient.m_colorList.set(0, m_userData.m_textColor);
		            	}
		            }
		        	
			        // The bevel receives the gradient painted at the photo's size as its extra
			        // bitmap, or the photo itself when there is no gradient.
			        colorPhoto = m_gradient.drawInBitmap(photo);
	            }
	        	else {
	        		colorPhoto = photo;
	        	}
	        	
	        	bevelFilter.setBitmap(colorPhoto);

	        	filters.add(bevelFilter);
	        }
	    	
	    	// Filters run on photo in list order; colorPhoto is freed only after this call and
	    	// only when it is a separate bitmap, never the caller's photo.
	    	filterImage = FrameRenderer.applyFilterGroupOnImage(m_Context, photo, filters);
	    	if(colorPhoto != null && colorPhoto != photo) {
	    		colorPhoto.recycle();
	    	}
	    }
	    
	    return filterImage;
	}
	
	public Bitmap drawImageLayer(int outputWidth, int outputHeight) {
		
		Bitmap backgroundSrc, background;
		backgroundSrc = MumphUtility.getDrawableRes(m_Context, m_imageName, m_basePath, m_appPackageName);
		// Mode 0 fills the output size and crops to keep the aspect ratio; the loaded source is
		// freed once it has been copied.
		background = MumphGraphics.scaleBitmap(backgroundSrc, outputWidth, outputHeight, 0);
		backgroundSrc.recycle();

		if(m_gradient != null) {
			if(m_gradient.m_userEditableColor != null) {

				Bitmap foreground, resultImage;

				// Only "back" and "backmult" recolor; any other value, or no gradient, returns the
				// scaled image as it is.
				if(m_gradient.m_userEditableColor.equals("back")) {

					FrameRenderer render = new FrameRenderer(m_Context, background.getWidth(), background.getHeight());
					// Requires m_userData to be set; the frame is filled with its back color.
					render.clear(m_userData.m_backColor);

					foreground = FrameRenderer.clipAlphaOnImage(render.getBitmap(), background);
					// alphaBlending draws onto background and returns it, so resultImage is the
					// same bitmap with foreground drawn on top; only foreground is freed.
					resultImage = MumphGraphics.alphaBlending(background, foreground, 255);
					foreground.recycle();

					background = resultImage;
				}
				else if(m_gradient.m_userEditableColor.equals("backmult")) {

					FrameRenderer render = new FrameRenderer(m_Context, background.getWidth(), background.getHeight());
					render.clear(m_userData.m_backColor);
					Bitmap bottomLayer = render.getBitmap();
					GPUImageColorBurnBlendFilter gpuFilter = new GPUImageColorBurnBlendFilter();
					// Blends the solid back-color frame with the image through the color-burn
					// filter into a new bitmap, so both inputs are freed afterwards.
					resultImage = FrameRenderer.applyFilterOnImage(m_Context, bottomLayer, background, gpuFilter);
					bottomLayer.recycle();
					
					background.recycle();
					background = resultImage;
				}
			}
		}
		
		return background;
	}
}
