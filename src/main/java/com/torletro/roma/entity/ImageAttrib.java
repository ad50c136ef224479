/*
 * Holds the layout and styling attributes of one template image, filled from strings through
 * setters and read back through getters. Numeric setters parse their text, and bad or missing
 * numbers leave the field null. Matrix and rectangle strings are split into fixed-length arrays.
 * Font names pass through a lazily built static replacement table that all instances share.
 * finishSetup must run after setName, because it dereferences name, and after setFontColor,
 * because it fills fontColor from a preset text colour only when none was given.
 */
package com.torletro.roma.entity;

import android.graphics.Color;

import com.torletro.roma.utils.LogService;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Android Color is used only in the colour getters, which turn the stored hex strings into colour
 * ints.
 */
public class ImageAttrib implements Serializable {
    private static final String TAG = ImageAttrib.class.getSimpleName();

    // Mapping from template font names to replacement fonts
    private static HashMap<String,String> fontMapping = null;
    
    /**
     * Six parsed floats from the text matrix string, or null if the string was missing or
     * malformed.
     */
    private float[] textMatrix;
    private String font;
    /**
     * The font name as given, before any replacement from the font table.
     */
    private String originalFont;
    private Float fontSize;
    private Integer oldTextStyle;
    private Integer capital;
    private Integer shadowType;
    private String fontColor;
    /**
     * Preset fill and text colours set by finishSetup; while either is null, the matching
     * canChange method reports false.
     */
    private String customFill = null;
    private String customText = null;
    /**
     * Four parsed integers each; getAndroidFontRect falls back on fontRect's presence when
     * androidfontRect is null.
     */
    private int[] fontRect;
    private int[] androidfontRect;
    private String overlayPhoto;
    private String overlayPhoto2;
    private String backgroundPhoto;
    private float[] userPhotoMatrix;
    private String userPhotoFilter;
    private String defaultText;
    private String filteroverlay;
    private String filteroverlay2;
    private String overlayPhotoMode;
    private Float photoYOffset;
    private Integer textLayer;
    private String name;
    private String url = null;
    /**
     * Stays 0.0 until setVersion runs, which then stores at least the 1.0 default.
     */
    private double version;

    /**
     * Fills the shared static table; setFont calls it only while the table is null, so it is built
     * once per loaded class.
     */
    private void setupFonts() {
        fontMapping = new HashMap<String, String>();
        fontMapping.put("Georgia-BoldItalic", "Roboto-BlackItalic");
        fontMapping.put("MarkerFelt-Thin", "Montmartre"); 
        fontMapping.put("AmericanTypewriter", "robotoslablight");
        fontMapping.put("AmericanTypewriter-Bold", "robotoslab-regular");

        fontMapping.put("Arial-BoldItalicMT", "Roboto-BlackItalic");
        fontMapping.put("Arial-BoldMT", "Roboto-Black");
    }
    
    /**
     * For example, "1, 0, 0, 1, 10, 20" loses its commas, splits on single spaces and yields
     * {1,0,0,1,10,20}; values past the sixth are ignored.
     */
    private float[] convertStringToFloatArray(String text) {
        if (text == null) {
            return null;
        }

        // Commas are dropped and the first six space separated values
        // are parsed into a float array
        
        float returnArray[] = null;
        text = text.replace(",","");
        
        // Splitting on a single space means a doubled space yields an empty token, which fails to
        // parse and makes the result null.
        String[] scalars = text.split(" ");
        
        try {
            returnArray = new float[] {
                Float.parseFloat(scalars[0]),
                Float.parseFloat(scalars[1]),
                Float.parseFloat(scalars[2]),
                Float.parseFloat(scalars[3]),
                Float.parseFloat(scalars[4]),
                Float.parseFloat(scalars[5])
            };
        }
        catch (NumberFormatException e) {
            returnArray = null;
            LogService.err(TAG, "converStringToFloatArray | NumberFormatException for string ::"+text,
                    e);            
        }
        catch (IndexOutOfBoundsException iobe) {
            returnArray = null;
            LogService.err(TAG, "converStringToFloatArray | IndexOutOfBoundsException for string ::"+text,
                    iobe);            
        }
        return returnArray;
    }

    /**
     * For example, "10, 20, 300, 40" gives {10,20,300,40}; a decimal token such as "10.5" throws
     * NumberFormatException, so the whole result is null.
     */
    private int[] convertStringToIntegerArray(String text) {
        if (text == null) {
            return null;
        }
        int returnArray[] = null;
        text = text.replace(",","");
        
        // Commas are dropped and the first four space separated values
        // are parsed into an integer array
        String[] scalars = text.split(" ");
        
        try {
            returnArray = new int[] {
                Integer.parseInt(scalars[0]),
                Integer.parseInt(scalars[1]),
                Integer.parseInt(scalars[2]),
                Integer.parseInt(scalars[3])
            };
        }
        catch (NumberFormatException e) {
            returnArray = null;
            LogService.err(TAG, "converStringToIntegerArray | NumberFormatException for string ::"+text,
                    e);            
        }
        catch (IndexOutOfBoundsException iobe) {
            returnArray = null;
            LogService.err(TAG, "converStringToIntegerArray | IndexOutOfBoundsException for string ::"+text,
                    iobe);            
        }
        return returnArray;
    }



    
    public void setTextMatrix(String text) {
        textMatrix = convertStringToFloatArray(text);
    }
    
    /**
     * For example, "Arial-BoldMT" stores font "Roboto-Black" and originalFont "Arial-BoldMT",
     * while an unmapped name is used unchanged.
     */
    public void setFont(String text) {
        // The static table is not serialized, so after deserialization it may be null again and is
        // rebuilt here.
        if (fontMapping == null) {
            setupFonts();
        }
        // Keep the original name and use the mapped replacement when there is one
        originalFont = text;
        if (fontMapping.containsKey(text)) {
            font = fontMapping.get(text);
        }
        else {
            font = text;
        }
    }
    
    /**
     * Float.parseFloat throws NullPointerException on null and NumberFormatException on bad text;
     * both leave the field null so the getter can report it as unset.
     */
    public void setFontSize(String text) {
        try {
            fontSize = Float.parseFloat(text);
        }
        catch (NumberFormatException e) {
            fontSize = null;
        }
        catch(NullPointerException npe) {
            fontSize = null;
        }
    }
    
    public void setOldTextStyle(String text) {
        try {
            oldTextStyle = Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            oldTextStyle = null;
        }
        catch(NullPointerException npe) {
            oldTextStyle = null;
        }
    }

    public void setCapital(String text) {
        
        try {
            capital = Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            capital = null;
        }
        catch(NullPointerException npe) {
            capital = null;
        }
    }
    
    /**
     * Integer.parseInt reports null input as NumberFormatException, so a null string also leaves
     * shadowType null.
     */
    public void setShadowType(String text) {
        try {
            shadowType = Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            shadowType = null;
        }
    }
    
    /**
     * True only after finishSetup has matched one of its preset names, since nothing else sets
     * customText.
     */
    public boolean canChangeFontColor() {
        return customText != null;
    }
    
    /**
     * Also true after any non-null setFillColor call, because that setter writes the same field.
     */
    public boolean canChangeFillColor() {
        return customFill != null;
    }
    
    /**
     * Requires setName first, since a null name throws here. The checks run in order and each
     * match overwrites both colours, so a name matched twice keeps the last pair.
     */
    public void finishSetup() {
        if (name.equalsIgnoreCase("Color Border")) {
            customFill = "86B7D7";
            customText = "FFFFFF";
        }
        if (name.equalsIgnoreCase("Sparkle Frame")) {
            customFill = "F355B3";
            customText = "F355B3";
        }
        if (name.equalsIgnoreCase("Sticky Note")) {
            customFill = "9fd9fe";
            customText = "15226E";
        }
        if (name.equalsIgnoreCase("Poem Color")) {
            customFill = "0D6298";
            customText = "FFFFFF";
        }
        if (name.equalsIgnoreCase("CSoccer JerseyC")) {
            customFill = "14941E";
            customText = "FFFFFF";
        }
        if (name.equalsIgnoreCase("Baseball Jersey")) {
            customFill = "FFFFFF";
            customText = "FC0D1B";
        }
        if (name.equalsIgnoreCase("Floating Hearts Text")) {
            customFill = "000000";
            customText = "FFFFFF";
        }
        if (name.equalsIgnoreCase("Bikini Bottoms")) {
            customFill = "15226E";
            customText = "9fd9fe";
        }
        if (name.equalsIgnoreCase("Text Square")) {
            customFill = "F9C0E3";
            customText = "871F5C";
        }
        if (name.equalsIgnoreCase("Color Border")) {
            customFill = "9fd9fe";
            customText = "15226E";
        }
        
        // A colour already supplied through setFontColor takes precedence; the preset text colour
        // only fills a missing one.
        if (fontColor == null && customText != null) {
            fontColor = customText;
        }
    }
    
    public void setFontColor(String text) {
        fontColor = text;
    }
    
    /**
     * Writes customFill directly, so a caller can enable or replace the fill colour without a
     * preset name.
     */
    public void setFillColor(String text) {
        customFill = text;
    }
    
    public void setFontRect (String text) {
        fontRect = convertStringToIntegerArray(text);
    }
    
    public void setAndroidFontRect (String text) {
    	androidfontRect = convertStringToIntegerArray(text);
    }
    
    public void setOverlayPhoto (String text) {
        overlayPhoto = text;
    }
    
    public void setOverlayPhoto2 (String text) {
        overlayPhoto2 = text;
    }
    
    public void setBackgroundPhoto (String text) {
        backgroundPhoto = text;
    }
    
    public void setUserPhotoMatrix (String text) {
        userPhotoMatrix = convertStringToFloatArray(text);
    }
    
    public void setUserPhotoFilter(String text) {
        userPhotoFilter = text;
    }
    
    public void setDefaultTemp(String text) {
        defaultText = text;
    }
    
    public void setFilteroverlay (String text) {
        filteroverlay = text;
    }

    public void setFilteroverlay2 (String text) {
        filteroverlay2 = text;
    }

    public void setOverlayPhotoMode (String text) {
        overlayPhotoMode = text;
    }

    public void setPhotoYOffset (String text) {
        try {
            photoYOffset = Float.parseFloat(text);
        }
        catch (NumberFormatException e) {
            photoYOffset = null;
        }
        catch(NullPointerException npe) {
            photoYOffset = null;
        }
    }

    public void setTextLayer (String text) {
        try {
            textLayer = Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            textLayer = null;
        }
        catch(NullPointerException npe) {
            textLayer = null;
        }
    }

    public void setName(String text) {
        name = text;
    }
    
    public void setUrl(String value) {
        this.url = value;
    }
    
    /**
     * A null string gives 1.0, and "2.5" gives 2.5 because it replaces the default.
     */
    public void setVersion(String version) {
        // Defaults to 1.0 when no version is given
        this.version = 1.0;
        if (version != null) {
            this.version = Double.parseDouble(version);
        }
    }

    public static String getTag() {
        return TAG;
    }
    
    public float[] getTextMatrix() {
        return textMatrix;
    }
    
    public String getFont() {
        return font;
    }

    public String getOriginalFont() {
        return originalFont;
    }

    public Float getFontSize() {
        return fontSize;
    }
    
    public Integer getOldTextStyle() {
        return oldTextStyle;
    }
    
    public Integer getCapital() {
        return capital;
    }
    
    public Integer getShadowType() {
        return shadowType;
    }
    
    public String getFontColor() {
        return fontColor;
    }
    
    public String getFillColor() {
        return customFill;
    }
    
    /**
     * Prefixes "#" to the stored hex, so "FFFFFF" parses to opaque white; a null or unparseable
     * value falls back to Color.TRANSPARENT.
     */
    public int getInitialFontColor() {
        if (getFontColor() != null) {
            try {
                return Color.parseColor("#" + getFontColor());
            } catch (Exception e) {
                return Color.TRANSPARENT;
            }
        } else {
            return Color.TRANSPARENT;
        }
    }
    
    /**
     * Works like getInitialFontColor but reads customFill, so it returns a colour only for preset
     * or explicitly set fills.
     */
    public int getInitialBgColor() {
        if (getFillColor() != null) {
            try {
                return Color.parseColor("#" + getFillColor());
            } catch (Exception e) {
                return Color.TRANSPARENT;
            }
        } else {
            return Color.TRANSPARENT;
        }
    }

    public int[] getFontRect() {
        return fontRect;
    }
    
    public String getOverlayPhoto() {
        return overlayPhoto;
    }
    
    public String getOverlayPhoto2() {
        return overlayPhoto2;
    }
    
    public String getBackgroundPhoto() {
        return backgroundPhoto;
    }
    
    public float[] getUserPhotoMatrix() {
        return userPhotoMatrix;
    }
    
    public String getUserPhotoFilter() {
        return userPhotoFilter;
    }
    
    public String getDefaultTemp() {
        return defaultText;
    }
    
    public String getFilteroverlay() {
        return filteroverlay;
    }

    public String getFilteroverlay2() {
        return filteroverlay2;
    }

    public String getOverlayPhotoMode() {
        return overlayPhotoMode;
    }
    
    public Float getPhotoYOffset() {
        return photoYOffset;
    }

    public Integer getTextLayer() {
        return textLayer;
    }

    public String getName() {
        return name;
    }
    
    public String getUrl() {
        return url;
    }
    
    public double getVersion() {
        return version;
    }
    
    /**
     * Prefers the Android-specific rectangle. If only fontRect was parsed, it returns a new fixed
     * rectangle rather than fontRect's values, and null when neither was set.
     */
    public int[] getAndroidFontRect() {
    	if (androidfontRect != null){
    		return androidfontRect;
    	}
    	else if (fontRect != null){
    		return new int[]{20, 300, 360, 80};
    	}
		return null;
    	
    }
    
    /**
     * Covers most parsed fields but leaves out name, url, version, originalFont, androidfontRect
     * and the custom colours.
     */
    @Override
    public String toString() {
        return "ImageAttrib [textMatrix=" + Arrays.toString(textMatrix)
                + ", font=" + font + ", fontSize=" + fontSize
                + ", oldTextStyle=" + oldTextStyle + ", capital=" + capital
                + ", shadowType=" + shadowType + ", fontColor=" + fontColor
                + ", fontRect=" + Arrays.toString(fontRect)
                + ", overlayPhoto=" + overlayPhoto + ", overlayPhoto2=" + overlayPhoto2
                + ", backgroundPhoto=" + backgroundPhoto
                + ", userPhotoMatrix=" + Arrays.toString(userPhotoMatrix)
                + ", userPhotoFilter=" + userPhotoFilter + ", defaultText="
                + defaultText + ", filteroverlay=" + filteroverlay + ", filteroverlay2=" + filteroverlay2
                + ", overlayPhotoMode=" + overlayPhotoMode + ", photoYOffset=" + photoYOffset
                + ", textLayer=" + textLayer + "]";
    }
}
