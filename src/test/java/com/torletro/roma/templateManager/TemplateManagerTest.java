/*
 * Robolectric tests of templateManager's static parsing and lookup. parseTemplateXML reads either
 * a plist stream or a folder path plus a category. Every parse also feeds the static template list
 * that getTemplateList and getTemplateListByCategory serve. Static settings such as the default
 * template version and premium skipping are set around a parse and put back afterwards, in a
 * finally block where an assertion could intervene, because other tests share them.
 */
package com.torletro.roma.templateManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torletro.roma.entity.ImageAttrib;
import com.torletro.roma.entity.Template;
import com.torletro.roma.entity.Template3;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Resolves a classpath folder to a file path ending in the separator, which is the form the
     * folder variant of parseTemplateXML is given; other test classes reuse it.
     */
    public static String folder(String name) throws Exception {
        return new File(TemplateManagerTest.class.getResource("/" + name).toURI()).getPath() + File.separator;
    }

    static List<String> names(List<Template> list) {
        List<String> names = new ArrayList<String>();
        for (Template t : list) names.add(t.getName());
        return names;
    }

    @Test
    public void catalogStreamGivesEveryCategoryButOneInOrder() throws Exception {
        // The default version applies to this parse only; entries without their own version get 3,
        // as the version assertion below shows.
        templateManager.setDefaultTempalteVersion(3);
        ArrayList<Template> list = templateManager.parseTemplateXML(ctx, getClass().getResourceAsStream("/plist/catalog.plist"));
        templateManager.setDefaultTempalteVersion(1);
        // One category in the catalog yields nothing, and the order follows the stream.
        assertEquals(Arrays.asList("Party", "Sky Blue", "Gold Star"), names(list));
        assertEquals(Arrays.asList("0", "2", "2"), Arrays.asList(list.get(0).getCategory(), list.get(1).getCategory(), list.get(2).getCategory()));
        list.get(0).setCustomText("Bo");
        list.get(1).setCustomText("Bo");
        // The first entry's default text is just the placeholder, so custom text replaces all of
        // it.
        assertEquals("Bo", list.get(0).getText());
        assertEquals("Hi Bo", list.get(1).getText());
        ImageAttrib a = list.get(1).getImgAttributes();
        assertEquals(40f, a.getFontSize(), 0);
        assertEquals(Integer.valueOf(1), a.getCapital());
        assertEquals("bg.png", a.getBackgroundPhoto());
        assertEquals(3.0, a.getVersion(), 0);
        assertFalse(list.get(1).isPremium());
        assertTrue(list.get(2).isPremium());

        // With premium skipping on, the premium entry is left out of the result.
        templateManager.setSkipPremiumTemplate(true);
        try {
            list = templateManager.parseTemplateXML(ctx, getClass().getResourceAsStream("/plist/catalog.plist"));
            assertEquals(Arrays.asList("Party", "Sky Blue"), names(list));
        } finally {
            templateManager.setSkipPremiumTemplate(false);
        }
        // A stream that is not a plist gives null rather than an empty list.
        assertNull(templateManager.parseTemplateXML(ctx, new ByteArrayInputStream("<html><body>no</body></html>".getBytes())));
    }

    @Test
    public void folderGivesItsPlistItsMh3OrItself() throws Exception {
        String plistFolder = folder("plist");
        // A non-numeric category such as Fun becomes "0" on every template, while a numeric one
        // like "7" is kept. Each template also takes the folder as its image path and the version
        // from the folder's plist.
        ArrayList<Template> list = templateManager.parseTemplateXML(ctx, plistFolder, "Fun");
        // Parsing the folder orders the templates differently from parsing the stream.
        assertEquals(Arrays.asList("Sky Blue", "Gold Star", "Party"), names(list));
        for (Template t : list) {
            assertEquals("0", t.getCategory());
            assertEquals(plistFolder, t.getImagePath());
            assertEquals(2.0, t.getVersion(), 0);
            assertFalse(t.isPremium());
        }
        assertEquals("7", templateManager.parseTemplateXML(ctx, plistFolder, "7").get(0).getCategory());
        File two = tmp.newFolder("Two");
        Files.copy(new File(plistFolder, "catalog.plist").toPath(), new File(two, "a.plist").toPath());
        Files.copy(new File(plistFolder, "catalog.plist").toPath(), new File(two, "b.plist").toPath());
        // Every plist in a folder is read, so two copies of the three-template catalog give 6.
        assertEquals(6, templateManager.parseTemplateXML(ctx, two.getPath() + File.separator, "Fun").size());

        // An mh3 folder gives a Template3 whose category is kept as given, even though it is not a
        // number.
        list = templateManager.parseTemplateXML(ctx, folder("mh3"), "Birthday");
        assertEquals(1, list.size());
        assertTrue(list.get(0) instanceof Template3);
        assertEquals("Full", list.get(0).getName());
        assertEquals("Birthday", list.get(0).getCategory());

        // A folder with no plist or mh3 gives one template named after the folder itself; a folder
        // that does not exist gives null.
        File bare = tmp.newFolder("Plain Frame");
        list = templateManager.parseTemplateXML(ctx, bare.getPath() + File.separator, "3");
        assertEquals(Arrays.asList("Plain Frame"), names(list));
        assertNull(templateManager.parseTemplateXML(ctx, bare.getPath() + "/missing/", "3"));
    }

    @Test
    public void listsAllTemplatesAndByCategory() throws Exception {
        // Parsing adds to the static list, so the lookup below finds the mh3 template.
        templateManager.parseTemplateXML(ctx, folder("mh3"), "Listed Cat");
        // Category lookup ignores case, and an empty category returns the whole list.
        List<Template> byCategory = templateManager.getTemplateListByCategory("listed CAT");
        assertEquals(Arrays.asList("Full"), names(byCategory));
        assertTrue(templateManager.getTemplateList().contains(byCategory.get(0)));
        assertEquals(templateManager.getTemplateList(), templateManager.getTemplateListByCategory(""));
    }
}
