/*
 * Loads bitmaps and fonts from app resources and assets or from files under a base path, parses
 * space-separated points, and writes bitmaps as PNG files. The base path "res/xml" (any case)
 * marks packaged content: getDrawableRes then looks up a drawable by name, and getTypeface skips
 * file lookups. getTypeface walks a fixed chain of candidates: assets first, then files, then a
 * system font built from the name. Its private helpers turn every creation exception into null so
 * the chain can move on.
 */
package com.torletro.mumph2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MumphUtility {
    /**
     * With basePath "res/xml" the name is lowercased and cut at its first '.' to form a drawable
     * resource name, e.g. "Frame.PNG" becomes "frame"; the name must contain a '.', or substring
     * throws. Any other basePath decodes the file basePath/resName, and BitmapFactory returns null
     * if that fails.
     */
    public static Bitmap getDrawableRes(Context cont, String resName, String basePath, String appPackageName) {
        Bitmap drawableBmp = null;
        if (basePath.equalsIgnoreCase("res/xml")) {
            Resources res = cont.getResources();
            resName = resName.toLowerCase();
            int iExt = resName.indexOf('.');
            resName = resName.substring(0, iExt);
            int resIdx = res.getIdentifier(resName, "drawable", appPackageName);
            drawableBmp = BitmapFactory.decodeResource(res, resIdx);
        } else {
            String backFullPath = String.format("%s/%s", basePath, resName);
            drawableBmp = BitmapFactory.decodeFile(backFullPath);
            return drawableBmp;
        }
        return drawableBmp;
    }

    /**
     * Returns the first candidate that loads: asset .ttf with the given name, then its lowercase
     * form; asset .otf likewise; the same four as files under basePath; and finally a system
     * typeface parsed from the name. Assets are skipped when cont is null, and files when basePath
     * is null or "res/xml".
     */
    public static Typeface getTypeface(Context cont, String fontName, String basePath) {
        Typeface typeFace;

        // Check if we need to try TTF for this font.
        boolean bTryTTF = true;
        // This one name never tries .ttf, in assets or in files; it goes straight to .otf.
        if (fontName.equals("FeltTipRoman-Bold")) {
            bTryTTF = false;
        }

        // Check if we need to try OTF for this font.
        boolean bTryOTF = true;

        // Check if we need to try the lower-case font name for this font.
        boolean bTryLowerCase = true;
        String fontNameLowerCase = fontName.toLowerCase();
        // An already lowercase name would only repeat the same lookup, so the second try is
        // skipped.
        if (fontName.equals(fontNameLowerCase)) {
            bTryLowerCase = false;
        }

        if (cont != null) {
            // Try actual font name (in asset).
            if (bTryTTF) {
                String fontExt = ".ttf";
                typeFace = createTypefaceFromAsset(cont, fontName, fontExt);
                if (typeFace != null)
                    return typeFace;
                // Try lower-case name (in asset).
                if (bTryLowerCase) {
                    typeFace = createTypefaceFromAsset(cont, fontNameLowerCase, fontExt);
                    if (typeFace != null)
                        return typeFace;
                }
            }

            // Try actual font name (in asset).
            if (bTryOTF) {
                String fontExt = ".otf";
                typeFace = createTypefaceFromAsset(cont, fontName, fontExt);
                if (typeFace != null)
                    return typeFace;
                // Try lower-case name (in asset).
                if (bTryLowerCase) {
                    typeFace = createTypefaceFromAsset(cont, fontNameLowerCase, fontExt);
                    if (typeFace != null)
                        return typeFace;
                }
            }
        }

        // Try TTF/OTF (in file).
        if (basePath != null && !basePath.equalsIgnoreCase("res/xml")) {
            if (bTryTTF) {
                String fontExt = ".ttf";
                typeFace = createTypefaceFromFile(fontName, fontExt, basePath);
                if (typeFace != null)
                    return typeFace;
                // Try lower-case name (in file).
                if (bTryLowerCase) {
                    typeFace = createTypefaceFromFile(fontNameLowerCase, fontExt, basePath);
                    if (typeFace != null)
                        return typeFace;
                }
            }

            if (bTryOTF) {
                String fontExt = ".otf";
                typeFace = createTypefaceFromFile(fontName, fontExt, basePath);
                if (typeFace != null)
                    return typeFace;
                // Try lower-case name (in file).
                if (bTryLowerCase) {
                    typeFace = createTypefaceFromFile(fontNameLowerCase, fontExt, basePath);
                    if (typeFace != null)
                        return typeFace;
                }
            }
        }

        // Parse font name.
        typeFace = createSystemTypeface(fontName);
        return typeFace;
    }

    /**
     * Looks for fonts/<name><ext> in the app assets, e.g. "fonts/Arial.ttf"; a missing or
     * unreadable asset throws inside createFromAsset and becomes null.
     */
    private static Typeface createTypefaceFromAsset(Context cont, String fontName, String fontExt) {
        Resources res = cont.getResources();
        String fontNamePath = "fonts/";
        fontNamePath += fontName;
        fontNamePath += fontExt;
        Typeface typeFace = null;
        try {
            typeFace = Typeface.createFromAsset(res.getAssets(), fontNamePath);
        } catch (Exception e) {
            typeFace = null;
        }

        return typeFace;
    }

    private static Typeface createTypefaceFromFile(String fontName, String fontExt, String basePath) {
        // Builds <basePath>/<name><ext>, e.g. basePath "base" with "Arial" and ".otf" gives
        // "base/Arial.otf".
        String fontNameFullPath = String.format("%s/%s%s", basePath, fontName, fontExt);
        Typeface typeFace = null;
        try {
            typeFace = Typeface.createFromFile(fontNameFullPath);
        } catch (Exception e) {
            typeFace = null;
        }

        return typeFace;
    }

    private static Typeface createSystemTypeface(String fontName) {
        String fontFamily;
        int fontStyle;
        // Only the first '-' splits family from style: "Helvetica-BoldItalic" gives family
        // "Helvetica" with BOLD_ITALIC, "Serif-Light" gives "Serif" with NORMAL, and a name with
        // no '-' is used whole as the family.
        int styleIndex = fontName.indexOf('-');
        if (-1 == styleIndex) {
            fontFamily = fontName;
            fontStyle = Typeface.NORMAL;
        } else {
            fontFamily = fontName.substring(0, styleIndex);
            // Style name follows the '-' separator.
            String styleName = fontName.substring(styleIndex + 1);
            if (styleName.equalsIgnoreCase("Bold")) {
                fontStyle = Typeface.BOLD;
            } else if (styleName.equalsIgnoreCase("BoldItalic")) {
                fontStyle = Typeface.BOLD_ITALIC;
            } else if (styleName.equalsIgnoreCase("Italic")) {
                fontStyle = Typeface.ITALIC;
            } else {
                fontStyle = Typeface.NORMAL;
            }
        }
        Typeface typeFace = null;
        try {
            typeFace = Typeface.create(fontFamily, fontStyle);
        } catch (Exception e) {
            typeFace = null;
        }
        return typeFace;
    }

    public static PointF parsePoint(String pPoint) {
        if (pPoint != null) {
            // The -1 limit keeps empty fields, so "3.5 7" gives (3.5, 7) while "3.5  7" yields an
            // empty second field and a NumberFormatException; fewer than two fields throws
            // ArrayIndexOutOfBoundsException and extra fields are ignored.
            String[] strPoint = pPoint.split(" ", -1);
            return new PointF(Float.parseFloat(strPoint[0]), Float.parseFloat(strPoint[1]));
        } else
            return null;
    }

    public static void saveBitmap(Bitmap bmp, String fileName) {
        String state;
        state = Environment.getExternalStorageState();
        // Writes only when external storage is mounted; otherwise the call does nothing and
        // reports nothing.
        boolean mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
        if (mExternalStorageWriteable) {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(path, fileName);
            // Encode the file as a PNG image.
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(file);
                // PNG is lossless, so compress ignores the quality value 90. Failures are printed,
                // not thrown, and a file of the same name in Pictures is overwritten.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, outStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is null only if opening the file failed, so close runs only on an
                // opened stream.
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
