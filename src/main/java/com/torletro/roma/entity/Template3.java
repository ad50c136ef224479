/*
 * Wraps a template whose layout comes from an attribute map read by a MumphTemplate3. The
 * constructor builds one MumphTemplate3 and passes it to setMumphTemplate, which copies the photo
 * count, default text and colour settings into fields. The overridden getters return those fields
 * instead of the parent's attribute lookups. The text highlight area builds a fresh MumphTemplate3
 * on every call, while the photo area reuses the stored one. isServerTemplate is false for every
 * instance.
 */
package com.torletro.roma.entity;

import android.content.Context;
import android.graphics.PointF;

import com.torletro.mumph3.MumphTemplate3;
import com.torletro.roma.utils.LogService;
import com.torletro.roma.utils.Util;

import java.util.ArrayList;
import java.util.Map;

public class Template3 extends Template {
	private Map<String, Object> templateAttr = null;
	private transient PointF [] DefaultTextRegion = null;
	private double  version = 3.0;
	
	private boolean bUserPhoto = false;
	private String sDefaultString = null;
	
	private boolean bTxtColorChangeable = false;
	private int mDefaultTxtColor = 0x000000;
	private String sFontColor = null;
	
	private boolean bChangeFillColor = false;
	private String sBackColor = null;
	private int mDefaultBgColor = 0x000000;
	/** The template last handed to setMumphTemplate: after a render, the one that drew the user photo. Not serialized. */
	private transient MumphTemplate3 mMumphTemplate = null;
	
	public Template3(Context c, String imgPath, String text, String categ, String name, int position, Integer premium, Map<String, Object> TmpAttr) {
		super(0, text, categ, name, position, premium, Util.randInt()+position);
		super.setImagePath(imgPath);
		// getTextHighlightArea reads the context stored here for its package name and to build its
		// MumphTemplate3.
		super.setContext(c);
		
		templateAttr = TmpAttr;
		MumphTemplate3 mumphTemplate = new MumphTemplate3(name, TmpAttr, imgPath, c.getPackageName(), c);
		if (mumphTemplate != null) {
			setMumphTemplate (mumphTemplate);
		}

	}
	@Override
	public Map<String, Object> getTemplateAttributes() {
		return templateAttr;
	}
	
	@Override
	public double getVersion() {
		return version;
	}
	@Override
	public boolean isServerTemplate() {
		return false;
	}
	@Override
	public boolean containUserPhoto() {
		return bUserPhoto;
	}
	@Override
	public String getDefaultText() {
		return sDefaultString;
	}
	@Override
	public int[] getTextHighlightArea(int[] param) {
		LogService.log("Template3", getContext().getPackageName());
		LogService.log("Template3", getContext().toString());
		MumphTemplate3 mumphTemplate = new MumphTemplate3(super.getName(), templateAttr, getImagePath(), getContext().getPackageName(), getContext());
		if (mumphTemplate != null) {
			PointF[] textBounds = null;
			String s = getText();
			// The default-text region is computed once, with the sizes of the first call, and is
			// reused by later calls even if they pass other sizes.
			if (DefaultTextRegion == null) {
				DefaultTextRegion = mumphTemplate.getTextBoundPoints(param[0], param[1], getDefaultText());
			}
			 
			textBounds = mumphTemplate.getTextBoundPoints(param[0], param[1], s);
			// Points 0 and 2 are treated as opposite corners. If the current text is both narrower
			// and shorter than the default text, the default region is used, so the highlight
			// never shrinks below it: for example, a 60x30 text inside a 100x40 default gives the
			// 100x40 region.
			if ((DefaultTextRegion != null) && (textBounds != null) && (textBounds[2].x - textBounds[0].x < DefaultTextRegion[2].x - DefaultTextRegion[0].x)
					&& (textBounds[2].y - textBounds[0].y < DefaultTextRegion[2].y - DefaultTextRegion[0].y)) {
				textBounds = DefaultTextRegion;
			}
			if (textBounds != null) {
				float rect[] = new float[4];
				float margin[] = {-5, -5, 5, 5}; // margin around the text bounds

				// The margin widens the box by 5 on each side. For x spanning 10 to 50, rect[0] is
				// 10-5=5 and the width is 50-5+5=50.
				rect[0]= Math.min(textBounds[0].x, textBounds[3].x) + margin[0];
				rect[1]= Math.min(textBounds[0].y, textBounds[1].y) + margin[1];
				rect[2]= Math.max(textBounds[1].x, textBounds[2].x) - rect[0] + margin[2];
				rect[3]= Math.max(textBounds[2].y, textBounds[3].y) - rect[1] + margin[3];
				int[] rc = {
						Math.round(rect[0]),
						Math.round(rect[1]),
						Math.round(rect[2]),
						Math.round(rect[3])
						};
				return rc;
			}
			return null;
		}
		return null;
	}
	@Override
	public ArrayList<PointF> getUserPhotoArea(int[] param) {
		MumphTemplate3 mumphTemplate = mMumphTemplate;
		if (mumphTemplate != null) {
			// Only the first four region points are copied, in the order the MumphTemplate3
			// returns them.
			PointF[] photoRegion = mumphTemplate.getPhotoRegionPoints(param[0], param[1]);
			if (photoRegion != null) {
				LogService.log("Template", String.valueOf(photoRegion.length));
				ArrayList<PointF> al = new ArrayList<PointF>();
				al.add(new PointF(photoRegion[0].x, photoRegion[0].y));
				al.add(new PointF(photoRegion[1].x, photoRegion[1].y));
				al.add(new PointF(photoRegion[2].x, photoRegion[2].y));
				al.add(new PointF(photoRegion[3].x, photoRegion[3].y));
				return al;
			}
			return null;
		}
		return null;
	}

	@Override
	public void setMumphTemplate (MumphTemplate3 template) {
		if (template != null) {
			mMumphTemplate = template;
			// A photo slot exists whenever the template reports at least one user image.
			if (template.getUserImageCount() > 0) {
				bUserPhoto = true;
			} else {
				bUserPhoto = false;
			}
			
			sDefaultString = template.getDefaultStrings();
			bTxtColorChangeable = template.isTxtColorChangeable();
			mDefaultTxtColor = template.m_DefaultTextColor;
			// Only the low 24 bits are kept, as six upper-case hex digits, so 0xFF336699 gives
			// "336699".
			sFontColor = String.format("%06X", template.m_textColor & 0xffffff);
			
			// The fill colour counts as changeable when either the background or the overlay
			// colour can change.
			bChangeFillColor = ((template.isBkgColorChangeable() || template.isOverlayColorChangeable()) ? true: false);
			sBackColor = String.format("%06X", template.m_backColor & 0xffffff);
			mDefaultBgColor = template.m_DefaultBackColor;
		}
	}
	
	@Override
	public boolean canChangeFontColor() {
		return bTxtColorChangeable;
	}
	@Override
	public int getDefaultFontColor() {
		return mDefaultTxtColor;
	}
	@Override
	public String getFontColor() {
		return sFontColor;
	}
	@Override
	public boolean canChangeFillColor() {
		return bChangeFillColor;
	}
	@Override
	public String getFillColor() {
		return sBackColor;
	}
	@Override
	public int getDefaultBgColor() {
		return mDefaultBgColor;
	}
}
