/* Stand-in for the netroid HTTP library: Network that runs a request through an HttpStack
 * and reads the whole answer. Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.Network;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.stack.HttpStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class BasicNetwork implements Network {

    private final HttpStack mHttpStack;
    private final String mDefaultCharset;

    /** charset: used for answers whose Content-Type names none. */
    public BasicNetwork(HttpStack stack, String charset) {
        mHttpStack = stack;
        mDefaultCharset = charset;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws NetroidError {
        HttpURLConnection conn = null;
        try {
            // This stub makes one attempt per request, so an IOException or error status goes
            // straight to the listener; netroid's network retries under the request's retry
            // policy.
            conn = mHttpStack.performRequest(request);
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            NetworkResponse response = new NetworkResponse(status, data, charsetOf(conn.getContentType()));
            if (status >= 400) {
                throw new NetroidError(response);
            }
            return response;
        } catch (IOException e) {
            throw new NetroidError(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8) && part.length() > 8) {
                    return part.substring(8).trim();
                }
            }
        }
        return mDefaultCharset;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
