/*
 * Sends the init request and reports the parsed reply through a callback. run gets the reply
 * entity from getEntity, wraps it in InitResponse and, on OK, passes the returned domains to
 * NetworkManager. On a test server it runs once more, with mInitTestServer switching getEntity to
 * NetworkManager.getUriInit. A non-OK status becomes a ResponseError carrying the status and no
 * exception; any thrown exception becomes one carrying the exception and no status.
 */
package com.sydazo.networkmanager.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.sydazo.awesome.R;
import com.sydazo.networkmanager.Language;
import com.sydazo.networkmanager.NetworkManager;
import com.sydazo.utils.LogService;
import com.sydazo.utils.Preferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class InitTask extends InfoTask
{
    private static final String TAG = InitTask.class.getSimpleName();

    public interface Callback extends IAsyncTaskResultCallback<InitResponse, ResponseError, Void>
    {}

    private final Context mContext;
    private final NetworkManager mManager;
    private final Callback mCallback;
    /**
     * False for the first pass. It is set true before the repeat call and never reset, so a later
     * run on the same instance goes straight to getUriInit and then completes.
     */
    private boolean mInitTestServer;

    public InitTask(Context context, NetworkManager manager, Callback callback)
    {
        mContext = context;
        mManager = manager;
        mCallback = callback;
        mInitTestServer = false;
    }

    @Override
    public void run()
    {
        LogService.log(TAG, "run");

        try
        {
            HttpEntity entity = getEntity();
            InitResponse response = new InitResponse(entity);
            LogService.log(TAG, "response: " + response.toString());
            NetworkManager.ResponseStatus status = response.getStatus();

            if (status != NetworkManager.ResponseStatus.OK)
            {
                LogService.log(TAG, "error");
                // Status set, exception null: the server answered but not with OK.
                ResponseError responseError = new ResponseError(status, null);
                mCallback.error(responseError);
            }
            else
            {
                // Done before the repeat call, so the second pass runs after NetworkManager holds
                // the new domains.
                NetworkManager.updateUriDomain(response.getProductiondomain(), response.getTestbeddomain());

                // On the test server, init once more against the updated test domain
                if(true == NetworkManager.isTestServer() && false == mInitTestServer)
                {
                    // Setting the flag before recursing stops the recursion after one extra pass.
                    // The inner call catches its own exceptions and calls the callback itself, so
                    // complete or error is called once, and the outer call then just returns.
                    mInitTestServer = true;
                    run();
                }
                else
                {
                    LogService.log(TAG, "call mCallback.complete()");
                    mCallback.complete(response);
                }
            }
        }
        catch (Exception e)
        {
            LogService.err(TAG, "called mCallback.error, Exception: ", e);
            // Exception set, status null: covers network, URI, parse and JSON failures, plus any
            // runtime exception.
            ResponseError responseError = new ResponseError(null, e);
            mCallback.error(responseError);
        }
        finally
        {
            LogService.log(TAG, "finally");
        }
    }

    private HttpEntity getEntity() throws URISyntaxException, UnsupportedEncodingException, IOException
    {
        android.content.Context context = mContext;
        HttpPost httppost = new HttpPost();
        // URI by case: production first pass uses URI_INIT; test-server first pass is overridden
        // below to TEST_URI_INIT; the second pass uses getUriInit.
        String uri = "";
        if (true == mInitTestServer)
        {
            uri = NetworkManager.getUriInit();
        }
        else
        {
            uri = NetworkManager.URI_INIT;
        }

        if(!(mInitTestServer) && true == NetworkManager.isTestServer())
        {
            uri = NetworkManager.TEST_URI_INIT;
        }

        httppost.setURI(new URI(uri));
        LogService.log(TAG, "uri: " + uri);

        // NetworkManager adds the platform, product, version and version-type fields; the rest are
        // added here from the device, resources and manager.
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String deviceId = Preferences.getDeviceID(context);
        NetworkManager.addPlatformProductVersionAndType(params);
        params.add(new BasicNameValuePair("phoneid", mManager.getRegId()));
        params.add(new BasicNameValuePair("timezone", NetworkManager.getTimeZone()));
        String sr = context.getResources().getString(R.string.SR_NUMBER);
        params.add(new BasicNameValuePair("sr", sr));

        String langCode = Language.getCode();
        params.add(new BasicNameValuePair("lang", langCode));
        String model = Build.MODEL;
        params.add(new BasicNameValuePair("model", model));
        String manufacturer = Build.MANUFACTURER;
        params.add(new BasicNameValuePair("vendor", manufacturer));
        int width;
        int height;
        WindowManager wm = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // HONEYCOMB_MR2 is API 13, the first level with Display.getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
        else // getSize() is only available on API 13+
        {
            width = display.getWidth(); // deprecated
            height = display.getHeight(); // deprecated
        }
        // e.g. a display 1080 wide and 1920 high gives "1080X1920", with an upper-case X.
        String resolution = width + "X" + height;
        params.add(new BasicNameValuePair("resolution", resolution));
        params.add(new BasicNameValuePair("hwid", deviceId));
        String appversion = getAppVersionName(context);
        params.add(new BasicNameValuePair("appversion", appversion));
        LogService.log(TAG, params.toString());
        // Sends the parameters as a UTF-8 URL-encoded form body.
        httppost.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(params, "UTF-8"));
        HttpResponse response = mManager.getClient().execute(httppost);
        // Returns the entity unread; InitResponse consumes it.
        return response.getEntity();
    }

    @Deprecated
    private HttpEntity getTestbedEntity() throws URISyntaxException, UnsupportedEncodingException, IOException
    {
        HttpPost httppost = new HttpPost();
        httppost.setURI(new URI("https://app.vendor.example/service/V2/init"));
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phoneid" , "AAA"));
        params.add(new BasicNameValuePair("platform" , "android"));
        params.add(new BasicNameValuePair("timezone" , "Asia/Taipei +08:00"));
        params.add(new BasicNameValuePair("product" , "SydaZo"));
        params.add(new BasicNameValuePair("version" , "1.0"));
        params.add(new BasicNameValuePair("versiontype" , "for Android"));
        params.add(new BasicNameValuePair("sr" , "YCP201402-001"));
        params.add(new BasicNameValuePair("lang" , "en-US"));
        params.add(new BasicNameValuePair("model" , "S1"));
        params.add(new BasicNameValuePair("vendor" , "google"));
        params.add(new BasicNameValuePair("resolution" , "1168X768"));
        params.add(new BasicNameValuePair("hwid" , "devbox-01"));

        LogService.log("HTTPClient params: ", params.toString());
        httppost.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(params, "UTF-8"));

        AndroidHttpClient httpClient = mManager.getClient();
        HttpResponse resp = httpClient.execute(httppost);
        return resp.getEntity();
    }

    @Override
    public void callError(ResponseError responseError)
    {
        mCallback.error(responseError);
    }

    /**
     * Returns the installed package's versionName, or "" if the package lookup fails.
     */
    private static String getAppVersionName(android.content.Context context)
    {
        String versionName = "";
        try
        {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pinfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LogService.log("Globals", "Could not get versionName name: " + e);
        }

        return versionName;
    }
}
