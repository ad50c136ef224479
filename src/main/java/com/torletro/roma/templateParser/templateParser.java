/*
 * Builds lists of Template objects from a parsed property-list map whose "cataloginfo" entry is a
 * list of maps from category key to a list of template names. Both getTemplates variants skip key
 * "1", look up each name's replacement text and image attributes in "templateinfo", and sort the
 * result with CategoryComparator. The Context variant takes each category from its map key and
 * reads premium flags. The String variant applies one given category and image path to every
 * template.
 */
package com.torletro.roma.templateParser;

import android.content.Context;

import com.torletro.roma.entity.Template;
import com.torletro.roma.pListParser.pListParser;
import com.torletro.roma.templateManager.Constants;
import com.torletro.roma.utils.CategoryComparator;
import com.torletro.roma.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

public class templateParser extends pListParser {
	
	private static final String TAG = templateParser.class.getSimpleName();
	
	private HashMap<String, Object> mTemplateHashMap = null;

	
	public templateParser(XmlPullParser xpp, double tempVersion) {
		super(xpp);
		// Keeps the map built by the parent parser; getTemplates(Context) returns null when it is
		// null.
		mTemplateHashMap = super.getHashMap();
		setDefaultTemplateVerison(tempVersion);
	}
	
	public ArrayList<Template> getTemplates(Context ctx) {
		if(mTemplateHashMap != null) {
			// These entries must exist: a missing "cataloginfo" throws NullPointerException at the
			// iterator, and a missing "templateinfo" or "premiumtemplates" throws once any catalog
			// lists a name.
			ArrayList<HashMap<String,Object>> catInfo = (ArrayList<HashMap<String,Object>>)mPlistHashMap.get("cataloginfo");
			HashMap<String, Object> templateInfo = (HashMap<String, Object>) mPlistHashMap.get("templateinfo");
			HashMap<String, Object> premiumTemplates = (HashMap<String, Object>) mPlistHashMap.get("premiumtemplates");
			ArrayList<Template> thetemplates;
			thetemplates = new ArrayList<Template> ();
			Iterator itr = catInfo.iterator();
			while(itr.hasNext()) {
				Object next = itr.next();
				if(next != null && next instanceof HashMap<?, ?>) {
					HashMap<String, Object> catInfoTemp = (HashMap<String, Object>)next;
					Iterator itr2 = catInfoTemp.keySet().iterator();
					while(itr2.hasNext()) {
						String subcateg = (String)itr2.next();
						if(!subcateg.contentEquals("1")) {//category "1" is skipped
							Object list = catInfoTemp.get(subcateg);
							if(list != null && list instanceof ArrayList<?>) {
								@SuppressWarnings("unchecked")
								ArrayList<String> catalog = (ArrayList<String>) list;
								for(int i=0; i<catalog.size(); ++i) {
									String name = catalog.get(i);
									// Lower case, with spaces and hyphens turned into underscores,
									// so "Happy New-Year" becomes "happy_new_year".
									String rname = name.toLowerCase().replace(" ", "_");
									rname = rname.replace("-", "_");
									final int theid = 0;
									String tinfo = name + "|text";
									// Text comes from the "<name>|text" entry, e.g.
									// "Birthday|text"; when it is absent the Template gets "%@".
									String replacer = (String)templateInfo.get(tinfo);
									try {
										// A non-numeric category key such as "abc" becomes "0" for
										// this name and every later name under the same key,
										// because subcateg itself is overwritten.
										Integer.parseInt(subcateg);
									} catch(Exception e) {
										subcateg = "0";
									}
									Integer premium = null;
									// A premiumtemplates value must be a numeric string; anything
									// else makes new Integer throw NumberFormatException out of
									// this method.
									String premiumStr = (String) premiumTemplates.get(name);
									if (premiumStr != null)
										premium = new Integer(premiumStr);
									
									// With the SKIP_PREMIUM_TEMPLATE switch on, any name listed in
									// premiumtemplates is left out.
									if (Constants.SKIP_PREMIUM_TEMPLATE && premium != null)
										continue;
									
									
									// i, the name's index in its category list, is passed on and
									// also added to Util.randInt() for the last argument.
									Template t = new Template(theid, replacer != null ? replacer : "%@", subcateg, name, i, premium, Util.randInt() + i);
									t.enumerateThumbnail(ctx, rname);
									thetemplates.add(t);
									thetemplates.get(thetemplates.size()-1).setImgAttributes(getImageAttributes(templateInfo, name));
								}
							}
						}
					}
				}
			}
			// Collections.sort is stable, so templates the comparator ranks equal keep their
			// catalog order.
			Collections.sort(thetemplates, new CategoryComparator());
			return thetemplates;

		}
		return null;
	}
	
	/*
	 * Get templates, assigning the given sub category and image path to each
	 */
	public ArrayList<Template> getTemplates(String subcateg, String path) {
		// Unlike the Context variant this never returns null: an empty catalog yields an empty
		// list, while a missing "cataloginfo" entry throws NullPointerException at the loop.
		ArrayList<Template> thetemplates = new ArrayList<Template>();
		//If there is a version, it is set on each template's image attributes.
		String version = (String)mPlistHashMap.get("version");
		ArrayList<HashMap<String,Object>> catinfo = (ArrayList<HashMap<String,Object>>)mPlistHashMap.get("cataloginfo");
		HashMap<String, Object> templateinfo = (HashMap<String, Object>) mPlistHashMap.get("templateinfo");
		final int theid = 0;
		
		String tinfo;
		for(HashMap<String, Object> eacategory : catinfo) {
			if(eacategory != null && eacategory instanceof HashMap) {
				HashMap<String, Object> category = eacategory;
				for(String key : category.keySet()) {
					if(key.contentEquals("1")) continue;
					Object list;
					list = category.get(key);
					if(list != null && list instanceof ArrayList) {
						@SuppressWarnings("unchecked")
						ArrayList<String> al = (ArrayList<String>)list;
						for(int i=0; i<al.size(); ++i) {
							@SuppressWarnings("unused")
							String rname = al.get(i).toLowerCase().replace(" ", "_");
							rname = rname.replace("-", "_");

							tinfo = al.get(i) + "|text";
							String replacer = (String)templateinfo.get(tinfo);
							if(theid != 0) {
								Template t;
								try {
									Integer.parseInt(subcateg);
								} catch(Exception e) {
									subcateg = "0";
								}
								if(replacer != null) {
									t = new Template(theid, replacer, subcateg, al.get(i), i, null, Util.randInt()+i);
								} else {
									t = new Template(theid, "%@", subcateg, al.get(i), i, null, Util.randInt()+i);
								}
								thetemplates.add(t);
								thetemplates.get(thetemplates.size()-1).setImgAttributes(getImageAttributes(templateinfo, al.get(i)));
								
							} else {
								Template t;
								try {
									// A non-numeric subcateg argument such as "all" is replaced by
									// "0" for every template built in this call.
									Integer.parseInt(subcateg);
								} catch(Exception e) {
									subcateg = "0";
								}
								if(replacer != null) {
									t = new Template(theid, replacer, subcateg, al.get(i), i, null, Util.randInt()+i);
								} else {
									t = new Template(theid, "%@", subcateg, al.get(i), i, null, Util.randInt()+i);
								}
								// This enumerateThumbnail overload gets the path and the raw
								// template name, not the underscored form the Context variant
								// passes.
								t.enumerateThumbnail(path, al.get(i));
								thetemplates.add(t);
								thetemplates.get(thetemplates.size()-1).setImgAttributes(getImageAttributes(templateinfo, al.get(i)));
							}
							if(version != null) {
								thetemplates.get(thetemplates.size()-1).getImgAttributes().setVersion(version);
							}
							// Every template records the same image path.
							thetemplates.get(thetemplates.size()-1).setImagePath(path);
						}
					}
				}
			}
		}
		Collections.sort(thetemplates, new CategoryComparator());
		return thetemplates;
		
		
	}
}
