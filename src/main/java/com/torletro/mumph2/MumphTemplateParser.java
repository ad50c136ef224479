/*
 * Reads a property-list style XML stream from an XmlPullParser into nested Java collections. A
 * dict becomes a HashMap keyed by the text of its preceding key element, an array becomes an
 * ArrayList, and string or integer elements become their text as a String, so callers parse
 * numbers themselves. parse walks the top level and hands each dict to parseDict, which recurses
 * through parseArray and parseDict and uses parseKey to read element text up to its end tag.
 * getDict returns the root map built by parse, or null if no dict was seen.
 */
package com.torletro.mumph2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Loads from xml file
 */

public class MumphTemplateParser
{
    public Map<String, Object> getDict()
    {
        return m_dict;
    }

    /**
     * At the top level only plist and dict start tags are accepted; any other tag stops reading
     * and returns false. The result reflects the last dict parsed.
     */
    public boolean parse(XmlPullParser xpp) throws Exception
    {
        boolean bRet = true;
        Map<String, Object> parentNode = m_dict; 

        int eventType = xpp.getEventType();
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
            } else if(eventType == XmlPullParser.START_TAG) {
                String tagType = xpp.getName();
                
                if (tagType.equals("plist"))
                {
                    ;//start
                }
                else if (tagType.equals("dict"))
                {
                    // The root map is created once, so a second top-level dict adds into the same
                    // map, and a repeated key overwrites the earlier value.
                    if(m_dict==null)
                    {
                        m_dict = new HashMap<String, Object>();
                        parentNode = m_dict;
                    }
                    
                    bRet = parseDict(xpp, parentNode);
                }
                else
                {
                    bRet = false;
                    break;
                }
            }
            eventType = xpp.next();
        }
        
         
        return bRet;
    }
    
    /**
     * Consumes events up to this dict's own end tag, because nested elements consume their own end
     * tags. A key is remembered until the next key, and a value with no key before it returns
     * false. A dict with no stored values returns false too.
     */
    private boolean parseDict(XmlPullParser xpp, Map<String, Object> parentNode) throws Exception
    {
        boolean bRet = false;
        String strKey = null;

        int eventType = xpp.next();
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagType = xpp.getName();
                
                if (tagType.equals("key"))
                {
                    strKey = parseKey(xpp);
                }
                else if (tagType.equals("string") || tagType.equals("integer"))
                {
                    String strValue = parseKey(xpp);
                    
                    if (strKey == null) {
                        bRet =false;
                        break;
                    }

                    parentNode.put(strKey, strValue);
                    bRet =true;
                }
                else if (tagType.equals("array"))
                {
                    ArrayList<Object> array = new ArrayList<Object>();
                    if (!parseArray(xpp, array)) {
                        bRet = false;
                        break;
                    }

                    if (strKey == null) {
                        bRet =false;
                        break;
                    }

                    parentNode.put(strKey, array);
                    bRet =true;
                }
                else if (tagType.equals("dict"))
                {
                    
                    Map<String, Object> childDict = new HashMap<String, Object>();
                    // The nested result is not checked: the child map is stored even if its parse
                    // stopped early.
                    parseDict(xpp, childDict);

                    if (strKey == null) {
                        bRet =false;
                        break;
                    }
                    parentNode.put(strKey, childDict);
                    bRet =true;
                }
                else {
                    bRet = false;
                    break;
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                break;
            }

            eventType = xpp.next();
        }

        return bRet;
    }
    
    /**
     * Returns the text of the current element, reading through its end tag. An element with no
     * text gives null, and if several text events occur the last one wins.
     */
    private String parseKey(XmlPullParser xpp) throws Exception
    {
         String strTemp = null;
         int eventType = xpp.next();
          
         while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.TEXT) {
                strTemp = xpp.getText();
            }
            else if (eventType == XmlPullParser.END_TAG) {
                 break;
             }
             eventType = xpp.next();
         }
         return strTemp;
    }
    
    /**
     * Accepts string, array and dict items in order. Any other tag, integer included, ends the
     * loop and leaves the remaining events for the caller. The result is true whether or not the
     * loop ends early.
     */
    private boolean parseArray(XmlPullParser xpp, ArrayList<Object> array) throws Exception
    {
        int eventType = xpp.next();
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagType = xpp.getName();

                if (tagType.equals("string"))
                {
                    String strValue = parseKey(xpp);
                    array.add(strValue);
                }
                else if(tagType.equals("array"))
                {
                    ArrayList<Object> childArray = new ArrayList<Object>();

                    if (!parseArray(xpp, childArray))
                        break;
                    array.add(childArray);
                }
                else if(tagType.equals("dict"))
                {
                     Map<String, Object> childDict = new HashMap<String, Object>();
                     
                     // An empty dict gives false too, yet it is read through its end tag.
                     if (!parseDict(xpp, childDict) && !childDict.isEmpty())
                         break;
                     array.add(childDict);
                 }
                else
                {
                    
                    break;
                }
           }
            else if(eventType == XmlPullParser.END_TAG){
                 break;
            }

            eventType = xpp.next();
        }

        return true;
    }

    private Map<String, Object> m_dict;
}
