/*
 * Runs one render pass as a JUnit test under Robolectric with native graphics, so Bitmap drawing
 * and PNG encoding work without a device. Every setting comes from a system property and falls
 * back to a default when it is absent.
 */
package com.torletro.example;

import android.content.Context;
import android.graphics.Bitmap;

import com.torletro.roma.entity.Template;
import com.torletro.roma.templateManager.templateManager;
import com.torletro.roma.templateRenderer.templateRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The library's example, with Robolectric as the host: loads the template folder given by
 * -Dfolder, renders its first template at 400x400 with -Dtext (and the photo -Dphoto, when given)
 * and writes the PNG to -Dout. Run on demand with -Dtest=RenderExample (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderExample {

	@Test
	public void render() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Made absolute and given a trailing separator. The relative default resolves against the
		// working directory of the test run.
		String folder = new File(System.getProperty("folder", "example/sample/sunset")).getAbsolutePath() + File.separator;
		ArrayList<Template> templates = templateManager.parseTemplateXML(context, folder, "0");
		// If the folder yields no templates, get(0) throws IndexOutOfBoundsException and the test
		// fails.
		Template template = templates.get(0);
		// The text is set before the renderer is built, because the constructor is handed
		// template.getText().
		template.setCustomText(System.getProperty("text", "Hello"));

		templateRenderer renderer = new templateRenderer(context, new int[] {400, 400}, template, template.getText(),
				template.getDefaultFontColor(), template.getDefaultBgColor(), false);
		// System.getProperty returns null when -Dphoto is absent, so null is passed in that case.
		renderer.setUserPhotoPath(System.getProperty("photo"));
		renderer.setupTemplate(template);
		Bitmap image = renderer.renderTemplate();

		// The directory of the default target must already exist, or FileOutputStream throws.
		String out = System.getProperty("out", "target/example.png");
		FileOutputStream stream = new FileOutputStream(out);
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println(template.getName() + " -> " + new File(out).getAbsolutePath());
	}
}
