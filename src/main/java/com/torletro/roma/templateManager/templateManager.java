/*
 * Builds Template objects from template XML, taken from a stream, a single file or a whole folder,
 * and appends every result to a shared static list that the category queries read. The folder
 * entry point sends each .plist file through the file parser and each .mh3 file through
 * MumphTemplateParser into a Template3. When neither yields anything, it falls back to one
 * placeholder Template named after the folder. Each parse also overwrites the static templates and
 * parser fields. The default version must be set before parsing for it to reach the parser, and
 * nothing shown clears the shared list, so parsing the same source twice adds its templates twice.
 */
package com.torletro.roma.templateManager;

import android.content.Context;

import com.torletro.mumph2.MumphTemplateParser;
import com.torletro.roma.entity.ImageAttrib;
import com.torletro.roma.entity.Template;
import com.torletro.roma.entity.Template3;
import com.torletro.roma.templateParser.templateParser;
import com.torletro.roma.utils.LogService;
import com.torletro.roma.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class templateManager {
	private static final String TAG = templateManager.class.getSimpleName();
	
	/**
	 * Result of the most recent templateParser run; replaced on each parse and read only inside
	 * the parse methods.
	 */
	private static ArrayList<Template> templates = null;
	/**
	 * Grows with every template from every parse; getTemplateList hands it out as is.
	 */
	private static ArrayList<Template> allTemplates = new ArrayList<Template>();

	private static templateParser mTemplateParser = null;

	private static MumphTemplateParser mumphTemplateParser = null;

	public static ArrayList<Template> parseTemplateXML(Context ctx, XmlPullParser xpp) {
		
		boolean result = false;
		mTemplateParser = new templateParser(xpp, defaultTemplateVersion);

		// The parser was just constructed, so this always passes; success depends only on
		// getTemplates returning a list.
		if (mTemplateParser != null) {
			templates = mTemplateParser.getTemplates(ctx);
			if (templates != null)
				result = true;
		}

		if (result) {
			allTemplates.addAll(templates);
			return templates;
			}

		return null;
		
	}
	
	/**
	 * Version passed to each new templateParser; a change through setDefaultTempalteVersion
	 * reaches only parsers created afterwards.
	 */
	private static double defaultTemplateVersion = 1;
	
	public static ArrayList<Template> parseTemplateXML(Context ctx, InputStream in) {
		
		ArrayList<Template> tmpList = null;
		
		XmlPullParserFactory xppf;
		try {
			xppf = XmlPullParserFactory.newInstance();
			xppf.setNamespaceAware(true);
			XmlPullParser xpp;
			xpp = xppf.newPullParser();

			// A null encoding lets the pull parser detect it from the stream; the stream is not
			// closed here, so the caller keeps ownership of it.
			xpp.setInput(in, null);
			tmpList = parseTemplateXML(ctx, xpp);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		return tmpList;
	}

	/**
	 * Parse Template XML file
	 * @param: xml file path and file name, post caption
	 */
	public static ArrayList<Template> parseTemplateXML(String templatePath, String xmlFileName, String caption) throws Exception {
		boolean result = false;
		
		ArrayList<Template> tmpList = null;

		XmlPullParserFactory xppf;
			xppf = XmlPullParserFactory.newInstance();
			xppf.setNamespaceAware(true);
			XmlPullParser xpp;
			xpp = xppf.newPullParser();

			// Concatenated without a separator, so templatePath must end with one, e.g. "/t/foo/"
			// plus "a.plist" gives "/t/foo/a.plist".
			File myXML = new File(templatePath + xmlFileName);
			FileInputStream fis = new FileInputStream(myXML);
			xpp.setInput(fis, null);
			mTemplateParser = new templateParser(xpp, defaultTemplateVersion);
			fis.close();

			if (mTemplateParser != null) {
				templates = mTemplateParser.getTemplates(caption, templatePath);
				if (templates != null)
					result = true;
			}

			if (result) {
				allTemplates.addAll(templates);
				return templates;
			}

		
		// Reached only when getTemplates returned null, so the result is null; I/O and parser
		// setup errors propagate to the caller instead.
		return tmpList;
	}
	
	/**
	 * Parse Template XML file
	 * @param: folder path that contains the template files
	 */
	public static ArrayList<Template> parseTemplateXML(Context c, String templatePath, String caption) {
		
		boolean result = false;//false: mumph parse error or no mumph template.
		boolean isServerTemplate = true;
		ArrayList<Template> tmpList = null;
		
		// A null path, or one that listFiles cannot list, yields null.
		if(templatePath != null) {
			final File folder = new File(templatePath);
			File[] listOfFiles = folder.listFiles();
			if (listOfFiles == null) {
				return null;
			}

		    for(File file : listOfFiles) {
		        if (file.isFile()) {
		            // Splits on the last dot only, so "my.card.plist" gives ["my.card", "plist"]
		            // and a name without a dot gives one element.
		            String [] filename = file.getName().split("\\.(?=[^\\.]+$)");
		            // files without an extension are not templates
		            if (filename.length < 2) {
		            	continue;
		            }
					if (filename[1].equalsIgnoreCase("plist")) {
						LogService.log(TAG, filename[0] + " has extension ." + filename[1]);
						
						String name = filename[0] + "." + filename[1];
						// Errors are printed and swallowed so one broken plist does not stop the
						// rest of the folder.
						try {
							// Appended like the mh3 templates, so every plist's templates are returned.
							ArrayList<Template> plistList = parseTemplateXML(templatePath, name, caption);
							if(plistList != null) {
								if (tmpList == null) tmpList = new ArrayList<Template>();
								tmpList.addAll(plistList);
								isServerTemplate = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
		            } else if (filename[1].equalsIgnoreCase("mh3")) {
		            	// A fresh parser per file, so getDict below reflects only this file.
		            	mumphTemplateParser = new MumphTemplateParser();
		            	XmlPullParser xpp = null;
		            	FileInputStream fis = null;
		            	try {
		            		XmlPullParserFactory xppf;
		            		xppf = XmlPullParserFactory.newInstance();
		            		xppf.setNamespaceAware(true);
		            		xpp = xppf.newPullParser();
		            		
		            		File myXML = new File(templatePath + File.separator + file.getName());
		            		LogService.log(TAG, templatePath + File.separator + file.getName());
		            		LogService.log(TAG, myXML.getAbsolutePath());
		            		fis = new FileInputStream(myXML);
		            		xpp.setInput(fis, null);
		            	} catch (XmlPullParserException e) {
		            		e.printStackTrace();
		            	} catch (FileNotFoundException e) {
		            		e.printStackTrace();
		            	}
		            	
		            	// If the setup above failed, xpp may be null or lack input; the resulting
		            	// error lands in the catch below and the file is skipped.
		            	try {
			            	if(mumphTemplateParser != null) {
			            		result = mumphTemplateParser.parse(xpp);
			            	}
		                	if(result) {
		                		Template3 t = null;
		                		// Drops the first 11 characters of the base name; a shorter name
		                		// throws StringIndexOutOfBoundsException, which the catch turns
		                		// into skipping the file.
		                		String templateName = filename[0].substring(11);
		                		t = new Template3(c, templatePath, "%@", caption, templateName, 0, null, mumphTemplateParser.getDict());
		                		if (t != null) {
		                			t.enumerateThumbnail(templatePath, templateName);
		                			// The attributes carry only the template name; every other
		                			// field is null when finishSetup runs.
		                			ImageAttrib attr = new ImageAttrib();
									attr.setName(templateName);
									attr.setTextMatrix(null);
									attr.setFontSize(null);
									attr.setFont(null);
									attr.setOldTextStyle(null);
									attr.setCapital(null);
									attr.setShadowType(null);
									attr.setFontColor(null);
									attr.setFillColor(null);
									attr.setFontRect(null);
									attr.setAndroidFontRect(null);
									attr.setOverlayPhoto(null);
									attr.setOverlayPhoto2(null);
									attr.setBackgroundPhoto(null);
									attr.setUserPhotoMatrix(null);
									attr.setUserPhotoFilter(null);
									attr.setDefaultTemp(null);
									attr.setFilteroverlay(null);
									attr.setFilteroverlay2(null);
									attr.setOverlayPhotoMode(null);
									attr.setPhotoYOffset(null);
									attr.setTextLayer(null);
									attr.setUrl(null);

									attr.finishSetup();							
									t.setImgAttributes(attr);
		                			
		                			if (tmpList == null) tmpList = new ArrayList<Template>();
		                			tmpList.add(t);
		                			allTemplates.add(t);
		                			
		                			isServerTemplate = false;
		                		}
		                	}
		            	} catch (Exception e) {
		            		e.printStackTrace();
		            	} finally {
		            		// Closes this file's stream whether or not parsing succeeded; close
		            		// errors are ignored.
		            		try { if (fis != null) fis.close(); } catch (IOException e) { }
		            	}
		            }
		        }
		    }

		    // Still true when no plist returned templates and no mh3 parsed, which includes a
		    // folder with no matching files.
		    if(isServerTemplate) {
		    	// Expects a trailing separator: "/t/foo/" becomes "/t/foo" and the name "foo";
		    	// without it, "/t/foo" would become "/t" and the name "t".
		    	String tempPath = templatePath.substring(0, templatePath.lastIndexOf(File.separator));
		    	String templateName = tempPath.substring(tempPath.lastIndexOf(File.separator) + 1, tempPath.length());
		    	Template t = new Template(0, "%@", caption, templateName, 0, null, Util.randInt() + 0);
		        t.enumerateThumbnail(templatePath, templateName);
				ImageAttrib attr = new ImageAttrib();
				attr.setName(templateName);
				attr.setTextMatrix(null);
				attr.setFontSize(null);
				attr.setFont(null);
				attr.setOldTextStyle(null);
				attr.setCapital(null);
				attr.setShadowType(null);
				attr.setFontColor(null);
				attr.setFillColor(null);
				attr.setFontRect(null);
				attr.setAndroidFontRect(null);
				attr.setOverlayPhoto(null);
				attr.setOverlayPhoto2(null);
				attr.setBackgroundPhoto(null);
				attr.setUserPhotoMatrix(null);
				attr.setUserPhotoFilter(null);
				attr.setDefaultTemp(null);
				attr.setFilteroverlay(null);
				attr.setFilteroverlay2(null);
				attr.setOverlayPhotoMode(null);
				attr.setPhotoYOffset(null);
				attr.setTextLayer(null);
				attr.setUrl(null);

				attr.finishSetup();							
				t.setImgAttributes(attr);
				
				if (tmpList == null) tmpList = new ArrayList<Template>();
				tmpList.add(t);
				allTemplates.add(t);
		    }
		}
		
		// Null only for a null or unlistable path; otherwise the fallback guarantees at least one
		// template.
		return tmpList;
	}

	/**
	 * Get all templates (all categories)
	 */
	public static ArrayList<Template> getTemplateList() {
		
		// Returns the shared list itself, so changes made by a caller alter what later queries
		// see.
		return allTemplates;
	}
	
	/**
	 * Get all templates by category
	 * @param category: template category
	 */
	public static ArrayList<Template> getTemplateListByCategory(String category) {
		
		// A null category throws NullPointerException here; an empty one returns the shared list
		// itself rather than a copy.
		if (category.length() == 0) {
			return getTemplateList();
		}
		ArrayList<Template> res = new ArrayList<Template>();
		for (Template t : allTemplates) {
			// Case-insensitive exact match, e.g. "Birthday" matches "birthday" but not
			// "birthdays".
			if (t.getCategory().toLowerCase().contentEquals(category.toLowerCase()))
				res.add(t);
		}
		return res;
	}
	
	/**
	 * Get the max supported template version.
	 * @return max supported template version
	 */
	public static double getMaxSupportTemplateVersion() {
		return Constants.MAX_SUPPORT_TEMPLATE_VERSION;
	}
	
	/**
	 * Set default version used by the template parser.
	 * @param version: default template version parameter
	 */
	public static void setDefaultTempalteVersion(double version) {
		// Only parsers constructed after this call use the new value; earlier parses are not
		// redone.
		defaultTemplateVersion = version;
	}
	
	/**
	 * Enable/Disable premium template.
	 * @param isSkipPremium: enable/disable premium template 
	 */
	public static void setSkipPremiumTemplate(boolean isSkipPremium) {
		// Writes the static flag in Constants, so every later reader sees the new value.
		Constants.SKIP_PREMIUM_TEMPLATE = isSkipPremium;
	}
	
}
