/*
 * Builds a linear color gradient from a dictionary of string values and paints it at a target
 * bitmap's size. The constructors fill two parallel lists, one color per stop position, and store
 * start and end points with y flipped as 1 - y. drawInBitmap forces every color opaque and sorts
 * stops by position. It then either clears a frame to a single color or builds a linear gradient,
 * and passes that image together with the target to FrameRenderer.applyAlphaOnImage, whose result
 * it returns.
 */
package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class MumphGradient {
	/**
	 * Parallel to m_colorSizeList: entry i of each list forms one stop, so both lists must keep
	 * the same length.
	 */
	public ArrayList<Integer> m_colorList = new ArrayList <Integer> (5);
	public ArrayList<Float> m_colorSizeList = new ArrayList <Float> (5);
	/**
	 * Set only from the "usereditable" key; when it is non-null, MumphLayer overwrites color 0
	 * with the user's text color before drawing.
	 */
	public String m_userEditableColor;
	
	public	PointF m_startPoint;
	public	PointF m_endPoint;
	
	private Context m_Context;

	public MumphGradient(Context context) {
		// One stop at position 0.0; drawInBitmap forces its alpha to 255, so it draws as a solid
		// fill.
		m_colorList.add(Color.argb(1, 127, 127, 0));
		m_colorSizeList.add(0.0f);
		
		m_startPoint = new PointF(0.0f, 0.0f);
		m_endPoint = new PointF(1.0f, 1.0f);
		
		m_Context = context;
	}
	
	@SuppressWarnings("unchecked")
	public MumphGradient(Map<String, Object> dict, Context context)
	{		
		ArrayList <String> colorLocationStringArray = (ArrayList <String>) dict.get("locations");
		ArrayList <String> colorListStringArray = (ArrayList <String>) dict.get("colors");
		
		// Loops over the colors list, so locations needs at least as many entries or get(k) throws
		// IndexOutOfBoundsException; extra locations are ignored.
		for (int k = 0; k < colorListStringArray.size(); k++)
		{
	    	String colorString = colorListStringArray.get(k);
	    	String positionString = colorLocationStringArray.get(k);
			// Hex without a prefix, e.g. "FF8000" gives 0xFF8000; eight digits above 7FFFFFFF
			// overflow int and throw NumberFormatException.
			int color = Integer.parseInt(colorString, 16);
			float position = Float.parseFloat(positionString);		
			m_colorList.add(color);
			m_colorSizeList.add(position);
		}
		
		m_startPoint = new PointF(Float.parseFloat((String) dict.get("sx")), Float.parseFloat((String) dict.get("sy")));
		m_endPoint = new PointF(Float.parseFloat((String) dict.get("ex")), Float.parseFloat((String) dict.get("ey")));
		
		// Flips y, e.g. a stored sy of 0.2 becomes 0.8.
		m_startPoint.y = 1.0f-m_startPoint.y;
		m_endPoint.y = 1.0f-m_endPoint.y;
		
		if(dict.containsKey("usereditable")) {
			m_userEditableColor = (String) dict.get("usereditable");
		}
		
		m_Context = context;
	}
	
	public Bitmap drawInBitmap(Bitmap target)
	{
		FrameRenderer render;
		
		int width = target.getWidth();
		int height = target.getHeight();
		
		int colors[] = new int[m_colorList.size()];
		for(int i = 0; i < m_colorList.size(); i++) {
			colors[i] = m_colorList.get(i);
			// Drops any stored alpha, e.g. 0x00FF8000 becomes 0xFFFF8000.
			colors[i] |= 0xFF000000;
		}
		
		float position[] = new float[m_colorSizeList.size()];
		for(int j = 0; j < m_colorSizeList.size(); j++) {
			position[j] = m_colorSizeList.get(j);
		}
		
		// Sort the position and color by order
		TreeMap<Float, Integer> container = new TreeMap<Float, Integer>(); 
		// The map sorts stops by position; two stops at the same position keep only the later
		// color, so the arrays shrink to the stops kept.
		for(int k = 0; k < position.length; k++) {
			container.put(position[k], colors[k]);
		}
		
		Iterator<Map.Entry<Float, Integer>> itr = container.entrySet().iterator();
		
		position = new float[container.size()];
		colors = new int[container.size()];
		int l = 0;
		while(itr.hasNext())  {
			Map.Entry<Float, Integer> entry = itr.next();
			position[l] = entry.getKey();
			colors[l] = entry.getValue();
			l++;
		}
		
		render = new FrameRenderer(m_Context, width, height);
	    	
    	Bitmap gradientImage;

		// A single stop left after the map merges duplicates cannot form a gradient, so the frame
		// is cleared to that color instead.
		if(colors.length == 1) {
	    	int red = Color.red(colors[0]);
	    	int green = Color.green(colors[0]);
	    	int blue = Color.blue(colors[0]);
	    	render.clear(Color.rgb(red, green, blue));
	    	gradientImage = render.getBitmap();
		}
		else {
			gradientImage = FrameRenderer.createLinearGradient(
	    			width, height, m_startPoint.x, m_startPoint.y, m_endPoint.x, m_endPoint.y, colors, position);
			render.drawBitmap(gradientImage);
			gradientImage = render.getBitmap();
		}
	    
	    return FrameRenderer.applyAlphaOnImage(gradientImage, target);
	}
}
