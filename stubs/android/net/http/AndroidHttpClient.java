// Stand-in for android.net.http.AndroidHttpClient, which the platform this builds against no
// longer has: it hands requests on to httpclient's DefaultHttpClient and sends the user agent.
// Like the platform's client, it processes cookies but does not keep them between requests.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {

    private final DefaultHttpClient mClient = new DefaultHttpClient();
    private final String mUserAgent;

    private AndroidHttpClient(String userAgent) {
        mUserAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * Runs on any thread and follows redirects; Android's client throws on the main thread and
     * returns redirects unfollowed.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        request.setHeader("User-Agent", mUserAgent);
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
        return mClient.execute(request, context);
    }
}
