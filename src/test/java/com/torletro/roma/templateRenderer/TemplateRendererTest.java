/*
 * Renders templates through templateRenderer at 400 by 400 with native graphics and checks the
 * pixels. It covers a plist template's background, user photo, overlay and text layers, how the
 * photo is sourced and fitted, and how the text layer, matrix and box change the result. A version
 * 2 template from the plist folder is rendered too. Exact colours are read at chosen points, while
 * text, whose edges blend, is measured with count. Attribute changes made to the shared sky
 * template carry into every later render.
 */
package com.torletro.roma.templateRenderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.torletro.roma.entity.Template;
import com.torletro.roma.templateManager.TemplateManagerTest;
import com.torletro.roma.templateManager.templateManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateRendererTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Pixels whose channels are each within 40 of the colour's. */
    public static int count(Bitmap b, int color) {
        // The tolerance and the alpha floor let antialiased text edges count without picking up
        // half-transparent pixels.
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 40 && Color.alpha(p) > 200) n++;
            }
        return n;
    }

    private Bitmap render(Template t, Integer font, Integer bg, Bitmap photo, String path, int blankRes) {
        // The arguments after the text are the colours used for text and background, where null
        // passes none. The photo bitmap, photo path and blank resource are set before
        // setupTemplate, and renderTemplate then draws.
        templateRenderer r = new templateRenderer(ctx, new int[] {400, 400}, t, "hey", font, bg, false);
        if (photo != null) r.setUserPhotoByBitmap(photo);
        r.setUserPhotoPath(path);
        r.setBlankUserImageResourceId(blankRes);
        r.setupTemplate(t);
        return r.renderTemplate();
    }

    @Test
    public void rendersPlistTemplateLayersTextAndAreas() throws Exception {
        Template sky = templateManager.parseTemplateXML(ctx, getClass().getResourceAsStream("/plist/catalog.plist")).get(1);
        // Points the template at the folder that holds its layer images.
        sky.setImagePath(TemplateManagerTest.folder("plist"));
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.YELLOW);

        // v1: background, photo, overlay (multiply: white keeps what is under it), text on top
        Bitmap out = render(sky, Color.MAGENTA, null, photo, null, 0);
        // Sample points: the top right is background blue, the bottom row is black, and inside the
        // photo area the photo's yellow shows.
        assertEquals(Color.BLUE, out.getPixel(300, 100));
        assertEquals(Color.BLACK, out.getPixel(300, 390));
        assertEquals(Color.YELLOW, out.getPixel(100, 220));
        assertTrue(count(out, Color.MAGENTA) > 100);
        // The text box and the photo-area corner are reported in output pixels for a 400 by 400
        // canvas.
        assertArrayEquals(new int[] {0, 240, 400, 80}, sky.getTextHighlightArea(new int[] {400, 400}));
        assertEquals(new PointF(200, 400), sky.getUserPhotoArea(null).get(2));

        File file = tmp.newFile("photo.png");
        FileOutputStream stream = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        // A photo loaded from a file path renders the same as the bitmap.
        assertEquals(Color.YELLOW, render(sky, Color.MAGENTA, null, null, file.getPath(), 0).getPixel(100, 220));
        // With no photo, the blank resource is drawn in the photo area instead of leaving the
        // background.
        assertNotEquals(Color.BLUE, render(sky, Color.MAGENTA, null, null, null, android.R.drawable.star_big_on).getPixel(100, 300));
        // a photo as wide as the output but less tall is cropped to a square too, not drawn wide
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.YELLOW);
        // Cropped to a square, the 400 by 200 photo does not reach x 250, so background blue shows
        // there.
        assertEquals(Color.BLUE, render(sky, Color.MAGENTA, null, wide, null, 0).getPixel(250, 220));
        // a photo already at the output size is drawn as given and left to the caller
        Bitmap full = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        full.eraseColor(Color.YELLOW);
        assertEquals(Color.YELLOW, render(sky, Color.MAGENTA, null, full, null, 0).getPixel(100, 220));
        // The given full-size bitmap must not be recycled by the renderer.
        assertFalse(full.isRecycled());

        // the text layer moved under the background is hidden
        sky.getImgAttributes().setTextLayer("0");
        assertEquals(0, count(render(sky, Color.MAGENTA, null, photo, null, 0), Color.MAGENTA));
        // a text matrix that shrinks the text to nothing draws no text; the rest still renders
        sky.getImgAttributes().setTextLayer("9");
        sky.getImgAttributes().setTextMatrix("0, 0, 0, 0, 0, 0");
        out = render(sky, Color.MAGENTA, null, photo, null, 0);
        assertEquals(0, count(out, Color.MAGENTA));
        assertEquals(Color.YELLOW, out.getPixel(100, 220));
        // with no text box there is no text layer to move: the photo stays over the background
        sky.getImgAttributes().setAndroidFontRect(null);
        assertEquals(Color.YELLOW, render(sky, Color.MAGENTA, null, photo, null, 0).getPixel(100, 220));

        // v2 layout: the folder's plist says version 2
        Template gold = templateManager.parseTemplateXML(ctx, TemplateManagerTest.folder("plist"), "2").get(1);
        // No text colour is passed here, so the red counted comes from the template's own data.
        out = render(gold, null, Color.WHITE, null, null, 0);
        assertTrue(count(out, Color.RED) > 100);
        // The version 2 layout reports a different text box for the same canvas.
        assertArrayEquals(new int[] {25, 25, 350, 75}, gold.getTextHighlightArea(new int[] {400, 400}));
    }
}
