/*
 * Renders and inspects templates from the mh3 test folder, the sunset sample and hand-built
 * dictionaries, reading single pixels and counting pixels of one colour to check each layer.
 * Templates come from templateManager.parseTemplateXML and are drawn through templateRenderer, or
 * directly by MumphTemplate3 and MumphTemplate. Several tests copy or edit a parsed attribute
 * dictionary and build a new template from it, to check how empty or missing entries are handled.
 * Graphics run natively, so the asserted pixel values come from real drawing.
 */
package com.torletro.mumph3;

import static com.torletro.roma.templateRenderer.TemplateRendererTest.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.torletro.mumph2.MumphGradient;
import com.torletro.mumph2.MumphTemplate;
import com.torletro.mumph2.MumphTemplateParser;
import com.torletro.roma.entity.Template;
import com.torletro.roma.templateManager.TemplateManagerTest;
import com.torletro.roma.templateManager.templateManager;
import com.torletro.roma.templateRenderer.templateRenderer;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MumphTemplatesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Parses the mh3 folder with identifier "0" and returns the first template in the list.
     */
    private Template full() throws Exception {
        return templateManager.parseTemplateXML(ctx, TemplateManagerTest.folder("mh3"), "0").get(0);
    }

    /**
     * A plain yellow 40x40 photo, so the photo's pixels are easy to pick out.
     */
    private static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.YELLOW);
        return photo;
    }

    @Test
    public void rendersMh3LayersWithChangeableColours() throws Exception {
        Template t = full();
        // Passes the user's text and two colours, green and blue, which the changeable layers pick
        // up in the checks below.
        templateRenderer r = new templateRenderer(ctx, new int[] {400, 400}, t, "Hello", Color.GREEN, Color.BLUE, false);
        r.setUserPhotoByBitmap(photo());
        // The photo is set before setupTemplate, and renderTemplate then draws into a 400x400
        // bitmap.
        r.setupTemplate(t);
        Bitmap out = r.renderTemplate();
        // Each point lands on a different layer: yellow is the photo, blue is one of the user's
        // colours, and more than 100 green pixels show the other user colour in use.
        assertEquals(Color.YELLOW, out.getPixel(20, 20));
        assertEquals(Color.RED, out.getPixel(20, 300));
        assertEquals(Color.BLUE, out.getPixel(380, 300));
        assertEquals(Color.BLACK, out.getPixel(380, 390));
        assertTrue(count(out, Color.GREEN) > 100);
        assertTrue(count(out, Color.CYAN) > 100);
        // the rendered template, photo and all, gives the photo's area
        assertEquals(new PointF(200, 200), t.getUserPhotoArea(new int[] {400, 400}).get(2));

        // a template whose colours are not changeable takes none from the user
        t = templateManager.parseTemplateXML(ctx, new File("example/sample/sunset").getAbsolutePath() + "/", "0").get(0);
        r = new templateRenderer(ctx, new int[] {400, 400}, t, "Hello", null, null, false);
        // With null colours, the corner pixel keeps the template's own colour.
        assertEquals(0xFFFA9632, r.renderTemplate().getPixel(10, 10));
    }

    @Test
    public void template3GivesItsRegionsAndDefaults() throws Exception {
        Template t = full();
        // Defaults and colours come from the parsed attributes, and the colours are read as six
        // hex digits with no leading sign.
        assertEquals("Default text", t.getDefaultText());
        assertTrue(t.containUserPhoto());
        assertEquals("FFFFFF", t.getFontColor());
        assertEquals("000080", t.getFillColor());
        // a text smaller than the default one is given the default text's area
        t.setCustomText("Default text");
        // The area starts at x -5, outside the frame, and runs past the 400 width on the other
        // side.
        int[] area = t.getTextHighlightArea(new int[] {400, 400});
        assertArrayEquals(new int[] {-5, 97, 410, 178}, area);
        t.setCustomText("Hi");
        assertArrayEquals(area, t.getTextHighlightArea(new int[] {400, 400}));
        // A longer text changes the second value from 97 to 95 and the fourth from 178 to 182,
        // while the first and third stay the same.
        t.setCustomText("A much longer greeting for everyone");
        assertArrayEquals(new int[] {-5, 95, 410, 182}, t.getTextHighlightArea(new int[] {400, 400}));

        // A MumphTemplate3 built from the parsed template's attributes and image path, so it can
        // be checked against them.
        MumphTemplate3 mt = new MumphTemplate3("Full", t.getTemplateAttributes(), t.getImagePath(), ctx.getPackageName(), ctx);
        assertEquals("Default text", mt.getDefaultStrings());
        // In a 400x400 frame the text region's first point has y 100 and its third point has x
        // 400; no photo region exists until a photo has been rendered.
        PointF[] region = mt.getTextRegionPoints(400, 400);
        assertEquals(100, region[0].y, 0.01);
        assertEquals(400, region[2].x, 0.01);
        assertNull(mt.getPhotoRegionPoints(400, 400));
        // Rendering with a photo is what gives getPhotoRegionPoints a result afterwards.
        mt.renderTemplateAtSize(400, 400, "Hi", new ArrayList<Bitmap>(Arrays.asList(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888))));
        // a 40x20 photo fills the region's width and half its height
        assertEquals(new PointF(200, 150), mt.getPhotoRegionPoints(400, 400)[2]);

        // a virtual layer with no layers of its own draws nothing, and the others draw as before
        Map<String, Object> dict = new HashMap<String, Object>(t.getTemplateAttributes());
        // The attribute map and its vlayers list are copied before the edit, so the parsed
        // template keeps its own list.
        ArrayList<Object> vlayers = new ArrayList<Object>((ArrayList<Object>) dict.get("vlayers"));
        vlayers.add(Collections.singletonMap("layertype", "bklayer"));
        dict.put("vlayers", vlayers);
        mt = new MumphTemplate3("Full", dict, t.getImagePath(), ctx.getPackageName(), ctx);
        // Red at (20, 300), as in the earlier render, shows that the extra layer draws nothing
        // over it.
        assertEquals(Color.RED, mt.renderTemplateAtSize(400, 400, "Hi", new ArrayList<Bitmap>(Arrays.asList(photo()))).getPixel(20, 300));
    }

    @Test
    public void parsesEmptyDictsAndSortsGradientStops() throws Exception {
        // an empty dict in an array leaves the entries after the array in place
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        // Locations are given as 0.5, 0, 0 against red, green and blue, so red is the stop set at
        // 0.5.
        xpp.setInput(new StringReader("<plist><dict><key>layers</key><array><dict/></array><key>gradient</key><dict>"
                + "<key>colors</key><array><string>FF0000</string><string>00FF00</string><string>0000FF</string></array>"
                + "<key>locations</key><array><string>0.5</string><string>0</string><string>0</string></array>"
                + "<key>sx</key><string>0</string><key>sy</key><string>0</string><key>ex</key><string>1</string><key>ey</key><string>0</string>"
                + "</dict></dict></plist>"));
        MumphTemplateParser parser = new MumphTemplateParser();
        parser.parse(xpp);
        // getDict gives the outer dict, and the gradient is read from it as a nested map.
        Map<String, Object> gradient = (Map<String, Object>) parser.getDict().get("gradient");

        // unsorted stops, two of them at 0: past 0.5 the gradient keeps the colour set there
        Bitmap bar = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        bar.eraseColor(Color.BLACK);
        // The bar starts black, so red at x 90 shows the gradient painted there and held at red
        // past 0.5.
        assertEquals(Color.RED, new MumphGradient(gradient, ctx).drawInBitmap(bar).getPixel(90, 5));
    }

    @Test
    public void rendersV2MumphTemplate() throws Exception {
        String folder = TemplateManagerTest.folder("mh3");
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        // The plist is read from test resources on the classpath, while the folder path supplies
        // the template's images.
        xpp.setInput(getClass().getResourceAsStream("/mh3/v2.mh2"), null);
        MumphTemplateParser parser = new MumphTemplateParser();
        // parse reports success, and the template is built from the dict it produced.
        assertTrue(parser.parse(xpp));
        MumphTemplate mt = new MumphTemplate("V2", parser.getDict(), folder, ctx.getPackageName(), ctx);
        Bitmap out = mt.renderTemplateAtSize(400, 400, "Hello there");
        // Red at (20, 100), black near the bottom-right corner and more than 100 green pixels each
        // show a different layer drawn.
        assertEquals(Color.RED, out.getPixel(20, 100));
        assertEquals(Color.BLACK, out.getPixel(380, 390));
        assertTrue(count(out, Color.GREEN) > 100);

        // a bevel with no gradient of its own leaves the text for the layers after it
        Map<String, Object> dict = parser.getDict();
        ArrayList<Object> layers = (ArrayList<Object>) dict.get("layers");
        // The first layer is replaced by a bevel with an empty settings map, and the renders below
        // use this changed dict.
        layers.set(0, Collections.singletonMap("bevel", new HashMap<String, Object>()));
        out = new MumphTemplate("V2", dict, folder, ctx.getPackageName(), ctx).renderTemplateAtSize(400, 400, "Hello there");
        assertTrue(count(out, Color.GREEN) > 100);

        // with no layers of its own it draws its default contour layers
        dict.remove("layers");
        out = new MumphTemplate("V2", dict, folder, ctx.getPackageName(), ctx).renderTemplateAtSize(400, 400, "Hello there");
        // More than 100 pixels of rgb(188, 172, 134) show that the default contour layers were
        // drawn.
        assertTrue(count(out, Color.rgb(188, 172, 134)) > 100);
    }
}
