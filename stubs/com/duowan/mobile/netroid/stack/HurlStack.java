/* Stand-in for the netroid HTTP library: HttpStack on java.net.HttpURLConnection.
 * Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid.stack;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HurlStack implements HttpStack {

    private static final int TIMEOUT_MS = 20000;

    private final String mUserAgent;
    private final SSLSocketFactory mSslSocketFactory;

    /** sslSocketFactory may be null for the platform default. */
    public HurlStack(String userAgent, SSLSocketFactory sslSocketFactory) {
        mUserAgent = userAgent;
        mSslSocketFactory = sslSocketFactory;
    }

    @Override
    public HttpURLConnection performRequest(Request<?> request) throws IOException, AuthFailureError {
        boolean post = request.getMethod() == Request.POST;
        byte[] body = request.getBody();
        if (post && body == null) {
            body = new byte[0];
        }

        // openConnection() without a Proxy argument honours the http(s).proxyHost settings.
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setUseCaches(false);
        if (mUserAgent != null) {
            // The stub sets only the User-Agent; netroid's stack also sends the headers the
            // request itself supplies.
            conn.setRequestProperty("User-Agent", mUserAgent);
        }
        if (mSslSocketFactory != null && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(mSslSocketFactory);
        }
        conn.setRequestMethod(post ? "POST" : "GET");
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", request.getBodyContentType());
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return conn;
    }
}
