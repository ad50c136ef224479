/*
 * Walks an XmlPullParser once, in the constructor. It skips events up to the plist start tag,
 * reads the first dict under it recursively through readDict, readArray and readValue, and then
 * stops. Any other start tag before that dict ends the walk with the map still null, and so does
 * any exception. getImageAttributes then reads a template's fields out of such a map by composite
 * keys and stamps each with the current default version.
 */
package com.torletro.roma.pListParser;

import com.torletro.roma.entity.ImageAttrib;
import com.torletro.roma.utils.LogService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an Apple property list: dict becomes a HashMap, array an ArrayList, and every scalar a
 * String (true and false as "true" and "false"). The root dict is kept in mPlistHashMap, which
 * stays null when the input is no plist.
 */
public class pListParser {

	private static final String TAG = pListParser.class.getSimpleName();

	protected HashMap<String, Object> mPlistHashMap = null;

	/**
	 * The version written into every ImageAttrib. It stays 1 unless setDefaultTemplateVerison
	 * changes it, and it becomes "1.0" as a string.
	 */
	private double mDefaultTemplateVersion = 1;

	public pListParser(XmlPullParser xpp) {
		try {
			int eventType = xpp.getEventType();
			boolean inPlist = false;
			// Only start tags are acted on; text and the other events before the dict are stepped
			// over by next().
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (!inPlist && xpp.getName().equals("plist")) {
						inPlist = true;
					} else if (inPlist && xpp.getName().equals("dict")) {
						// The break stops the walk at the end of this dict, so nothing after it is
						// read.
						mPlistHashMap = readDict(xpp);
						break;
					} else {
						// The walk also ends, with the map left null, when the first start tag is
						// not plist or plist's first child is not dict.
						break;
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			// Parse and I/O errors are logged and leave the map null, which getHashMap then
			// returns.
			LogService.err(TAG, "pListParser | not a property list", e);
			mPlistHashMap = null;
		}
	}

	private HashMap<String, Object> readDict(XmlPullParser xpp) throws XmlPullParserException, IOException {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		String key = null;
		// nextTag moves to the next start or end tag, and the dict's own end tag ends the loop.
		// Non-whitespace text between elements makes nextTag throw, which the constructor turns
		// into a null map.
		while (xpp.nextTag() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals("key")) {
				key = xpp.nextText();
			} else {
				// Each value goes under the most recent key. A value that comes before any key is
				// stored under null, and a repeated key keeps its last value.
				dict.put(key, readValue(xpp));
			}
		}
		return dict;
	}

	private ArrayList<Object> readArray(XmlPullParser xpp) throws XmlPullParserException, IOException {
		ArrayList<Object> array = new ArrayList<Object>();
		while (xpp.nextTag() == XmlPullParser.START_TAG) {
			array.add(readValue(xpp));
		}
		return array;
	}

	private Object readValue(XmlPullParser xpp) throws XmlPullParserException, IOException {
		String tag = xpp.getName();
		if (tag.equals("dict")) {
			return readDict(xpp);
		}
		if (tag.equals("array")) {
			return readArray(xpp);
		}
		// nextText leaves the parser on the end tag, so the caller's next nextTag moves past it.
		// Nested dicts and arrays also end on their end tag. For the empty true and false elements
		// the text is "".
		String text = xpp.nextText();
		if (tag.equals("true") || tag.equals("false")) {
			// A boolean comes back as its tag name, so true gives "true".
			return tag;
		}
		return text;
	}

	public HashMap<String, Object> getHashMap() {
		return mPlistHashMap;
	}

	public void setDefaultTemplateVerison(double version) {
		mDefaultTemplateVersion = version;
	}

	/**
	 * Reads each attribute of the named template from "name|field" entries.
	 */
	protected ImageAttrib getImageAttributes(HashMap<String, Object> templateInfo, String name) {
		ImageAttrib attr = new ImageAttrib();
		attr.setName(name);
		// Keys take the form name + "|" + field. A missing key passes null to the setter, and a
		// value that is not a String, such as a nested dict, makes the cast throw
		// ClassCastException.
		attr.setTextMatrix((String) templateInfo.get(name + "|textmatrix"));
		attr.setFontSize((String) templateInfo.get(name + "|fontsize"));
		attr.setFont((String) templateInfo.get(name + "|font"));
		attr.setOldTextStyle((String) templateInfo.get(name + "|oldtextstyle"));
		attr.setCapital((String) templateInfo.get(name + "|capital"));
		attr.setShadowType((String) templateInfo.get(name + "|shadowtype"));
		attr.setFontColor((String) templateInfo.get(name + "|fontcolor"));
		attr.setFillColor((String) templateInfo.get(name + "|fillcolor"));
		attr.setFontRect((String) templateInfo.get(name + "|fontrect"));
		attr.setAndroidFontRect((String) templateInfo.get(name + "|androidfontrect"));
		attr.setOverlayPhoto((String) templateInfo.get(name + "|overlayphoto"));
		attr.setOverlayPhoto2((String) templateInfo.get(name + "|overlayphoto2"));
		attr.setBackgroundPhoto((String) templateInfo.get(name + "|backgroundphoto"));
		attr.setUserPhotoMatrix((String) templateInfo.get(name + "|userphotomatrix"));
		attr.setUserPhotoFilter((String) templateInfo.get(name + "|userphotofilter"));
		attr.setDefaultTemp((String) templateInfo.get(name + "|defaulttemp"));
		attr.setFilteroverlay((String) templateInfo.get(name + "|filteroverlay"));
		attr.setFilteroverlay2((String) templateInfo.get(name + "|filteroverlay2"));
		attr.setOverlayPhotoMode((String) templateInfo.get(name + "|overlayphotomode"));
		attr.setPhotoYOffset((String) templateInfo.get(name + "|photoyoffset"));
		attr.setTextLayer((String) templateInfo.get(name + "|textlayer"));
		attr.setUrl((String) templateInfo.get(name + "|url"));
		// The version comes from the parser, not from the map.
		attr.setVersion(String.valueOf(mDefaultTemplateVersion));
		attr.finishSetup();
		return attr;
	}
}
