/*
 * Sends every link followed in the WebView to an external activity when one can handle it. After
 * each page load, it writes the two stored button texts and the app version into page elements
 * found by id. setButtonString must be called before loading finishes, or a missing text is
 * written as "null".
 */
package com.sydazo.webservices;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydazo.utils.Util;

import java.util.List;

/**
 * Opens links from the webview in external apps and fills in button texts once a page is loaded
 */
public class WebClient extends WebViewClient{

    private String mBtnTextBuy, mBtnTextSeemore;
    /**
     * Public, non-final selector values for setButtonString; any other value is ignored.
     */
    public int BUYBTN = 0, SEEMOREBTN = 1;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
        boolean urlHandled = false;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        final PackageManager packageManager = view.getContext().getPackageManager();
        // Lists the activities that can handle a VIEW intent for the URL. With an empty list
        // nothing is started.
        List<ResolveInfo> list = packageManager.queryIntentActivities(i, 0);

        if(list.size()>0) {
            urlHandled = true;
        }
        if (urlHandled) {
            view.getContext().startActivity(i);
        }
        // Returns true even when no app was found, so the WebView itself never navigates to these
        // links.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url){
        // older versions have no evaluateJavascript
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
            view.loadUrl("javascript:document.getElementById(\"buyBtn\").innerText = \"" + escapeJs(mBtnTextBuy) + "\";");
            view.loadUrl("javascript:document.getElementById(\"seemoreDiv\").innerText = \"" + escapeJs(mBtnTextSeemore) + "\";");
            //setting version code
            view.loadUrl("javascript:document.getElementById(\"versionCode\").innerText = \"" + escapeJs(Util.getVersionName(view.getContext())) +"\";");

        }else {
            view.evaluateJavascript("javascript:document.getElementById(\"buyBtn\").innerText = \"" + escapeJs(mBtnTextBuy) + "\";", null);
            view.evaluateJavascript("javascript:document.getElementById(\"seemoreDiv\").innerText = \"" + escapeJs(mBtnTextSeemore) + "\";", null);
            //setting version code
            view.evaluateJavascript("javascript:document.getElementById(\"versionCode\").innerText = \"" + escapeJs(Util.getVersionName(view.getContext())) + "\";", null);
        }
    }

    // makes text safe to place inside a double-quoted JavaScript string
    private static String escapeJs(String text){
        // String.valueOf turns null into the text "null". Backslashes are doubled first so that
        // the backslashes added for quotes and line breaks are not doubled again. For example, a"b
        // becomes a\"b.
        return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The last call for each button wins, and only the next page load picks it up.
     */
    public void setButtonString(String text, int which){
        if(which == BUYBTN){
            mBtnTextBuy = text;
        }else if(which == SEEMOREBTN){
            mBtnTextSeemore = text;
        }
    }

}
