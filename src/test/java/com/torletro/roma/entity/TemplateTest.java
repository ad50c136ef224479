/*
 * Robolectric tests, with native graphics so bitmaps really encode and decode, of the Template and
 * ImageAttrib entities. Parsed and hand-built templates are checked for Java serialization,
 * thumbnail lookup from files and drawables, share-URL building, attribute parsing and presets,
 * custom-text substitution with its bitmap cache, and category ordering. Templates come from three
 * sources: the catalog plist stream or the mh3 resource folder, both through templateManager, or
 * the template helper. The share-URL test changes the static Constants.TEMPLATE_OUTPUT_SIZE and
 * puts it back in a finally block, so later tests see the usual value.
 */
package com.torletro.roma.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.torletro.roma.templateManager.Constants;
import com.torletro.roma.templateManager.TemplateManagerTest;
import com.torletro.roma.templateManager.templateManager;
import com.torletro.roma.utils.CategoryComparator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a bare template with the given name whose default text "Hi %@" holds a placeholder,
     * so getText gives "Hi " until custom text is set.
     */
    private static Template template(String name) {
        return new Template(0, "Hi %@", "1", name, 0, null, 1);
    }

    /**
     * Writes a 10-pixel-wide JPEG of the given height; the thumbnail test tells files apart only
     * by their intrinsic height.
     */
    private static void jpg(File file, int height) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(10, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
    }

    /**
     * Round-trips a template through Java serialization in memory, so each assertion reads only
     * what survived writeObject and readObject.
     */
    private static Template copy(Template t) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(t);
        out.close();
        return (Template) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void serializesLoadedTemplatesWithTheirAttributes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Template sky = templateManager.parseTemplateXML(ctx, getClass().getResourceAsStream("/plist/catalog.plist")).get(1);
        sky.setCustomText("Bo");
        // Bitmap and Drawable are not Serializable, so the copy below succeeds only if the bitmap
        // and thumbnail set here are kept out of the stream.
        sky.setCustomBitmap("f", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        sky.setDrawableThumbnail(new ColorDrawable(Color.RED));
        Template back = copy(sky);
        assertEquals("Hi Bo", back.getText());
        assertEquals("bg.png", back.getImgAttributes().getBackgroundPhoto());
        Template full = templateManager.parseTemplateXML(ctx, TemplateManagerTest.folder("mh3"), "Birthday").get(0);
        assertEquals(full.getDefaultText(), copy(full).getDefaultText());
    }

    @Test
    public void thumbnailOfClosestHeightFileBeforeDrawable() throws Exception {
        File dir = tmp.newFolder();
        // There are two candidates named after the template, 60 and 30 pixels tall. Other.jpg at
        // 45 would be nearer to both requests, but it does not carry the name, so it must be
        // ignored.
        jpg(new File(dir, "Sky Blue_big.jpg"), 60);
        jpg(new File(dir, "Sky Blue_small.jpg"), 30);
        jpg(new File(dir, "Other.jpg"), 45);
        Template t = template("Sky Blue");
        t.enumerateThumbnail(dir.getPath(), "Sky Blue");
        // Enumerating a folder that does not exist must not drop the thumbnails already found.
        t.enumerateThumbnail(new File(dir, "missing").getPath(), "Sky Blue");
        // The nearest height wins: 40 is 10 from 30 and 20 from 60, while 50 is 10 from 60 and 20
        // from 30.
        assertEquals(30, t.getDrawableThumbnail(40).getIntrinsicHeight());
        assertEquals(60, t.getDrawableThumbnail(50).getIntrinsicHeight());

        // drawables named after the template, here the platform's own
        Context platform = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public String getPackageName() { return "android"; }
        };
        Template d = template("Star Big On");
        d.enumerateThumbnail(platform, "Star Big On");
        assertNotNull(d.getDrawableThumbnail(10));
        // Once matching files are found they take precedence over the drawable, so the 30-pixel
        // file is returned.
        d.enumerateThumbnail(dir.getPath(), "Sky Blue");
        assertEquals(30, d.getDrawableThumbnail(10).getIntrinsicHeight());
    }

    @Test
    public void shareUrlCarriesTextAndWebColours() {
        String base = "http://iaa80.sydazo.com/ic/servlet/GetPurchase?tid=";
        Template poem = template("Poem Color");
        // The '&' and the spaces in the text are form-encoded as '%26' and '+', like the space in
        // the tid value.
        poem.setCustomText("Hi & bye");
        poem.textWebColor = "FF0000";
        poem.bgWebColor = "00FF00";
        // For this name, parameter 0 is a fixed value and the custom text goes in parameter 1,
        // with the text colour sent as color0 and the background as color1.
        assertEquals(base + "Poem+Color&width=400&height=400&0=%3Cheart%3E&1=Hi+%26+bye&color0=FF0000&color1=00FF00", poem.getShareUrl());
        Template jersey = template("Baseball Jersey");
        jersey.setCustomText("Bo");
        jersey.textWebColor = "FF0000";
        // Here the text is parameter 0 and its colour is sent as color2; color1 is 000000 although
        // no background colour was set.
        assertEquals(base + "Baseball+Jersey&width=400&height=400&0=Bo&color2=FF0000&color1=000000", jersey.getShareUrl());
        // With a default text that is only the placeholder and no custom text, parameter 0 is
        // empty, and no colour parameters appear although textWebColor is set.
        Template star = new Template(0, "%@", "1", "Star", 0, null, 1);
        star.textWebColor = "FF0000";
        // The size is a shared static. With it at 800 the URL asks for 612 by 612, and the finally
        // block restores 400.
        Constants.TEMPLATE_OUTPUT_SIZE = 800;
        try {
            assertEquals(base + "Star&width=612&height=612&0=", star.getShareUrl());
        } finally {
            Constants.TEMPLATE_OUTPUT_SIZE = 400;
        }
    }

    @Test
    public void imageAttribParsingAndPresets() {
        ImageAttrib a = new ImageAttrib();
        // The same six numbers parse with ', ' between them but give null when the spaces are
        // missing.
        a.setTextMatrix("1, 0, 0, 1, 10, 20");
        assertArrayEquals(new float[] {1, 0, 0, 1, 10, 20}, a.getTextMatrix(), 0);
        a.setTextMatrix("1,0,0,1,10,20");
        assertNull(a.getTextMatrix());
        // Three numbers are too few, so both the raw rectangle and the converted one stay null.
        a.setFontRect("1 2 3");
        assertNull(a.getFontRect());
        assertNull(a.getAndroidFontRect());
        a.setFontRect("10 -20 30 40");
        assertArrayEquals(new int[] {20, 300, 360, 80}, a.getAndroidFontRect());
        // A mapped font name is replaced for rendering, while getOriginalFont keeps the name that
        // was set.
        a.setFont("Arial-BoldMT");
        assertEquals("Roboto-Black", a.getFont());
        assertEquals("Arial-BoldMT", a.getOriginalFont());
        // A size that is not a number gives null, and a null version falls back to 1.0.
        a.setFontSize("big");
        assertNull(a.getFontSize());
        a.setVersion(null);
        assertEquals(1.0, a.getVersion(), 0);

        // This preset name allows font colour changes only after finishSetup, which also fills in
        // its colours. The initial background is the fill colour with full alpha, so 9fd9fe
        // becomes 0xFF9FD9FE.
        a.setName("color border");
        assertFalse(a.canChangeFontColor());
        a.finishSetup();
        assertEquals("9fd9fe", a.getFillColor());
        assertEquals("15226E", a.getFontColor());
        assertEquals(0xFF9FD9FE, a.getInitialBgColor());
        assertTrue(a.canChangeFontColor());

        ImageAttrib b = new ImageAttrib();
        b.setName("Sticky Note");
        // A font colour set before finishSetup is kept even when it cannot be parsed, and its
        // initial int value is then 0.
        b.setFontColor("zz");
        b.finishSetup();
        assertEquals("zz", b.getFontColor());
        assertEquals(0, b.getInitialFontColor());
        ImageAttrib c = new ImageAttrib();
        c.setName("Plain");
        c.finishSetup();
        assertFalse(c.canChangeFillColor());
    }

    @Test
    public void textCustomTextServerTemplateAndCategoryOrder() {
        Template t = template("Any");
        assertEquals("Hi ", t.getText());
        // The '$' must stay literal, since a regex replacement string would read it as a group
        // reference.
        t.setCustomText("a$b");
        assertEquals("Hi a$b", t.getText());
        Bitmap cached = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        t.setCustomBitmap("f", cached);
        // Setting the same text again keeps the cached bitmap, and the cache keys match regardless
        // of case.
        t.setCustomText("a$b");
        assertSame(cached, t.getCachedBitmap("F"));
        // Changed text empties the cache and recycles the bitmaps it held; null text clears it as
        // well.
        t.setCustomText("c");
        assertNull(t.getCachedBitmap("f"));
        assertTrue(cached.isRecycled());
        t.setCustomBitmap("f", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        t.setCustomText(null);
        assertNull(t.getCachedBitmap("f"));

        // A template counts as a server template until its attributes carry an Android font rect;
        // an empty ImageAttrib does not change that.
        assertTrue(t.isServerTemplate());
        ImageAttrib a = new ImageAttrib();
        t.setImgAttributes(a);
        assertTrue(t.isServerTemplate());
        a.setAndroidFontRect("0 0 10 10");
        assertFalse(t.isServerTemplate());

        CategoryComparator order = new CategoryComparator();
        // Categories compare as numbers, since as strings "10" would sort before "2".
        assertTrue(order.compare(new Template(0, "", "3", "a", 0, null, 1), new Template(0, "", "1", "b", 0, null, 1)) > 0);
        assertTrue(order.compare(new Template(0, "", "10", "a", 0, null, 1), new Template(0, "", "2", "b", 0, null, 1)) > 0);
    }
}
