/*
 * Robolectric tests of helper utilities. They cover Util's network check, user photo loading and
 * resource-name cleanup, and MumphUtility's typeface lookup, with fonts told apart by measured
 * text width. They also cover MumphUtility.saveBitmap writing to the public Pictures folder, and
 * dbgImgSaver keeping one private copy of the last debug image. External storage state is switched
 * through ShadowEnvironment, and a temporary folder holds the photo and font files.
 */
package com.torletro.roma.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.torletro.mumph2.MumphUtility;
import com.torletro.mumph2.dbgImgSaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void networkUserPhotoAndResourceNames() throws Exception {
        // A null context is answered false. Robolectric starts with an active network, so the
        // check stays true until the shadow drops it.
        assertFalse(Util.hasNetworkConnection(null));
        assertTrue(Util.hasNetworkConnection(ctx));
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Util.hasNetworkConnection(ctx));

        File file = tmp.newFile("p.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The 5 by 7 PNG is read back by its height, and a missing file gives null.
        assertEquals(7, Util.loadUserPhoto(file.getPath()).getHeight());
        assertNull(Util.loadUserPhoto(file.getPath() + ".none"));
        // The name is lowercased, with the space and the hyphen turned into underscores.
        assertEquals("my_photo_1", Util.makeValidResourceName("My Photo-1"));
        assertNull(Util.makeValidResourceName(null));
    }

    /**
     * Typeface exposes no name, so fonts are compared by the width of a fixed string at 100 px.
     */
    private static float width(Typeface t) {
        Paint p = new Paint();
        p.setTextSize(100);
        p.setTypeface(t);
        return p.measureText("Hello World");
    }

    private File copyFont(String asset, File dir, String name) throws Exception {
        InputStream in = ctx.getAssets().open("fonts/" + asset + ".ttf");
        File f = new File(dir, name);
        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        return f;
    }

    @Test
    public void typefaceLookupOrder() throws Exception {
        float black = width(Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Black.ttf"));
        float slab = width(Typeface.createFromAsset(ctx.getAssets(), "fonts/robotoslab-regular.ttf"));
        float light = width(Typeface.createFromAsset(ctx.getAssets(), "fonts/robotoslablight.ttf"));
        // The three asset fonts must differ by more than a pixel, or the comparisons below prove
        // nothing.
        assertTrue(Math.abs(black - light) > 1 && Math.abs(slab - light) > 1);
        File dir = tmp.newFolder();
        // Every file placed in the folder holds the light font's bytes, so a width equal to light
        // means the folder copy was used.
        copyFont("robotoslablight", dir, "Roboto-Black.ttf");
        copyFont("robotoslablight", dir, "Custom.otf");
        copyFont("robotoslablight", dir, "FeltTipRoman-Bold.ttf");
        String base = dir.getPath();

        // A name that is also an asset comes from the assets even when the folder has a file of
        // that name. The second name is found although the asset's file name is lowercase.
        assertEquals(black, width(MumphUtility.getTypeface(ctx, "Roboto-Black", base)), 0.01);
        assertEquals(slab, width(MumphUtility.getTypeface(ctx, "RobotoSlab-Regular", base)), 0.01);
        // A name with no asset is loaded from the folder, here as .otf, even with a null context;
        // a folder without the file gives something else.
        assertEquals(light, width(MumphUtility.getTypeface(ctx, "Custom", base)), 0.01);
        assertEquals(light, width(MumphUtility.getTypeface(null, "Custom", base)), 0.01);
        assertNotEquals(light, width(MumphUtility.getTypeface(ctx, "Custom", "res/xml")), 0.01);
        // The folder's file for this name is not used, and the result is bold.
        Typeface felt = MumphUtility.getTypeface(ctx, "FeltTipRoman-Bold", base);
        assertNotEquals(light, width(felt), 0.01);
        assertTrue(felt.isBold());
    }

    @Test
    public void savesToPicturesAndKeepsDebugCopies() {
        // Mounted storage lets saveBitmap write into Pictures, where the file reads back at width
        // 6; removed storage means nothing is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        MumphUtility.saveBitmap(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888), "saved.png");
        assertEquals(6, BitmapFactory.decodeFile(new File(pictures, "saved.png").getPath()).getWidth());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MumphUtility.saveBitmap(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888), "not.png");
        assertFalse(new File(pictures, "not.png").exists());

        dbgImgSaver saver = new dbgImgSaver(ctx);
        Bitmap red = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        saver.saveDbgImg(red);
        Bitmap first = saver.getDbgImg();
        // The saver keeps its own copy rather than the caller's bitmap.
        assertNotSame(red, first);
        assertEquals(Color.RED, first.getPixel(2, 2));
        red.eraseColor(Color.BLUE);
        saver.saveDbgImg(red);
        // Saving again recycles the previous copy, so a bitmap from getDbgImg is valid only until
        // the next save.
        assertTrue(first.isRecycled());
        assertEquals(Color.BLUE, saver.getDbgImg().getPixel(2, 2));
    }
}
