/*
 * Tests WebClient in an activity built by Robolectric, with a WebView whose evaluateJavascript
 * only records the script it is given. Link loads are always overridden. An outside activity is
 * started only when the package manager can resolve a VIEW intent for the link. When a page
 * finishes, scripts set the texts of two buttons and a version label in the page.
 */
package com.sydazo.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Scripts are collected here instead of run, so the test can compare their exact text and
     * order.
     */
    private final List<String> scripts = new ArrayList<String>();
    private final WebView view = new WebView(activity) {
        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            scripts.add(script);
        }
    };

    @Test
    public void linksOpenInAnAppThatTakesThem() {
        WebClient client = new WebClient();
        // No activity is registered for the link yet, so nothing starts even though the load is
        // overridden.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://shop.example/item"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/item"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser.example";
        info.activityInfo.name = "Browser";
        // Registering a resolver for this exact VIEW intent makes the same link open in that app
        // and not in the WebView.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        assertTrue(client.shouldOverrideUrlLoading(view, "https://shop.example/item"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://shop.example/item", started.getDataString());
    }

    @Test
    public void finishedPageGetsButtonTextsAndVersion() {
        WebClient client = new WebClient();
        // The texts hold a quote and a backslash, to show that each gets a backslash in front of
        // it inside the JavaScript string literal.
        client.setButtonString("Buy \"now\"", client.BUYBTN);
        client.setButtonString("See\\more", client.SEEMOREBTN);
        // The scripts arrive in a fixed order: the buy button, then the see-more element, then the
        // version code, which is 1.0 here.
        client.onPageFinished(view, "https://shop.example/item");
        assertEquals(Arrays.asList(
                "javascript:document.getElementById(\"buyBtn\").innerText = \"Buy \\\"now\\\"\";",
                "javascript:document.getElementById(\"seemoreDiv\").innerText = \"See\\\\more\";",
                "javascript:document.getElementById(\"versionCode\").innerText = \"1.0\";"), scripts);
    }
}
