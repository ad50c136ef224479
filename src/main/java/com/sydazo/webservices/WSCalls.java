/*
 * Builds URL-encoded form posts and sends each one on a new thread through one shared
 * AndroidHttpClient. A reply counts as success only when its JSON "status" equals "ok", ignoring
 * case. Any other status, an unparsable body or an exception becomes an error string. Exactly one
 * of isSuccess or isError is then posted to the main looper. The session cookie travels both ways
 * through the JSESSIONID preference.
 */
package com.sydazo.webservices;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;

import com.sydazo.entity.UserInfo;
import com.sydazo.interfaces.BackFromWS;
import com.sydazo.networkmanager.NetworkManager;
import com.sydazo.utils.LogService;
import com.sydazo.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The app's own calls to its service. Each posts off the main thread and answers on it; the
 * session cookie the service sets is kept under the "JSESSIONID" preference and sent back.
 */
public class WSCalls {

    private static final String TAG = WSCalls.class.getSimpleName();
    private static final String SESSION = "JSESSIONID";

    /**
     * Created when the class loads and shared by every call and thread.
     */
    private static final AndroidHttpClient sClient = AndroidHttpClient.newInstance("Android UserAgent");

    public static void login(Context context, String userName, String password, BackFromWS back) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", userName));
        params.add(new BasicNameValuePair("password", password));
        post(context, NetworkManager.getUriLogin(), params, back);
    }

    public static void facebookConnect(Context context, BackFromWS back) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The UserInfo getters never return null, so values that were never stored are sent as
        // empty strings.
        params.add(new BasicNameValuePair("firstname", UserInfo.getFbFirstName(context)));
        params.add(new BasicNameValuePair("lastname", UserInfo.getFbLastName(context)));
        params.add(new BasicNameValuePair("email", UserInfo.getFbEmail(context)));
        params.add(new BasicNameValuePair("fbid", UserInfo.getFbId(context)));
        post(context, NetworkManager.getUriFacebookConnect(), params, back);
    }

    private static void post(final Context context, final String uri, final List<NameValuePair> params,
                             final BackFromWS back) {
        // Built from the main looper, so the handler can be created on any thread and still
        // deliver its callbacks on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                String error;
                try {
                    HttpPost post = new HttpPost(uri);
                    // Read for each request, so a session saved from an earlier reply is sent with
                    // the next one.
                    String session = Preferences.getString(context, SESSION);
                    if (!session.isEmpty()) {
                        post.addHeader("Cookie", SESSION + "=" + session);
                    }
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    HttpResponse response = sClient.execute(post);
                    // The session is saved before the body is parsed, so the cookie is kept even
                    // when the body is not valid JSON.
                    keepSession(context, response);
                    reply = new JSONObject(EntityUtils.toString(response.getEntity()));
                    // optString returns "" for a missing status, which is not "ok" and so becomes
                    // an error.
                    String status = reply.optString("status");
                    // The error text is the reply's "reason", or the status itself when there is
                    // no reason. For example, {"status":"fail"} gives "fail", and {} gives "",
                    // which is still non-null and so still an error.
                    error = "ok".equalsIgnoreCase(status) ? null : reply.optString("reason", status);
                } catch (Exception e) {
                    LogService.err(TAG, "post " + uri, e);
                    error = e.toString();
                }
                // Copied into final locals because the anonymous Runnable can only capture final
                // or effectively final variables, and both originals are reassigned.
                final JSONObject data = reply;
                final String reason = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null reason means success, and isSuccess receives the parsed
                        // JSONObject.
                        if (reason == null) {
                            back.isSuccess(data);
                        } else {
                            back.isError(reason);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps only a cookie that starts exactly with "JSESSIONID=", taking its value up to the first
     * ';' or to the end. For example, "JSESSIONID=abc; Path=/" stores "abc". When several such
     * headers arrive, the last one wins.
     */
    private static void keepSession(Context context, HttpResponse response) {
        for (Header header : response.getHeaders("Set-Cookie")) {
            String cookie = header.getValue();
            if (cookie.startsWith(SESSION + "=")) {
                int end = cookie.indexOf(';');
                Preferences.putString(context, SESSION,
                        cookie.substring(SESSION.length() + 1, end < 0 ? cookie.length() : end));
            }
        }
    }
}
