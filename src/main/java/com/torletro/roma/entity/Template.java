package com.torletro.roma.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torletro.mumph3.MumphTemplate3;
import com.torletro.roma.templateManager.Constants;
import com.torletro.roma.templateRenderer.CustomBitmapHolder;
import com.torletro.roma.templateRenderer.RecyleUtil;

import java.io.File;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Serializable template entry. It holds the template text, its layout attributes, an optional
 * custom text, one cached rendered bitmap and the thumbnail candidates used to pick a preview
 * size. The context, thumbnail drawable and cached bitmap are not serialized.
 */
public class Template implements Serializable{

	private static final String TAG = Template.class.getSimpleName();
	
	private int id = 0;
	/** The attributes. */
	private ImageAttrib attributes;
	/** The image resource. */
	private int resource = 0;
	/** The default text. */
	private String text = "";
	/** The custom text. */
	private String mCustomText;
	/** The category. */
	private String category = "";
	/** The name. */
	private String name = "";
	
	private transient Context mCtx = null;
	/** The cached bitmap. */
	private transient CustomBitmapHolder dr = null;
	/** The thumbnail. */
	transient Drawable drawableThumbnail=null;
	/** The image path. */
	private String imagePath;
	private int nr = 0;
	private ArrayList<String> thumbnailList;
	private ArrayList<String> drawableThumbnails;
	private ArrayList<Integer> drawableSize;
	private int position;
	
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	/**
	 * Shared by all templates and starts at -1, so the first template built gets nr 0, the next 1,
	 * and so on.
	 */
	static int instances = -1;
	
	/** The premium. */
	private Integer premium;

	private float [] textBoundaryPoints = null;
	private float [] photoBoundaryPoints = null;
	
	/**
	 * Instantiates a new template.
	 *
	 * @param resource the resource
	 * @param text the text
	 * @param categ the categ
	 * @param name the name
	 * @param position the position
	 */
	public Template(int resource, String text, String categ, String name, int position, Integer premium, int id ) {
		this.premium = premium;
		
		setResource(resource);
		setText(text);
		setCategory(categ);
		setName(name);
		setPosition(position);
		instances++;
		nr = instances + 0;
		this.id = id;
		thumbnailList = new ArrayList<String>();
		drawableThumbnails = new ArrayList<String>();
		drawableSize = new ArrayList<Integer>();
	}
	public int getNr() {
		return nr;
	}
	
	/**
	 * Drops the cached bitmap and the custom text. After this, getCachedBitmap returns null for
	 * every filename.
	 */
	public void recycle () {
		if(dr != null) {
			RecyleUtil.recyleBitmap(dr.bitmap);
		}
		dr = null;
		mCustomText = null;
	}
	/**
	 * Same as recycle but keeps the custom text.
	 */
	public void recycleBitmap () {
		if(dr != null) {
			RecyleUtil.recyleBitmap(dr.bitmap);
		}
		dr = null;
	}
	
	/**
	 * @return the drawableThumbnail
	 */
	public Drawable getDrawableThumbnail() {
		return drawableThumbnail;
	}
	/**
	 * @param drawableThumbnail the drawableThumbnail to set
	 */
	public void setDrawableThumbnail(Drawable drawableThumbnail) {
		this.drawableThumbnail = drawableThumbnail;
	}
	
	
	/**
	 * Gets the url with params
	 *
	 * @return the url with params
	 */
	private String getUrl(int imageSize) {
		String url;
		StringBuilder sb = null;
		int maxRenderSize = 612;
		// Render size is capped at 612
		if(imageSize > maxRenderSize) imageSize = maxRenderSize;
		
		String rendertext = "";
		if(mCustomText != null) {
			rendertext = mCustomText;
		}else {
			rendertext = getText();
		}

		// This name puts a fixed "<heart>" token in slot 0 and the text in slot 1. Text color goes
		// in color0, background in color1.
		if(getName().equalsIgnoreCase("Poem Color")) {
			sb = new StringBuilder("http://iaa80.sydazo.com/ic/servlet/GetPurchase?tid=");
			sb.append(getName().replaceAll(" ", "+"));
			sb.append("&width=");
			sb.append(imageSize);
			sb.append("&height=");
			sb.append(imageSize);
			sb.append("&0=%3Cheart%3E&1=");
			// The one-argument URLEncoder.encode uses the platform's default charset.
			sb.append(URLEncoder.encode(rendertext));
			// A text color is sent only when there is text to render. Empty text sends no text
			// color even if one is set.
			sb.append(rendertext.length()>0 ? textWebColor != null ? ("&color0="+ textWebColor) : "" : "");
			sb.append(bgWebColor != null ? ("&color1="+ bgWebColor) : "");
		
			url = sb.toString();
		}
		else if(getName().equalsIgnoreCase("Baseball Jersey")) {
			sb = new StringBuilder("http://iaa80.sydazo.com/ic/servlet/GetPurchase?tid=");
			sb.append(getName().replaceAll(" ", "+"));
			sb.append("&width=");
			sb.append(imageSize);
			sb.append("&height=");
			sb.append(imageSize);
			sb.append("&0=");
			sb.append(URLEncoder.encode(rendertext));
			sb.append(rendertext.length()>0 ? textWebColor != null ? ("&color2="+ textWebColor) : "" : "");
			sb.append("&color1=000000");
			sb.append(bgWebColor != null ? ("&color0="+ bgWebColor) : "");
		
			url = sb.toString();
		}
		else		
		{
			sb = new StringBuilder("http://iaa80.sydazo.com/ic/servlet/GetPurchase?tid=");
			sb.append(getName().replaceAll(" ", "+"));
			sb.append("&width=");
			sb.append(imageSize);
			sb.append("&height=");
			sb.append(imageSize);
			sb.append("&0=");
			sb.append(URLEncoder.encode(rendertext));
			sb.append(rendertext.length()>0 ? textWebColor != null ? ("&color0="+ textWebColor) : "" : "");
			sb.append(bgWebColor != null ? ("&color1="+ bgWebColor) : "");
		
			url = sb.toString();
		}
		return url;

	}
	
	/**
	 * Gets the share url with params
	 *
	 * @return the share url with params
	 */
	public String getShareUrl() {
		int imageSize = Constants.TEMPLATE_OUTPUT_SIZE;
		
		// Render size is capped at 612
		if(imageSize > 612) imageSize = 612;
		
		return getUrl(imageSize);
	}

	
	/**
	 * Sets the custom bitmap.
	 *
	 * @param filename the filename
	 * @param bitmap the bitmap
	 */
	public void setCustomBitmap(String filename, Bitmap bitmap) {
		dr = new CustomBitmapHolder(filename, bitmap);
	}
	
	/**
	 * Gets the cached bitmap
	 *
	 * @param filename the filename
	 * @return the cached bitmap if matches the filename
	 */
	public Bitmap getCachedBitmap(String filename) {
		// Returns null when nothing is cached or the cache was made for another filename.
		Bitmap bitmap = null;
		if(dr != null && dr.isCached(filename)) bitmap = dr.bitmap;
		return bitmap;
	}
	
	
	
	/**
	 * Gets the resource.
	 *
	 * @return the resource
	 */
	public int getResource() {
		return resource;
	}

	/**
	 * Sets the resource.
	 *
	 * @param resource the new resource
	 */
	public void setResource(int resource) {
		this.resource = resource;
	}

	/**
	 * Gets the text.
	 *
	 * @return the text
	 */
	public String getText() {
		// Every "%@" becomes the custom text, or is removed when there is none ("Hi %@" with
		// "there" gives "Hi there"). A null text falls back to the raw text.
		String t;
		try {
			t= text.replace("%@", mCustomText != null ? mCustomText : "");
		} catch (Exception e) {
			t= text;
		}
		return t;
	}
	
	public boolean hasTextSupport() {
		// Requires attributes to be set.
		return  attributes.getFontRect() != null;
	}
	
	
	/**
	 * Gets the text that is displayed on the share dialog
	 *
	 * @return the share text
	 */
	public String getShareText() {
		return mCustomText != null ? mCustomText : getText();
	}

	/**
	 * Sets the text.
	 *
	 * @param text the new text
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Sets the custom text to override the default text.
	 *
	 * @param text the new custom text
	 */
	public void setCustomText(String text) {
		// The cached bitmap is dropped when no custom text was set yet, the new text differs or
		// is null. Setting the same text again keeps it.
		if(mCustomText == null || text == null || !mCustomText.contentEquals(text)) {
			recycle();
		}
		mCustomText = text;
	}

	/**
	 * Gets the category.
	 *
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Sets the category.
	 *
	 * @param category the new category
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}



	public String toString() {
		return "Template [attributes=" + attributes + ", resource="
				+ resource + ", text=" + text + ", mCustomText="
				+ mCustomText + ", category=" + category + ", name=" + name
				+ ", dr=" + dr + ", drawableThumbnail=" + drawableThumbnail
				+ ", imagePath=" + imagePath + ", nr=" + nr + "]";
	}

	/**
	 * Gets the image attributes.
	 *
	 * @return the image attributes
	 */
	public ImageAttrib getImgAttributes() {
		return attributes;
	}

	/**
	 * Sets the image attributes.
	 *
	 * @param imgAttributes the new image attributes
	 */
	public void setImgAttributes(ImageAttrib imgAttributes) {
		this.attributes = imgAttributes;
	}

	/**
	 * @param path the new image path
	 */
	public void setImagePath(String path) {
		this.imagePath = path;
	}
	
	/**
	 * Gets the image Path.
	 *
	 * @return the image path
	 */
	public String getImagePath() {
		return imagePath;
	}
	
	/**
	 * Gets the full image path. (include file name)
	 *
	 * @return the full image path
	 */
	public String getImageFullPath() {
		// No separator is added, so imagePath must end with one ("/a/b/" + "Star" gives
		// "/a/b/Star.png"). Null if either part is unset.
		String rtn=null;
		if(imagePath != null && name != null) {
			rtn = imagePath + name + ".png";
		}
		return rtn;
	}
	
	/**
	 * Checks if is premium.
	 *
	 * @return true, if is premium
	 */
	public boolean isPremium() {
		// Only the value 1 counts. Null or any other value is not premium.
		if(premium != null && premium == 1) {
			return true;
		}else {
			return false;
		}
	}
	
	
	public int getId() {
		return id;
	}
	
	/**
	 * Requires attributes to be set.
	 */
	public double getVersion() {
		return attributes.getVersion();
	}
	
	public Map<String, Object> getTemplateAttributes() {
		return null;
	}
	public String getDefaultText() {
		return attributes != null ? attributes.getDefaultTemp(): null;
	}
	public int getDefaultFontColor() {
		return attributes != null ? attributes.getInitialFontColor() : 0;
	}
	public int getDefaultBgColor() {
		return attributes != null ? attributes.getInitialBgColor() : 0;
	}
	public String getURL() {
		return attributes != null ? attributes.getUrl() : null;
	}
	public String getFontColor() {
		return attributes != null ? attributes.getFontColor() : null;
	}
	public boolean containUserPhoto() {
		return (attributes != null && attributes.getUserPhotoMatrix() != null);
	}
	/**
	 * Counts render layers. The result is true only for a single layer that is the overlay. Null
	 * attributes also give true.
	 */
	public boolean isServerTemplate() {
		boolean hasText = false;
		boolean hasPhoto = false;
		boolean hasBackgroundPhoto = false;
		boolean hasOverlayPhoto = false;
		boolean hasOverlay2Photo = false;
		boolean isServerSideUploading = true;

		if(attributes == null)
		{
			return isServerSideUploading;
		}

		if(attributes.getAndroidFontRect()!=null)
		{
			hasText = true;
		}
		if(attributes.getUserPhotoMatrix()!=null)
		{
			hasPhoto = true;
		}

		if(attributes.getBackgroundPhoto()!=null &&
				attributes.getBackgroundPhoto().length() > 0)
		{
			hasBackgroundPhoto = true;
		}

		if(attributes.getOverlayPhoto()!=null &&
				attributes.getOverlayPhoto().length() > 0)
		{
			hasOverlayPhoto = true;
		} else if (attributes.getUserPhotoMatrix()==null)
		{
			hasOverlayPhoto = true;  // default layer (overlayTransparent can be empty)
		} else
		{
			hasOverlayPhoto = true;
		}

		if(attributes.getOverlayPhoto2()!=null)
		{
			hasOverlay2Photo = true;
		}
		
		// Both branches add the same layers, so the count does not depend on the background.
		int layerCount = 0;
		if(hasBackgroundPhoto) {
			layerCount ++;
			if(hasPhoto) layerCount++;
			if(hasOverlayPhoto) layerCount++;
			if(hasText) layerCount++;
		} else {
			if(hasPhoto) layerCount++;
			if(hasText) layerCount++;
			if(hasOverlayPhoto) layerCount++;
		}
		
		if(hasOverlay2Photo) layerCount++;
		
		// hasOverlayPhoto ends true on every path, so any text, photo, background or second
		// overlay makes this false. Example: overlay plus text gives 2 layers and false.
		isServerSideUploading = layerCount==1 && hasOverlayPhoto;
		return isServerSideUploading;
	}

	/** 
	 * Get the image whose height is closest to the value passed in.
	 * The thumbnailList files are searched first, then the drawable thumbnails;
	 * a matching file from thumbnailList takes precedence over a drawable.
	 * */ 
	public Drawable getDrawableThumbnail (int resolution) {
		// First get the original images size
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true; // handle to get the image size only
    	Drawable ld = null;
    	int lastValue = -1;
    	String thumbnailPath = null;
		int resid = -1;
		// Only bounds are decoded. Ties keep the earlier entry because the test is strict (target
		// 100, heights 90 and 110: the 90 file wins).
		for (int i=0; i<thumbnailList.size(); i++) {
			BitmapFactory.decodeFile(thumbnailList.get(i), options);
			int delta = Math.abs(options.outHeight-resolution);
			if ((lastValue < 0) || (delta <lastValue)) {
				lastValue = delta;
				thumbnailPath = thumbnailList.get(i);
			}
		}
	
		lastValue = -1;
		for (int i=0; i<drawableThumbnails.size(); i++) {
			int delta = Math.abs(drawableSize.get(i)-resolution);
			if ((lastValue < 0) || (delta <lastValue)) {
				lastValue = delta;
				// The closest drawable is remembered even without a context, but it can only be
				// loaded when mCtx is set.
				if (mCtx != null) {
					resid = mCtx.getResources().getIdentifier(drawableThumbnails.get(i), "drawable", mCtx.getPackageName());
					if (resid != 0) {
						ld = mCtx.getResources().getDrawable(resid);
					}
				}
			}
		}
    	// Any matching file overrides the drawable, even when the drawable is closer in size.
    	if (thumbnailPath != null) 
    	{
    		ld = BitmapDrawable.createFromPath (thumbnailPath);
    	}
    	return ld;
	}
	
	/** Collects the thumbnail files in the folder that match the given name. */
	public void enumerateThumbnail (String addressFolder, final String filenameStart) {
		if (addressFolder != null) {
			File f = new File(addressFolder);
		    File[] files = f.listFiles();
		    if (files == null) return; // not a folder, or unreadable
		    for (File inFile: files) {
		        if (inFile.isFile()) {
		            String fileorDirectoryName = inFile.getName();
		            // "a.b.jpg" gives ["a.b", "jpg"].
		            String[] n = fileorDirectoryName.split("\\.(?=[^\\.]+$)"); // split at the last '.'
		            if ( (n[0].startsWith(filenameStart) && n.length > 1 && (n[1].equalsIgnoreCase("jpg"))) ||
		            		(n[0].equalsIgnoreCase("thumb"))) {
		            	String fullPath = inFile.getAbsolutePath();
		            	thumbnailList.add(fullPath);		            	
		            }
		        }
		    }
		}
	}

	/** Collects the drawable thumbnails named after the template,
	 * plus its "_small" and "_tiny" variants, with their heights in dp.
	 * */
	public void enumerateThumbnail (Context ctx, final String name) {
		int resid = -1;
		if (ctx != null) {
			// Kept so getDrawableThumbnail can load the chosen drawable later.
			mCtx = ctx;
			String rname = name.toLowerCase();
			rname = rname.replace(" ", "_");
			rname = rname.replace("-", "_");
			resid = ctx.getResources().getIdentifier(rname, "drawable", ctx.getPackageName());
			if (resid != 0) {
				drawableThumbnails.add(rname);
				Drawable d = ctx.getResources().getDrawable(resid);
				if (d != null) {
					drawableSize.add((int) ((float)d.getIntrinsicHeight()/ctx.getResources().getDisplayMetrics().density));
				}
			}
			resid = ctx.getResources().getIdentifier(rname+"_small", "drawable", ctx.getPackageName());
			if (resid != 0) {
				drawableThumbnails.add(rname+"_small");
				Drawable d = ctx.getResources().getDrawable(resid);
				if (d != null) {
					drawableSize.add((int)((float)d.getIntrinsicHeight()/ctx.getResources().getDisplayMetrics().density));
				}
			}
			resid = ctx.getResources().getIdentifier(rname+"_tiny", "drawable", ctx.getPackageName());
			if (resid != 0) {
				drawableThumbnails.add(rname+"_tiny");
				Drawable d = ctx.getResources().getDrawable(resid);
				if (d != null) {
					drawableSize.add((int)((float)d.getIntrinsicHeight()/ctx.getResources().getDisplayMetrics().density));
				}
			}			
		}
	}
	
	/* 
	 * param as: int[] param = {maxX, maxY};
	 * rect is: [X, Y, width, height]
	 * */
	public int[] getTextHighlightArea(int[] param) {
		if (textBoundaryPoints != null) {
			float rect[] = {textBoundaryPoints[0], textBoundaryPoints[1], textBoundaryPoints[2], textBoundaryPoints[3]};
			// i advances twice per pass, so each pass reads one x at i and its y at i+1.
			for (int i = 0; i < 8;) {
				rect[0]= Math.min(rect[0], textBoundaryPoints[i]);
				rect[1]= Math.min(rect[1], textBoundaryPoints[++i]);
				rect[2]= Math.max(rect[2], textBoundaryPoints[i-1]);
				rect[3]= Math.max(rect[3], textBoundaryPoints[i++]);
			}
			int[] rc = {
					Math.round(rect[0]),
					Math.round(rect[1]),
					Math.round(rect[2]-rect[0]),
					Math.round(rect[3]-rect[1])
					};
			return rc;
		}
		return null;
	}
	
	/**
	 * Needs 8 values and returns the four corners in stored order. param is not read here.
	 */
	public ArrayList<PointF> getUserPhotoArea(int[] param) {
		if (photoBoundaryPoints != null) {
			ArrayList<PointF> al = new ArrayList<PointF>();
			al.add(new PointF(photoBoundaryPoints[0], photoBoundaryPoints[1]));
			al.add(new PointF(photoBoundaryPoints[2], photoBoundaryPoints[3]));
			al.add(new PointF(photoBoundaryPoints[4], photoBoundaryPoints[5]));
			al.add(new PointF(photoBoundaryPoints[6], photoBoundaryPoints[7]));
			return al;
			
		}
		return null;
	}
	
	public void setTextHighlightArea (float[] points) {
		textBoundaryPoints = points;
	}
	
	public void setUserPhotoBoundaryArea (float[] points) {
		photoBoundaryPoints = points;
	}
	/**
	 * The base class keeps nothing from the parsed template. Template3 overrides this.
	 */
	public void setMumphTemplate (MumphTemplate3 template) {
		
	}
	public boolean canChangeFontColor() {
		return (attributes != null ? attributes.canChangeFontColor() : false);
	}
	public boolean canChangeFillColor() {
		return (attributes != null ? attributes.canChangeFillColor() : false);
	}
	public String getFillColor() {
		return (attributes != null ? attributes.getFillColor() : null);
	}
	
	/**
	 * The web colors are appended unencoded to the render URL by getUrl.
	 */
	public Integer bgColor;
	public Integer textColor;
	public String textWebColor;
	public String bgWebColor;
	
	public void setContext(Context c) {
		mCtx = c;
	}
	public Context getContext() {
		return mCtx;
	}
}
