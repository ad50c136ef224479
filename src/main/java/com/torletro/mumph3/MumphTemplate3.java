/*
 * Builds a layered image template from a parsed dictionary and renders it to a bitmap. The
 * constructor hands the dictionary to loadFromDict. That method either reads a versioned "vlayers"
 * list or, when "version" is absent, regroups a flat "layers" list into background, text and
 * overlay virtual layers. It then calls setupCustomColors, which derives default colors and
 * changeable flags from gradients. renderTemplateAtSize composites the virtual layers in list
 * order, and the query methods walk the same list by layer type.
 */
package com.torletro.mumph3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.torletro.mumph2.ICTemplate;
import com.torletro.mumph2.MumphScenario;
import com.torletro.mumph2.MumphTemplateUserData;
import com.torletro.mumph2.MumphUtility;
import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MumphTemplate3 extends ICTemplate {
	public String m_appPackageName;
	public String m_basePath;
	private int m_version;
	/**
	 * Starts as a random number in the constructor and is replaced by the parsed "itemid" whenever
	 * that key is present.
	 */
	private int m_theID;
	/**
	 * List order is drawing order, and list positions serve as the keys of every map returned by
	 * the getAll methods.
	 */
	private ArrayList<MumphVLayer> m_mumphVLayers;
	/**
	 * These three flags are set only by setupCustomColors and are never cleared.
	 */
	private boolean m_isBkgColorChangeable = false;
	private boolean m_isTxtColorChangeable = false;
	private boolean m_isOverlayColorChangeable = false;
	
	public MumphTemplate3(String name, Map<String, Object> info, String basePath, String appPackageName,
			Context context) {
		super(name, info, basePath, context);
		
		Random rangen = new Random();
		m_theID = rangen.nextInt();

		// Created before loadFromDict runs, because setupCustomColors iterates this list without a
		// null check on either layout path.
		m_mumphVLayers = new ArrayList<MumphVLayer>();
		
		m_appPackageName = appPackageName;
		m_basePath = basePath;
		loadFromDict(info);
	}
	
	public void loadFromDict(Map<String, Object> dict )
	{
		// Integer.parseInt throws NumberFormatException if itemid is not a decimal integer; the
		// same holds for version and perspectivemode below.
		String itemid = (String)dict.get("itemid");
		if(itemid != null)
			m_theID = Integer.parseInt(itemid);
		
		String version = (String)dict.get("version");
		// A missing "version" key selects the flat layer layout read by loadFromV2PList.
		if(version == null)
		{
			loadFromV2PList(dict);
		}
		else
		{
			m_version = Integer.parseInt(version);
		
			@SuppressWarnings("unchecked")
			ArrayList<Object> arr = (ArrayList<Object>)dict.get("vlayers");
			if(arr != null)
			{
				if(m_mumphVLayers == null)
					m_mumphVLayers = new ArrayList<MumphVLayer>();
				
				for(int k = 0; k < arr.size(); k++)
				{
					@SuppressWarnings("unchecked")
					Map<String, Object> d = (Map<String, Object>)arr.get(k);
					// Each dictionary becomes one virtual layer appended to the existing list, so
					// calling loadFromDict again adds layers rather than replacing them.
					MumphVLayer l = new MumphVLayer(d, m_Context, m_basePath, m_appPackageName);
					m_mumphVLayers.add(l);
				}
			}		
		}
		// Runs after either layout path, so color flags reflect all loaded layers.
		setupCustomColors();
		
	}

	private void setupCustomColors()
	{
		for(int i=0; i < m_mumphVLayers.size(); i++)
		{
			MumphVLayer vlayer = m_mumphVLayers.get(i);
			for(int j = 0; j < vlayer.m_layers.size(); j++)
			{
				MumphLayer3 layer = vlayer.m_layers.get(j);
				if(layer.m_gradient != null)
				{
					// Only the first gradient color counts. ORing in 0xFF000000 forces full alpha,
					// so 0x00336699 becomes 0xFF336699.
					int nColor = layer.m_gradient.m_colorList.get(0);
					nColor = nColor | 0xFF000000 ;
					String strColor = layer.m_gradient.m_userEditableColor;
					if(strColor != null)
					{
						// The keyword tests are independent ifs checked across every layer, so a
						// later matching gradient overwrites colors set by an earlier one.
						if(strColor.equalsIgnoreCase("text"))
						{
							m_DefaultTextColor = nColor;
							m_textColor = m_DefaultTextColor;
							m_isTxtColorChangeable = true;
						}
						
						if(strColor.equalsIgnoreCase("back") || strColor.equalsIgnoreCase("backmult"))
						{
							m_DefaultBackColor = nColor;
							m_backColor = nColor;
							m_isBkgColorChangeable = true;
						}
						
						// Overlay keywords write into the back color fields, so of the back and
						// overlay gradients, whichever comes later in layer order sets
						// m_backColor.
						if(strColor.equalsIgnoreCase("overlayfill") || strColor.equalsIgnoreCase("overlaycolor"))
						{
							m_DefaultBackColor = nColor;
							m_backColor = m_DefaultBackColor;
							m_isOverlayColorChangeable = true;
						}
					}
				}		
			}
		}
	}
	
	private void loadFromV2PList( Map<String, Object> dict)
	{
		MumphVLayer vBkLayer = null;
		MumphVLayer vTextLayer = null;
		MumphVLayer vOverlayLayer = null;
		
		if(m_mumphVLayers == null)
			m_mumphVLayers = new ArrayList<MumphVLayer>();
		
		@SuppressWarnings("unchecked")
		ArrayList<Object> arr = (ArrayList<Object>)dict.get("layers");
		if(arr != null)
		{
		
			for(int k = 0; k < arr.size(); k++)
			{
				@SuppressWarnings("unchecked")
				Map<String, Object> d = (Map<String, Object>)arr.get(k);
				MumphLayer3 l = new MumphLayer3(d, m_Context, m_basePath, m_appPackageName);
				
				// Index 0 always goes to the background group. The last entry goes to the overlay
				// group only when is2DOverlayLayer is true, and everything else goes to text. With
				// four layers and an overlay last, this gives background [0], text [1,2] and
				// overlay [3]. A single layer becomes background only, since k == 0 is tested
				// first.
				if(k == 0)
				{			
					if(vBkLayer == null)
					{
						vBkLayer = new MumphVLayer(m_Context, m_basePath, m_appPackageName);
						vBkLayer.m_layerType = "bklayer";
						vBkLayer.m_layers = new ArrayList<MumphLayer3>();
					}	
					vBkLayer.m_layers.add(l);
				}
				else if((k == arr.size() -1) && l.is2DOverlayLayer())
				{
				
					if(vOverlayLayer == null)
					{
						vOverlayLayer = new MumphVLayer(m_Context, m_basePath, m_appPackageName);
						vOverlayLayer.m_layerType = "overlaylayer";
						vOverlayLayer.m_layers = new ArrayList<MumphLayer3>();
					}
					vOverlayLayer.m_layers.add(l);
				}
				else
				{
					if(vTextLayer == null)
					{
						vTextLayer = new MumphVLayer(m_Context, m_basePath, m_appPackageName);
						vTextLayer.m_layerType = "textlayer";
						vTextLayer.m_layers = new ArrayList<MumphLayer3>();
					}
					vTextLayer.m_layers.add(l);
				}
			}
		}
		// Scenario, perspective mode and corner points are attached only to the text group;
		// without text layers these keys are ignored.
		if (vTextLayer != null)
		{		
			@SuppressWarnings("unchecked")
			Map<String, Object> scen = (Map<String, Object>)dict.get("scenario");
			if(scen != null )
			{
				MumphScenario scenario = new MumphScenario(scen, m_Context, m_basePath, m_appPackageName);
				vTextLayer.m_scenario = scenario;
			}
			
			String perspectivemode = (String)dict.get("perspectivemode");
			if(perspectivemode != null)
				vTextLayer.m_perspectiveMode = Integer.parseInt(perspectivemode);
		
			String pA = (String)dict.get("pointA");
			String pB = (String)dict.get("pointB");
			String pC = (String)dict.get("pointC");
			String pD = (String)dict.get("pointD");
		
			// Only pointA decides whether points are read; pointB to pointD are then parsed
			// whatever their values.
			if(pA != null)
			{
				vTextLayer.m_pointA = MumphUtility.parsePoint(pA);
				vTextLayer.m_pointB = MumphUtility.parsePoint(pB);
				vTextLayer.m_pointC = MumphUtility.parsePoint(pC);
				vTextLayer.m_pointD = MumphUtility.parsePoint(pD);
			}
		}
		// Appending background, text, then overlay fixes the draw order for this layout.
		if(vBkLayer != null)
		{
			m_mumphVLayers.add(vBkLayer);
		}
		
		if(vTextLayer != null)
		{
			m_mumphVLayers.add(vTextLayer);
		}
		
		if(vOverlayLayer != null)
		{
			m_mumphVLayers.add(vOverlayLayer);
		}
		
	}
	
	public Bitmap renderTemplateAtSize(int width, int height, String userText, ArrayList<Bitmap>userImages )
	{
		// One shared user-data object carrying the current back and text colors is given to every
		// virtual layer before any drawing.
		MumphTemplateUserData templateUserData = new MumphTemplateUserData();
		templateUserData.m_backColor = m_backColor;
		templateUserData.m_textColor = m_textColor;
		for(int i=0; i<m_mumphVLayers.size(); i++)
		{		
			MumphVLayer layer = m_mumphVLayers.get(i);
			layer.m_userData = templateUserData;
		}
		
		FrameRenderer render = new FrameRenderer(m_Context, width, height);
		
		int userImageIdx =0;
		for(int i=0; i<m_mumphVLayers.size(); i++)
		{
			MumphVLayer vlayer = m_mumphVLayers.get(i);
			// Photos are consumed in list order, one per "userphotolayer", so userImages must hold
			// at least getUserImageCount() bitmaps.
			if(vlayer.m_layerType.equalsIgnoreCase("userphotolayer"))
			{
				vlayer.setUserBitmap(userImages.get(userImageIdx++));
			}
			Bitmap layerResult = vlayer.renderVLayerAtSize(width, height, userText);
			if(layerResult != null)
			{
				// Only an overlay mode equal to "mult", ignoring case, uses multiply blending; any
				// other mode, or none, draws normally.
				if(vlayer.m_overlayMode != null)
				{
					if(vlayer.m_overlayMode.equalsIgnoreCase("mult"))
					{
						render.drawBitmap(layerResult, FrameRenderer.BLEND_MODE.MULTIPLY);
					}
					else
					{
						render.drawBitmap(layerResult);
					}
				}
				else
				{
					render.drawBitmap(layerResult);
				}
				// Each layer bitmap is recycled as soon as it is drawn, so it cannot be reused
				// after this point.
				layerResult.recycle();
			}
		}
		return render.getBitmap();
	}
	
	public int getUserImageCount()
	{
		int nCount = 0;
		// Uses the same type test as renderTemplateAtSize, so the count matches the number of
		// photos that method consumes.
		for(int i=0; i<m_mumphVLayers.size(); i++)
		{
			MumphVLayer vlayer = m_mumphVLayers.get(i);
			if(vlayer.m_layerType.equalsIgnoreCase("userphotolayer"))
			{
				nCount++;
			}
		}
		return nCount;
	}
	
	public boolean isBkgColorChangeable()
	{
		return m_isBkgColorChangeable;
	}
	
	public boolean isTxtColorChangeable()
	{
		return m_isTxtColorChangeable;
	}
	
	public boolean isOverlayColorChangeable()
	{
		return m_isOverlayColorChangeable;
	}
	
	public String getDefaultStrings()
	{
		// Returns the default string of the first text layer only; the result is null when there
		// is no text layer.
		for(int i=0; i<m_mumphVLayers.size(); i++)
		{
			MumphVLayer vlayer = m_mumphVLayers.get(i);
			if(vlayer.m_layerType.equalsIgnoreCase("textlayer"))
			{				
				return vlayer.m_scenario.m_defaultString;
			}
		}
		return null;
	}
	
	public HashMap<Integer, String> getAllDefaultStrings()
	{
		// Keys are positions in m_mumphVLayers, not text-layer counts. In the flat layout the text
		// group sits at key 1 when a background group precedes it.
		HashMap<Integer, String> ret = new HashMap<Integer, String>();
		for(int i=0; i<m_mumphVLayers.size(); i++)
		{
			MumphVLayer vlayer = m_mumphVLayers.get(i);
			if(vlayer.m_layerType.equalsIgnoreCase("textlayer"))
			{				
				ret.put(i, vlayer.m_scenario.m_defaultString);
			}
		}
		return ret;
	}
	
	/**
	 * Delegates to the first text layer; getAllTextBoundPoints covers every text layer.
	 */
	public PointF[] getTextBoundPoints(int width, int height, String text )
	{
		for(int i=0; i<m_mumphVLayers.size(); i++)
		{
			MumphVLayer vlayer = m_mumphVLayers.get(i);
			if(vlayer.m_layerType.equalsIgnoreCase("textlayer"))
			{				
				return vlayer.getTextBoundPoints(width, height, text);
			}
		}
		return null;
	}
	
	public HashMap<Integer, PointF[]> getAllTextBoundPoints(int width, int height, String text )
	{
		HashMap<Integer, PointF[]> ret = new HashMap<Integer, PointF[]>();
		for(int i=0; i<m_mumphVLayers.size(); i++)
		{
			MumphVLayer vlayer = m_mumphVLayers.get(i);
			if(vlayer.m_layerType.equalsIgnoreCase("textlayer"))
			{				
				ret.put(i, vlayer.getTextBoundPoints(width, height, text));
			}
		}
		return ret;
	}
	
	/**
	 * Delegates to the first text layer, or returns null when none exists.
	 */
	public PointF[] getTextRegionPoints(int width, int height )
	{
		for(int i=0; i<m_mumphVLayers.size(); i++)
		{
			MumphVLayer vlayer = m_mumphVLayers.get(i);
			if(vlayer.m_layerType.equalsIgnoreCase("textlayer"))
			{				
				return vlayer.getTextRegionPoints(width, height);
			}
		}
		return null;
	}
	
	public HashMap<Integer, PointF[]> getAllTextRegionPoints(int width, int height )
	{
		HashMap<Integer, PointF[]> ret = new HashMap<Integer, PointF[]>();
		for(int i=0; i<m_mumphVLayers.size(); i++)
		{
			MumphVLayer vlayer = m_mumphVLayers.get(i);
			if(vlayer.m_layerType.equalsIgnoreCase("textlayer"))
			{				
				ret.put(i, vlayer.getTextRegionPoints(width, height));
			}
		}
		return ret;
	}
	
	/**
	 * Delegates to the first user photo layer, or returns null when none exists.
	 */
	public PointF[] getPhotoRegionPoints(int width, int height )
	{
		for(int i=0; i<m_mumphVLayers.size(); i++)
		{
			MumphVLayer vlayer = m_mumphVLayers.get(i);
			if(vlayer.m_layerType.equalsIgnoreCase("userphotolayer"))
			{				
				return vlayer.getPhotoRegionPoints(width, height);
			}
		}
		return null;
	}
	
	public HashMap<Integer, PointF[]> getAllPhotoRegionPoints(int width, int height )
	{
		// Keys are list positions, the same as the other getAll maps.
		HashMap<Integer, PointF[]> ret = new HashMap<Integer, PointF[]>();
		for(int i=0; i<m_mumphVLayers.size(); i++)
		{
			MumphVLayer vlayer = m_mumphVLayers.get(i);
			if(vlayer.m_layerType.equalsIgnoreCase("userphotolayer"))
			{				
				ret.put(i, vlayer.getPhotoRegionPoints(width, height));
			}
		}
		return ret;
	}

}
